// Stand-in for the PageIndicatorView library's value controller (com.rd.animation.controller),
// written for this project: only its update listener, which com.rd.IndicatorManager implements.
package com.rd.animation.controller;

import com.rd.animation.data.Value;

public class ValueController {

    public interface UpdateListener {
        void onValueUpdated(Value value);
    }
}
