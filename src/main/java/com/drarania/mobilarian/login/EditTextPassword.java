/*
 * A single-line text field that masks or shows its text and switches between the two when the user
 * taps the eye icon drawn at its right edge. init loads both icons and calls updateIcon, which
 * applies the masking for the current passwordVisible flag and puts the matching icon in the right
 * slot. onTouchEvent flips the flag only on a completed tap over that icon.
 */
package com.drarania.mobilarian.login;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatEditText;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.drarania.mobilarian.R;

public class EditTextPassword extends AppCompatEditText {

    /**
     * Set by a down press over the icon, so a toggle needs both the down and the up to land on it.
     */
    private boolean pressed;
    private boolean passwordVisible = false;
    private Drawable visibleIcon;
    private Drawable hiddenIcon;

    public EditTextPassword(Context context) {
        super(context);
        init(context);
    }

    public EditTextPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EditTextPassword(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private Drawable loadIcon(Context context, int drawableId) {
        Drawable drawable = getIconDrawable(context, drawableId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    private void updateIcon() {
        // Index 0 is the left drawable and is kept as it is; the top and bottom slots are cleared
        // and the right slot (index 2) gets the eye icon.
        Drawable[] compoundDrawables = getCompoundDrawables();
        if (passwordVisible) {
            setTransformationMethod(null);
            setCompoundDrawablesWithIntrinsicBounds(
                    compoundDrawables[0],
                    null,
                    visibleIcon,
                    null);
        } else {
            setTransformationMethod(PasswordTransformationMethod.getInstance());
            setCompoundDrawablesWithIntrinsicBounds(
                    compoundDrawables[0],
                    null,
                    hiddenIcon,
                    null);
        }
        // Places the cursor after the last character once the text is shown in its new form.
        setSelection(getText().length());
    }

    private void init(Context context) {
        visibleIcon = loadIcon(context, R.drawable.ic_eye).mutate();
        hiddenIcon = loadIcon(context, R.drawable.ic_eye_strike).mutate();

        setMaxLines(1);
        setSingleLine(true);
        passwordVisible = false;

        updateIcon();
    }

    private Drawable getIconDrawable(Context context, int resId) {
        return AppCompatResources.getDrawable(context, resId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int contentRight = getWidth() - getPaddingRight();
        // The hit area spans the icon's width and ends at the right padding: with width 400, right
        // padding 16 and a 48-pixel icon, x from 336 to 384 counts as a hit.
        int iconLeft = contentRight - getCompoundDrawables()[2].getBounds().width();
        boolean hit = event.getX() >= iconLeft && event.getX() <= contentRight;

        if (event.getAction() == MotionEvent.ACTION_DOWN && hit) {
            pressed = true;
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (hit && pressed) {
                pressed = false;
                passwordVisible = !passwordVisible;
                updateIcon();
                invalidate();
                return true;
            }

            // An up outside the icon, or one without a matching down on it, only clears the flag
            // and falls through to normal text handling.
            pressed = false;
        }

        return super.onTouchEvent(event);
    }

}
