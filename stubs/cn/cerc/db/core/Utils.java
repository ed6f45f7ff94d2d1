// Stand-in for the framework's general helpers (cn.cerc.db.core.Utils): string, number and
// random helpers in the Delphi style the callers use (copy/pos are 1-based).
package cn.cerc.db.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Static helpers shared by the callers: emptiness and numeric checks that accept null, half-up
 * rounding through BigDecimal (ceil and trunc first round to eight decimals), Delphi-style 1-based
 * copy and pos, quote and backslash doubling for SQL literals, GUID strings, random digits or
 * letters drawn from one shared SecureRandom, and URL encoding and decoding that treat null as an
 * empty string.
 */
public class Utils {
    private static final Random random = new SecureRandom();

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> items) {
        return items == null || items.isEmpty();
    }

    public static boolean isEmpty(Object[] items) {
        return items == null || items.length == 0;
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isNotEmpty(Collection<?> items) {
        return !isEmpty(items);
    }

    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    public static boolean isNumeric(String text) {
        if (text == null || text.isBlank())
            return false;
        try {
            Double.parseDouble(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isNotNumeric(String text) {
        return !isNumeric(text);
    }

    /** Rounds to the given digit: -2 keeps two decimals, 0 an integer, 2 hundreds (half up). */
    public static double roundTo(double value, int digit) {
        if (Double.isNaN(value) || Double.isInfinite(value))
            return value;
        BigDecimal result = new BigDecimal(Double.toString(value)).setScale(-digit, RoundingMode.HALF_UP);
        return result.doubleValue();
    }

    public static long round(double value) {
        return Math.round(value);
    }

    /** Smallest integer not below the value, ignoring float noise such as 2.0000000001. */
    public static int ceil(double value) {
        return (int) Math.ceil(roundTo(value, -8));
    }

    /** Integer part of the value. */
    public static int trunc(double value) {
        return (int) roundTo(value, -8);
    }

    public static String formatFloat(String pattern, double value) {
        return new DecimalFormat(pattern).format(value);
    }

    public static String floatToStr(double value) {
        return DataRow.asString(value);
    }

    public static String intToStr(int value) {
        return String.valueOf(value);
    }

    public static int strToIntDef(String text, int def) {
        if (text == null)
            return def;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static double strToDoubleDef(String text, double def) {
        if (text == null)
            return def;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Escapes a value for use inside a quoted SQL literal. */
    public static String safeString(String text) {
        if (text == null)
            return "";
        return text.replace("\\", "\\\\").replace("'", "''");
    }

    /** Delphi Copy: len characters from the 1-based position start. */
    public static String copy(String text, int start, int len) {
        if (text == null || len <= 0)
            return "";
        int begin = Math.max(start, 1) - 1;
        if (begin >= text.length())
            return "";
        int end = Math.min(text.length(), begin + len);
        return text.substring(begin, end);
    }

    /** Delphi Pos: 1-based position of sub in text, 0 when absent. */
    public static int pos(String sub, String text) {
        if (sub == null || text == null)
            return 0;
        return text.indexOf(sub) + 1;
    }

    public static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    public static String replace(String text, String from, String to) {
        return text == null ? "" : text.replace(from, to);
    }

    public static String newGuid() {
        return "{" + UUID.randomUUID().toString().toUpperCase() + "}";
    }

    public static String getGuid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A random whole number 0 <= n < max. */
    public static int random(int max) {
        return random.nextInt(max);
    }

    /** A string of len random digits. */
    public static String getNumRandom(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append(random.nextInt(10));
        return sb.toString();
    }

    /** A string of len random letters and digits. */
    public static String getStrRandom(int len) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    public static String encode(String text, String charset) {
        return URLEncoder.encode(text == null ? "" : text, Charset.forName(charset));
    }

    public static String encode(String text, Charset charset) {
        return URLEncoder.encode(text == null ? "" : text, charset);
    }

    public static String decode(String text, Charset charset) {
        return URLDecoder.decode(text == null ? "" : text, charset);
    }

    public static String decode(String text, String charset) {
        return URLDecoder.decode(text == null ? "" : text, Charset.forName(charset));
    }

    public static String encode(String text) {
        return encode(text, StandardCharsets.UTF_8);
    }
}
