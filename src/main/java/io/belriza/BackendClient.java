/*
 * HTTP client of the analytics backend. Every call is a JSON POST to the base URL plus a path,
 * carrying the API token, the SDK version and the platform label as headers. An error status
 * becomes an ApiErrorException with that status. The base URL comes from the app's manifest
 * meta-data io.belriza.BASE_URL, by default https://api.belriza.io.
 */
package io.belriza;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class BackendClient {
    static final String DEFAULT_BASE_URL = "https://api.belriza.io";
    static final String BASE_URL_META_DATA = "io.belriza.BASE_URL";

    static final String HEADER_API_TOKEN = "X-Api-Token";
    static final String HEADER_SDK_VERSION = "X-Sdk-Version";
    static final String HEADER_PLATFORM = "X-Platform";

    private static final int TIMEOUT_MILLIS = 10_000;

    private final String baseUrl;
    private final String apiToken;
    private final String sdkVersion;
    private final String platformLabel;

    BackendClient(@NonNull String baseUrl, @NonNull String apiToken, @NonNull String sdkVersion, @NonNull String platformLabel) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.apiToken = apiToken;
        this.sdkVersion = sdkVersion;
        this.platformLabel = platformLabel;
    }

    /**
     * Reads the base URL from the app's meta-data, falling back to the default.
     */
    @NonNull
    static String baseUrl(@NonNull Context context) {
        Bundle metaData = context.getApplicationInfo() != null ? context.getApplicationInfo().metaData : null;
        String url = metaData != null ? metaData.getString(BASE_URL_META_DATA) : null;
        return url != null && !url.isEmpty() ? url : DEFAULT_BASE_URL;
    }

    /**
     * Posts the body and returns the answer's JSON object (empty when the answer has no body).
     */
    @NonNull
    JSONObject post(@NonNull String path, @NonNull JSONObject body) throws IOException, ApiErrorException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(HEADER_API_TOKEN, apiToken);
            connection.setRequestProperty(HEADER_SDK_VERSION, sdkVersion);
            connection.setRequestProperty(HEADER_PLATFORM, platformLabel);
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                String message = read(connection.getErrorStream());
                throw new ApiErrorException(status, message.isEmpty() ? connection.getResponseMessage() : message);
            }
            String answer = read(connection.getInputStream());
            return answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
        } finally {
            connection.disconnect();
        }
    }

    private static String read(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
