package quran.tilawatequran.HazzaAlBalushi;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // decode images in ARGB_8888 by preference
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
