package com.Soldeno.AWholeNewWorldSong;

final class Audio532552$16
  implements MetadataTask.PlayerListener
{
  final Audio532552 this$0;
  final AudioItem val$audioItem;

  Audio532552$16(Audio532552 activity, AudioItem audioItem)
  {
    this$0 = activity;
    val$audioItem = audioItem;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    this$0.showTrackInfo(val$audioItem, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned page; any other code returns at once.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this$0.lastHtml = html;
  }
}
