/*
 * Makes a view visible with an animation and reports its progress to an AnimationListener. reveal
 * plays a circular reveal on API 21 and up, and fadeInView fades alpha from 0 to 1 over a given
 * duration. The listener's boolean results matter only in fadeInView, where they decide whether
 * the drawing cache is turned on and off.
 */
package com.miguelcatalan.materialsearchview.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;

public class AnimationUtil {
  public static int ANIMATION_DURATION_SHORT = 150;
  public static int ANIMATION_DURATION_MEDIUM = 400;
  public static int ANIMATION_DURATION_LONG = 800;

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void reveal(final View view, final AnimationListener listener) {
    // The center sits 24dp in from the right edge and halfway down the view. For example, a
    // 1080×168 px view at density 3 gives cx = 1080 − 72 = 1008 and cy = 84.
    int cx = view.getWidth() - (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 24, view.getResources().getDisplayMetrics());
    int cy = view.getHeight() / 2;
    // The circle grows from radius 0 to the larger side, which is 1080 in that example.
    int finalRadius = view.getWidth() > view.getHeight() ? view.getWidth() : view.getHeight();
    Animator mAnimator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, finalRadius);
    view.setVisibility(View.VISIBLE);
    mAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        // The listener is called without a null check, so reveal needs a non-null listener, and
        // its return values are ignored.
        listener.onAnimationEnd(view);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        listener.onAnimationCancel(view);
      }

      @Override
      public void onAnimationStart(Animator animation) {
        listener.onAnimationStart(view);
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
        // unused
      }
    });

    mAnimator.start();
  }

  public static void fadeInView(final View view, int duration, final AnimationListener listener) {
    view.setVisibility(View.VISIBLE);
    // Alpha is reset to 0 so the fade always starts fully transparent, even if the view was
    // already partly visible.
    view.setAlpha(0f);

    ViewPropertyAnimatorListener animatorListener = null;
    if (listener != null) {
      animatorListener = new ViewPropertyAnimatorListener() {
        @Override
        public void onAnimationStart(View view) {
          // When onAnimationStart() returns false, drawing cache is enabled for the animation and
          // onAnimationEnd() disabling it undoes that.
          if (!listener.onAnimationStart(view)) {
            view.setDrawingCacheEnabled(true);
          }
        }

        @Override
        public void onAnimationEnd(View view) {
          if (!listener.onAnimationEnd(view)) {
            view.setDrawingCacheEnabled(false);
          }
        }

        @Override
        public void onAnimationCancel(View view) {

        }
      };
    }

    // ViewCompat.animate starts on its own, so no start call follows. A null listener means no
    // callbacks.
    ViewCompat
        .animate(view)
        .alpha(1f)
        .setDuration(duration)
        .setListener(animatorListener);
  }

  public interface AnimationListener {
    boolean onAnimationStart(View v);

    boolean onAnimationEnd(View v);

    boolean onAnimationCancel(View v);
  }
}
