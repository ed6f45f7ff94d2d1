// Stand-in for the framework's language helper (cn.cerc.db.core.Lang): texts stay as written.
package cn.cerc.db.core;

public class Lang {

    /** Returns the text unchanged (the program shows its texts in the language they are written in). */
    public static String as(String text) {
        return text;
    }

    /**
     * Always false in this stub, whatever language is set.
     */
    public static boolean isLanguageEN() {
        return false;
    }
}
