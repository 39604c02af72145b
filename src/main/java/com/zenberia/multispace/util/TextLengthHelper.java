package com.zenberia.multispace.util;

/**
 * Text checks for comment input.
 */
public class TextLengthHelper {

    /**
     * True when the text holds CJK characters, which take the short comment limit.
     */
    public static boolean isShortLimitText(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            Character.UnicodeScript script = Character.UnicodeScript.of(text.charAt(i));
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
        }
        return false;
    }
}
