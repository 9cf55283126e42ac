/*
 * Turns touches on a view into hook calls for a swipe gesture: press, release, left or right
 * swipe, and swipe end. onTouch reports releases first and then passes each event to a
 * GestureDetector whose listener makes the decisions. A drag that reaches a zone around a target
 * view sets suppressFling, which cancels the fling-based swipe and makes the release also report
 * onSwipeEnd. The hooks are empty and meant to be overridden.
 */
package com.ixvolia.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixvolia.android.incallui.InCallLogger;

public class SwipeTouchListener implements View.OnTouchListener {

  /**
   * Minimum horizontal travel for a swipe: 160 dp converted to pixels.
   */
  private static final int swipeThresholdPx = dpToPx(160);

  private final GestureDetector gestureDetector;

  /**
   * Shared by onTouch and the gesture callbacks; set when a drag enters the target zone, cleared
   * on each down and by onFling.
   */
  private boolean suppressFling = false;

  public SwipeTouchListener(Context context, View target) {
    gestureDetector = new GestureDetector(context, new SwipeGestureListener(target));
  }

  private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    private Rect targetRect;
    private View targetView;

    public SwipeGestureListener(View target) {
      targetView = target;
    }

    @Override
    public boolean onDown(MotionEvent e) {
      SwipeTouchListener.this.suppressFling = false;
      SwipeTouchListener.this.onPress();
      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      if (targetView != null) {
        // The target's screen bounds are computed on the first scroll, grown by 40 dp on each
        // side, and reused for all later gestures.
        if (targetRect == null) {
          targetRect = getScreenRect(targetView);

          expandRect(targetRect, 40);

          InCallLogger.getInstance().error("InCallUI:OnSwipeTouchListener", "t.l=" + targetRect.left + " t.r=" + targetRect.right + " t.t=" + targetRect.top + " t.b=" + targetRect.bottom);
        }

        int x = (int) e2.getRawX();
        int y = (int) e2.getRawY();

        InCallLogger.getInstance().error("InCallUI:OnSwipeTouchListener", "e2.getRawX=" + x + " e2.getRawY=" + y);

        // Matches a point strictly above the grown rectangle's top edge, or strictly inside it;
        // the strict comparisons leave out points exactly on its left or right edge.
        if (x < targetRect.left && y < targetRect.top ||
            (x > targetRect.left && x < targetRect.right && y < targetRect.top) ||
            (x > targetRect.right && y < targetRect.top) ||
            (x > targetRect.left && x < targetRect.right && y > targetRect.top && y < targetRect.bottom)) {
          InCallLogger.getInstance().error("InCallUI:OnSwipeTouchListener", "on target e1.x=" + e1.getX() + "   e2.x=" + e2.getX() + "   e1.y=" + e1.getY() + "   e2.y=" + e2.getY() + "   e2.rawX=" + e2.getRawX() + "   e2.rawY=" + e2.getRawY());

          SwipeTouchListener.this.suppressFling = true;
          return true;
        }
      }

      return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      // A drag that reached the target zone consumes the fling and clears the flag for the next
      // gesture.
      if (SwipeTouchListener.this.suppressFling) {
        SwipeTouchListener.this.suppressFling = false;
        return false;
      }

      InCallLogger.getInstance().error("InCallUI:OnSwipeTouchListener", "onFling()");

      float distanceX = e2.getX() - e1.getX();
      float distanceY = e2.getY() - e1.getY();

      // Needs a mostly horizontal move longer than swipeThresholdPx with a horizontal speed over
      // 20 pixels per second; e.g. at 480 dpi the travel must exceed 480 px.
      if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > swipeThresholdPx && Math.abs(velocityX) > 20) {
        if (distanceX > 0) {
          InCallLogger.getInstance().error("InCallUI:OnSwipeTouchListener", "swiperight e1.x=" + e1.getX() + " e2.x=" + e2.getX() + " e1.y=" + e1.getY() + " e2.y=" + e2.getY() + " vX=" + velocityX + " e2.rawX=" + e2.getRawX() + " e2.rawY=" + e2.getRawY());

          SwipeTouchListener.this.onSwipeRight();
        } else
          SwipeTouchListener.this.onSwipeLeft();
        return true;
      }

      return false;
    }
  }

  public boolean onTouch(View v, MotionEvent event) {
    // Releases are handled before the detector sees the event, so suppressFling still reflects
    // this gesture when deciding whether to add onSwipeEnd.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      if (this.suppressFling) {
        SwipeTouchListener.this.onTouchReleased();
        onSwipeEnd();
      } else {
        SwipeTouchListener.this.onTouchReleased();
      }
    }
    return gestureDetector.onTouchEvent(event);
  }

  public void onSwipeLeft() {
  }

  public void onSwipeRight() {
  }

  public void onSwipeEnd() {
  }

  public void onPress() {
  }

  public void onTouchReleased() {
  }


  /**
   * Scales by densityDpi / 160 using the system resources, so it works during static
   * initialization; 480 dpi turns 160 dp into 480 px.
   */
  private static int dpToPx(int dp) {
    return (int) (dp * ((float) Resources.getSystem().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
  }

  /**
   * Uses screen coordinates so the rectangle can be compared with getRawX and getRawY.
   */
  private Rect getScreenRect(View view) {
    Rect r = new Rect();
    int[] rawCoordinates = new int[2];

    view.getLocationOnScreen(rawCoordinates);
    r.left = rawCoordinates[0];
    r.right = rawCoordinates[0] + view.getWidth();
    r.top = rawCoordinates[1];
    r.bottom = rawCoordinates[1] + view.getHeight();

    return r;
  }

  private static void expandRect(Rect rect, int delta_dp) {
    int delta = dpToPx(delta_dp);

    rect.left -= delta;
    rect.right += delta;
    rect.top -= delta;
    rect.bottom += delta;
  }
}
