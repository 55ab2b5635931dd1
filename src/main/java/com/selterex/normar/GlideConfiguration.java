package com.selterex.normar;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

@SuppressWarnings("unused")
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    /**
     * Only the decode format is changed; every other builder setting keeps its value.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // favor ARGB_8888 color
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        // no components of its own: Glide's defaults are kept
    }
}
