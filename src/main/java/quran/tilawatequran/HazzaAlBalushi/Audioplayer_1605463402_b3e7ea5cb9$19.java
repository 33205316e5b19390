package quran.tilawatequran.HazzaAlBalushi;

import android.widget.Toast;

final class Audioplayer_1605463402_b3e7ea5cb9$19 implements Runnable {
            
            Audioplayer_1605463402_b3e7ea5cb9$19(final Audioplayer_1605463402_b3e7ea5cb9 audioplayer_1605463402_b3e7ea5cb9) {
                outer = audioplayer_1605463402_b3e7ea5cb9;
            }
            
            @Override
            public final void run() {
                // Dialog 3 is removed before the toast, so it does not stay on screen after the
                // failure.
                outer.removeDialog(3);
                Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
            
            final Audioplayer_1605463402_b3e7ea5cb9 outer;
        }
