/*
 * Checks, ignoring case, whether text mentions load shedding in any of four spellings or hashtags.
 */
package com.dallezo.loadsheddingnotifier;

public class LoadSheddingFilter {

    public static boolean isLoadSheddingText(String text) {
        String search = text.toLowerCase();
        return search.contains("load shedding") || search.contains("#load_shedding") || search.contains("loadshedding") || search.contains("#poweralert");
    }
}
