/*
 * Ends the pending fetch by nulling trackInfoTask and pendingTrackItem, then writes every
 * track-info field and the scroll offset before showDialog is called, so nothing from an earlier
 * track is left.
 */
package com.velroria.lagucinta;

/**
 * Opens the track-info dialog after removing the progress dialog. It shows only the item's title
 * and description, with every other field cleared.
 */
final class Audio272891InfoRunnable implements Runnable {
    final Audio272891 audio;
    final AudioItem item;

    Audio272891InfoRunnable(Audio272891 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio272891.DIALOG_GETTING_TRACK_INFO);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;

        audio.trackInfoTitle = item.title;
        // Blanked rather than left as they were, so tags of an earlier track never appear.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio272891.DIALOG_TRACK_INFO);
    }
}
