// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

/**
 * Result of a save: {@code e} is null on success.
 */
public abstract class SaveCallback {
    public abstract void done(AVException e);

    /** Calls done later on the main thread, never inline. */
    final void internalDone(final AVException e) {
        AVOSCloud.post(new Runnable() {
            @Override
            public void run() {
                done(e);
            }
        });
    }
}
