/*
 * Passes one item's metadata result to the activity's showTrackInfo; an error with response code
 * -3 or -1 stores its HTML in lastHtml, and other codes are ignored.
 */
package com.Soldeno.AWholeNewWorldSong;

final class AudioItemListener implements MetadataTask.PlayerListener {
	final Audio532549 audio;
	final AudioItem item;
	
	AudioItemListener(Audio532549 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		audio.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		switch (responseCode) {
			case -3:
			case -1:
				audio.lastHtml = html;
				break;
		}
	}
}
