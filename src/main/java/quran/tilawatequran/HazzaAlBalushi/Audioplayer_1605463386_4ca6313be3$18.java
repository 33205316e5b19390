package quran.tilawatequran.HazzaAlBalushi;

final class Audioplayer_1605463386_4ca6313be3$18
  implements Runnable
{
  final Audioplayer_1605463386_4ca6313be3 this$0;
  final AudioItem val$item;

  Audioplayer_1605463386_4ca6313be3$18(Audioplayer_1605463386_4ca6313be3 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    // Fallback that shows dialog 2 with only the item's title and detail, leaving the info lines
    // empty.
    this.this$0.removeDialog(3);
    Audioplayer_1605463386_4ca6313be3.access$5400(this.this$0);
    // Here access$5600 runs before the fields are filled, while $17 calls it after setting the
    // ready flag.
    Audioplayer_1605463386_4ca6313be3.access$5600(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackInfo1 = "";
    this.this$0.trackInfo2 = "";
    this.this$0.trackInfo3 = "";
    this.this$0.trackSubtitle = "";
    this.this$0.trackDetail = this.val$item.description;
    Audioplayer_1605463386_4ca6313be3.access$5100(this.this$0);
    this.this$0.trackInfoReady = true;
    this.this$0.showDialog(2);
  }
}
