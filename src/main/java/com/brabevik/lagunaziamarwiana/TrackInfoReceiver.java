/*
 * Shows looked-up tag data for one item: it closes dialog 3, copies title, album and artist into
 * the activity, or blanks them when info is null, then refreshes the display and opens dialog 2.
 */
package com.brabevik.lagunaziamarwiana;

final class TrackInfoReceiver implements TrackInfoListener {
	final Audioplayer_1585722286_df302cf077 audioPlayer;
	final AudioItem item;

	TrackInfoReceiver(Audioplayer_1585722286_df302cf077 activity, AudioItem item) {
		this.audioPlayer = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audioPlayer.removeDialog(3);
		audioPlayer.clearTrackInfo();
		audioPlayer.itemTitle = item.title;
		if (info != null) {
			audioPlayer.infoTitle = info.title;
			audioPlayer.infoAlbum = info.album;
			audioPlayer.infoArtist = info.artist;
		}
		else {
			audioPlayer.infoTitle = "";
			audioPlayer.infoAlbum = "";
			audioPlayer.infoArtist = "";
		}
		audioPlayer.infoComment = "";
		audioPlayer.itemPath = item.path;
		audioPlayer.updateTrackDisplay();
		audioPlayer.dialogPending = true;
		audioPlayer.hideTrackInfoProgress();
		audioPlayer.showDialog(2);
	}
}
