/*
 * Takes a track lookup result for one AudioItem, fills the activity's track info fields from the
 * item and the result, refreshes the views and opens DIALOG_TRACK_INFO.
 */
package com.Soldeno.AWholeNewWorldSong;

final class Audio532552InfoCallback
  implements TrackInfoCallback
{
  final Audio532552 activity;
  final AudioItem audioItem;

  Audio532552InfoCallback(Audio532552 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Closes the progress dialog before the info dialog opens. A null result blanks artist,
    // album and year, and the time blink stops while the dialog shows.
    activity.removeDialog(Audio532552.DIALOG_GET_TRACK_INFO);
    activity.stopRefreshAnimation();
    // Title and description come from the item, so they are filled even when the lookup returned
    // null.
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
    // The shoutcast field is cleared on every result.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    // The views take the new field values before the dialog is shown, so it never opens with stale
    // text.
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.stopTimeBlink();
    activity.showDialog(Audio532552.DIALOG_TRACK_INFO);
  }
}
