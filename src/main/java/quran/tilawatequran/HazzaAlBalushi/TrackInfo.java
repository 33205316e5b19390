package quran.tilawatequran.HazzaAlBalushi;

/** Artist, album and year that an on-demand track's own metadata gives (null where it has none). */
class TrackInfo {
    /**
     * year stays the text the metadata gives and is not parsed.
     */
    String artist, album, year;
}
