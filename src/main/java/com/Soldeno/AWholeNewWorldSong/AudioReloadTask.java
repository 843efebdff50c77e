package com.Soldeno.AWholeNewWorldSong;

/**
 * Opens the track info dialog from the item alone. Unlike AudioInfoCallback, access$5500 runs here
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
		Audio532549.access$5300(audio);
		Audio532549.access$5500(audio);

		// Only the track item's own attributes are shown.
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;

		Audio532549.access$5100(this.audio);

		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
