/*
 * Parses a stream server's comma-separated status line into public counters and a song title.
 * Results come either from parse, which answers null for a line it can't read, or from the shared
 * empty() instance.
 */
package com.belridor.kpoplengkap;

/**
 * A live stream's status, from the Shoutcast-style status line of its server's /7.html:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public final class TrackInfoResult {

    /**
     * Shared by every caller and its fields are public, so it must not be modified.
     */
    private static final TrackInfoResult EMPTY = new TrackInfoResult();

    /**
     * Holds the STREAMSTATUS field, the second one in the line.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * The shared result that means "no status".
     */
    public static TrackInfoResult empty() {
        return EMPTY;
    }

    /**
     * The song title, "" when absent.
     */
    public String getDescription() {
        return songTitle;
    }

    /**
     * Parses a status page: its tags are stripped and the title may hold commas. Returns null for
     * anything that is not a status line.
     */
    static TrackInfoResult parse(String page) {
        // "<body>3,1,10,100,5,128,A, B</body>" is stripped to "3,1,10,100,5,128,A, B"; the limit
        // of 7 keeps "A, B" whole as the title.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Six numbers are required; a missing title is allowed and becomes "".
        if (fields.length < 6)
            return null;
        TrackInfoResult result = new TrackInfoResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        result.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return result;
    }
}
