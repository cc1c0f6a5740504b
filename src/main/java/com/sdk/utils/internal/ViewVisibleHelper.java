/*
 * Decides whether an ad view counts as viewable. canShow runs a chain of cheap checks on the
 * view's own state, then searches the view tree for views that cover too much of it. It then
 * measures how much of the view lies within the display and finally asks PowerManager whether the
 * screen is on. The cover search climbs from the ad through each ancestor, scanning siblings with
 * a higher child index and descending into their children. The percent given to canShow is the
 * share of area that every stage requires to stay visible. All methods are static and share no
 * state.
 */
package com.sdk.utils.internal;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.sdk.utils.Logger;

public class ViewVisibleHelper {

    /**
     * Returns true only when every check passes. visibilePercent is a 0 to 100 share of the ad's
     * area. Any exception, including one from a null context, yields false through the outer
     * catch.
     */
    public static boolean canShow(Context context, View adView, int visibilePercent) {
        try {
            if (adView == null) {
                Logger.d("adView is null.");
                return false;
            }
            if (adView.getParent() == null) {
                Logger.d("adView has no parent.");
                return false;
            }
            if (adView.getWindowVisibility() != View.VISIBLE) {
                Logger.d("adView window is not set to VISIBLE.");
                return false;
            }
            if (adView.getVisibility() != View.VISIBLE) {
                Logger.d("adView is not set to VISIBLE.");
                return false;
            }
            // A view that has not been measured yet, or was measured at zero size, fails here.
            if (adView.getMeasuredWidth() <= 0 || adView.getMeasuredHeight() <= 0) {
                Logger.d("adView has invisible dimensions (w=" + adView.getMeasuredWidth() + ", h=" + adView.getMeasuredHeight());
                return false;
            }
            // getAlpha only exists from HONEYCOMB on, so older devices skip the transparency
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && adView.getAlpha() < 0.9F) {
                Logger.d("adView is too transparent.");
                return false;
            }
            // bounds is the view's visible rect in global coordinates, clipped by its ancestors.
            // It feeds both the cover search and the final on-screen test.
            Rect bounds = new Rect();
            adView.getGlobalVisibleRect(bounds);
            if (isObscuredByOtherView(bounds, adView, visibilePercent)) {
                Logger.d("adView is obscured by another view.");
                return false;
            }
            int width = adView.getWidth();
            int height = adView.getHeight();
            int[] location = new int[2];
            try {
                adView.getLocationOnScreen(location);
            } catch (Exception e) {
                Logger.d("Cannot get location on screen.");
                return false;
            }
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            Rect screen = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
            Rect adVRect = new Rect(location[0], location[1], location[0] + width, location[1] + height);
            // Rejects without logging when the full ad rect lies wholly left of, above, right of
            // or below the display. Passing this test guarantees a real overlap for
            // getIntersectedArea.
            if (location[0] + width <= 0 || location[1] + height <= 0 || screen.right <= location[0] || screen.bottom <= location[1]) {
                return false;
            } else {
                int intersectedArea = getIntersectedArea(screen, adVRect);
                // Example: a 200x100 ad at 50 percent needs 10000 px visible. If only 60 px of its
                // width is on screen, the overlap is 60*100 = 6000, which is below 10000, so the
                // method returns false.
                double expectedAreaRatio = (double)(height * width)*visibilePercent/100.0;
                if (intersectedArea < expectedAreaRatio) {
                    return false;
                }
                // Repeats the area test with the clipped rect. An ad whose full rect is on screen
                // can still fail here when a scrolling or clipping parent hides part of it.
                if (bounds.left < screen.right && bounds.right > screen.left && bounds.top < screen.bottom && bounds.bottom > screen.top
                        && getIntersectedArea(screen, bounds) >= expectedAreaRatio) {
                    return isScreenOn(context);
                }
                Logger.d("adView is not fully on screen horizontally.");
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The same ad rect is tested at every level of the climb. The method returns true at the first
     * covering view it finds.
     */
    private static boolean isObscuredByOtherView(Rect adRect, View currentView, int visibilePercent) {
        if (adRect != null && currentView != null && currentView.getParent() != null) {
            if (currentView.getParent() instanceof ViewGroup) {
                ViewParent parent = currentView.getParent();
                ViewGroup pg = (ViewGroup)parent;
                int index = pg.indexOfChild(currentView);

                // Only siblings drawn after this view can cover it
                for(int i = index + 1; i < pg.getChildCount(); ++i) {
                    View v = pg.getChildAt(i);
                    if (isIntersected(adRect, v, visibilePercent)) {
                        return true;
                    }
                }

                // Climbs one level, so the parent's later siblings are tested next. The walk ends,
                // returning false, once a parent is not a ViewGroup, as at the view root.
                return isObscuredByOtherView(adRect, (View)parent, visibilePercent);
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True when the view itself covers the ad or, for a ViewGroup, when any descendant does,
     * searched depth-first in child order. A view that is not shown (isShown also checks
     * ancestors) or is fully transparent is skipped along with its whole subtree.
     */
    private static boolean isIntersected(Rect adRect, View currentView, int visibilePercent) {
        if (adRect != null && currentView != null) {
            if (!currentView.isShown()) {
                return false;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && currentView.getAlpha() <= 0.0F) {
                return false;
            } else if (currentView.getVisibility() == View.VISIBLE && isIntersectedWithoutChildren(adRect, currentView, visibilePercent)) {
                return true;
            } else if (!(currentView instanceof ViewGroup)) {
                return false;
            } else {
                int i = 0;

                do {
                    if (i >= ((ViewGroup)currentView).getChildCount()) {
                        return false;
                    }

                    if (isIntersected(adRect, ((ViewGroup)currentView).getChildAt(i), visibilePercent)) {
                        return true;
                    }

                    ++i;
                } while(true);
            }
        } else {
            return false;
        }
    }

    // A view with a background at most 90% opaque (229.5 of 255) does not count as covering
    private static boolean isIntersectedWithoutChildren(Rect adRect, View currentView, int visibilePercent) {
        // Looks only at this view's own rect, not at its children. Two tests must pass before the
        // area test runs: its global visible rect must overlap the ad, and its rect from
        // getLocationOnScreen must not lie wholly left of, above, right of or below it.
        if (adRect != null && currentView != null) {
            boolean isObscured;
            if (!(currentView instanceof ViewGroup)) {
                Rect viewRect = new Rect();
                currentView.getGlobalVisibleRect(viewRect);
                if (adRect.left >= viewRect.right) {
                    return false;
                } else if (adRect.right <= viewRect.left) {
                    return false;
                } else if (adRect.top >= viewRect.bottom) {
                    return false;
                } else if (adRect.bottom <= viewRect.top) {
                    return false;
                } else {
                    int[] location = new int[2];
                    currentView.getLocationOnScreen(location);
                    int width = currentView.getWidth();
                    int height = currentView.getHeight();
                    if (location[0] + width <= 0) {
                        return false;
                    } else if (location[1] + height <= 0) {
                        return false;
                    } else if (adRect.right <= location[0]) {
                        return false;
                    } else if (adRect.bottom <= location[1]) {
                        return false;
                    } else {
                        // shouldShow measures the ad rect against this view's rect, so isObscured
                        // means the view covers more than the allowed share of the ad.
                        isObscured = !shouldShow(viewRect, adRect, visibilePercent);

                        // A leaf view counts as covering only when it has a background opaque
                        // enough. Above KITKAT the Drawable's alpha is compared. On HONEYCOMB
                        // through KITKAT only a ColorDrawable's colour alpha byte (color >>> 24)
                        // is compared, and any other drawable keeps the result.
                        if (isObscured && (currentView.getBackground() == null || isObscured && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && currentView.getBackground().getAlpha() <= 229.5F || isObscured && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && currentView.getBackground() instanceof ColorDrawable && ((ColorDrawable)currentView.getBackground()).getColor() >>> 24 <= 229.5F)) {
                            isObscured = false;
                        }

                        return isObscured;
                    }
                }
            } else {
                // A ViewGroup with no background draws nothing of its own, so it never covers
                // here. Its children are judged by isIntersected instead.
                if (currentView.getBackground() == null) {
                    return false;
                }
                Rect viewRect = new Rect();
                currentView.getGlobalVisibleRect(viewRect);
                if (adRect.left >= viewRect.right) {
                    return false;
                } else if (adRect.right <= viewRect.left) {
                    return false;
                } else if (adRect.top >= viewRect.bottom) {
                    return false;
                } else if (adRect.bottom <= viewRect.top) {
                    return false;
                } else {
                    int[] location = new int[2];
                    currentView.getLocationOnScreen(location);
                    int width = currentView.getWidth();
                    int height = currentView.getHeight();
                    if (location[0] + width <= 0) {
                        return false;
                    } else if (location[1] + height <= 0) {
                        return false;
                    } else if (adRect.right <= location[0]) {
                        return false;
                    } else if (adRect.bottom <= location[1]) {
                        return false;
                    } else {
                        isObscured = !shouldShow(viewRect, adRect, visibilePercent);

                        if (isObscured && (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && currentView.getBackground().getAlpha() <= 229.5F || Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && currentView.getBackground() instanceof ColorDrawable && ((ColorDrawable)currentView.getBackground()).getColor() >>> 24 <= 229.5F)) {
                            isObscured = false;
                        }

                        return isObscured;
                    }
                }
            }
        } else {
            return false;
        }
    }

    /**
     * True when the part of overlappedRect outside adVRect is larger than visibilePercent of its
     * area, with the threshold truncated to int. Example: a 100x100 ad at 50 percent has a
     * threshold of 5000. A view overlapping 6000 of it leaves 4000 uncovered, which is not above
     * 5000, so the result is false.
     */
    private static boolean shouldShow(Rect adVRect, Rect overlappedRect, int visibilePercent) {
        int intersectedArea = getIntersectedArea(adVRect, overlappedRect);
        return overlappedRect.width() * overlappedRect.height() - intersectedArea > (int)((double)(overlappedRect.width() * overlappedRect.height())*visibilePercent/100.0);
    }

    /**
     * Area shared by two rects. Callers only pass rects they have already checked to overlap, so
     * both factors are positive. Example: a display 0..1080 wide and an ad from -50 to 150 give a
     * width of 150 - 0 = 150.
     */
    private static int getIntersectedArea(Rect adVRect, Rect overlappedRect) {
        int intersectedHeight = Math.abs(Math.max(adVRect.top, overlappedRect.top) - Math.min(adVRect.bottom, overlappedRect.bottom));
        int intersectedWidth = Math.min(adVRect.right, overlappedRect.right) - Math.max(adVRect.left, overlappedRect.left);
        return intersectedHeight * intersectedWidth;
    }

    /**
     * Any failure, such as a null context or a null service, is logged and returns false.
     */
    public static boolean isScreenOn(Context context) {
        try {
            PowerManager powerMgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            return powerMgr.isScreenOn();
        } catch (Exception e) {
            Logger.d("adView exception:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

}
