// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

/**
 * Result of a single-object query: the object (null if none matched), or an error.
 */
public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);

    /** Calls done later on the main thread, never inline. */
    final void internalDone(final T object, final AVException e) {
        AVOSCloud.post(new Runnable() {
            @Override
            public void run() {
                done(object, e);
            }
        });
    }
}
