package com.Soldeno.AWholeNewWorldSong;

/**
 * Opens the track info dialog from the item alone. Unlike AudioInfoCallback, the blink stops here
 * before the fields are set.
 */
final class AudioReloadTask implements Runnable {
	final Audio532549 audio;
	final AudioItem item;

	AudioReloadTask(Audio532549 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearRefreshProgress();
		audio.stopBlink();

		// Only the track item's own attributes are shown.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		this.audio.updateTrackInfoViews();

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
