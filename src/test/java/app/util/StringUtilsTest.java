/*
 * Checks that unescapeUnicode turns complete backslash-u escapes into characters and leaves a
 * path's backslashes and a truncated escape untouched.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void unescapeUnicodeDecodesEscapesAndKeepsOtherBackslashes() {
        assertEquals("中文 C:\\user \\u12", StringUtils.unescapeUnicode("\\u4e2d\\u6587 C:\\user \\u12"));
    }
}
