/*
 * Wraps HttpURLConnection in static helpers that take the connection as an argument and turn
 * exceptions into return values. A failed connect gives 1, an unreadable status gives -1 and an
 * unreadable body gives null, while send and method errors are dropped. A request follows the
 * connection's own order: create, then method, headers and timeouts, then connect or send, then
 * read the status and body, then disconnect.
 */
package com.example.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.example.sgf.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public class YWPHttpURLConnection {

    private static final String POST_METHOD = "POST";
    static void addRequestHeader(HttpURLConnection con, String key, String val) {
        con.setRequestProperty(key, val);
    }

    static int connect(HttpURLConnection con) {
        // Returns 0 on success and 1 on any IOException.
        int ret = 1;
        try {
            con.connect();
            ret = 0;
        } catch (IOException e) {
        }
        return ret;
    }

    static HttpURLConnection createHttpURLConnection(String urlstring) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(urlstring);
            con = (HttpURLConnection) url.openConnection();
            // Asks for an uncompressed body, so the bytes read are the body as sent, without
            // decoding.
            con.setRequestProperty("Accept-Encoding", "identity");
            con.setRequestProperty("User-Agent", getCustomUserAgent());
            con.setDoInput(true);
        } catch (Exception e) {
            // A bad URL or a failure to open returns null instead of throwing.
            return null;
        }
        return con;
    }

    static void disconnect(HttpURLConnection con) {
        con.disconnect();
    }

    public static String getCustomUserAgent() {
        String packageName;
        String userAgent;
        Context cx;
        String version = "";
        cx = MainActivity.getInstance();
        userAgent = System.getProperty("http.agent");
        packageName = cx.getPackageName();
        try {
            version = "/" + cx.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The result has the form "<http.agent> <package>/<versionName>"; when package info is
        // missing, the "/..." part is left off.
        return userAgent + " " + packageName + version;
    }


    static int getResponseCode(HttpURLConnection con) {
        int ret = -1;
        try {
            ret = con.getResponseCode();
        } catch (IOException e) {
        }
        return ret;
    }

    static byte[] getResponseContent(HttpURLConnection con) {
        byte[] ret = null;
        DataInputStream dis = null;
        try {
            // getInputStream throws for error statuses, so the error body is read instead; if
            // there is none, reading fails below and null is returned.
            dis = new DataInputStream(con.getInputStream());
        } catch (IOException e) {
            dis = new DataInputStream(con.getErrorStream());
        } catch (Exception e) {
            return null;
        }

        try {
            byte[] buf = new byte[1024];
            int i = 0;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Copies the body in 1024-byte chunks until the end of the stream.
            while ( (i = dis.read(buf, 0, buf.length)) != -1 ) {
                stream.write(buf, 0, i);
            }
            ret = stream.toByteArray();
            stream.close();
        } catch (Exception e) {
            return null;
        }

        return ret;
    }

    static int getResponseHeaderByKeyInt(HttpURLConnection con, String key) {
        String res = con.getHeaderField(key);
        // A missing header gives 0; a non-numeric value throws NumberFormatException to the
        // caller.
        if (res == null)
            return 0;
        else
            return Integer.parseInt(res);
    }

    static String getResponseMessage(HttpURLConnection con) {
        String ret = null;
        try {
            ret = con.getResponseMessage();
        } catch (IOException e) {
            // On failure, the exception text takes the place of the status message.
            ret = e.toString();
        }
        return ret;
    }
    public static void openURL(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
	    browserIntent.setData(Uri.parse(url));
        // Hands the URL to whichever app handles ACTION_VIEW; ActivityNotFoundException is not
        // caught here.
        MainActivity.getInstance().startActivity(browserIntent);      
    }


    static void sendRequest(HttpURLConnection con, byte[] param) {
        OutputStream os = null;
        try {
            // getOutputStream needs doOutput, which setRequestMethod turns on for POST. A null
            // param still opens and closes the stream, sending an empty body. Write errors are
            // dropped, so a failure shows up only in the response.
            os = con.getOutputStream();
            if (param != null) {
                os.write(param);
                os.flush();
            }
            os.close();
        } catch (IOException e) {
        }
    }

    static void setReadAndConnectTimeout(HttpURLConnection con, int readtimeout, int connecttimeout) {
        // Both values are in milliseconds; 0 means wait without limit.
        con.setReadTimeout(readtimeout);
        con.setConnectTimeout(connecttimeout);
    }


    static void setRequestMethod(HttpURLConnection con, String method) {
        try {
            con.setRequestMethod(method);
            // POST in any letter case turns on a request body; an invalid method, or one set after
            // connecting, is ignored and the previous method stays.
            if (method.equalsIgnoreCase(POST_METHOD)) {
                con.setDoOutput(true);
            }
        } catch (ProtocolException e) {
        }
    }
}
