/*
 * Stand-in for the SlidingMenu library's (com.jeremyfeinstein.slidingmenu) SlidingMenu, with the
 * members BasketActivity calls. It takes the activity's content view into itself and keeps the
 * menu layout behind it; toggle() shows the menu by moving the content aside by the menu's width
 * and hides it by moving the content back, without animation, dragging or shadow drawing. The
 * mode, touch mode, shadow and fade settings are only kept.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int SLIDING_CONTENT = 1;

    private int mode = LEFT;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int shadowDrawableRes;
    private int shadowWidthRes;
    private float fadeDegree;
    private int behindWidth = ViewGroup.LayoutParams.MATCH_PARENT;

    private View content;
    private View menu;
    private boolean menuShowing;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTouchModeAbove(int touchModeAbove) {
        this.touchModeAbove = touchModeAbove;
    }

    public void setShadowDrawable(int resId) {
        this.shadowDrawableRes = resId;
    }

    public void setShadowWidthRes(int resId) {
        this.shadowWidthRes = resId;
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /**
     * The menu's width, from a dimension resource.
     */
    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        if (menu != null) {
            menu.getLayoutParams().width = behindWidth;
            menu.requestLayout();
        }
    }

    /**
     * Moves the activity's content view into this view and puts this view in its place. Only the
     * SLIDING_CONTENT style is done here.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View activityContent = contentParent.getChildAt(0);
        contentParent.removeView(activityContent);
        contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        content = activityContent;
        addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Inflates the menu layout behind the content, hidden.
     */
    public void setMenu(int layoutRes) {
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        addView(menu, 0, new FrameLayout.LayoutParams(behindWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        menu.setVisibility(View.GONE);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    /**
     * Shows the menu when it is hidden and hides it when it is showing.
     */
    public void toggle() {
        menuShowing = !menuShowing;
        menu.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
        int menuWidth = behindWidth >= 0 ? behindWidth : getWidth();
        content.setTranslationX(menuShowing ? menuWidth : 0);
    }
}
