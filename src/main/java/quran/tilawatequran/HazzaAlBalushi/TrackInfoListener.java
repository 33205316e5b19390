package quran.tilawatequran.HazzaAlBalushi;

/** Receives a metadata lookup's TrackInfo, or null when the track could not be read. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
