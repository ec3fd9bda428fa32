// Stand-in for the PageIndicatorView library's indicator model (com.rd.draw.data), written for
// this project: dot count, selected position and the options the view was given.
package com.rd.draw.data;

import com.rd.animation.type.AnimationType;

public class Indicator {
    private int count;
    private int selectedPosition;
    private AnimationType animationType = AnimationType.NONE;
    private boolean interactiveAnimation;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Stored but never read here, so neither changes drawing.
     */
    public void setAnimationType(AnimationType animationType) {
        this.animationType = animationType;
    }

    public void setInteractiveAnimation(boolean interactiveAnimation) {
        this.interactiveAnimation = interactiveAnimation;
    }
}
