/*
 * Static helpers used across the SDK: file copy with the configured buffer size, a connectivity
 * check, file-extension removal and the device's Android ID.
 */
package com.beltabex.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SdkUtils {

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // ClientConfig fixes the buffer at 8192 bytes.
                byte[] buffer = new byte[ClientConfig.getDownloadBufferSize()];
                int length;
                // read returns -1 at end of file, which ends the loop.
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // The nested finally blocks close the output, then the input, each even when
                // copying throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo is null when there is no active network, which counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    /**
     * @return file name without its extension
     */
    public static String removeExt(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // dot > 0 leaves names with only a leading dot untouched. "level1.json" becomes "level1",
        // "a.b.c" becomes "a.b", ".nomedia" stays ".nomedia".
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
