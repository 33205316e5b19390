/*
 * Hands a MediaMetadataRetriever an app asset, given as an AssetFileDescriptor, for
 * MetadataInfoTask's setDataSource step.
 */
package quran.tilawatequran.HazzaAlBalushi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** MetadataInfoTask for a track in the app's assets, read through its AssetFileDescriptor. */
class AssetInfoTask extends MetadataInfoTask {

    AssetInfoTask(RemoteInfoTask.Callback callback) {
        super(callback);
    }

    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        AssetFileDescriptor fd = (AssetFileDescriptor) source;
        try {
            // The offset and length limit reading to this asset, because the descriptor's file can
            // hold more than this asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            // The descriptor is closed whether or not setDataSource throws.
            fd.close();
        }
    }
}
