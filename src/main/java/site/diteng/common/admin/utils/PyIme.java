/*
 * Turns a text into a short search code, one character at a time. ASCII letters and digits are
 * kept in upper case. A character that encodes to two GB2312 bytes is turned into a code and
 * mapped to a letter through the ascending BOUNDS table.
 */
package site.diteng.common.admin.utils;

import java.nio.charset.Charset;

/** Initials of a name for quick search: the first letter of each Chinese character (GB2312 order), letters and digits as they are. */
public class PyIme {
    /**
     * Ascending codes: BOUNDS[i] starts the range that maps to LETTERS[i], and the last entry only
     * closes the final range.
     */
    private static final int[] BOUNDS = { 45217, 45253, 45761, 46318, 46826, 47010, 47297, 47614, 48119, 49062,
            49324, 49896, 50371, 50614, 50622, 50906, 51387, 51446, 52218, 52698, 52980, 53689, 54481, 55290 };
    private static final String LETTERS = "ABCDEFGHJKLMNOPQRSTWXYZ";

    /**
     * text must not be null; a null text throws on toCharArray.
     */
    public static String GetShortCode(String text) {
        StringBuilder result = new StringBuilder();
        Charset gb = Charset.forName("GB2312");
        for (char c : text.toCharArray()) {
            // ASCII that is not a letter or digit, such as spaces or punctuation, adds nothing.
            if (c < 128) {
                if (Character.isLetterOrDigit(c))
                    result.append(Character.toUpperCase(c));
                continue;
            }
            // A character GB2312 cannot encode comes back as a one-byte replacement, so the length
            // check skips it.
            byte[] bytes = String.valueOf(c).getBytes(gb);
            if (bytes.length < 2)
                continue;
            // The two bytes form one unsigned code; for example bytes 0xB0,0xA1 give 176*256+161 =
            // 45217, which equals BOUNDS[0] and yields 'A'.
            int code = (bytes[0] & 0xff) * 256 + (bytes[1] & 0xff);
            // The scan runs downward and takes the first bound not above the code. Codes below
            // BOUNDS[0], or at or above the last bound, add no letter.
            for (int i = BOUNDS.length - 2; i >= 0; i--)
                if (code >= BOUNDS[i]) {
                    if (code < BOUNDS[BOUNDS.length - 1])
                        result.append(LETTERS.charAt(Math.min(i, LETTERS.length() - 1)));
                    break;
                }
        }
        return result.toString();
    }
}
