/*
 * Footer view that inflates its own layout and shows either a progress bar or a text line, never
 * both. INVISIBLE rather than GONE keeps the footer the same size in both states, so the list does
 * not jump when it switches.
 */
package com.valrenex.firsttouch.alerts.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrenex.firsttouch.alerts.R;

public class LoadMoreView extends FrameLayout {

    private ProgressBar progressView;
    private TextView textView;

    public LoadMoreView(Context context) {
        super(context);

        initUI(context);
    }

    public LoadMoreView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initUI(context);
    }

    private void initUI(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_load_more_view, this);

        progressView = (ProgressBar) findViewById(R.id.progress);
        textView = (TextView) findViewById(R.id.messagesCount);
    }

    /**
     * Sets the text shown in the text state; it does not switch states, so showText must still be
     * called.
     */
    public void setText(String text) {
        textView.setText(text);
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);

        textView.setVisibility(View.INVISIBLE);
    }

    public void showText() {
        progressView.setVisibility(View.INVISIBLE);

        textView.setVisibility(View.VISIBLE);
    }


}
