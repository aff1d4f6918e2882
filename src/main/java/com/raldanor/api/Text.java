package com.raldanor.api;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Name and label matching as the embedded clients match them.
 */
public final class Text {
    private Text() {
    }

    /**
     * Example: "<col=ffff00>Goblin</col>  (level-2)" becomes "goblin", the form the clients compare.
     */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.replace('\u00a0', ' ')
                .replaceAll("<[^>]+>", "")
                .replaceAll("\\s*\\((?:level|lvl|combat)[^)]*\\)\\s*$", "")
                .trim()
                .replaceAll("\\s+", " ")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Whole words only, so "Run" is found in "Run on 100%" but not in "Rune scimitar".
     */
    public static boolean containsPhrase(String text, String phrase) {
        String wanted = normalize(phrase);
        return !wanted.isEmpty() && Pattern.compile("(?<![a-z0-9])" + Pattern.quote(wanted) + "(?![a-z0-9])")
                .matcher(normalize(text))
                .find();
    }
}
