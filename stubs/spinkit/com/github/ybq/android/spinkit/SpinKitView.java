/*
 * Stand-in for the SpinKit spinner library's SpinKitView, which no registry serves. The scan screen
 * only clicks it and shows or hides it, so a plain button with a word on it does that work.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Unlike the library's SpinKitView, which extends ProgressBar and animates a spinner, this stub
 * extends Button and draws no animation.
 */
public class SpinKitView extends Button {

    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
