/*
 * Joins an AnimationManager to a DrawManager: each value the animation produces goes to the draw
 * manager, and then the optional listener is told so its owner can redraw. The animation manager
 * is built with the draw manager's indicator(), which is also what indicator() returns.
 */
package com.rd;

import com.rd.animation.AnimationManager;
import com.rd.animation.controller.ValueController;
import com.rd.animation.data.Value;
import com.rd.draw.DrawManager;
import com.rd.draw.data.Indicator;

public class IndicatorManager implements ValueController.UpdateListener {
    private AnimationManager animationManager;
    private DrawManager drawManager;
    private Listener listener;

    IndicatorManager(Listener listener) {
        this.listener = listener;
        // This must be created first because its indicator() result is passed to the next
        // constructor.
        this.drawManager = new DrawManager();
        this.animationManager = new AnimationManager(drawManager.indicator(), this);
    }

    public AnimationManager animate() {
        return animationManager;
    }

    @Override
    public void onValueUpdated(Value value) {
        drawManager.updateValue(value);
        // A null listener is allowed; the draw manager is updated either way.
        if (listener == null) return;
        listener.onIndicatorUpdated();
    }

    public Indicator indicator() {
        return drawManager.indicator();
    }

    public DrawManager drawer() {
        return drawManager;
    }

    interface Listener {
        void onIndicatorUpdated();
    }
}
