package com.brabevik.lagunaziamarwiana;

final class TrackInfoCallback implements ItemLoader.ItemLoadListener {
	final Audioplayer_1585722286_df302cf077 audioPlayer;
	final AudioItem item;

	TrackInfoCallback(Audioplayer_1585722286_df302cf077 activity, AudioItem item) {
		this.audioPlayer = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadedData data) {
		audioPlayer.setTrackInfo(item, data);
	}

	@Override
	public final void onError(String source, int errCode) {
		// Only the error codes ERROR_SOURCE and -3 store the message; every other code is ignored.
		if (errCode == -3 || errCode == ItemLoader.ERROR_SOURCE) {
			audioPlayer.errorMessage = source;
		}
	}
}
