package quran.tilawatequran.HazzaAlBalushi;

/** What a playlist manager last did; stored by name, so the names must not change. */
public enum PlaylistStatus {
    /**
     * Each phase (loading, expanding, saving) has a running value followed by its outcome values.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
