/*
 * Stand-in for the http-request library's HttpRequest (com.github.kevinsawicki:http-request), as
 * the app's own patched copy was: the published 6.0 has no setCookies(CookieManager),
 * readCookies(CookieManager) or send(Map). Written here over java.net.HttpURLConnection with only
 * the members the app calls (SyncManager, PrinterService, NetworkPrinterController,
 * PrinterConfigPage3).
 */
package com.github.kevinsawicki.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request. The connection is made on the first call that needs the server (send, code,
 * body, stream, receive, readCookies), so header and setCookies go before those. Every
 * IOException is thrown as HttpRequestException.
 */
public class HttpRequest {

    private static final String CHARSET_UTF8 = "UTF-8";

    /**
     * Unchecked wrapper of the IOException a request met.
     */
    public static class HttpRequestException extends RuntimeException {

        public HttpRequestException(IOException cause) {
            super(cause);
        }

        @Override
        public IOException getCause() {
            return (IOException) super.getCause();
        }
    }

    private final HttpURLConnection connection;
    private final URI uri;

    private HttpRequest(URL url, String method) {
        try {
            uri = url.toURI();
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
        } catch (URISyntaxException e) {
            throw new HttpRequestException(new IOException(e.getMessage(), e));
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    private static URL toUrl(CharSequence url) {
        try {
            return new URL(url.toString());
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    public static HttpRequest get(CharSequence url) {
        return new HttpRequest(toUrl(url), "GET");
    }

    public static HttpRequest post(CharSequence url) {
        return new HttpRequest(toUrl(url), "POST");
    }

    public static HttpRequest post(URL url) {
        return new HttpRequest(url, "POST");
    }

    public HttpRequest header(String name, String value) {
        connection.setRequestProperty(name, value);
        return this;
    }

    /**
     * Sends the cookies the manager holds for this request's URI, as a Cookie header.
     */
    public HttpRequest setCookies(CookieManager cookieManager) {
        try {
            Map<String, List<String>> cookieHeaders = cookieManager.get(uri, connection.getRequestProperties());
            for (Map.Entry<String, List<String>> entry : cookieHeaders.entrySet()) {
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    continue;
                }
                StringBuilder value = new StringBuilder();
                for (String cookie : entry.getValue()) {
                    if (value.length() > 0) {
                        value.append("; ");
                    }
                    value.append(cookie);
                }
                connection.setRequestProperty(entry.getKey(), value.toString());
            }
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return this;
    }

    /**
     * Stores the response's Set-Cookie headers in the manager, for this request's URI.
     */
    public HttpRequest readCookies(CookieManager cookieManager) {
        try {
            cookieManager.put(uri, connection.getHeaderFields());
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return this;
    }

    /**
     * Writes the text as the request body, encoded as UTF-8.
     */
    public HttpRequest send(CharSequence value) {
        connection.setDoOutput(true);
        try {
            OutputStream output = connection.getOutputStream();
            try {
                output.write(value.toString().getBytes(CHARSET_UTF8));
            } finally {
                output.close();
            }
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return this;
    }

    /**
     * Writes the map as a form body (application/x-www-form-urlencoded, UTF-8). A null value is
     * sent empty.
     */
    public HttpRequest send(Map<?, ?> values) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(String.valueOf(entry.getKey()), CHARSET_UTF8));
                form.append('=');
                if (entry.getValue() != null) {
                    form.append(URLEncoder.encode(entry.getValue().toString(), CHARSET_UTF8));
                }
            }
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        header("Content-Type", "application/x-www-form-urlencoded; charset=" + CHARSET_UTF8);
        return send(form);
    }

    public int code() {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * The response body; for a status of 400 or more, the error body (empty when there is none).
     */
    public InputStream stream() {
        try {
            if (code() < HttpURLConnection.HTTP_BAD_REQUEST) {
                return connection.getInputStream();
            }
            InputStream error = connection.getErrorStream();
            return error != null ? error : new ByteArrayInputStream(new byte[0]);
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * The whole response body as text, in the charset of the Content-Type header, else UTF-8.
     */
    public String body() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        copy(stream(), bytes);
        try {
            return new String(bytes.toByteArray(), charset());
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }

    /**
     * Writes the response body to the file.
     */
    public HttpRequest receive(File file) {
        try {
            copy(stream(), new FileOutputStream(file));
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
        return this;
    }

    private String charset() {
        String contentType = connection.getContentType();
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    String name = pair[1].trim().replace("\"", "");
                    if (Charset.isSupported(name)) {
                        return name;
                    }
                }
            }
        }
        return CHARSET_UTF8;
    }

    private static void copy(InputStream input, OutputStream output) {
        try {
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                input.close();
                output.close();
            }
        } catch (IOException e) {
            throw new HttpRequestException(e);
        }
    }
}
