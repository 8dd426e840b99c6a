/*
 * Turns any title into a string usable as a file name.
 */
package com.telvafen.videodownloader.mydown.utils;

import java.text.Normalizer;

public class AccentRemover {

    /**
     * A file name from a page title: accents removed and the characters that a file name can't
     * hold replaced by '_'.
     */
    public static String getNameFromURL(String name) {
        // A null, empty or blank title gives the fixed name "video".
        if (name == null || name.trim().isEmpty())
            return "video";
        // NFD splits é into e plus a combining mark, and \p{M} strips the marks. đ does not
        // decompose that way, so it is mapped by hand first.
        String plain = Normalizer.normalize(name.replace('đ', 'd').replace('Đ', 'D'), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Example: "Bài: 1/2" becomes "Bai_ 1_2".
        return plain.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    }
}
