// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

import java.util.List;

/**
 * Result of a query: the matching objects, or an error.
 */
public abstract class FindCallback<T extends AVObject> {
    public abstract void done(List<T> list, AVException e);

    /** Calls done later on the main thread, never inline. */
    final void internalDone(final List<T> list, final AVException e) {
        AVOSCloud.post(new Runnable() {
            @Override
            public void run() {
                done(list, e);
            }
        });
    }
}
