/*
 * Provides two string helpers: one turns backslash-u escapes with four hex digits into characters,
 * and one hashes text into a lowercase hex MD5 digest.
 */
package app.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {
    public static String unescapeUnicode(String str) {
        int from = 0;
        while (true) {
            int index = str.indexOf("\\u", from);
            if (index == -1) {
                return str;
            }
            String unicode = str.substring(index + 2, Math.min(index + 6, str.length()));
            // A backslash and "u" without four hex digits after them, as in a path, stay as they are.
            if (!unicode.matches("[0-9a-fA-F]{4}")) {
                from = index + 2;
                continue;
            }
            char c = (char) Integer.parseInt(unicode, 16);
            // String.replace changes every copy of this escape at once, and the next search starts
            // again from the same offset. For example, two escapes of 0041 followed by b become
            // "AAb" in the first pass.
            str = str.replace("\\u" + unicode, String.valueOf(c));
        }
    }

    public static String md5(String key) {
        byte[] bytes;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // The hash is taken over the UTF-8 bytes of the key.
            bytes = messageDigest.digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("NoSuchAlgorithmException", e);
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking turns the signed byte into a value from 0 to 255, and values below 0x10 get
            // a leading zero. So 0x0a gives "0a", and the 16-byte digest always yields 32
            // characters.
            int i = b & 0xFF;
            if (i < 0x10) builder.append("0");
            builder.append(Integer.toHexString(i));
        }
        return builder.toString();
    }
}
