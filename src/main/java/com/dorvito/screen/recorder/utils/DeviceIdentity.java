/*
 * Both public digests go through one private md5, which writes the 16-byte MD5 as 32 lower-case
 * hex characters and returns null if the digest can't be made. hash and getSign are other names
 * for digest and getSignature. Any failure in the signature lookup comes back as null, never as an
 * exception.
 */
package com.dorvito.screen.recorder.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/**
 * MD5 digests: of text, and of this app's signing certificate (the sign reported with events).
 */
public class DeviceIdentity {

    /** Lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String digest(String text) {
        // UTF-8 is fixed so the digest doesn't depend on the platform's default charset; a null
        // text throws here.
        return md5(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static String hash(String text) {
        return digest(text);
    }

    /** MD5 of the app's first signing certificate, or null. */
    public static String getSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first certificate is hashed, so an app signed with several certificates
            // gets the digest of signatures[0] alone.
            return signatures == null || signatures.length == 0 ? null : md5(signatures[0].toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSign(Context context) {
        return getSignature(context);
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // b & 0xff turns the signed byte into 0..255 so that %02x prints two digits; for
                // example, byte -1 becomes "ff" and 10 becomes "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
