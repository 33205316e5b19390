package quran.tilawatequran.HazzaAlBalushi;

final class Audioplayer_1605463402_b3e7ea5cb9$17 implements TrackInfoListener {
            
            Audioplayer_1605463402_b3e7ea5cb9$17(final Audioplayer_1605463402_b3e7ea5cb9 audioplayer_1605463402_b3e7ea5cb9, final AudioItem audioitem) {
                outer = audioplayer_1605463402_b3e7ea5cb9;
                audioItem = audioitem;
            }
            
            @Override
            public final void onTrackInfo(final TrackInfo info) {
                // Dialog 3 is removed before dialog 2 is shown at the end.
                outer.removeDialog(3);
                Audioplayer_1605463402_b3e7ea5cb9.access$5400(outer);
                outer.trackTitle = audioItem.title;
                
                // With null info the fields are set to empty strings, so values from a previous
                // track do not appear in dialog 2.
                if (info != null) {
                    outer.trackArtist = info.artist;
                    outer.trackAlbum = info.album;
                    outer.trackYear = info.year;
                } else {
                    outer.trackArtist = "";
                    outer.trackAlbum = "";
                    outer.trackYear = "";
                }
                
                outer.trackComment = "";
                outer.trackUrl = audioItem.uri;
                Audioplayer_1605463402_b3e7ea5cb9.access$5100(outer);
                // The flag is set only after every track field has been filled.
                outer.trackInfoLoaded = true;
                Audioplayer_1605463402_b3e7ea5cb9.access$5600(outer);
                // Dialog 2 is shown last, once all fields and the flag are set.
                outer.showDialog(2);
            }
            
            final Audioplayer_1605463402_b3e7ea5cb9 outer;
            final AudioItem audioItem;
        }
