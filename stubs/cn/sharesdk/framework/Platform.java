// Stand-in for the ShareSDK sharing service (the real one is not served here).
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

/**
 * A sharing target. share() logs what would be sent and reports the result to the listener on
 * the main thread: onComplete, or onError when a web page share has no url.
 */
public abstract class Platform {
    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_SHARE = 9;

    private final String name;
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void share(ShareParams params) {
        final HashMap<String, Object> values = new HashMap<>(params.values);
        Log.i(ShareSDK.TAG, "share to " + name + ": " + values);
        final PlatformActionListener l = listener;
        if (l == null) {
            return;
        }
        final boolean missingUrl = Integer.valueOf(SHARE_WEBPAGE).equals(values.get("shareType"))
                && values.get("url") == null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (missingUrl) {
                    l.onError(Platform.this, ACTION_SHARE, new IllegalArgumentException("a web page share needs a url"));
                } else {
                    l.onComplete(Platform.this, ACTION_SHARE, values);
                }
            }
        });
    }

    /** What to share; each setter fills one key. */
    public static class ShareParams {
        final HashMap<String, Object> values = new HashMap<>();

        public void setTitle(String title) {
            values.put("title", title);
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            values.put("imageUrl", imageUrl);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public void setTitleUrl(String titleUrl) {
            values.put("titleUrl", titleUrl);
        }

        public void setShareType(int shareType) {
            values.put("shareType", shareType);
        }
    }
}
