/*
 * URL-encodes typed text for use as a search query, so a space becomes '+' and '&' becomes '%26'.
 */
package com.telvafen.videodownloader.mydown.request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Request {

    /**
     * What was typed in the address bar, as the query of a search.
     */
    public static String parse(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback to the raw text is not
            // reached.
            return text;
        }
    }
}
