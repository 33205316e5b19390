package quran.tilawatequran.HazzaAlBalushi;

/**
 * Callback for a remote stats request on one item. The result is passed to the activity together
 * with that item.
 */
final class Audioplayer_1605463386_4ca6313be3$16 implements RemoteInfoTask2.Callback
{
  final Audioplayer_1605463386_4ca6313be3 this$0;
  final AudioItem val$item;

  Audioplayer_1605463386_4ca6313be3$16(Audioplayer_1605463386_4ca6313be3 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onResult(ListenerStats stats)
  {
    Audioplayer_1605463386_4ca6313be3.access$3300(this.this$0, this.val$item, stats);
  }

  @Override
  public final void onError(String file, int code)
  {
    // Only codes -3 and -1 record the file as pending. All other codes are ignored.
    if ((code == -3) || (code == -1))
      this.this$0.pendingFile = file;
  }
}
