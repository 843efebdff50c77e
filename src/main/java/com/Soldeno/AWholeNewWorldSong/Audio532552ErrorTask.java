/*
 * A Runnable that removes the activity's DIALOG_GET_TRACK_INFO dialog and shows a long toast
 * saying the track info could not be fetched.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.widget.Toast;

final class Audio532552ErrorTask
  implements Runnable
{
  final Audio532552 activity;

  Audio532552ErrorTask(Audio532552 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(Audio532552.DIALOG_GET_TRACK_INFO);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
