/*
 * Gives the tests their shared steps: settle() waits for background tasks and their main-looper
 * results, sample() and importSample() copy resource files into the import folder, useCloud() sets
 * the cloud preferences and password for the test server, and dav() sends authenticated WebDAV
 * requests to that server to prepare fixtures.
 */
package com.lvcompass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.dorrilio.ui.AsyncUtils;
import app.dorrilio.ui.ImportHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/// What several tests share: waiting for the app's background work, sample files, the test cloud.
final class TestSupport {
    /// The stand-in cloud of stubs/start.sh.
    static final String CLOUD = "https://localhost:8443/dav/";

    /// Lets the background tasks finish and the main thread deliver their results.
    static void settle() throws Exception {
        // Three rounds, because results delivered on the main thread can submit further background
        // work; each round waits for a no-op submitted behind the pending tasks and then runs the
        // main looper.
        for (int i = 0; i < 3; i++) {
            AsyncUtils.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /// A sample file of src/test/resources/lv.
    static byte[] sample(String name) throws Exception {
        try (InputStream in = TestSupport.class.getResourceAsStream("/lv/" + name)) {
            // Reads the whole resource; try-with-resources closes the stream.
            return in.readAllBytes();
        }
    }

    /// Puts a sample file into the app's import folder under the given name.
    static File importSample(Context ctx, String sample, String name) throws Exception {
        // Overwrites a file of the same name.
        File f = new File(ImportHelper.getImportDir(ctx), name);
        Files.write(f.toPath(), sample(sample));
        return f;
    }

    /// Points the app's cloud settings at the stand-in, as a user does in the settings.
    static void useCloud(Context ctx, String path) {
        // apply() writes in the background, but the in-memory preferences see the values at once.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("pref_cloud_enabled", true)
                .putString("pref_cloud_url", CLOUD).putString("pref_cloud_user", "tester")
                .putString("pref_cloud_path", path).apply();
        // The password goes through the app's encrypted store, not into the plain preferences.
        ImportHelper.storeCloudPassword(ctx, "secret");
    }

    /// Sends a WebDAV request to the stand-in as a test fixture (the app itself never uploads).
    static int dav(String method, String path, byte[] body) throws Exception {
        // Basic authentication with the same user and password as useCloud; a null body sends the
        // method without a request body.
        Request request = new Request.Builder().url(CLOUD + path)
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("tester:secret".getBytes()))
                .method(method, body == null ? null : RequestBody.create(body, MediaType.get("application/octet-stream")))
                .build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // Only the status code is returned; the response is closed when the block is left.
            return response.code();
        }
    }
}
