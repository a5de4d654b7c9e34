/*
 * Static helpers that build random alphanumeric strings and stream bytes into files in 4096-byte
 * chunks, from an input stream, another file or a bundled asset. Once both streams are open, each
 * copy closes them in a finally block, even when a read or write fails.
 */
package com.cyterix.xuanwu;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
    public static String getRandomString(int len) {
        char[] src = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".toCharArray();
        char[] result = new char[len];
        for (int i = 0; i < len; i++) {
            // Math.random() is in [0,1), so the index ranges from 0 to 61, matching the 62
            // characters. A len of 0 gives an empty string.
            result[i] = src[(int) (Math.random() * 62)];
        }
        return new String(result);
    }

    public static void inputStreamToFile(InputStream input, File output) throws Exception {
        // An existing target is removed first; the output stream below would also truncate it.
        if (output.exists()) {
            output.delete();
        }
        byte[] buffer = new byte[4096];
        OutputStream fout = new FileOutputStream(output);
        int readed;
        try {
            while ((readed = input.read(buffer)) != -1) {
                fout.write(buffer, 0, readed);
            }
        } finally {
            fout.close();
            // The caller's input stream is closed here too, so it can't be reused after this call.
            input.close();
        }
    }

    public static void copyFile(File src, File dest) throws Exception {
        // Only one directory level is created, so the parent's parent must already exist.
        if (!dest.getParentFile().exists()) {
            dest.getParentFile().mkdir();
        }
        if (!dest.exists()) {
            dest.createNewFile();
        }
        byte[] buffer = new byte[4096];
        OutputStream fout = new FileOutputStream(dest);
        InputStream fin = new FileInputStream(src);
        int readed;
        try {
            while ((readed = fin.read(buffer)) != -1) {
                fout.write(buffer, 0, readed);
            }
        } finally {
            fout.close();
            fin.close();
        }
    }

    /**
     * Copies an asset into the cache directory under outName and replaces any earlier file. Any
     * failure, such as a missing asset, yields null instead of an exception.
     */
    public static File assetToFile(String name, Context context, String outName) {
        try {
            InputStream input = context.getAssets().open(name);
            File outFile = new File(context.getCacheDir(), outName);
            if (outFile.exists()) {
                outFile.delete();
            }
            OutputStream output = new FileOutputStream(outFile);
            byte[] buffer = new byte[4096];
            int readed;
            try {
                while ((readed = input.read(buffer)) != -1) {
                    output.write(buffer, 0, readed);
                }
            } finally {
                output.close();
                input.close();
            }
            return outFile;
        } catch (Exception e) {
            return null;
        }
    }
}
