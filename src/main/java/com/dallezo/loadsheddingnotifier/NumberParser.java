package com.dallezo.loadsheddingnotifier;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Number and list helpers. Every parse method gives the default for null or unparsable text;
 * the text is trimmed first, so " 4" reads as 4.
 */
public class NumberParser {

    public static int parseInt(String text, int defaultValue) {
        if (text == null)
            return defaultValue;
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parse(String text, int defaultValue) {
        return parseInt(text, defaultValue);
    }

    public static int parseIntOrDefault(String text, int defaultValue) {
        return parseInt(text, defaultValue);
    }

    /**
     * Every line of a res/raw file, read as UTF-8, blank lines included. A read error ends the
     * list at the lines read so far.
     */
    public static String[] readLines(Context context, int rawResId) {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(rawResId), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null)
                lines.add(line);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return lines.toArray(new String[0]);
    }
}
