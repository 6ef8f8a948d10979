package com.galsaza.utils.request;

import android.os.Handler;
import android.os.Looper;

import com.galsaza.model.DeviceItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP GET requests to a device, made off the main thread and answered on it.
 */
public class DeviceRequest {
    /**
     * Applied to both connecting and reading, so a silent device fails after about 5 seconds in
     * either phase.
     */
    private static final int TIMEOUT_MS = 5000;

    public static void get(final DeviceItem device, final String path, final RequestCallback callback) {
        // Bound to the main looper, so callbacks run on the UI thread wherever get is called from.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // Each call starts its own thread with no queue, so several calls may reach the device in
        // any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestResult result = null;
                Exception error = null;
                try {
                    // path must start with / and be encoded already; nothing here escapes it.
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://" + device.address + path).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    int code = connection.getResponseCode();
                    // For codes of 400 and up getInputStream would throw, so the error stream is
                    // read instead; it may be null, which read turns into an empty body.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    result = new RequestResult(code, read(in));
                    connection.disconnect();
                } catch (IOException e) {
                    error = e;
                }
                // With no callback the answer is dropped once the request completes.
                if (callback == null) {
                    return;
                }
                final RequestResult answer = result;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            callback.onFailure(failure);
                        } else {
                            callback.onSuccess(answer);
                        }
                    }
                });
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        in.close();
        // Decoded once at the end, so a multibyte character split across two reads stays whole.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
