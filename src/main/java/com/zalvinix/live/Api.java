package com.zalvinix.live;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Blocking HTTP calls to the Memoryq server; callers run them on their own thread pools. */
final class Api {

    /** The code of a call that got no reply at all. */
    static final int NO_REPLY = -1;

    private Api() {}

    static final class Result {
        final int code;
        final String body;

        Result(int code, String body) {
            this.code = code;
            this.body = body == null ? "" : body;
        }

        /** The body as JSON; an empty object when it is not JSON, so callers may read it first. */
        JSONObject json() {
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        /** The server's "error" text, else a plain message with the code. */
        String error() {
            if (code == NO_REPLY) return "Could not reach the server: " + body;
            String e = json().optString("error", "");
            return e.isEmpty() ? "The server answered " + code : e;
        }
    }

    static String base(String host) { return "https://" + host; }

    /** Base of the live playlists /live/<id>/index.m3u8. */
    static String hls(String host) { return base(host); }

    static Result get(String host, String path, String token) {
        return call(host, path, null, token);
    }

    static Result post(String host, String path, String form, String token) {
        return call(host, path, form, token);
    }

    private static Result call(String host, String path, String form, String token) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base(host) + path).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            if (token != null && !token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Result(code, in == null ? "" : read(in));
        } catch (IOException e) {
            return new Result(NO_REPLY, String.valueOf(e.getMessage()));
        } finally {
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) b.write(buf, 0, n);
            return b.toString("UTF-8");
        }
    }

    /** A URL-encoded form body from names and values in turn. */
    static String form(String... namesAndValues) {
        StringBuilder s = new StringBuilder();
        try {
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                if (s.length() > 0) s.append('&');
                s.append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
                        .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return s.toString();
    }
}
