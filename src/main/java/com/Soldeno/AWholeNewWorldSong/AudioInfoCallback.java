/*
 * Receives the fetched track info for one item and fills the activity's track-info fields, using
 * empty strings for artist, album and year when info is null. It then refreshes the views, stops
 * the blink and shows dialog 2 after removing dialog 3.
 */
package com.Soldeno.AWholeNewWorldSong;

final class AudioInfoCallback implements TrackInfoCallback {
	final Audio532549 audio;
	final AudioItem item;
	
	AudioInfoCallback(Audio532549 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.clearRefreshProgress();
		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.stopBlink();
		audio.showDialog(2);
	}
}
