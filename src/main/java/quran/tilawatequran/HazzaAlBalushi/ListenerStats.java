package quran.tilawatequran.HazzaAlBalushi;

/**
 * A stream server's listener statistics, as its Shoutcast stats page gives them. empty() is the one
 * shared "no stats" instance; callers compare with it by identity.
 */
class ListenerStats {
    /**
     * One instance shared by every empty() caller, so its fields must never be set.
     */
    private static final ListenerStats EMPTY = new ListenerStats();

    String serverName = "";
    /**
     * All 0 until filled from the stats page.
     */
    int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    static ListenerStats empty() {
        return EMPTY;
    }

    String getServerName() {
        return serverName;
    }
}
