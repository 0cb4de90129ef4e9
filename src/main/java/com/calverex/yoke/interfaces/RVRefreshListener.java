package com.calverex.yoke.interfaces;

import com.calverex.yoke.entities.BeanLocalVideo;

/**
 * Told about a video newly saved by the record or trim screen, so the local list can show it.
 */
public interface RVRefreshListener {
    void recordVideoRefresh(BeanLocalVideo video);
}
