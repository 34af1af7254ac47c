/*
 * Picks a key encoder by name and returns it as a stateless lambda, so each call to md5Hex builds
 * its own MessageDigest.
 */
package kd.epm.emr.common.adjust.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Gives the key encoder of a name. "Encrypt_Five" is the MD5 hex digest; an unknown name gives
 * the identity encoder.
 */
public class EncryptFactory {

    public static final String ENCRYPT_FIVE = "Encrypt_Five";

    private EncryptFactory() {
    }

    public static Encrypt getInstance(String name) {
        if (ENCRYPT_FIVE.equals(name)) {
            return EncryptFactory::md5Hex;
        }
        // Any other name, null included, returns the value unchanged.
        return value -> value;
    }

    /**
     * Turns the 16-byte MD5 digest of the UTF-8 bytes into 32 lowercase hex characters. %02x pads
     * each byte, so 0x0a becomes "0a", and a negative byte such as -1 becomes "ff".
     */
    private static String md5Hex(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch should not run; rethrowing
            // unchecked keeps the interface free of checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
