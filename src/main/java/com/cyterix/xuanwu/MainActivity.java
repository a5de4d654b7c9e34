/*
 * Hosts the Cordova web app and connects the plugin's static hooks to native sharing before it
 * loads the start page. The share hook resolves a name under the parent of the app's external
 * files directory. It copies that file into the cache share folder on a worker thread, then opens
 * a chooser through the file provider. The zip hook checks the name against the same base, then
 * hands the path to ZipAndShareActivity. An optional extension-import extra waits until the page
 * calls the plugin's ready action. Each hook re-posts its work to the UI thread before it touches
 * the activity.
 */
package com.cyterix.xuanwu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The launch flag sends the task to the background, but the activity is still created and
        // the page still loads.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // Hooks are set before loadUrl, so they are in place by the time the page can call the
        // plugin. They are static, so a later activity instance replaces them.
        XuanwuTool.setShareCallback(new XuanwuTool.ShareCallback() {
            @Override
            public void onShare(final String filePath) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.onShare(filePath);
                    }
                });
            }
        });
        XuanwuTool.setZipAndShareCallback(new XuanwuTool.ZipAndShareCallback() {
            @Override
            public void onZipAndShareFile(final String filePath) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onZipAndShare(filePath);
                    }
                });
            }
        });
        if (extras != null) {
            final String ext = extras.getString("extensionImport");
            if (ext != null) {
                // This hook is only registered when the extra is present. The import script runs
                // when the page triggers the ready action, not at launch.
                XuanwuTool.setReadyRunnable(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Quote the extra as a JS string literal so it cannot break out of the call
                                loadUrl("javascript:window.xwTool.importExtension(" + JSONObject.quote(ext) + ")");
                            }
                        });
                    }
                });
            }
        }
        loadUrl(launchUrl);
    }

    private void onShare(String fileName) {
        showToast("请稍后");
        // Names are resolved relative to the parent of the app-specific external files directory.
        File baseDir = getExternalFilesDir(null).getParentFile();
        final File file = new File(baseDir, fileName);
        // Names that escape the base through '..' segments are rejected before any work starts,
        // and so are missing files and directories.
        if (!isWithin(baseDir, file) || !file.exists() || file.isDirectory()) {
            showToast("分享失败");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    // The copy goes to cache/share, the folder the provider URI below is built
                    // from, and it keeps the original file name.
                    File dir = new File(getCacheDir(), "share");
                    File shareFile = new File(dir, file.getName());
                    Utils.copyFile(file, shareFile);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(MainActivity.this,
                                    "com.cyterix.xuanwu.fileprovider",
                                    shareFile));
                            share.setType("*/*");
                            startActivity(Intent.createChooser(share, "Share"));
                            // This activity closes once the chooser has been started.
                            finish();
                        }
                    });
                } catch (Exception e) {
                    showToast("分享失败" + e.getMessage());
                }
            }
        }.start();
    }

    private void onZipAndShare(String fileName) {
        File baseDir = getExternalFilesDir(null).getParentFile();
        // An empty name means the whole base directory. Any other name must resolve inside the
        // base; for example, "../x" is rejected.
        if (fileName.length() != 0 && !isWithin(baseDir, new File(baseDir, fileName))) {
            showToast("分享失败");
            return;
        }
        showToast("压缩中");
        Intent intent = new Intent(this, ZipAndShareActivity.class);
        intent.putExtra("path", fileName.length() == 0 ? baseDir.getPath() : new File(baseDir, fileName).getPath());
        startActivity(intent);
    }

    /**
     * Compares canonical paths, so symlinks and '..' are resolved first. The appended separator
     * stops a sibling such as /data/app2 from matching the base /data/app. Any I/O error counts as
     * outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
