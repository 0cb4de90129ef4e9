// Stand-in for the ShareSDK sharing service (the real one is not served here).
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

/**
 * WeChat Moments.
 */
public class WechatMoments extends Platform {
    public static final String NAME = "WechatMoments";

    public WechatMoments() {
        super(NAME);
    }
}
