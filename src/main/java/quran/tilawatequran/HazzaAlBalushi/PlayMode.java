package quran.tilawatequran.HazzaAlBalushi;

/** How an episode is played: streamed, or downloaded first (any mode but STREAM). */
public enum PlayMode {
    /**
     * STREAM is the only mode that plays without downloading, so test for STREAM, not DOWNLOAD.
     */
    STREAM, DOWNLOAD
}
