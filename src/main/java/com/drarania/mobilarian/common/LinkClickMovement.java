/*
 * Handles touches on a TextView's text. Pressing on a clickable span selects its text, and
 * releasing on a URLSpan opens the stored prefix plus the span's URL in the external browser.
 * Touches away from any span are handed to the standard Touch handling for scrolling.
 */
package com.drarania.mobilarian.common;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkClickMovement extends LinkMovementMethod {
    final String urlPrefix;

    public LinkClickMovement(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP ||
                action == MotionEvent.ACTION_DOWN) {
            // Converts the touch point into layout coordinates by removing padding and adding
            // scroll. For example, x=50 with 10px left padding and 20px horizontal scroll gives
            // layout x=60.
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

            if (link.length != 0) {
                // Only a URLSpan opens on release. Other ClickableSpans are still consumed (true
                // is returned), but their onClick is not called here.
                if (action == MotionEvent.ACTION_UP) {

                    if (link[0] instanceof URLSpan) {
                        IntentLauncher.openBrowser(widget.getContext(), urlPrefix + ((URLSpan) link[0]).getURL());
                    }

                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(link[0]),
                            buffer.getSpanEnd(link[0]));
                }

                return true;
            } else {
                // No span under the finger: clear any link selection, let Touch scroll, and return
                // false.
                Selection.removeSelection(buffer);
                Touch.onTouchEvent(widget, buffer, event);
                return false;
            }
        }
        return Touch.onTouchEvent(widget, buffer, event);
    }

    static LinkClickMovement instance;

    /**
     * The shared instance keeps the prefix from the first call. Later calls get the same object
     * even if they pass a different prefix.
     */
    public static LinkClickMovement getInstance(String urlPrefix) {
        if (null == instance) instance = new LinkClickMovement(urlPrefix);

        return instance;
    }
}
