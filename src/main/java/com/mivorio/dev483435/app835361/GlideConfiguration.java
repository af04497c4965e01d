/*
 * Assigns PREFER_ARGB_8888 to the builder's g field whenever a is called.
 */
package com.mivorio.dev483435.app835361;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{
    @Override
    public final void a(f_2 builder)
    {
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
