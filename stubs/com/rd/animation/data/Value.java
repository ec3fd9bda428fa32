// Stand-in for the PageIndicatorView library's animation value (com.rd.animation.data), written
// for this project: the position the marked dot is drawn at.
package com.rd.animation.data;

public class Value {
    private final int position;

    public Value(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
