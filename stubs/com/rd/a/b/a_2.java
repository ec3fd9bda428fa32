// Stand-in for the PageIndicatorView library's animation value (com.rd.a.b.a_2), written for this
// project: the position the marked dot is drawn at.
package com.rd.a.b;

public class a_2 {
    private final int position;

    public a_2(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
