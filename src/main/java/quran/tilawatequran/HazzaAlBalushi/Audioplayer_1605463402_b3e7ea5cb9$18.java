package quran.tilawatequran.HazzaAlBalushi;

final class Audioplayer_1605463402_b3e7ea5cb9$18 implements Runnable {
            
            Audioplayer_1605463402_b3e7ea5cb9$18(final Audioplayer_1605463402_b3e7ea5cb9 audioplayer_1605463402_b3e7ea5cb9, final AudioItem audioitem) {
                outer = audioplayer_1605463402_b3e7ea5cb9;
                audioItem = audioitem;
            }
            
            @Override
            public final void run() {
                // This is the fallback path: dialog 3 is removed and only the title and URL are
                // known.
                outer.removeDialog(3);
                Audioplayer_1605463402_b3e7ea5cb9.access$5400(outer);
                Audioplayer_1605463402_b3e7ea5cb9.access$5600(outer);
                outer.trackTitle = audioItem.title;
                // The other fields are set to empty so dialog 2 shows no stale values.
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackYear = "";
                outer.trackComment = "";
                outer.trackUrl = audioItem.uri;
                Audioplayer_1605463402_b3e7ea5cb9.access$5100(outer);
                outer.trackInfoLoaded = true;
                // This matches the success path, so dialog 2 opens with the flag set.
                outer.showDialog(2);
            }
            
            final Audioplayer_1605463402_b3e7ea5cb9 outer;
            final AudioItem audioItem;
        }
