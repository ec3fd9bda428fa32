// Stand-in for the PageIndicatorView library's animation manager (com.rd.animation), written for
// this project: it hands the indicator's selected position straight to the update listener.
package com.rd.animation;

import com.rd.animation.controller.ValueController;
import com.rd.animation.data.Value;
import com.rd.draw.data.Indicator;

public class AnimationManager {
    private final Indicator indicator;
    private final ValueController.UpdateListener listener;

    public AnimationManager(Indicator indicator, ValueController.UpdateListener listener) {
        this.indicator = indicator;
        this.listener = listener;
    }

    public void basic() {
        listener.onValueUpdated(new Value(indicator.getSelectedPosition()));
    }
}
