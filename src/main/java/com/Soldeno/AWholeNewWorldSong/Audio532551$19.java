package com.Soldeno.AWholeNewWorldSong;

import android.widget.Toast;

final class Audio532551$19
  implements Runnable
{
  final Audio532551 this$0;

  Audio532551$19(Audio532551 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    // Closes dialog 3 first; toast duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
