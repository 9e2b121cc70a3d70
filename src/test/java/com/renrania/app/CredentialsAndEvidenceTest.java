/*
 * Drives MainActivity under Robolectric to check two host features: credentials sealed with an
 * AES-GCM key held in the AndroidKeyStore provider and kept as Base64 in the
 * nfm_secure_credentials preferences, and a JSON report of recent process exits read from
 * ActivityManager. setUp gives each test a reset NativeCore, a newly registered key store provider
 * and a fresh activity, and tearDown unregisters the provider again. The credential tests decrypt
 * the stored bytes themselves, so they rely on a layout of version byte, nonce length, nonce and
 * ciphertext. The exit tests seed the shadow ActivityManager through addExit and check the parsed
 * records, using assertPlaceholder for the single record returned when nothing qualifies or the
 * query cannot run.
 */
package com.renrania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.renrania.host.AndroidKeyStoreProvider;
import com.renrania.host.NativeCore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CredentialsAndEvidenceTest {
    /**
     * Alias of the app's credential key; the first test fetches the key by this name to decrypt a
     * stored entry on its own.
     */
    private static final String ALIAS = "com.renrania.app.credentials.v1";
    /**
     * Milliseconds in one day, used to place exit timestamps relative to the shadow clock.
     */
    private static final long DAY = 86_400_000L;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        NativeCore.reset();
        // Security.addProvider does nothing when a provider of the same name is already installed,
        // so the old one is removed first to make the new AndroidKeyStoreProvider the one
        // KeyStore.getInstance("AndroidKeyStore") resolves.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The preferences file the app writes to, opened so tests can count, read and overwrite
        // the raw entries.
        prefs = activity.getSharedPreferences("nfm_secure_credentials", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // Security's provider list is JVM-wide, so the provider is removed to keep later test
        // classes from seeing it.
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void savesReadsAndDeletesCredentialUnderKeyStoreKey() throws Exception {
        // The non-ASCII password checks that the text comes back intact, here and after the UTF-8
        // decode below.
        assertEquals("ok", activity.saveCredential("nas-1", "alice", "s3cret pässword"));
        JSONObject read = new JSONObject(activity.getCredentialJson("nas-1", "alice"));
        assertTrue(read.getBoolean("found"));
        assertEquals("s3cret pässword", read.getString("password"));

        // Only the versioned ciphertext is stored, under the hashed key, sealed by the kept key.
        String prefKey = MainActivity.Companion.credentialPrefKey("nas-1", "alice");
        // One save gives exactly one entry, and its key must not contain the user name.
        assertEquals(1, prefs.getAll().size());
        assertFalse(prefKey.contains("alice"));
        // Layout as read here: byte 0 is the version (1), byte 1 the nonce length n, the next n
        // bytes the nonce, and the rest the GCM ciphertext with its 128-bit tag; with n of 12, for
        // example, the ciphertext starts at byte 14.
        byte[] stored = Base64.decode(prefs.getString(prefKey, null), Base64.NO_WRAP);
        assertEquals(1, stored[0]);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Decrypting with the key fetched by ALIAS shows the entry was sealed with that kept key.
        cipher.init(Cipher.DECRYPT_MODE, (SecretKey) keyStore.getKey(ALIAS, null),
                new GCMParameterSpec(128, Arrays.copyOfRange(stored, 2, 2 + stored[1])));
        assertEquals("s3cret pässword",
                new String(cipher.doFinal(Arrays.copyOfRange(stored, 2 + stored[1], stored.length)), "UTF-8"));

        // Deleting removes the entry itself, leaving the preferences empty.
        assertEquals("ok", activity.deleteCredential("nas-1", "alice"));
        assertFalse(new JSONObject(activity.getCredentialJson("nas-1", "alice")).getBoolean("found"));
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void distinctConnectionsAndUsersKeepDistinctEntries() throws Exception {
        // "ab"+"c" and "a"+"bc" join to the same text, so the count of 3 shows the keys are not a
        // plain join, and that saving "ab","c" again replaces its entry.
        activity.saveCredential("ab", "c", "one");
        activity.saveCredential("a", "bc", "two");
        activity.saveCredential("ab", "d", "three");
        activity.saveCredential("ab", "c", "four");
        assertEquals(3, prefs.getAll().size());
        assertEquals("four", new JSONObject(activity.getCredentialJson("ab", "c")).getString("password"));
        assertEquals("two", new JSONObject(activity.getCredentialJson("a", "bc")).getString("password"));
        assertEquals("three", new JSONObject(activity.getCredentialJson("ab", "d")).getString("password"));
        // An unsaved user of a saved connection reads as found false instead of throwing.
        assertFalse(new JSONObject(activity.getCredentialJson("ab", "e")).getBoolean("found"));
        // Deleting one pair leaves the pair with the same joined text untouched.
        activity.deleteCredential("a", "bc");
        assertFalse(new JSONObject(activity.getCredentialJson("a", "bc")).getBoolean("found"));
        assertEquals("four", new JSONObject(activity.getCredentialJson("ab", "c")).getString("password"));
    }

    @Test
    public void malformedOrTamperedEntriesThrow() throws Exception {
        activity.saveCredential("nas-1", "alice", "secret");
        String prefKey = MainActivity.Companion.credentialPrefKey("nas-1", "alice");
        byte[] good = Base64.decode(prefs.getString(prefKey, null), Base64.NO_WRAP);

        // Flipping the low bit of the last byte alters the GCM tag at the end of the ciphertext,
        // so decryption must fail authentication.
        byte[] tampered = good.clone();
        tampered[tampered.length - 1] ^= 1;
        store(prefKey, tampered);
        assertThrows(AEADBadTagException.class, () -> activity.getCredentialJson("nas-1", "alice"));

        byte[] otherVersion = good.clone();
        // A version byte other than 1 is refused with IllegalArgumentException.
        otherVersion[0] = 2;
        store(prefKey, otherVersion);
        assertThrows(IllegalArgumentException.class, () -> activity.getCredentialJson("nas-1", "alice"));

        // Keeps only version, length byte and nonce, with no ciphertext or tag, which must also be
        // refused as malformed.
        store(prefKey, Arrays.copyOf(good, 2 + good[1]));
        assertThrows(IllegalArgumentException.class, () -> activity.getCredentialJson("nas-1", "alice"));
    }

    @Test
    public void reportsRecentExitsOfTheAppsProcesses() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        // The child process is the package name plus ":compress" and exited a day ago; the main
        // process exited a second ago with a one-byte trace stream.
        addExit("com.renrania.app:compress", ApplicationExitInfo.REASON_CRASH_NATIVE, now - DAY, 2048, 4096, null);
        addExit("com.renrania.app", ApplicationExitInfo.REASON_ANR, now - 1000, 1024, 8192,
                new ByteArrayInputStream(new byte[] {1}));
        // Records come newest first: the main-process ANR at index 0, the day-old native crash at
        // index 1.
        JSONArray evidence = new JSONArray(activity.queryProcessEvidence());
        assertEquals(2, evidence.length());
        JSONObject main = evidence.getJSONObject(0);
        assertEquals("available", main.getString("status"));
        assertEquals("anr", main.getString("reason"));
        // The bare package name gives scope main; the package name followed by a colon and suffix
        // gives app_child.
        assertEquals("main", main.getString("scope"));
        assertEquals(now - 1000, main.getLong("exited_at_ms"));
        assertEquals(1024, main.getLong("pss_kib"));
        assertEquals(8192, main.getLong("rss_kib"));
        // trace_available follows whether a trace stream was supplied: the main exit has one, the
        // child passed null.
        assertTrue(main.getBoolean("trace_available"));
        assertEquals(1, main.getInt("exit_count"));
        JSONObject child = evidence.getJSONObject(1);
        assertEquals("crash_native", child.getString("reason"));
        assertEquals("app_child", child.getString("scope"));
        assertFalse(child.getBoolean("trace_available"));
    }

    @Test
    public void leavesOutOldForeignAndOutOfRangeExits() throws Exception {
        long now = ShadowSystem.currentTimeMillis();
        // Each is dropped: eight days old, another package, a name that only begins with the
        // package name, and one dated a day ahead; with none left the result is the available
        // placeholder.
        addExit("com.renrania.app", 1, now - 8 * DAY, 1, 1, null);
        addExit("com.other.app", 1, now - DAY, 1, 1, null);
        addExit("com.renrania.appx", 1, now - DAY, 1, 1, null);
        addExit("com.renrania.app", 1, now + DAY, 1, 1, null);
        assertPlaceholder(new JSONArray(activity.queryProcessEvidence()), "available");

        // Reason 99 is reported as unknown, and pss of -1, rss of 67,108,865 KiB and a trace
        // stream whose close throws each leave their field out instead of failing the query.
        addExit("com.renrania.app", 99, now - DAY, -1, 67_108_865L, new InputStream() {
            @Override
            public int read() {
                return -1;
            }

            @Override
            public void close() throws IOException {
                throw new IOException("trace gone");
            }
        });
        // Index 0 is this exit, since the four added before it are all filtered out.
        JSONObject odd = new JSONArray(activity.queryProcessEvidence()).getJSONObject(0);
        assertEquals("unknown", odd.getString("reason"));
        assertFalse(odd.has("pss_kib") || odd.has("rss_kib") || odd.has("trace_available"));

        // Twenty-five updates at now down to now-24 ms: the list is cut to the 20 newest, now to
        // now-19, so index 19 is still package_updated and the day-old unknown exit falls off.
        for (int i = 0; i < 25; i++) {
            addExit("com.renrania.app", ApplicationExitInfo.REASON_PACKAGE_UPDATED, now - i, 1, 1, null);
        }
        JSONArray capped = new JSONArray(activity.queryProcessEvidence());
        assertEquals(20, capped.length());
        assertEquals("package_updated", capped.getJSONObject(19).getString("reason"));
    }

    @Test
    public void reportsUnsupportedAndFailedQueries() throws Exception {
        // An exit with no process name makes the whole query fail, reported as the failed
        // placeholder.
        addExit(null, 1, ShadowSystem.currentTimeMillis(), 1, 1, null);
        assertPlaceholder(new JSONArray(activity.queryProcessEvidence()), "failed");
        int sdk = Build.VERSION.SDK_INT;
        // At Q (API 29) the query reports unsupported; ApplicationExitInfo exists only from API
        // 30.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            assertPlaceholder(new JSONArray(activity.queryProcessEvidence()), "unsupported");
        } finally {
            // SDK_INT is static, so it is restored in finally or later tests would keep seeing Q.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * The single placeholder record has scope unknown and zero exits, and since there is no real
     * exit its exited_at_ms equals observed_at_ms.
     */
    private void assertPlaceholder(JSONArray evidence, String status) throws Exception {
        assertEquals(1, evidence.length());
        JSONObject record = evidence.getJSONObject(0);
        assertEquals(status, record.getString("status"));
        assertEquals("unknown", record.getString("scope"));
        assertEquals(0, record.getInt("exit_count"));
        assertEquals(record.getLong("observed_at_ms"), record.getLong("exited_at_ms"));
    }

    /**
     * Writes raw bytes back in the same Base64 NO_WRAP form; commit finishes the write before the
     * next read.
     */
    private void store(String prefKey, byte[] payload) {
        prefs.edit().putString(prefKey, Base64.encodeToString(payload, Base64.NO_WRAP)).commit();
    }

    /**
     * Adds a synthetic exit to the shadow of the ActivityManager the activity looks up; the
     * process name is set only when non-null so the failed-query case leaves it unset.
     */
    private void addExit(String process, int reason, long timestamp, long pss, long rss, InputStream trace) {
        ApplicationExitInfoBuilder builder = ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason).setTimestamp(timestamp).setPss(pss).setRss(rss).setTraceInputStream(trace);
        if (process != null) {
            builder.setProcessName(process);
        }
        ActivityManager manager = activity.getSystemService(ActivityManager.class);
        shadowOf(manager).addApplicationExitInfo(builder.build());
    }
}
