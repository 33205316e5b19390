package quran.tilawatequran.HazzaAlBalushi;

import android.widget.Toast;

final class Audioplayer_1605463386_4ca6313be3$19
  implements Runnable
{
  final Audioplayer_1605463386_4ca6313be3 this$0;

  Audioplayer_1605463386_4ca6313be3$19(Audioplayer_1605463386_4ca6313be3 activity)
  {
    this.this$0 = activity;
  }

  @Override
  public final void run()
  {
    // Failure path: closes dialog 3 and shows a long toast, since the duration value 1 is
    // Toast.LENGTH_LONG.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
