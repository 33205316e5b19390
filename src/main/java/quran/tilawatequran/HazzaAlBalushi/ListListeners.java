package quran.tilawatequran.HazzaAlBalushi;

import android.view.ContextMenu;

/**
 * The callbacks of the track list (ItemEvents) to the screen that shows it.
 */
public interface ListListeners {
    /**
     * Called on the main thread from a row's click handler.
     */
    interface ItemClickListener {
        // index is -1 when the row is no longer in the list.
        void onItemClick(int index);
    }

    /**
     * Items added here are the ones the activity's onContextItemSelected later receives.
     */
    interface ContextMenuListener {
        // Fills the long-press menu of the row at itemIndex.
        void onCreateContextMenu(ContextMenu menu, int itemIndex);
    }
}
