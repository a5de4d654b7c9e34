/*
 * Zips the top-level contents of the directory named by the 'path' extra into cache/share/<dir
 * name>.zip on a worker thread. It then offers the archive through the file provider in a share
 * chooser and closes. Progress and failure messages are added to the top of the on-screen log
 * through the UI thread. With no intent or no path, the activity finishes at once.
 */
package com.cyterix.xuanwu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.widget.TextView;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

public class ZipAndShareActivity extends Activity {

    private TextView messageTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_share);
        messageTextView = findViewById(R.id.messages);

        Intent intent = getIntent();

        if (intent == null) {
            finish();
            return;
        }

        final String path = intent.getStringExtra("path");

        if (path != null) {
            // Zipping runs off the UI thread. Any exception, including a missing directory, is
            // shown as an export failure, and the activity stays open.
            new Thread() {
                @Override
                public void run() {
                    try {
                        zipAndShare(path);
                    } catch (Exception e) {
                        updateText("导出失败" + e.getMessage());
                    }
                }
            }.start();
        } else {
            finish();
        }
    }

    private void zipAndShare(String path) throws Exception {
        File dir = new File(path);
        File outDir = new File(getCacheDir(), "share");
        if (!outDir.exists()) {
            outDir.mkdir();
        }
        // The archive is named after the directory; for example, a path ending in /files gives
        // share/files.zip. An old archive is deleted so entries are not added to it.
        final File outFile = new File(outDir, dir.getName() + ".zip");
        if (outFile.exists()) {
            outFile.delete();
        }
        ZipFile zipFile = new ZipFile(outFile.getPath());
        // listFiles returns null when the path is not a readable directory, and the exception is
        // thrown before any entry is written.
        File[] files = dir.listFiles();
        if (files == null) {
            throw new Exception("文件不存在");
        }
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setCompressionLevel(CompressionLevel.NORMAL);
        // Each top-level child becomes an entry, and addFolder adds subfolders with their
        // contents, so the directory itself is not a root entry.
        for (File file : files) {
            updateText("正在压缩" + file.getName());
            if (file.isDirectory()) {
                zipFile.addFolder(file, parameters);
            } else {
                zipFile.addFile(file, parameters);
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ZipAndShareActivity.this,
                        "com.cyterix.xuanwu.fileprovider",
                        outFile));
                share.setType("*/*");
                startActivity(Intent.createChooser(share, "Share"));
                finish();
            }
        });
    }

    private void updateText(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String tempStr = msg + "\n" + messageTextView.getText();
                // Newest messages go on top. Past 4999 characters the tail, which holds the oldest
                // text, is cut off.
                if (tempStr.length() >= 5000) {
                    tempStr = tempStr.substring(0, 4999);
                }
                messageTextView.setText(tempStr);
            }
        });
    }
}
