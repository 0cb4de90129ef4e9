// Stand-in for the ShareSDK sharing service (the real one is not served here).
package cn.sharesdk.framework;

import java.util.HashMap;

/**
 * Receives the outcome of a platform action such as {@link Platform#ACTION_SHARE}.
 */
public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
