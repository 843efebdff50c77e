/*
 * A Runnable that removes the activity's dialog 3 and shows a long toast saying track info could
 * not be fetched.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.widget.Toast;

final class AudioErrorTask implements Runnable {
	final Audio532549 audio;
	
	AudioErrorTask(Audio532549 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
