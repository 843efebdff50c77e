package com.Soldeno.AWholeNewWorldSong;

final class Audio532552$18
  implements Runnable
{
  final Audio532552 this$0;
  final AudioItem val$audioItem;

  Audio532552$18(Audio532552 activity, AudioItem audioItem)
  {
    this$0 = activity;
    val$audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    // Shows only the item's title and description and stops the title blink. All looked-up fields
    // are cleared first.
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
