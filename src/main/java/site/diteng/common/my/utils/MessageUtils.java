package site.diteng.common.my.utils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** Helpers for message texts. */
public class MessageUtils {

    /** As JavaScript's encodeURIComponent: UTF-8 percent-encoding, spaces as %20. */
    public static String encodeURIComponent(String text) {
        // URLEncoder writes spaces as "+" and encodes !'()~, which encodeURIComponent keeps. A
        // literal "+" is already %2B, so only spaces become %20. For example, "a b!" gives
        // "a%20b!".
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!")
                .replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }
}
