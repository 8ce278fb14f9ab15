package com.telvenia.radioxdevel.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The main tab pager. In TV mode the tabs are changed only through the TV tab bar: the pager does
 * not page on swipes, and the D-pad keys move the focus inside the page instead of turning it.
 */
public class CustomViewPager extends ViewPager {

    private boolean tvMode = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTvMode(boolean tvMode) {
        this.tvMode = tvMode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting lets touches reach the page's children, so swipes never change the page
        // in TV mode.
        return !tvMode && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !tvMode && super.onTouchEvent(event);
    }

    @Override
    public boolean executeKeyEvent(KeyEvent event) {
        // Returning false leaves the arrow and tab keys unhandled, so the focus search moves
        // inside the page.
        return !tvMode && super.executeKeyEvent(event);
    }
}
