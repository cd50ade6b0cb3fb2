/*
 * Small text helpers; isNotEmpty is false for both null and the empty string, while a string of
 * spaces counts as not empty.
 */
package framework.util;

import java.nio.charset.StandardCharsets;

public final class StringUtil {

    private StringUtil() {
    }

    /** The text's UTF-8 bytes. */
    public static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static boolean isNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }
}
