// Stand-in for the ShareSDK sharing service (the real one is not served here).
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

/**
 * Tencent QQ.
 */
public class QQ extends Platform {
    public static final String NAME = "QQ";

    public QQ() {
        super(NAME);
    }
}
