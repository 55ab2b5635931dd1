package com.selterex.normar;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("unused")
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    /**
     * Only the decode format is changed; every other builder setting keeps its value.
     */
    @Override
    public final void a(f_2 _bld) {
        // favor ARGB_8888 color
        _bld.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
