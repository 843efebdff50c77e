/*
 * A Runnable that closes dialog 3, stops the refresh animation and the time blink, and opens
 * dialog 2 showing the item's own title and description with no lookup result.
 */
package com.Soldeno.AWholeNewWorldSong;

final class Audio532551ReloadTask
  implements Runnable
{
  final Audio532551 activity;
  final AudioItem audioItem;

  Audio532551ReloadTask(Audio532551 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    // Shows the info dialog with only the item's own title and description; every looked-up field
    // is blanked so nothing from a previous track remains.
    activity.removeDialog(3);
    activity.stopRefreshAnimation();
    activity.stopTimeBlink();
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    // The views are refreshed from the fields before showingTrackInfo is set and the dialog is
    // opened.
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
