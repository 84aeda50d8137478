/*
 * Sends signed JSON POST requests to a resolver server. The constructor splits an optional base
 * URL into an origin and an API path, and records whether it uses HTTPS. post builds the URL from
 * these and signs the request with the license and secret keys through HmacSigner. It returns the
 * status code with the body, gzip-decoded when the server flags it. The license key is static, so
 * the newest client sets it for every instance and for DeviceInfo.
 */
package com.talbemex.dms.internal.metrics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Client for sending workflow calls to the workflow server
 */
public class ServerClient {
    /**
     * Empty until a client is constructed.
     */
    static String licenseKey = "";
    private final String secretKey;
    private String baseUrl;
    private String apiPath = "/api/v2/";
    private boolean useHttps;

    /**
     * Create a workflow server client
     *
     * @param licenseKey The MDS license key with resolve support
     * @param secretKey MDS secret key
     * @param baseUrl if not empty, specify resolver to target
     */
    public ServerClient(@NonNull String licenseKey, @NonNull String secretKey, @Nullable String baseUrl) {
        ServerClient.licenseKey = licenseKey;
        this.secretKey = secretKey;
        this.baseUrl = baseUrl;
        useHttps = true;

        if (this.baseUrl != null) {
            try {
                URL url = new URL(baseUrl);
                useHttps = url.getProtocol().equals("https");
                // An explicit port is kept. getPort returns -1 when none is given, so the colon is
                // left out. Any path in the URL becomes a prefix, e.g. path /mds gives apiPath
                // /mds/api/v2/.
                this.baseUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
                apiPath = url.getPath() + "/api/v2/";
            } catch (MalformedURLException e) {
                // in this case, baseurl will just be what they pass in
                this.baseUrl = baseUrl;
                // assume http
                useHttps = false;
            }
        }
        else this.baseUrl = "https://resolver.example";
    }

    /**
     * Reads the stream line by line and ends each line with a newline, whatever the original
     * terminator was. On a read error it returns the text read so far, and it closes the stream in
     * every case.
     */
    private String readBody(InputStream body) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(body));
        StringBuilder sb = new StringBuilder();

        try {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                body.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

    /**
     * Get the base url of the server
     */
    @NonNull
    public String getBaseUrl() {
        return baseUrl;
    }

    public boolean isHttps() {
        return useHttps;
    }

    /**
     * Post a query to the workflow server
     *
     * @param resource The MDSID resource
     * @param body     any options to include
     */
    @NonNull
    public HttpResponse post(@NonNull String resource, @NonNull String body) throws IOException {
        Date date = new Date();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss",
                Locale.US);
        simpleDateFormat.setCalendar(Calendar.getInstance(new SimpleTimeZone(0, "GMT"), Locale.US));
        String dateString = simpleDateFormat.format(date) + " GMT";
        int responseCode = 0;
        String responseString;
        HttpURLConnection connection = null;
        try {
            String urlString = baseUrl + apiPath + resource;
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            // Length is taken in UTF-8 bytes, not characters, since fixed-length streaming needs
            // the exact byte count; é counts as two.
            ByteBuffer bodyBytes = Charset.forName("UTF-8").encode(body);
            int bodyLength = bodyBytes.limit();
            connection.setFixedLengthStreamingMode(bodyLength);
            String lengthString = String.valueOf(bodyLength);
            String contentTypeString = "application/json; charset=utf-8";
            connection.setRequestProperty("Content-Type", contentTypeString);
            connection.setRequestProperty("Date", dateString);

            // The signed text is the method, date, content type, byte length and request path, one
            // per line. It must match the headers actually sent, so changing any of them without
            // changing this breaks authorization.
            String stringToSign = dateString + "\n" + contentTypeString + "\n" + lengthString;
            String authorizationString =
                    "POST" + "\n" + stringToSign + "\n" + apiPath + resource;
            // The header value is the license key, a colon, then the Base64 HMAC-SHA512 of that
            // text.
            authorizationString = licenseKey + ":" + HmacSigner.sign(authorizationString, secretKey);
            connection.setRequestProperty("Authorization", authorizationString);
            connection.setRequestProperty("Cache-Control", "no-transform");
            connection.addRequestProperty("Accept-Encoding", "gzip");

            BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
            outputStream.write(bodyBytes.array(), 0, bodyLength);
            outputStream.flush();

            // The code is read before the body. For error statuses getInputStream throws, so the
            // catch below returns this code with an empty body.
            responseCode = connection.getResponseCode();
            InputStream inputStream = connection.getInputStream();

            String encoding = connection.getContentEncoding();
            // Gzip is requested by hand above, so the stream is unwrapped here when the server
            // reports gzip encoding.
            if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            responseString = readBody(inputStream);
        } catch (IOException e) {
            // Any I/O failure gives an empty body. If it happens before a response arrives, the
            // status code stays 0.
            responseString = "";
        } finally {
            // The connection is released on every path, including failures.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return new HttpResponse(responseCode, responseString);
    }
}
