package com.drarania.mobilarian.common;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import com.drarania.text.HtmlHelper;

/**
 * Movement method for post text. Links (HtmlHelper.ClickableUrlSpan) are clickable spans and fire
 * through LinkMovementMethod; a tap released on an image fires its HtmlHelper.ClickableImageSpan.
 */
public class LinkTouchMovementMethod extends LinkMovementMethod {

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();

            Layout layout = widget.getLayout();
            int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            // The offset is the nearest character boundary; step back when it lies right of the
            // touch, so off names the character under the finger.
            if (off > 0 && layout.getPrimaryHorizontal(off) > x) off--;

            HtmlHelper.ClickableImageSpan[] images = buffer.getSpans(off, off + 1, HtmlHelper.ClickableImageSpan.class);
            if (images.length != 0) {
                images[0].onClick(widget);
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
