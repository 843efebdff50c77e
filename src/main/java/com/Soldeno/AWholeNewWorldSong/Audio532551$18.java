package com.Soldeno.AWholeNewWorldSong;

final class Audio532551$18
  implements Runnable
{
  final Audio532551 this$0;
  final AudioItem val$audioItem;

  Audio532551$18(Audio532551 activity, AudioItem audioItem)
  {
    this$0 = activity;
    val$audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    // Shows the info dialog with only the item's own title and description; every looked-up field
    // is blanked so nothing from a previous track remains.
    this$0.removeDialog(3);
    this$0.stopRefreshAnimation();
    this$0.stopTitleBlink();
    this$0.trackInfoTitle = val$audioItem.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$audioItem.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
