/*
 * Turns an HTML string into a Spanned by running a TagSoup parser, set up with a shared
 * HTMLSchema, through HtmlSpanBuilder, with optional hooks for images, extra tags and clicks. The
 * clickable link and image spans report back through a SpanListener: links pass their URL, images
 * their source with the start and end they were built with.
 */
package com.drarania.text;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class HtmlHelper {

    /**
     * Convenience form with no image getter, tag handler or span listener and an image width and
     * height of 0.
     */
    public static Spanned fromHtml(Context context, String source, int flags) {
        return fromHtml(context, source, flags, null, null, null, 0, 0);
    }

    /**
     * A null source gives null. A new Parser is made on every call, but all parsers share one
     * HTMLSchema instance.
     */
    public static Spanned fromHtml(Context context, String source, int flags, ImageGetter imageGetter, TagHandler tagHandler, SpanListener spanListener, int imageWidth, int imageHeight) {
        if (source == null) return null;
        Parser parser = new Parser();
        // Both SAX property exceptions are rethrown unchecked, so a parser that rejects the schema
        // property fails the call.
        try {
            parser.setProperty(Parser.schemaProperty, ParserHolder.parser);
        } catch (SAXNotRecognizedException e) {
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e) {
            throw new RuntimeException(e);
        }
        HtmlSpanBuilder htmlToSpannedConverter = new HtmlSpanBuilder(context, source, imageGetter, tagHandler, spanListener, parser, flags, imageWidth, imageHeight);
        return htmlToSpannedConverter.convert();
    }

    /**
     * The schema is created when ParserHolder is first used, under the JVM's class initialization
     * rules, and reused for every later parse.
     */
    private static class ParserHolder {
        private static final HTMLSchema parser = new HTMLSchema();
    }

    /**
     * Link span that hands its URL to the listener instead of acting on it; a color of 0 keeps the
     * paint's own link color, and underline stays true because nothing here changes it.
     */
    @SuppressLint("ParcelCreator")
    public static class ClickableUrlSpan extends URLSpan {
        private SpanListener listener;
        private int color = 0;
        private boolean underline = true;

        public ClickableUrlSpan(String url, int color, SpanListener listener) {
            super(url);
            this.color = color;
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // ActivityNotFoundException from the listener is caught and ignored, so the click then
            // has no visible effect; with no listener the click does nothing.
            try {
                if (listener != null) {
                    listener.onLinkClick(getURL());
                }
            } catch (ActivityNotFoundException e) {
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(color == 0 ? ds.linkColor : color);
            ds.setUnderlineText(underline);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // color and underline are written after the URLSpan fields.
            super.writeToParcel(dest, flags);
            dest.writeInt(color);
            dest.writeInt(underline ? 1 : 0);
        }
    }

    /**
     * Image span whose click reports its source together with the start and end given at
     * construction.
     */
    public static class ClickableImageSpan extends ImageSpan implements View.OnClickListener {
        private SpanListener listener;
        private String text;
        private int start, end;

        public ClickableImageSpan(Drawable d, String source, String text, int start, int end, SpanListener listener) {
            super(d, source);
            this.text = text;
            this.listener = listener;
            this.start = start;
            this.end = end;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onImageClick(getSource(), start, end);
            }
        }
    }

    /**
     * Receives the link and image clicks from the spans above; resolve is part of the contract as
     * well.
     */
    public interface SpanListener {
        Object resolve(String text, Object data);
        void onLinkClick(String url);
        void onImageClick(String url, int start, int end);
    }

    public interface TagHandler {
        /**
         * opening is true for a start tag and false for an end tag.
         */
        void handleTag(boolean opening, String tag, Attributes attributes, Editable output, XMLReader xmlReader);
    }

    public interface ImageGetter {
        Drawable getDrawable(String source);
    }
}
