package quran.tilawatequran.HazzaAlBalushi;

final class Audioplayer_1605463386_4ca6313be3$17
  implements TrackInfoListener
{
  final Audioplayer_1605463386_4ca6313be3 this$0;
  final AudioItem val$item;

  Audioplayer_1605463386_4ca6313be3$17(Audioplayer_1605463386_4ca6313be3 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo details)
  {
    // Runs when track details arrive. It closes dialog 3 and then shows dialog 2 once all the
    // fields are set.
    this.this$0.removeDialog(3);
    Audioplayer_1605463386_4ca6313be3.access$5400(this.this$0);
    this.this$0.trackTitle = this.val$item.title;
    // Null details clear all three info lines instead of keeping values from a previous track.
    if (details != null)
    {
      this.this$0.trackInfo1 = details.artist;
      this.this$0.trackInfo2 = details.album;
      this.this$0.trackInfo3 = details.year;
    }
    else
    {
      this.this$0.trackInfo1 = "";
      this.this$0.trackInfo2 = "";
      this.this$0.trackInfo3 = "";
    }
    this.this$0.trackSubtitle = "";
    this.this$0.trackDetail = this.val$item.description;
    Audioplayer_1605463386_4ca6313be3.access$5100(this.this$0);
    // The ready flag is set only after every field is assigned, so readers never see partly filled
    // info.
    this.this$0.trackInfoReady = true;
    Audioplayer_1605463386_4ca6313be3.access$5600(this.this$0);
    this.this$0.showDialog(2);
  }
}
