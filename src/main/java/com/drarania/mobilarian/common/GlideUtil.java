package com.drarania.mobilarian.common;

import android.support.v4.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Glide requests tied to a fragment's lifecycle: they pause and clear with it.
 */
public class GlideUtil {

    /**
     * The requests are tied to the fragment's lifecycle because the fragment itself is passed in,
     * not its context.
     */
    public static RequestManager with(Fragment fragment) {
        return Glide.with(fragment);
    }
}
