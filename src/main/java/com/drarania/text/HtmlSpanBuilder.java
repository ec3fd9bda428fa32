package com.drarania.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.QuoteSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Locale;

/**
 * Converts forum HTML to a Spanned in the manner of android.text.Html: a SAX handler over a
 * SpannableStringBuilder. An opening tag leaves a Mark at the current end, holding the span to
 * set; the closing tag sets that span from the mark to the new end.
 */
class HtmlSpanBuilder implements ContentHandler {

    private final Context context;
    private final String source;
    private final HtmlHelper.ImageGetter imageGetter;
    private final HtmlHelper.TagHandler tagHandler;
    private final HtmlHelper.SpanListener spanListener;
    private final Parser parser;
    private final int flags;
    // Handed unchanged to every image span, which reports them back on click (the thread adapter
    // passes its page and the post position).
    private final int imageStart, imageEnd;
    private final SpannableStringBuilder text = new SpannableStringBuilder();
    // One entry per open list: -1 for ul, else the last number given in an ol.
    private final ArrayDeque<int[]> lists = new ArrayDeque<>();

    HtmlSpanBuilder(Context context, String source, HtmlHelper.ImageGetter imageGetter, HtmlHelper.TagHandler tagHandler,
                    HtmlHelper.SpanListener spanListener, Parser parser, int flags, int imageStart, int imageEnd) {
        this.context = context;
        this.source = source;
        this.imageGetter = imageGetter;
        this.tagHandler = tagHandler;
        this.spanListener = spanListener;
        this.parser = parser;
        this.flags = flags;
        this.imageStart = imageStart;
        this.imageEnd = imageEnd;
    }

    public Spanned convert() {
        parser.setContentHandler(this);
        try {
            parser.parse(new InputSource(new StringReader(source)));
        } catch (IOException | SAXException e) {
            // Reading a string does not fail and tagsoup accepts any markup.
            throw new RuntimeException(e);
        }
        // Trailing newlines and spaces left by closing blocks are cut. A source of only whitespace
        // or empty blocks gives "".
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == ' ')) end--;
        text.delete(end, text.length());
        return text;
    }

    private static class Mark {
        final String tag;
        final Object span;

        Mark(String tag, Object span) {
            this.tag = tag;
            this.span = span;
        }
    }

    /**
     * Newlines a block tag leaves before and after itself: one when the html flag for that kind
     * of block is set, two otherwise (the legacy mode of android.text.Html); 0 for inline tags.
     */
    private int margin(String tag) {
        int flag;
        switch (tag) {
            case "p": flag = Html.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH; break;
            case "div": flag = Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV; break;
            case "blockquote": flag = Html.FROM_HTML_SEPARATOR_LINE_BREAK_BLOCKQUOTE; break;
            case "ul": case "ol": flag = Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST; break;
            case "li": flag = Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM; break;
            default: return 0;
        }
        // With flags 0, a p leaves two newlines on each side, so "<p>a</p><p>b</p>" gives
        // "a\n\nb"; with the paragraph flag set it gives "a\nb".
        return (flags & flag) != 0 ? 1 : 2;
    }

    private void newlines(int count) {
        int len = text.length();
        if (len == 0) return;
        // Newlines already at the end count toward the margin, so adjacent blocks share theirs
        // instead of stacking. Nothing is added at the very start.
        int present = 0;
        while (present < count && present < len && text.charAt(len - 1 - present) == '\n') present++;
        for (int i = present; i < count; i++) text.append('\n');
    }

    private Object resolve(String url, Object span) {
        return spanListener != null ? spanListener.resolve(url, span) : span;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String tag = localName.toLowerCase(Locale.US);
        // Runs before every opening tag; margin is 0 for inline and unknown tags.
        newlines(margin(tag));
        Object span = null;
        switch (tag) {
            case "br":
                text.append('\n');
                return;
            case "img":
                image(attributes);
                return;
            case "p": case "div":
                break;
            case "blockquote":
                span = new QuoteSpan();
                break;
            case "ul": case "ol":
                // An ol starts at 0 and each li pre-increments, so numbering begins at 1.
                lists.push(new int[]{tag.equals("ul") ? -1 : 0});
                break;
            case "li":
                int[] list = lists.peek();
                // li reads the innermost list. Outside any list, or in a ul, it gets a bullet
                // span; numbered items get text and no span.
                if (list != null && list[0] >= 0) text.append(String.valueOf(++list[0])).append(". ");
                else span = new BulletSpan();
                break;
            case "b": case "strong":
                span = new StyleSpan(Typeface.BOLD);
                break;
            case "i": case "em": case "cite": case "dfn":
                span = new StyleSpan(Typeface.ITALIC);
                break;
            case "u": case "ins":
                span = new UnderlineSpan();
                break;
            case "font":
                int color = color(attributes.getValue("color"));
                // The colour has no alpha, so full alpha is added: "red" gives 0xFF0000 and then
                // 0xFFFF0000. No 24-bit colour equals -1, so -1 can stand for unreadable.
                if (color != -1) span = new ForegroundColorSpan(color | 0xFF000000);
                break;
            case "a":
                String href = attributes.getValue("href");
                // An a without href still leaves a Mark with no span, so its closing tag pairs
                // with it.
                if (href != null) span = resolve(href, new HtmlHelper.ClickableUrlSpan(href, 0, spanListener));
                break;
            default:
                // Unknown tags leave no Mark, so their closing tag also falls through to the
                // handler in endElement.
                if (tagHandler != null) tagHandler.handleTag(true, tag, attributes, text, parser);
                return;
        }
        int len = text.length();
        // A zero-length MARK_MARK span keeps its offset where the tag opened while text is
        // appended after it.
        text.setSpan(new Mark(tag, span), len, len, Spanned.SPAN_MARK_MARK);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String tag = localName.toLowerCase(Locale.US);
        if (tag.equals("br") || tag.equals("img")) return;
        Mark[] marks = text.getSpans(0, text.length(), Mark.class);
        // Searched from the end, so the most recently opened tag of this name is closed first,
        // which pairs nested same-name tags.
        for (int i = marks.length - 1; i >= 0; i--) {
            if (!marks[i].tag.equals(tag)) continue;
            int start = text.getSpanStart(marks[i]), end = text.length();
            text.removeSpan(marks[i]);
            // Newlines the inner blocks left at the end stay outside the span.
            while (end > start && text.charAt(end - 1) == '\n') end--;
            // The builder rejects a zero-length EXCLUSIVE_EXCLUSIVE span, so an empty element sets
            // no span.
            if (marks[i].span != null && start < end) {
                text.setSpan(marks[i].span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // A list is popped only when its own Mark closes. A stray closing ul finds no Mark and
            // goes to the tag handler.
            if (tag.equals("ul") || tag.equals("ol")) lists.pop();
            // Added after the span is set, so the closing margin stays outside it.
            newlines(margin(tag));
            return;
        }
        if (tagHandler != null) tagHandler.handleTag(false, tag, null, text, parser);
    }

    /**
     * An img becomes an object character under a ClickableImageSpan with the getter's drawable;
     * without one it shows the platform's broken-image icon.
     */
    private void image(Attributes attributes) {
        String src = attributes.getValue("src");
        Drawable d = imageGetter != null ? imageGetter.getDrawable(src) : null;
        if (d == null) {
            // A resource drawable has no bounds until they are set, and the span would draw
            // nothing.
            d = context.getResources().getDrawable(android.R.drawable.ic_menu_report_image);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        }
        int len = text.length();
        // The object replacement character carries the image span, which covers exactly that one
        // character.
        text.append('\uFFFC');
        Object span = new HtmlHelper.ClickableImageSpan(d, src, attributes.getValue("alt"), imageStart, imageEnd, spanListener);
        text.setSpan(resolve(src, span), len, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * A colour name or #rrggbb without alpha, or -1 when it cannot be read.
     */
    private static int color(String value) {
        if (value == null || value.isEmpty()) return -1;
        try {
            // "#" values go to IntParser, with -1 when unreadable.
            if (value.charAt(0) == '#') return IntParser.parse(value, -1);
            // Unknown names throw IllegalArgumentException, caught below. The alpha byte is
            // dropped to match the "#" form.
            return Color.parseColor(value) & 0xFFFFFF;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Runs of whitespace become one space, and none after a newline or at the start.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            if (Character.isWhitespace(c)) {
                int len = sb.length();
                // With nothing yet in this chunk, the builder's last char decides; at the very
                // start it counts as after a newline. Text ending "a" and a chunk "  b\n c" give
                // "a b c".
                char pred = len > 0 ? sb.charAt(len - 1) : text.length() > 0 ? text.charAt(text.length() - 1) : '\n';
                if (pred != ' ' && pred != '\n') sb.append(' ');
            } else {
                sb.append(c);
            }
        }
        text.append(sb);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void endDocument() {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    /**
     * Whitespace reported as ignorable is dropped.
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void skippedEntity(String name) {
    }
}
