/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info could not
 * be fetched.
 */
package com.brabevik.lagunaziamarwiana;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable{
	final Audioplayer_1585722286_df302cf077 audioPlayer;

	TrackInfoFailedTask(Audioplayer_1585722286_df302cf077 activity) {
		this.audioPlayer = activity;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
