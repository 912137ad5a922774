/*
 * Stand-in for the SlidingMenu library, which no registry serves: a small working menu holding
 * the content (above) and the behind view in one frame. The behind view is shown over the left
 * part of the screen, hidden, or toggled; the visual settings are kept as given.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private View behind;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset;
    private int shadowWidth;
    private int shadowDrawable;
    private float behindScrollScale;
    private float fadeDegree;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setContent(View content) {
        addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View menu) {
        if (behind != null)
            removeView(behind);
        behind = menu;
        behind.setVisibility(View.GONE);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behind.setPadding(0, 0, behindOffset, 0);
    }

    public boolean isMenuShowing() {
        return behind != null && behind.getVisibility() == View.VISIBLE;
    }

    /**
     * Shows the behind view at once, with no slide animation, where the library slides the content
     * aside.
     */
    public void showMenu() {
        if (behind != null && slidingEnabled)
            behind.setVisibility(View.VISIBLE);
    }

    public void showContent() {
        if (behind != null)
            behind.setVisibility(View.GONE);
    }

    public void toggle() {
        if (isMenuShowing())
            showContent();
        else
            showMenu();
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    /**
     * This setting is only stored here and handles no swipes, whereas the library uses it to
     * decide where a drag on the content opens the menu.
     */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getContext().getResources().getDimensionPixelSize(resId);
        if (behind != null)
            behind.setPadding(0, 0, behindOffset, 0);
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getContext().getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        shadowDrawable = resId;
    }

    public void setBehindScrollScale(float scale) {
        behindScrollScale = scale;
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }
}
