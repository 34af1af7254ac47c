// Stand-in for the host platform: the platform's decryption is not available here. Empty text stays empty;
// anything else is refused (no decryption takes place).
package kd.epm.epbs.common.util;

public class EncryptUtils {
    public static String aesDecrypt(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        throw new IllegalStateException("Decryption is not available in the stand-in host.");
    }
}
