/*
 * Runnable that closes dialog 3, clears the track info and hides its progress, fills the
 * activity's fields with the item's title and path and empty tags, refreshes the display and opens
 * dialog 2.
 */
package com.brabevik.lagunaziamarwiana;

final class ShowTrackDialogTask implements Runnable {
	final Audioplayer_1585722286_df302cf077 audioPlayer;
	final AudioItem item;

	ShowTrackDialogTask(Audioplayer_1585722286_df302cf077 activity, AudioItem item) {
		this.audioPlayer = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		audioPlayer.clearTrackInfo();
		audioPlayer.hideTrackInfoProgress();
		audioPlayer.itemTitle = item.title;
		audioPlayer.infoTitle = "";
		audioPlayer.infoAlbum = "";
		audioPlayer.infoArtist = "";
		audioPlayer.infoComment = "";
		audioPlayer.itemPath = item.path;
		audioPlayer.updateTrackDisplay();
		audioPlayer.dialogPending = true;
		audioPlayer.showDialog(2);
	}
}
