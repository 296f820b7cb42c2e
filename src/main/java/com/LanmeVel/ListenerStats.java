package com.LanmeVel;

/**
 * A SHOUTcast v1 server's listener statistics, as its /7.html page gives them:
 * "current,status,peak,max,unique,bitrate,song title".
 */
public class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while the server's source is connected, 0 otherwise. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no statistics" instance; callers compare with it by reference. */
    public static ListenerStats empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a /7.html page. The song title is everything after the sixth comma, so a title with
     * commas stays whole. Returns null when the page is not in that form.
     */
    static ListenerStats parse(String html) {
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = body.split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        try {
            return new ListenerStats(Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()), fields.length > 6 ? fields[6].trim() : "");
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
