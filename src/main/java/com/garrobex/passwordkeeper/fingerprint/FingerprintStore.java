package com.garrobex.passwordkeeper.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;
import android.util.Log;

import com.garrobex.analytics.tracking.AppSettings;
import com.garrobex.data.FieldException;
import com.garrobex.passwordkeeper.PKApplication;
import com.garrobex.passwordkeeper.util.PKUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Keeps the master password RSA-encrypted under the "fingerprint_key" keystore alias, with its
 * state in the "fingerprint" preferences file. The private key needs a fingerprint for every use,
 * but the public key does not.
 */
public class FingerprintStore {

    /**
     * These keys all live in the "fingerprint" preferences file. disableFingerprint clears the
     * whole file, so the password, version, enabled flag and reminder counter are always removed
     * together.
     */
    private static String encryptedPasswordKey = "enc_password";
    private static String versionKey = "version";
    private static String fingerprintEnabledKey = "finger_auth_enabled";
    private static String reminderCounterKey = "password_reminder_counter";

    // Explicit OAEP parameters: SHA-256 digest with MGF1 using SHA-1
    private static final OAEPParameterSpec oaepParams = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);

    // check to see whether a password is currently stored for fingerprint authentication
    static public boolean hasEncryptedPassword(Context context) {
        SharedPreferences settings = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
        String storedPassword = settings.getString(encryptedPasswordKey, null);
        return storedPassword != null;
    }

    // check to see whether fingerprint password encryption has been enabled
    static public boolean isFingerprintEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
        return settings.getBoolean(fingerprintEnabledKey, false);
    }

    // disable fingerprint - remove any stored master password and turn off encryption
    static public void disableFingerprint(Context context) {

        // remove master password and disable fingerprint encryption
        SharedPreferences settings = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // clear() wipes every key in the file, including the reminder counter, so after a disable
        // the counter reads as the default of 15 again.
        editor.clear();
        editor.apply();

        // remove the keypair from the android keystore, only logging any error
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The stored password is useless without this key, so both are removed in the same
            // call.
            keyStore.deleteEntry("fingerprint_key");
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            Log.e("PKFingerprintMan", "Unable to remove key from keystore");
        }

        // record that fingerprint has been disabled
        PKApplication application = (PKApplication) context.getApplicationContext();
        AppSettings appSettings = application.createEvent("pkFingerprint");
        appSettings.addAttribute("fingerprintOn", false);
        application.sendEvent(appSettings);
    }

    static public void setReminderCounter(Context context, int count) {

        // set the password reminder counter
        SharedPreferences settings = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(reminderCounterKey, count);
        editor.apply();
    }

    static public void decrementReminderCounter(Context context) {

        // decrement the password reminder counter
        SharedPreferences settings = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
        // An unset counter counts as 15, so the first decrement after a clear stores 14. There is
        // no lower bound, and repeated calls go below zero.
        int value = settings.getInt(reminderCounterKey, 15);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(reminderCounterKey, value - 1);
        editor.apply();
    }

    // get the password reminder counter
    static public int getReminderCounter(Context context) {

        // get the password reminder counter
        SharedPreferences settings = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
        // This default must match the one in decrementReminderCounter.
        return settings.getInt(reminderCounterKey, 15);
    }


    // check whether the fingerprint hardware is available
    @TargetApi(23)
    static public boolean isHardwareDetected(Context context) {
        boolean hardwareDetected = false;
        // FingerprintManager only exists from API 23, so older releases return false without
        // touching it.
        if (PKUtil.isAtLeastMarshmallow()) {
            // a SecurityException is treated as no hardware
            try {
                FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
                hardwareDetected = fingerprintManager != null && fingerprintManager.isHardwareDetected();
            } catch (SecurityException e) {
                // just return false
            }
        }
        return hardwareDetected;
    }

    // check whether the user has previously enrolled fingerprints
    @TargetApi(23)
    static public boolean hasEnrolledFingerprints(Context context) {
        // Unlike isHardwareDetected, this has no API-level check, so callers must already be on
        // API 23 or later.
        boolean fingerprintEnrolled = false;
        // a SecurityException is treated as no enrolled fingerprints
        try {
            FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
            fingerprintEnrolled = fingerprintManager != null && fingerprintManager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            // just return false
        }
        return fingerprintEnrolled;
    }

    // create the keypair used for fingerprint encryption and mark fingerprint as enabled
    @TargetApi(23)
    static boolean createFingerprintKey(Context context) {

        // The enabled flag is written only when the key pair is generated. Any failure returns
        // false and leaves the flag untouched.
        boolean res = true;
        try {
            // Create the keypair in the Android keystore
            KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder("fingerprint_key",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setUserAuthenticationRequired(true)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setKeySize(2048)
                    .setUserAuthenticationValidityDurationSeconds(-1) // require authentication for each crypto operation
                    .build();

            KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            kpg.initialize(keySpec);
            // Temporarily set the default locale to US while the keypair is generated
            Locale savedDefault = Locale.getDefault();
            // Locale.setDefault is process-wide, so other threads see US until the finally block
            // restores the saved locale. The restore runs even if generation throws.
            Locale.setDefault(Locale.US);
            try {
                KeyPair keyPair = kpg.generateKeyPair();
                // A null key pair counts as a failure, the same as an exception.
                if (keyPair == null) {
                    Log.e("PKFingerprintMan", "Unable to create keypair");
                    res = false;
                }
            } finally {
                Locale.setDefault(savedDefault);
            }

            if (res) {
                // Store a flag indicating that fingerprint support is enabled
                SharedPreferences settings = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(fingerprintEnabledKey, true);
                editor.apply();
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | ProviderException e) {
            res = false;
            Log.e("PKFingerprintMan", "Unable to turn on fingerprint support", e);
        }
        return res;
    }

    // encrypt the password with the fingerprint public key and store it
    @TargetApi(23)
    static public boolean encryptPassword(Context context, String masterPassword) {

        boolean res = true;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // get the public key from the keystore
            KeyStore.Entry keyEntry = keyStore.getEntry("fingerprint_key", null);
            // The alias must already hold a key pair from createFingerprintKey for this cast to
            // succeed.
            PublicKey encryptionKey = ((KeyStore.PrivateKeyEntry)keyEntry).getCertificate().getPublicKey();

            // re-create the public key from its X.509 encoding
            PublicKey encryptionPubKey = KeyFactory.getInstance(encryptionKey.getAlgorithm()).generatePublic(new X509EncodedKeySpec(encryptionKey.getEncoded()));

            // create a cipher with RSA ENCRYPT_MODE
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            // Decryption passes the same oaepParams. Both sides must use identical OAEP digest and
            // MGF1 settings, or doFinal on decrypt fails with BadPaddingException.
            cipher.init(Cipher.ENCRYPT_MODE, encryptionPubKey, oaepParams);

            // encrypt the master password
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            // With a 2048-bit key and OAEP over SHA-256, at most 190 bytes can be encrypted (256 -
            // 2*32 - 2). The limit applies to the UTF-8 bytes, not to characters.
            cipherOutputStream.write(masterPassword.getBytes("UTF-8"));
            // close() runs the final cipher step, so the output stream holds the full ciphertext
            // only after this call.
            cipherOutputStream.close();

            // base64 encode the encrypted password and store in prefs
            byte[] encryptedPassword = outputStream.toByteArray();
            // NO_WRAP must match the flag used to decode in decryptPassword.
            String passwordString = Base64.encodeToString(encryptedPassword, Base64.NO_WRAP);
            SharedPreferences settings = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(encryptedPasswordKey, passwordString);
            // Version 2 is the only format decryptPassword accepts. Any other value makes it throw
            // FieldException.
            editor.putInt(versionKey, 2);
            editor.apply();

            // record that fingerprint has been enabled
            PKApplication application = (PKApplication) context.getApplicationContext();
            AppSettings appSettings = application.createEvent("pkFingerprint");
            appSettings.addAttribute("fingerprintOn", true);
            application.sendEvent(appSettings);

        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | UnrecoverableEntryException | CertificateException | InvalidAlgorithmParameterException | InvalidKeySpecException e) {
            res = false;
            Log.e("PKFingerprintMan", "Unable to encrypt password with fingerprint", e);
        }
        return res;
    }

    // initialize the cipher that will be used to decrypt the password
    @TargetApi(23)
    static public Cipher createDecryptCipher(Context context) {

        // Returns null when no fingerprints are enrolled, the alias holds no private key,
        // authentication is needed, or the key was invalidated. Any other keystore or cipher
        // failure is rethrown as a RuntimeException.
        Cipher cipher = null;
        try {
            // only create the cipher when fingerprints are enrolled
            if (hasEnrolledFingerprints(context)) {
                // get the keypair reference from the keystore
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                KeyStore.Entry keyEntry = keyStore.getEntry("fingerprint_key", null);

                // instanceof is also false for a null entry, so a missing alias falls through to
                // the log rather than failing on a cast.
                if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
                    // extract the RSA private key reference from the stored keypair
                    PrivateKey privateKey = ((KeyStore.PrivateKeyEntry) keyEntry).getPrivateKey();

                    // create a cipher with RSA DECRYPT_MODE
                    cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                    // Because the key needs authentication for every use, init itself needs no
                    // fingerprint. doFinal in decryptPassword only succeeds once this cipher has
                    // been authenticated.
                    cipher.init(Cipher.DECRYPT_MODE, privateKey, oaepParams);
                } else {
                    Log.e("PKFingerprintMan", "not a PrivateKeyEntry");
                }
            }
        } catch (UserNotAuthenticatedException e) {
            Log.e("PKFingerprintMan", "Not authed", e);
            cipher = null;
        } catch (KeyPermanentlyInvalidatedException e) {
            // An invalidated key can never decrypt the stored password again, so the caller
            // receives null.
            Log.e("PKFingerprintMan", "Key invalidated", e);
            cipher = null;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                KeyStoreException | CertificateException | IOException |
                UnrecoverableEntryException | InvalidAlgorithmParameterException e) {
            Log.e("PKFingerprintMan", "error decrypting", e);
            throw new RuntimeException(e);
        }

        // return cipher (or null if unable to create)
        return cipher;
    }

    // use the cipher to decrypt the stored password
    @TargetApi(23)
    static public String decryptPassword(Cipher cipher, Context context) throws FieldException {

        String passwordString = null;

        try {
            SharedPreferences settings = context.getSharedPreferences("fingerprint", Context.MODE_PRIVATE);

            // if the version isn't 2, we'll throw a field exception
            int version = settings.getInt(versionKey, -1);
            // Only a wrong or missing version throws FieldException. Every other failure in this
            // method returns null.
            if (version != 2) {
                throw new FieldException();
            }

            passwordString = settings.getString(encryptedPasswordKey, null);
            // If version 2 is stored but the password is missing, the method returns null.
            if (passwordString != null) {
                // base64 decode the password
                byte[] encryptedPassword = Base64.decode(passwordString, Base64.NO_WRAP);

                // decrypt the master password and store in the return value
                byte[] masterPasswordBytes = cipher.doFinal(encryptedPassword);
                passwordString = new String(masterPasswordBytes, "UTF-8");
            }
        } catch (IllegalBlockSizeException | BadPaddingException | IOException e) {
            // This also covers ciphertext from a different key or different OAEP settings, which
            // surfaces as BadPaddingException.
            Log.e("PKFingerprintMan", "error decrypting", e);
            passwordString = null;
        }

        return passwordString;
    }

}
