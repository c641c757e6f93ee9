/*
 * Small static text checks, plus a generator of random lower-case letters and digits that draws
 * from one shared Random.
 */
package com.asprise.ocr;

import java.util.Random;

/**
 * Text helpers used by {@link RuntimeSupport}.
 */
class TextUtil {

    private static final Random random = new Random();

    /**
     * @return <code>true</code> if the text is null or has no characters.
     */
    static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /**
     * @return a string of the given length made of random lower-case letters and digits.
     */
    static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each position draws on its own from the 36 characters, so length 0 gives an empty
            // string, and a negative length fails in the StringBuilder constructor.
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
