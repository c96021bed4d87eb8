/*
 * Tracks the load-shedding stage as an internal code where 1 means no load shedding and n+1 means
 * Stage n, together with flags for the failure kind of the last update. parseStage turns text into
 * that code, setStage records it and reports whether it changed, and getColor and toString render
 * it.
 */
package com.dallezo.loadsheddingnotifier;

public class StageStatus {

    /**
     * -2 lies outside 1..9, so until a valid setStage call toString gives "Unknown" and getColor
     * gives grey.
     */
    int stage = -2;
    boolean connectionError = false;
    boolean responseError = false;

    StageStatus()
    {

    }

    /**
     * Returns the first digit found among 1 to 8, tested in that order, plus one; "Stage 2" gives
     * 3, and any text containing a 1, such as "Stage 10", gives 2. Text with none of these digits
     * gives -1, which setStage records as a connection error.
     */
    static public int parseStage(String str)
    {
        if (str.contains("1"))
            return 2;
        if (str.contains("2"))
            return 3;
        if (str.contains("3"))
            return 4;
        if (str.contains("4"))
            return 5;
        if (str.contains("5"))
            return 6;
        if (str.contains("6"))
            return 7;
        if (str.contains("7"))
            return 8;
        if (str.contains("8"))
            return 9;

        return -1;
    }

    /**
     * Returns an ARGB colour with full alpha; codes 5 through 9 all map to black, and any other
     * unlisted code, including the initial -2, maps to grey.
     */
    public int getColor()
    {
        if (stage == 2)
            return 0xffeda02f;
        if (stage == 3)
            return 0xffbd0f0f;
        if (stage == 4)
            return 0xff303030;
        if (stage == 5)
            return 0xff000000;
        if (stage == 6)
            return 0xff000000;
        if (stage == 7)
            return 0xff000000;
        if (stage == 8)
            return 0xff000000;
        if (stage == 9)
            return 0xff000000;
        if (stage == 1)
            return 0xff22aa22;

        return 0xff909090;
    }

    /**
     * Both error flags are reset on every call. -1 sets connectionError, other values outside 1..9
     * set responseError, and in both error cases the previous stage is kept and false is returned.
     */
    public boolean setStage(int number)
    {
        boolean changed = false;

        connectionError = false;
        responseError = false;

        if (number == -1)
            connectionError = true;
        else if (number < 1 || number > 9)
            responseError = true;
        else {
            if (stage != number)
                changed = true;

            stage = number;
        }

        return changed;
    }

    public String toString()
    {
        String str = "Unknown";

        if (stage == 9)
            str = "Stage 8";
        else if (stage == 8)
            str = "Stage 7";
        else if (stage == 7)
            str = "Stage 6";
        else if (stage == 6)
            str = "Stage 5";
        else if (stage == 5)
            str = "Stage 4";
        else if (stage == 4)
            str = "Stage 3";
        else if (stage == 3)
            str = "Stage 2";
        else if (stage == 2)
            str = "Stage 1";
        else if (stage == 1)
            str = "Not load shedding";

        // setStage sets at most one flag, so the connection error text takes precedence only in
        // form.
        if (connectionError)
            str += " (Connection error)";
        else if (responseError)
            str += " (Response error)";

        return str;
    }
}
