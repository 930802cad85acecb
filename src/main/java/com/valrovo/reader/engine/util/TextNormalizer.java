package com.valrovo.reader.engine.util;

import java.text.Normalizer;
import java.util.Locale;

// Prepares text for searching; a null text stays null.
public final class TextNormalizer {

    // Drops diacritics and writes the Arabic forms of yeh and kaf as the Persian ones.
    public static String simplify(String text) {
        if (text == null)
            return null;
        // NFD splits marks from their letters before \p{Mn} removes them, so 'é' becomes 'e' and
        // U+0622 becomes U+0627.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{Mn}", "")
                .replace('\u064A', '\u06CC').replace('\u0649', '\u06CC').replace('\u0643', '\u06A9');
    }

    // Lower case, with runs of white space made one space.
    public static String normalize(String text) {
        if (text == null)
            return null;
        // Locale.ROOT keeps lower casing independent of the device locale. Java's \s matches only
        // ASCII white space here.
        return text.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
