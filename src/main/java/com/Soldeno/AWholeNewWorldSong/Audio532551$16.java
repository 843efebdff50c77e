package com.Soldeno.AWholeNewWorldSong;

final class Audio532551$16
  implements MetadataTask.PlayerListener
{
  final Audio532551 this$0;
  final AudioItem val$audioItem;

  Audio532551$16(Audio532551 activity, AudioItem audioItem)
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
    // Only error codes -3 and -1 fall through to keep the returned page; every other code returns
    // without storing it.
    switch (errorCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this$0.lastBadHtml = html;
  }
}
