/*
 * Takes a track lookup result for one AudioItem and copies it into the activity's track info
 * fields, then refreshes the views and opens dialog 2.
 */
package com.Soldeno.AWholeNewWorldSong;

final class Audio532551InfoCallback
  implements TrackInfoCallback
{
  final Audio532551 activity;
  final AudioItem audioItem;

  Audio532551InfoCallback(Audio532551 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes dialog 3 before dialog 2 opens. A null result still opens the info dialog, with
    // artist, album and year blanked so the previous track's values never show.
    activity.removeDialog(3);
    activity.stopRefreshAnimation();
    // The title always comes from the item, not from the lookup, so it is filled even when
    // trackInfo is null.
    activity.trackInfoTitle = audioItem.title;
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The shoutcast field is cleared on every result, whether or not the lookup returned anything.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    // The views take the new field values before the dialog opens, so the dialog shows this
    // track's data.
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.stopTimeBlink();
    activity.showDialog(2);
  }
}
