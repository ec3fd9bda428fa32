package com.miguelcatalan.materialsearchview.a;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;

public class a_2 {
  public static int a = 150;
  public static int b = 400;
  public static int c = 800;

  /**
   * Needs API 21 for createCircularReveal; the listener must be non-null because it is called
   * without a check.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void a(final View view, final a_3 listener) {
    // Centre sits 24dp in from the right edge at mid-height; a 1080x168 view at density 3 gives cx
    // 1008, cy 84.
    int cx = view.getWidth() - (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 24, view.getResources().getDisplayMetrics());
    int cy = view.getHeight() / 2;
    // Radius grows from 0 to the larger side, 1080 in that example.
    int W = view.getWidth() > view.getHeight() ? view.getWidth() : view.getHeight();
    Animator mAnimator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, W);
    view.setVisibility(View.VISIBLE);
    mAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        listener.b(view);
      }

      @Override
      public void onAnimationCancel(Animator animation) {
        listener.c(view);
      }

      @Override
      public void onAnimationStart(Animator animation) {
        listener.a(view);
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
        // unused
      }
    });

    mAnimator.start();
  }

  public static void a(final View view, int duration, final a_3 listener) {
    view.setVisibility(View.VISIBLE);
    // Alpha is reset to 0 here; the chain below then gets 1f and the duration.
    view.setAlpha(0f);

    ViewPropertyAnimatorListener listener2 = null;
    // With a null listener no callback object is passed.
    if (listener != null) {
      listener2 = new ViewPropertyAnimatorListener() {
        @Override
        public void onAnimationStart(View view) {
          // When a() returns false, drawing cache is enabled for the animation and b() disabling
          // it undoes that.
          if (!listener.a(view)) {
            view.setDrawingCacheEnabled(true);
          }
        }

        @Override
        public void onAnimationEnd(View view) {
          if (!listener.b(view)) {
            view.setDrawingCacheEnabled(false);
          }
        }

        @Override
        public void onAnimationCancel(View view) {

        }
      };
    }

    ViewCompat
        .animate(view)
        .alpha(1f)
        .setDuration(duration)
        .setListener(listener2);
  }

  public interface a_3 {
    boolean a(View v);

    boolean b(View v);

    boolean c(View v);
  }
}
