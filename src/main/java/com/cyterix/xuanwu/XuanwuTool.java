/*
 * Cordova plugin that forwards calls from the web page to native hooks held in static fields,
 * which the hosting activity sets before the page loads. The 'ready' action runs the stored
 * runnable. 'shareFile' and 'zipAndShareDir' pass the first string argument to the matching
 * callback. A hook is skipped when it is unset, and the two share actions are also skipped when no
 * argument is given.
 */
package com.cyterix.xuanwu;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class XuanwuTool extends CordovaPlugin {
    public interface ZipAndShareCallback {
        void onZipAndShareFile(String filePath);
    }

    public interface ShareCallback {
        void onShare(String filePath);
    }

    /**
     * These are static, so every plugin instance shares one set of hooks and the last setter call
     * wins.
     */
    public static ShareCallback shareCallback = null;
    public static ZipAndShareCallback zipAndShareCallback = null;
    private static Runnable readyRunnable = null;

    public static void setReadyRunnable(Runnable runnable) {
        XuanwuTool.readyRunnable = runnable;
    }

    public static void setZipAndShareCallback(ZipAndShareCallback zipAndShareCallback) {
        XuanwuTool.zipAndShareCallback = zipAndShareCallback;
    }

    public static void setShareCallback(ShareCallback shareCallback) {
        XuanwuTool.shareCallback = shareCallback;
    }

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        switch (action) {
            case "ready":
                if (readyRunnable != null) {
                    readyRunnable.run();
                }
                break;
            case "shareFile":
                if (shareCallback != null && args != null && args.length() > 0) {
                    shareCallback.onShare(args.getString(0));
                }
                break;
            case "zipAndShareDir":
                if (zipAndShareCallback != null && args != null && args.length() > 0) {
                    zipAndShareCallback.onZipAndShareFile(args.getString(0));
                }
                break;
        }
        // Returns true for every action, including unknown names and skipped calls, so no action
        // is reported to the bridge as unrecognised.
        return true;
    }
}
