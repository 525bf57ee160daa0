/*
 * Handles licensing against a remote server and keeps the outcome in the "license" shared
 * preferences. activateKey, startTrial and verifyLicense each build a JSON body with
 * buildRequestBody, POST it through sendRequest, parse the reply with readJsonBody and, on
 * success, store the returned token with saveToken. On failure they map a server reason to a
 * message through getErrorMessage, and clearToken drops stored state where needed.
 * getLicenseStatus later reads only local state (the token, the "seen" time and the install time)
 * to produce a status code that describeLicense turns into text. The network methods run
 * synchronously and return null on success or a localized message.
 */
package app.dorrilio.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.provider.Settings;

import com.lvcompass.R;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * License activation, trial and verification against the license server.
 */
public abstract class LicenseManager {

    /**
     * One client serves every request. Its call timeout spans the whole call, so a slow server
     * ends in an IOException, which the callers turn into the offline message.
     */
    public static final OkHttpClient client;

    static {
        // 15 second timeout
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.callTimeout(15L, TimeUnit.SECONDS);
        client = new OkHttpClient(builder);
    }

    /** Earliest start of the trial period. */
    public static final long expiryMillis = Instant.parse("2026-09-14T00:00:00Z").toEpochMilli();

    /**
     * Normalizes a typed key before activating it. For example, "abcde-12345-fghij" loses its
     * dashes and becomes "ABCDE12345FGHIJ", which is 15 characters and passes the check. Any other
     * length returns the format message without a network call.
     */
    public static String activateKey(final Context context, final String key) {
        final String k = key.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        if (k.length() != 15) return context.getString(R.string.license_key_format);

        try (final Response resp = sendRequest("/activate", buildRequestBody(context, k))) {
            // The body is read before the status is checked, so an error reply can still supply a
            // "reason". An unparsable body gives an empty object, which makes the reason "" and
            // falls to the generic server-error text.
            final JSONObject json = readJsonBody(resp);
            if (!(200 <= resp.code() && resp.code() < 300)) {
                return getErrorMessage(context, json.optString("reason"), resp.code());
            }
            // The key is stored only after the token is accepted. A rejected token returns the
            // bad-proof message and leaves any previous key in place.
            if (!saveToken(context, resp, json.optString("licenseToken"))) {
                return context.getString(R.string.license_bad_proof);
            }
            // Marks the names as sent, since buildRequestBody put the company and user names into
            // this request. saveProfile removes the flag again.
            getLicensePrefs(context).edit().putString("key", k).putBoolean("nameSent", true).apply();
            return null;
        } catch (IOException | JSONException unused) {
            return context.getString(R.string.license_offline);
        }
    }

    /**
     * Requests a trial key for the stored company and user name.
     */
    public static String startTrial(final Context context) {
        if (isProfileIncomplete(context)) {
            return context.getString(R.string.license_company_missing);
        }
        try (final Response resp = sendRequest("/trial", buildRequestBody(context, null))) {
            final JSONObject json = readJsonBody(resp);
            if (!(200 <= resp.code() && resp.code() < 300)) {
                // Unlike activateKey, a non-2xx reply here ignores any reason in the body and
                // reports only the status code.
                return context.getString(R.string.license_server_error, resp.code());
            }

            // A 2xx reply can still refuse via "success": false. clearToken runs first, so a
            // "deactivated" reason sets the blocked flag that makes getLicenseStatus report status
            // 4 for the local trial.
            if (!json.optBoolean("success")) {
                clearToken(context, json.optString("reason"));
                return getErrorMessage(context, json.optString("reason"), resp.code());
            }

            final String key = json.optString("key");
            // Short-circuiting means an empty key returns before saveToken, so no token is stored
            // for it.
            if (key.isEmpty() || !saveToken(context, resp, json.optString("licenseToken"))) {
                return context.getString(R.string.license_bad_proof);
            }
            getLicensePrefs(context).edit().putString("key", key)
                    .putBoolean("nameSent", !json.optString("companyName").isEmpty()).apply();
            return null;
        } catch (IOException | JSONException unused) {
            return context.getString(R.string.license_offline);
        }
    }

    /**
     * Both names are trimmed before storing. nameSent is removed, so a changed profile is no
     * longer marked as sent.
     */
    public static void saveProfile(final ContextWrapper wrapper, final String company, final String name) {
        getLicensePrefs(wrapper).edit()
                .putString("company", company.trim())
                .putString("user", name.trim())
                .remove("nameSent")
                .apply();
    }

    public static String getCompany(final Context context) {
        return getLicensePrefs(context).getString("company", "");
    }

    /**
     * The switch runs on status - 1. Status 1 is an active trial with a plural day count, 2 a
     * dated license, 3 a lifetime license, and 5 an expired license. Status 4, or any other value,
     * gives the trial-over text. The company name appears only when one is stored.
     */
    public static String describeLicense(final Context context, final LicenseInfo status) {
        // Formatted in the default locale's medium date style; only the licensed and expired cases
        // use it.
        final String expiryDate = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(status.installTime));

        switch (status.status - 1) {
            case 0: {
                final Resources resources = context.getResources();
                return resources.getQuantityString(
                        R.plurals.license_trial_left,
                        status.daysLeft,
                        status.daysLeft
                );
            }

            case 1:
                return getCompany(context).isEmpty()
                       ? context.getString(R.string.license_licensed_plain, expiryDate)
                       : context.getString(R.string.license_licensed,
                               getCompany(context), expiryDate);

            case 2:
                return getCompany(context).isEmpty()
                       ? context.getString(R.string.license_lifetime_plain)
                       : context.getString(R.string.license_lifetime, getCompany(context));

            case 4:
                return context.getString(R.string.license_expired, expiryDate);

            default:
                return context.getString(R.string.license_trial_over);
        }
    }

    /**
     * ANDROID_ID is prefixed with "android:" and hashed with SHA-256. The first 16 of the 32 hash
     * bytes are written as uppercase hex, giving a 32-character id that is sent as machineId and
     * compared with stored tokens. A null ANDROID_ID still hashes, as the text "android:null".
     */
    public static String getDeviceId(final Context context) {
        final String id = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] hash = digest.digest(("android:" + id).getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 16; i++)
                hex.append(String.format(Locale.ROOT, "%02X", hash[i]));
            return hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * "machine_mismatch" and "already_active" share the other-device text. Unknown or empty
     * reasons fall back to the server-error text with the HTTP code.
     */
    public static String getErrorMessage(final Context context, final String reason, final int code) {
        switch (reason) {
            case "not_found":
                return context.getString(R.string.license_not_found);
            case "wrong_product":
                return context.getString(R.string.license_wrong_product);
            case "reset":
                return context.getString(R.string.license_reset);
            case "expired":
                return context.getString(R.string.license_key_expired);
            case "machine_mismatch":
            case "already_active":
                return context.getString(R.string.license_other_device);
            case "deactivated":
                return context.getString(R.string.license_deactivated);
            default:
                return context.getString(R.string.license_server_error, code);
        }
    }

    /**
     * All license values live in this private file: key, token, company, user, nameSent, seen and
     * blocked.
     */
    public static SharedPreferences getLicensePrefs(final Context context) {
        return context.getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    /**
     * Status codes produced here: 1 active trial, 2 valid license, 3 lifetime, 4 ended trial, 5
     * expired license. Each result also carries the relevant end time and trustTime.
     */
    public static LicenseInfo getLicenseStatus(final Context context) {
        final SharedPreferences prefs = getLicensePrefs(context);
        final long lastSeen = prefs.getLong("seen", 0L);

        // the stored time is updated at most once a minute; the later of it and now counts
        final long now = System.currentTimeMillis();
        // Example: with seen at 10:00:00 and now at 10:00:30, nothing is written and trustTime is
        // 10:00:30. If the clock is then set back to 09:00, trustTime stays at the stored time, so
        // moving the clock back does not extend a period.
        if (now > lastSeen + 60_000L)
            getLicensePrefs(context).edit().putLong("seen", now).apply();
        final long trustTime = Math.max(now, lastSeen);

        // The stored token string is passed to x_2.n. A null result skips straight to the
        // install-time trial below.
        final androidx.emoji2.text.x_2 token = androidx.emoji2.text.x_2.n(
                getLicensePrefs(context).getString("token", null)
        );
        if (token != null) {
            final Instant expiry = (Instant) token.d;
            final String scope = (String) token.c;
            // The token is used only when its a equals getDeviceId and its b equals the same
            // product string sent in requests. Otherwise the local trial rules apply.
            if (((String) token.a).equals(getDeviceId(context)) && ((String) token.b).equals("LV-APP")) {
                // scope "ll" is a lifetime license, "test" a trial
                return new LicenseInfo(
                        scope.equals("ll") ? 3 : scope.equals("test") ? trustTime <= expiry.toEpochMilli() ? 1 : 4 : trustTime <= expiry.toEpochMilli() ? 2 : 5,
                        expiry.toEpochMilli(), trustTime
                );
            }
        }

        long installTime = 0L;
        try {
            installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (final PackageManager.NameNotFoundException ignored) {
            // the trial then counts from expiryMillis
        }
        // Example: an install 10 days after expiryMillis ends the trial 40 days after it. Any
        // install before expiryMillis ends it 30 days after expiryMillis.
        final long trialEnd = Math.max(installTime, expiryMillis) + 30L * TimeUnit.DAYS.toMillis(1);

        // The blocked flag is set by clearToken on "deactivated" and removed by saveToken. It
        // forces status 4 even inside the trial window.
        return new LicenseInfo(trustTime <= trialEnd && !getLicensePrefs(context).getBoolean("blocked", false)
                ? 1
                : 4, trialEnd, trustTime);
    }

    /** Whether the company or the user name is missing. */
    public static boolean isProfileIncomplete(final Context context) {
        return getCompany(context).trim().isEmpty()
                || getLicensePrefs(context).getString("user", "").trim().isEmpty();
    }

    /**
     * Used by all three endpoints. A null key, as startTrial passes, makes JSONObject.put drop the
     * "key" entry instead of storing null.
     */
    public static JSONObject buildRequestBody(final Context context, final String key) throws JSONException {
        return new JSONObject()
                .put("key", key)
                .put("machineId", getDeviceId(context))
                .put("appVersion", "LV Compass 1.1.0")
                .put("product", "LV-APP")
                .put("companyName", getCompany(context))
                .put("userName", getLicensePrefs(context).getString("user", ""));
    }

    /**
     * The whole body is read as text and parsed. A missing body, or text that is not a JSON
     * object, yields an empty object, so callers get "" or false from optString and optBoolean
     * instead of an exception. Read errors still throw IOException.
     */
    public static JSONObject readJsonBody(final Response resp) throws IOException {
        final ResponseBody body = resp.body();
        String text;
        if (body != null) {
            text = body.string();
        } else {
            text = "";
        }

        try {
            return new JSONObject(text);
        } catch (final JSONException unused) {
            return new JSONObject();
        }
    }

    /**
     * Posts to the server base plus path and waits for the reply. The caller owns the returned
     * Response and must close it, which each caller does with try-with-resources.
     */
    public static Response sendRequest(final String path, final JSONObject body) throws IOException {
        final Request.Builder builder = new Request.Builder();
        builder.url("https://license.example/dorrilio".concat(path));
        final String json = body.toString();
        MediaType type = null;
        try {
            type = MediaType.get("application/json; charset=utf-8");
        } catch (final IllegalArgumentException ignored) {
            // the body is then sent without a media type
        }
        builder.method("POST", RequestBody.create(json, type));
        final Request request = builder.build();
        return client.newCall(request).execute();
    }

    /**
     * "deactivated" sets blocked and drops the token but keeps the key. "expired" keeps
     * everything, so getLicenseStatus can still report from the expired token. Any other reason,
     * including an empty one, removes token and key, so the next verifyLicense requests a trial
     * instead.
     */
    public static void clearToken(final Context context, final String reason) {
        final SharedPreferences.Editor editor = getLicensePrefs(context).edit();

        if (reason.equals("deactivated")) {
            editor.putBoolean("blocked", true).remove("token");
        } else if (!reason.equals("expired")) {
            editor.remove("token").remove("key");
        }

        editor.apply();
    }

    /**
     * A token is stored only when x_2.n returns non-null with a matching a and b, as in
     * getLicenseStatus.
     */
    public static boolean saveToken(final Context context, final Response resp, final String token) {
        final androidx.emoji2.text.x_2 proof = androidx.emoji2.text.x_2.n(token);
        if (proof != null && ((String) proof.a).equals(getDeviceId(context))
                && ((String) proof.b).equals("LV-APP")) {

            // "seen" is reset to the server's Date header when present. If the device clock runs a
            // day behind, trustTime then follows server time until the device clock catches up.
            Date dateHdr = resp.headers().getDate("Date");

            // Mode 0 equals MODE_PRIVATE, so this writes the same file getLicensePrefs returns.
            context.getSharedPreferences("license", 0).edit()
                    .putString("token", token)
                    .remove("blocked")
                    .putLong("seen", dateHdr != null
                             ? dateHdr.getTime()
                             : System.currentTimeMillis())
                    .apply();
            return true;
        }
        return false;
    }

    /** Checks the stored key with the server, or requests a trial when there is none. */
    public static String verifyLicense(final Context context) {
        final String key = getLicensePrefs(context).getString("key", "");
        // An absent or empty key sends the call to startTrial instead of /verify.
        if (key.isEmpty()) return startTrial(context);

        try (final Response resp = sendRequest("/verify", buildRequestBody(context, key))) {
            // Here the status is checked before the body is read, so a non-2xx reply's reason is
            // not used and nothing is cleared.
            if (!(200 <= resp.code() && resp.code() < 300))
                return context.getString(R.string.license_server_error, resp.code());
            final JSONObject json = readJsonBody(resp);

            if (json.optBoolean("valid")) {
                // A valid reply whose token is rejected returns bad-proof and leaves the stored
                // state untouched.
                return saveToken(context, resp, json.optString("licenseToken"))
                        ? null
                        : context.getString(R.string.license_bad_proof);
            } else {
                final String reason = json.optString("reason");
                clearToken(context, reason);
                return getErrorMessage(context, reason, resp.code());
            }
        } catch (IOException | JSONException unused) {
            return context.getString(R.string.license_offline);
        }
    }
}
