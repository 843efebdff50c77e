/*
 * A Runnable that closes dialog 3 on the activity it holds and shows a long toast saying the track
 * info could not be fetched.
 */
package com.Soldeno.AWholeNewWorldSong;

import android.widget.Toast;

final class Audio532551ErrorTask
  implements Runnable
{
  final Audio532551 activity;

  Audio532551ErrorTask(Audio532551 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
