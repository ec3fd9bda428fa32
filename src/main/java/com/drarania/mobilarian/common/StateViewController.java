/*
 * Switches an overlay between loading, tinted loading, message, not-found-with-retry and hidden
 * states by toggling the visibility of child views looked up once in the constructor. Each show
 * method hides the other panels before making its own panel and the root visible, so only one
 * state shows at a time. Tapping retry notifies the caller and then switches to loading.
 */
package com.drarania.mobilarian.common;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarania.mobilarian.R;

public class StateViewController {
    private View rootView;
    private View tintView, transparentView;
    private TextView messageText;
    private ProgressBar progressBar;
    private RelativeLayout emptyLayout, notFoundLayout;
    private LinearLayout retryButton;

    public interface OnRetryListener {
        void onRetry();
    }

    /**
     * The root view must contain every id looked up here. The retry button's click listener is set
     * immediately, so a missing ll_notFound throws inside this constructor.
     */
    public StateViewController(View rootView, final OnRetryListener listener) {

        this.rootView = rootView;

        tintView = rootView.findViewById(R.id.v_tint);
        transparentView = rootView.findViewById(R.id.v_transparent);
        messageText = (TextView) rootView.findViewById(R.id.tv_msg);
        progressBar = (ProgressBar) rootView.findViewById(R.id.p_bar);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.rl_empty);
        notFoundLayout = (RelativeLayout) rootView.findViewById(R.id.rl_notFound);
        retryButton = (LinearLayout) rootView.findViewById(R.id.ll_notFound);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the not-found layout disabled until showNotFound enables it again.
                // showLoading runs after onRetry, so any state the listener sets synchronously is
                // replaced by the spinner.
                notFoundLayout.setEnabled(false);
                listener.onRetry();
                showLoading();
            }
        });

    }

    /**
     * Hides only the root and leaves child visibility as it is; the next show call resets the
     * children.
     */
    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    public void showMessage(String message) {
        messageText.setText(message);
        progressBar.setVisibility(View.GONE);
        notFoundLayout.setVisibility(View.GONE);
        tintView.setVisibility(View.GONE);
        transparentView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.VISIBLE);
    }

    public void showNotFound() {
        notFoundLayout.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
        tintView.setVisibility(View.GONE);
        transparentView.setVisibility(View.GONE);
        notFoundLayout.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        emptyLayout.setVisibility(View.GONE);
        notFoundLayout.setVisibility(View.GONE);
        tintView.setVisibility(View.GONE);
        transparentView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.VISIBLE);
    }

    /**
     * Like showLoading, but also makes the tint view visible along with the spinner.
     */
    public void showTintedLoading() {
        emptyLayout.setVisibility(View.GONE);
        notFoundLayout.setVisibility(View.GONE);
        transparentView.setVisibility(View.GONE);
        tintView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        rootView.setVisibility(View.VISIBLE);
    }
}
