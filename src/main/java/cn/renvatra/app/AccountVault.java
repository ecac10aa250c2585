/*
 * Keeps a single encrypted session in private shared preferences and tracks which workspace is
 * selected. The session JSON is AES-GCM encrypted with a key held in the Android Keystore under a
 * fixed alias, created on first use. workspace, select, readable and claimGuest compare a 64-hex
 * user id with the decrypted session's user id, so they depend on load, and "guest" is the
 * fallback value. save, load and clear are synchronized on the class; the other methods are not.
 */
package cn.renvatra.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AccountVault {
    private static final String ALIAS = "renvatra.account.session.v1";

    /**
     * Returns the existing key, or generates it the first time. If the key is lost, stored
     * sessions can no longer be decrypted and load throws.
     */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return (SecretKey) store.getKey(ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }

    // Stored as "<iv>.<ciphertext>", both Base64 without line breaks.
    static synchronized void save(Context context, JSONObject session) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] plain = session.toString().getBytes(StandardCharsets.UTF_8);
        byte[] encrypted;
        try {
            encrypted = cipher.doFinal(plain);
        } finally {
            // The plaintext bytes are zeroed even if doFinal throws.
            Arrays.fill(plain, (byte) 0);
        }
        String value = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
            + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        // commit writes synchronously; a false result becomes an exception, which request reports
        // as ACCOUNT_UNAVAILABLE.
        if (!context.getSharedPreferences("account-private", Context.MODE_PRIVATE).edit().putString("session", value).commit()) {
            throw new Exception();
        }
    }

    static synchronized JSONObject load(Context context) throws Exception {
        // A missing or empty value means no session, and null is returned.
        String value = context.getSharedPreferences("account-private", Context.MODE_PRIVATE).getString("session", "");
        if (value.isEmpty()) {
            return null;
        }
        // A value without a dot leaves parts with one element, so parts[1] throws to the caller.
        String[] parts = value.split("\\.", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Any change to the IV or ciphertext makes doFinal below throw.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
        byte[] plain = cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        try {
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    /**
     * Also resets the selected workspace to guest, so it cannot keep pointing at a signed-out
     * user; guestOwner is kept.
     */
    static synchronized boolean clear(Context context) {
        return context.getSharedPreferences("account-private", Context.MODE_PRIVATE).edit()
            .remove("session")
            .putString("workspace", "guest")
            .commit();
    }

    static String workspace(Context context) {
        String value = context.getSharedPreferences("account-private", Context.MODE_PRIVATE).getString("workspace", "guest");
        try {
            JSONObject session = load(context);
            // A stored workspace counts only while it equals the current session's user id; after
            // another user signs in, it falls back to guest.
            if (session == null || !value.matches("[a-f0-9]{64}") || !value.equals(session.getJSONObject("user").getString("id"))) {
                return "guest";
            }
            return value;
        } catch (Exception error) {
            return "guest";
        }
    }

    /**
     * Guest can always be selected; any other value must be the signed-in user's 64-hex id.
     */
    static boolean select(Context context, String workspace) {
        if (!"guest".equals(workspace)) {
            try {
                JSONObject session = load(context);
                if (session == null || !workspace.matches("[a-f0-9]{64}")
                    || !workspace.equals(session.getJSONObject("user").getString("id"))) {
                    return false;
                }
            } catch (Exception error) {
                return false;
            }
        }
        return context.getSharedPreferences("account-private", Context.MODE_PRIVATE).edit()
            .putString("workspace", workspace)
            .commit();
    }

    static boolean readable(Context context, String workspace) {
        if ("guest".equals(workspace)) {
            return true;
        }
        try {
            JSONObject session = load(context);
            // A session without a user id yields "", which never equals a hex-checked workspace; a
            // null workspace gives false.
            return workspace != null && workspace.matches("[a-f0-9]{64}") && session != null
                && workspace.equals(session.getJSONObject("user").optString("id"));
        } catch (Exception error) {
            return false;
        }
    }

    static String guestOwner(Context context) {
        return context.getSharedPreferences("account-private", Context.MODE_PRIVATE).getString("guestOwner", "");
    }

    /**
     * The first signed-in user to claim guest data becomes its owner; repeat claims by that user
     * succeed and claims by anyone else fail.
     */
    static boolean claimGuest(Context context, String userId) {
        return readable(context, userId)
            && !"guest".equals(userId)
            && (guestOwner(context).isEmpty() || guestOwner(context).equals(userId))
            && context.getSharedPreferences("account-private", Context.MODE_PRIVATE).edit()
                .putString("guestOwner", userId)
                .commit();
    }
}
