package com.lanmeria.bible.util;

import android.util.Log;

import com.lanmeria.bible.model.PostParameter;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Blocking HTTP helpers. Callers run them off the UI thread. Except for getConnection they throw
 * nothing and return null (or false) on any failure. Bodies of ".gz" paths, and bodies sent with
 * Content-Encoding gzip, are inflated when they start with the gzip magic bytes.
 */
public class Http {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Endpoint of the user-DB upload; "%s" is the bucket. Tests point it at a local server.
     */
    public static String S3_ENDPOINT = "https://%s.s3.amazonaws.com/";

    /**
     * An unconnected connection; the caller sets timeouts and headers before reading.
     */
    public static HttpURLConnection getConnection(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    /**
     * GET and parse: a JSONObject, a JSONArray or a String (a JSON string literal). Null on error.
     */
    public static Object getJSON(String url) {
        return parseJSON(request("GET", url, null, null), false);
    }

    public static String getString(String url) {
        byte[] body = okBody(request("GET", url, null, null));
        return body == null ? null : new String(body, UTF8);
    }

    public static byte[] getData(String url) {
        return okBody(request("GET", url, null, null));
    }

    /**
     * Downloads to dest. The data goes to a temporary file that is renamed when complete, so a
     * failed download leaves no file.
     */
    public static void getFile(String url, File dest) {
        File temp = new File(dest.getPath() + ".part");
        HttpURLConnection conn = null;
        try {
            conn = open("GET", url, null);
            if (conn.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + conn.getResponseCode());
            File parent = dest.getParentFile();
            if (parent != null)
                parent.mkdirs();
            InputStream in = body(conn, url, conn.getInputStream());
            OutputStream out = new FileOutputStream(temp);
            try {
                copy(in, out);
            } finally {
                out.close();
                in.close();
            }
            if (dest.exists())
                dest.delete();
            if (!temp.renameTo(dest))
                throw new IOException("Unable to rename " + temp);
        } catch (Exception e) {
            Log.d("BibleApp", "Download failed: " + url + " " + e);
        } finally {
            if (conn != null)
                conn.disconnect();
            if (temp.exists())
                temp.delete();
        }
    }

    /**
     * POST of a JSON body. The reply is parsed as JSON; an error status with a JSON object body
     * gives that object.
     */
    public static Object postData(String url, JSONObject data) {
        return sendJSON("POST", url, data);
    }

    public static Object putData(String url, JSONObject data) {
        return sendJSON("PUT", url, data);
    }

    /**
     * Form-encoded POST of the parameters; the reply is parsed as JSON.
     */
    public static Object postParameters(String url, List<PostParameter> params) {
        StringBuilder form = new StringBuilder();
        for (PostParameter p : params) {
            if (form.length() > 0)
                form.append('&');
            form.append(p.toURLEncodedString());
        }
        return parseJSON(request("POST", url, "application/x-www-form-urlencoded; charset=UTF-8",
                form.toString().getBytes(UTF8)), true);
    }

    /**
     * Uploads the file to the bucket as "<device_guid>-<file name>". True on success.
     */
    public static boolean awsS3PutData(String bucket, File file) {
        if (file == null || !file.isFile())
            return false;
        String key = Prefs.stringGet("device_guid") + "-" + file.getName();
        HttpURLConnection conn = null;
        try {
            conn = open("PUT", String.format(S3_ENDPOINT, bucket) + key, "application/octet-stream");
            conn.setRequestProperty("x-amz-acl", "bucket-owner-full-control");
            conn.setFixedLengthStreamingMode(file.length());
            InputStream in = new FileInputStream(file);
            OutputStream out = conn.getOutputStream();
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2)
                Log.d("BibleApp", "Upload to " + bucket + " failed: HTTP " + code);
            return code / 100 == 2;
        } catch (Exception e) {
            Log.d("BibleApp", "Upload to " + bucket + " failed: " + e);
            return false;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static Object sendJSON(String method, String url, JSONObject data) {
        if (data == null)
            return null;
        return parseJSON(request(method, url, "application/json; charset=UTF-8",
                data.toString().getBytes(UTF8)), true);
    }

    /**
     * Parses a reply: a JSONObject, a JSONArray or a String. The body of an error status counts
     * only where acceptError is set and only if it is a JSON object.
     */
    private static Object parseJSON(Reply reply, boolean acceptError) {
        if (reply == null || reply.body == null || (!reply.ok() && !acceptError))
            return null;
        try {
            Object value = new JSONTokener(new String(reply.body, UTF8)).nextValue();
            if (!reply.ok() && !(value instanceof JSONObject))
                return null;
            return value;
        } catch (Exception e) {
            Log.d("BibleApp", "Invalid JSON reply: " + e.getMessage());
            return null;
        }
    }

    private static byte[] okBody(Reply reply) {
        return reply != null && reply.ok() ? reply.body : null;
    }

    private static final class Reply {
        int code;
        byte[] body;

        boolean ok() {
            return code / 100 == 2;
        }
    }

    /**
     * Sends the request and reads the reply, or the error body (null if none). Null on failure.
     */
    private static Reply request(String method, String url, String contentType, byte[] data) {
        HttpURLConnection conn = null;
        try {
            conn = open(method, url, contentType);
            if (data != null) {
                // Buffered, not streamed: a streamed body makes an error reply unreadable.
                OutputStream out = conn.getOutputStream();
                out.write(data);
                out.close();
            }
            Reply reply = new Reply();
            reply.code = conn.getResponseCode();
            if (reply.ok()) {
                reply.body = readAll(body(conn, url, conn.getInputStream()));
            } else {
                Log.d("BibleApp", method + " " + url + " returned HTTP " + reply.code);
                InputStream err = conn.getErrorStream();
                if (err != null)
                    reply.body = readAll(body(conn, url, err));
            }
            return reply;
        } catch (Exception e) {
            Log.d("BibleApp", method + " " + url + " failed: " + e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    private static HttpURLConnection open(String method, String url, String contentType) throws IOException {
        HttpURLConnection conn = getConnection(url);
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod(method);
        if (contentType != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
        }
        return conn;
    }

    /**
     * Inflates the stream when the path ends in ".gz" or the reply says gzip, and the data starts
     * with the gzip magic (a transparently decoded reply does not).
     */
    private static InputStream body(HttpURLConnection conn, String url, InputStream in) throws IOException {
        String enc = conn.getHeaderField("Content-Encoding");
        String path = conn.getURL().getPath();
        if (!path.endsWith(".gz") && !new URL(url).getPath().endsWith(".gz")
                && (enc == null || !enc.toLowerCase(Locale.US).contains("gzip")))
            return in;
        BufferedInputStream b = new BufferedInputStream(in);
        b.mark(2);
        int b0 = b.read();
        int b1 = b.read();
        b.reset();
        if (b0 == 0x1f && b1 == 0x8b)
            return new GZIPInputStream(b);
        return b;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copy(in, out);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }
}
