package com.drarania.mobilarian.common.html;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.drarania.mobilarian.base.ExtraKeys;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Image getter for html shown in a TextView. It returns an empty drawable at once and has Glide
 * load the image; when it arrives the drawable takes it, sized to fit the text width, and the
 * text is set again so the layout makes room for it.
 */
public class HtmlImageGetter implements Html.ImageGetter {
    final TextView view;

    public HtmlImageGetter(TextView view) {
        this.view = view;
    }

    @Override
    public Drawable getDrawable(String source) {
        // This drawable is returned before the image arrives. With no level added it draws nothing
        // and has empty bounds.
        final LevelListDrawable holder = new LevelListDrawable();
        Glide.with(view).load(model(forumUrl(source))).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                int width = resource.getIntrinsicWidth(), height = resource.getIntrinsicHeight();
                // This is the text width inside the padding. It is zero or less before layout, and
                // then the image keeps its own size.
                int max = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
                if (max > 0 && width > max) {
                    // The image is scaled keeping its aspect ratio; for example, 800x600 into a
                    // width of 400 gives 400x300.
                    height = height * max / width;
                    width = max;
                }
                // Level 1 selects the loaded image; level 0, the default, has nothing.
                holder.addLevel(1, 1, resource);
                holder.setBounds(0, 0, width, height);
                holder.setLevel(1);
                view.setText(view.getText());
            }
        });
        return holder;
    }

    /**
     * What Glide loads for the image's address.
     */
    Object model(String url) {
        return url;
    }

    /**
     * The forum writes most image addresses relative to itself; they are resolved against the
     * saved forum address.
     */
    String forumUrl(String source) {
        // The base is read for every image, so a changed forum address applies to the next load.
        String base = view.getContext().getSharedPreferences(ExtraKeys.SETTINGS_KEY, Context.MODE_PRIVATE)
                .getString(ExtraKeys.BASE_KEY, null);
        try {
            // With no saved base the source is used as is. Otherwise a base ending in /x/ and the
            // source img/a.png resolve to .../x/img/a.png, and an absolute source stays unchanged.
            return base == null ? source : new URL(new URL(base), source).toString();
        } catch (MalformedURLException e) {
            // If the base or source cannot be parsed as a URL, the source is used unchanged.
            return source;
        }
    }
}
