/*
 * Forwards a metadata lookup's result for its AudioItem to the activity's showTrackInfo; on error
 * it may store the returned HTML in the activity's lastHtml.
 */
package com.Soldeno.AWholeNewWorldSong;

final class Audio532552ItemListener
  implements MetadataTask.PlayerListener
{
  final Audio532552 activity;
  final AudioItem audioItem;

  Audio532552ItemListener(Audio532552 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    // Passes the item captured at construction, so the result stays tied to the track that asked
    // for it.
    activity.showTrackInfo(audioItem, result);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned page; any other code is dropped.
    switch (errorCode)
    {
    case -3:
    case -1:
      activity.lastHtml = html;
      break;
    }
  }
}
