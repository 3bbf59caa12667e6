/*
 * Closes the owner's progress dialog, clears its pending track-info task and item, fills its
 * track-info fields from the item, then shows the info dialog.
 */
package com.velroria.lagucinta;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio273454 owner;

    ShowTrackInfoRunnable(Audio273454 audio273454, AudioItem audioItem) {
        owner = audio273454;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio273454.PROGRESS_DIALOG);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Blanked so values left from an earlier track do not appear in the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio273454.INFO_DIALOG);
    }
}
