package com.milevo.appguard;

import android.support.v4.soft.D_2;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class FileDownloader {

    public static void noop() {}

    // Returns 0 on success, -1 without a connection, -2 on a non-OK response, -3 on error.
    private int downloadFile(String host, String fileName, String targetPath) {
        String sl = D_2.Iji("");
        if (sl == null) {
            sl = D_2.Iji("");
        }

        HttpURLConnection conn = null;
        int result = 0;
        FileOutputStream fos = null;
        InputStream in = null;

        try {
            URL url = new URL(host + sl + fileName);
            conn = (HttpURLConnection) url.openConnection();
            if (conn == null) {
                return -1;
            }

            D_2.ilii("", conn, 5000);
            D_2.ilii("", conn, 5000);
            D_2.ilii("", conn);

            if (!(D_2.iI1l("", conn) == HttpURLConnection.HTTP_OK)) {
                return -2;
            }

            D_2.iI1l("", conn);
            in = conn.getInputStream();
            fos = new FileOutputStream(targetPath + sl + fileName);

            byte[] bytes = new byte[4096];
            do {
                int val = D_2.iI1l("", in, bytes);
                if (val == -1) {
                    result = 0;
                    break;
                }

                D_2.ilii("", fos, bytes, 0, val);
            } while (true);

        } catch (Exception e) {
            result = -3;

        } finally {
            try {
                if (fos != null) {
                    D_2.ilii("", fos);
                }
                if (in != null) {
                    D_2.ilii("", in);
                }
            } catch (IOException ignore) {
                if (conn != null) {
                    D_2.ilii("", conn);
                }
            }

            if (conn != null) {
                D_2.ilii("", conn);
            }
        }

        return result;
    }

    protected int loader(String host, String fileName, String targetPath) {
        return D_2.iI1l("", this, host, fileName, targetPath);
    }
}
