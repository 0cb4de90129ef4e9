// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

/**
 * Result of a login: the signed-in user, or an error.
 */
public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);

    /** Calls done later on the main thread, never inline. */
    final void internalDone(final T user, final AVException e) {
        AVOSCloud.post(new Runnable() {
            @Override
            public void run() {
                done(user, e);
            }
        });
    }
}
