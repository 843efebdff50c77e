package com.Soldeno.AWholeNewWorldSong;

final class Audio532552$17
  implements TrackInfoCallback
{
  final Audio532552 this$0;
  final AudioItem val$audioItem;

  Audio532552$17(Audio532552 activity, AudioItem audioItem)
  {
    this$0 = activity;
    val$audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 before dialog 2 opens. A null result blanks artist, album and year, and
    // the title blink stops while the dialog shows.
    this$0.removeDialog(3);
    this$0.stopRefreshAnimation();
    this$0.trackInfoTitle = val$audioItem.title;
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$audioItem.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.stopTitleBlink();
    this$0.showDialog(2);
  }
}
