package com.mivorio.dev524178.app497720;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

/**
 * Configures Glide to prefer ARGB_8888 when decoding images.
 */

public class GlideConfiguration implements a {

    /**
     * Only the decode format is changed. All other builder settings are left as given.
     */
    @Override
    public final void a(GlideBuilder builder) {
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
