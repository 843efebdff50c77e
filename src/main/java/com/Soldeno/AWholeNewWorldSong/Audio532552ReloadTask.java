/*
 * A Runnable that closes DIALOG_GET_TRACK_INFO, stops the refresh animation and opens
 * DIALOG_TRACK_INFO showing only the item's title and description, with no lookup result.
 */
package com.Soldeno.AWholeNewWorldSong;

final class Audio532552ReloadTask
  implements Runnable
{
  final Audio532552 activity;
  final AudioItem audioItem;

  Audio532552ReloadTask(Audio532552 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    // Shows only the item's title and description and stops the time blink. All looked-up fields
    // are cleared first.
    activity.removeDialog(Audio532552.DIALOG_GET_TRACK_INFO);
    activity.stopRefreshAnimation();
    activity.stopTimeBlink();
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    // The views are updated from the fields before showingTrackInfo is set and the dialog is
    // shown.
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio532552.DIALOG_TRACK_INFO);
  }
}
