/*
 * Turns bytes into a short hex fingerprint. It computes an MD5 digest and, by default, renders
 * only the first four bytes as two hex digits each, which gives an eight-character string. The
 * debug-aware variant adds one flag byte to the digest, so the same content gives different
 * fingerprints in debug and non-debug mode.
 */
package jetbrains.mps.webr.runtime.uri.hash;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {
    private DigestUtil() {
    }

    public static MessageDigest getMessageDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // The Java platform must support MD5, so this only turns the checked exception into an
            // unchecked one.
            throw new UnsupportedOperationException(e);
        }
    }

    public static String getHexByteString(byte b) {
        int i = b;
        if (i < 0) {
            i += 128;
        }
        String result = Integer.toHexString(i);
        // Pads to two digits: byte 10 gives "a", then "0a".
        while (result.length() < 2) {
            result = "0" + result; //NON-NLS
        }
        return result;
    }

    public static String getStringResult(byte[] b) {
        return DigestUtil.getStringResult(b, 4);
    }

    public static String getStringResult(byte[] b, int lenght) {
        StringBuilder result = new StringBuilder();
        // Zero or a negative length means the whole array. A positive length must not exceed
        // b.length.
        if (lenght <= 0) {
            lenght = b.length;
        }
        for (int i = 0; i < lenght; i++) {
            result.append(DigestUtil.getHexByteString(b[i]));
        }
        return result.toString();
    }

    static String digest(byte[] bytes) {
        MessageDigest digest = DigestUtil.getMessageDigest();
        byte[] result = digest.digest(bytes);
        return DigestUtil.getStringResult(result);
    }

    static String digest(byte[] bytes, boolean isDebug) {
        MessageDigest digest = getMessageDigest();
        digest.update(bytes);
        // Adds 0 in debug mode and 1 otherwise, after the content bytes.
        digest.update((byte) (isDebug ? 0 : 1));
        byte[] result = digest.digest();
        return DigestUtil.getStringResult(result);
    }
}
