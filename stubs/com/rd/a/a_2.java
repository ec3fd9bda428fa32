// Stand-in for the PageIndicatorView library's animation manager (com.rd.a.a_2), written for this
// project: it hands the indicator's selected position straight to the update listener.
package com.rd.a;

import com.rd.a.a.b;

public class a_2 {
    private final com.rd.b.b.a_2 indicator;
    private final b.a_2 listener;

    public a_2(com.rd.b.b.a_2 indicator, b.a_2 listener) {
        this.indicator = indicator;
        this.listener = listener;
    }

    public void basic() {
        listener.a(new com.rd.a.b.a_2(indicator.getSelectedPosition()));
    }
}
