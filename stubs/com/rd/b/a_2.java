// Stand-in for the PageIndicatorView library's draw manager (com.rd.b.a_2), written for this
// project: measures and draws one dot a page, the one at the last value's position filled.
package com.rd.b;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class a_2 {
    private final com.rd.b.b.a_2 indicator = new com.rd.b.b.a_2();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int marked;

    public com.rd.b.b.a_2 a() {
        return indicator;
    }

    public void a(com.rd.a.b.a_2 value) {
        if (value != null) marked = value.getPosition();
    }

    public int getWidth(int radius) {
        return indicator.getCount() * radius * 4;
    }

    public void draw(Canvas canvas, int radius) {
        paint.setColor(Color.GRAY);
        for (int i = 0; i < indicator.getCount(); i++) {
            paint.setStyle(i == marked ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(radius * (4 * i + 2), radius * 2, radius, paint);
        }
    }
}
