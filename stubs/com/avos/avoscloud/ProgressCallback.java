// Stand-in for the LeanCloud Android SDK and its cloud (the real one is not served here).
package com.avos.avoscloud;

/**
 * Upload progress of an AVFile, in percent (the last report is 100).
 */
public abstract class ProgressCallback {
    public abstract void done(Integer percentDone);
}
