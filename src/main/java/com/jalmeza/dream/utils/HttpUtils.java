/*
 * Blocking HTTP calls built on HttpURLConnection, each returning the whole body as bytes. get puts
 * URL-encoded parameters in the query string, post sends them as a form body, and multiPost writes
 * multipart text fields and then file parts. All three read the reply through read, which always
 * disconnects. Each call holds the calling thread until the body has been read.
 */
package com.jalmeza.dream.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Blocking HTTP calls: each gives the response body, and throws on a failed request or a status
 * other than 200.
 */
public class HttpUtils {

    public enum Method {
        GET, POST, MULTI_POST
    }

    public static byte[] get(String url) throws IOException {
        return get(url, null);
    }

    public static byte[] get(String url, Map<String, String> params) throws IOException {
        String query = encode(params);
        // Example: "a?x=1" with {page: 2} becomes "a?x=1&page=2", and "a" becomes "a?page=2". With
        // no parameters the URL is left unchanged.
        if (!query.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    public static byte[] post(String url, Map<String, String> params) throws IOException {
        HttpURLConnection connection = open(url, "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = connection.getOutputStream();
        out.write(encode(params).getBytes("UTF-8"));
        out.close();
        return read(connection);
    }

    public static byte[] multiPost(String url, Map<String, String> params, Map<String, File> fileParams) throws IOException {
        // The boundary is built from the current time, so it differs between calls.
        String boundary = "----dream" + System.currentTimeMillis();
        HttpURLConnection connection = open(url, "multipart/form-data; boundary=" + boundary);
        OutputStream out = connection.getOutputStream();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // A null value is sent as an empty field, as encode does.
                String value = entry.getValue() == null ? "" : entry.getValue();
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + value + "\r\n").getBytes("UTF-8"));
            }
        }
        if (fileParams != null) {
            for (Map.Entry<String, File> entry : fileParams.entrySet()) {
                // Each file part uses the File's own name and is always sent as
                // application/octet-stream.
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + entry.getValue().getName()
                        + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                InputStream in = new FileInputStream(entry.getValue());
                copy(in, out);
                in.close();
                out.write("\r\n".getBytes("UTF-8"));
            }
        }
        // The boundary with two trailing dashes closes the multipart body.
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
        return read(connection);
    }

    private static HttpURLConnection open(String url, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // setDoOutput lets the caller write the body, and the body must be fully written before
        // read asks for the response code.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        return connection;
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        try {
            // Asking for the response code sends the request if it has not been sent yet. The
            // exception message carries the status code and the URL.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getURL());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            copy(in, out);
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // The stream is copied in 8192-byte chunks until read returns -1.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Builds key=value pairs joined by '&' in the map's iteration order, so a HashMap gives no
     * fixed order. Example: {"q": "a b"} gives "q=a+b". A null or empty map gives "".
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        }
        return builder.toString();
    }
}
