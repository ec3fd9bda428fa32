// Stand-in for the PageIndicatorView library's draw manager (com.rd.draw), written for this
// project: measures and draws one dot a page, the one at the last value's position filled.
package com.rd.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.rd.animation.data.Value;
import com.rd.draw.data.Indicator;

public class DrawManager {
    private final Indicator indicator = new Indicator();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int marked;

    public Indicator indicator() {
        return indicator;
    }

    public void updateValue(Value value) {
        if (value != null) marked = value.getPosition();
    }

    public int getWidth(int radius) {
        return indicator.getCount() * radius * 4;
    }

    public void draw(Canvas canvas, int radius) {
        // Every dot is gray; the library's selected and unselected colours are not applied.
        paint.setColor(Color.GRAY);
        for (int i = 0; i < indicator.getCount(); i++) {
            paint.setStyle(i == marked ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(radius * (4 * i + 2), radius * 2, radius, paint);
        }
    }
}
