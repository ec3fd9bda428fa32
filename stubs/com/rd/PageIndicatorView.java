// Stand-in for the PageIndicatorView library (com.rd.PageIndicatorView), written for this project:
// one dot a page of a ViewPager, the selected page's dot filled, drawn through
// com.rd.IndicatorManager.
package com.rd;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.rd.animation.type.AnimationType;

public class PageIndicatorView extends View implements IndicatorManager.Listener {
    private final IndicatorManager manager = new IndicatorManager(this);
    private final int radius = (int) (4 * getResources().getDisplayMetrics().density);

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelection(position);
            }
        });
        // The count is read once, here; the library can also follow later changes to the adapter's
        // count, which this stub does not.
        if (pager.getAdapter() != null) setCount(pager.getAdapter().getCount());
        setSelection(pager.getCurrentItem());
    }

    public void setAnimationType(AnimationType type) {
        manager.indicator().setAnimationType(type);
    }

    public void setInteractiveAnimation(boolean interactive) {
        manager.indicator().setInteractiveAnimation(interactive);
    }

    public void setCount(int count) {
        manager.indicator().setCount(count);
        requestLayout();
        invalidate();
    }

    public void setSelection(int position) {
        manager.indicator().setSelectedPosition(position);
        manager.animate().basic();
    }

    @Override
    public void onIndicatorUpdated() {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(manager.drawer().getWidth(radius), widthMeasureSpec),
                resolveSize(radius * 4, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dots are centred in the view
        canvas.translate((getWidth() - manager.drawer().getWidth(radius)) / 2f, (getHeight() - radius * 4) / 2f);
        manager.drawer().draw(canvas, radius);
    }
}
