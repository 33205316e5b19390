package quran.tilawatequran.HazzaAlBalushi;

final class Audioplayer_1605463402_b3e7ea5cb9$16 implements RemoteInfoTask2.Callback {
            
            Audioplayer_1605463402_b3e7ea5cb9$16(final Audioplayer_1605463402_b3e7ea5cb9 audioplayer_1605463402_b3e7ea5cb9, final AudioItem audioitem) {
                outer = audioplayer_1605463402_b3e7ea5cb9;
                audioItem = audioitem;
            }
            
            @Override
            public final void onError(final String errorMessage, final int statusCode) {
                // Only status codes -3 and -1 record the message on the outer object. All other
                // errors are ignored.
                if (statusCode == -3 || statusCode == -1) {
                    outer.lastErrorMessage = errorMessage;
                }
            }
            
            @Override
            public final void onResult(final ListenerStats statistics) {
                // The statistics are passed back together with the item this callback was created
                // for.
                Audioplayer_1605463402_b3e7ea5cb9.access$3300(outer, audioItem, statistics);
            }
            
            final Audioplayer_1605463402_b3e7ea5cb9 outer;
            final AudioItem audioItem;
        }
