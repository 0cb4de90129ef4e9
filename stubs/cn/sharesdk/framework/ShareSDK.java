// Stand-in for the ShareSDK sharing service (the real one is not served here).
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

/**
 * Keeps one instance of each supported platform, made on initSDK (or on first use) and dropped
 * on stopSDK.
 */
public class ShareSDK {
    static final String TAG = "ShareSDK";
    private static final Map<String, Platform> PLATFORMS = new LinkedHashMap<>();

    public static void initSDK(Context context) {
        Log.i(TAG, "initialized for " + context.getPackageName() + ": " + platforms().keySet());
    }

    public static void stopSDK(Context context) {
        synchronized (PLATFORMS) {
            PLATFORMS.clear();
        }
        Log.i(TAG, "stopped for " + context.getPackageName());
    }

    /** The platform with that NAME, or null for a name not supported. */
    public static Platform getPlatform(String name) {
        return platforms().get(name);
    }

    private static Map<String, Platform> platforms() {
        synchronized (PLATFORMS) {
            if (PLATFORMS.isEmpty()) {
                for (Platform p : new Platform[]{new SinaWeibo(), new Wechat(), new WechatMoments(), new QQ()}) {
                    PLATFORMS.put(p.getName(), p);
                }
            }
            return PLATFORMS;
        }
    }
}
