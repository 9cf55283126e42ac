package com.ixvolia.ello.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A view group that scales itself to fit the measured space given to it. If the given space is larger than the
 * measured space inside it, it is centered.
 */
public class AutoScalingFrameLayout extends FrameLayout
{
  /**
   * Overwritten on every onMeasure, so a value given to setScale lasts only until the next measure
   * pass.
   */
  private float scale = 1f;
  private int scaledWidth;
  /**
   * When true, onMeasure reuses the cached natural child sizes. Only the add and remove overrides
   * below clear it.
   */
  private boolean measureValid = false;
  private int maxChildHeight = 0;
  private int maxChildWidth = 0;

  public AutoScalingFrameLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    // A ViewGroup skips onDraw by default. Without this, the centering translate and the scale in
    // onDraw would never be applied.
    setWillNotDraw(false);
  }

  public AutoScalingFrameLayout(Context context)
  {
    this(context, null);
  }

  public AutoScalingFrameLayout(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  public void setScale(float scale)
  {
    this.scale = scale;
    invalidate();
  }

  public float getScale()
  {
    return scale;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // see if we need to measure the children
    if (!measureValid)
    {
      // measure our children
      int childCount = getChildCount();
      // Reset before taking the maximum, so children that were removed or are now GONE no longer
      // count.
      maxChildHeight = 0;
      maxChildWidth = 0;
      for (int i = 0; i < childCount; i++)
      {
        View child = getChildAt(i);
        if (child.getVisibility() != GONE)
        {
          // UNSPECIFIED gives each child its natural size whatever space is offered. The scale is
          // then worked out from that size.
          measureChildWithMargins(child,
              MeasureSpec.UNSPECIFIED, 0,
              MeasureSpec.UNSPECIFIED, 0);
          maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
          maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }
      }
      measureValid = true;
    }

    // start with a huge scale - we'll shink it from here
    float scaleWidth = Float.MAX_VALUE;
    // An axis with no content keeps MAX_VALUE, so it never wins the min below. With no visible
    // children both axes stay at MAX_VALUE and the scale is capped to 1.
    float scaleHeight = Float.MAX_VALUE;

    // determine the width scale
    if (maxChildWidth != 0)
    {
      int size = MeasureSpec.getSize(widthMeasureSpec);
      int mode = MeasureSpec.getMode(widthMeasureSpec);
      switch (mode)
      {
        case MeasureSpec.UNSPECIFIED:
          // no limits, so we are ok with the children's natural size
          scaleWidth = 1f;
          break;

        // Example: size 300 and maxChildWidth 600 give 0.5. A result above 1 is capped later, so
        // content is never enlarged.
        case MeasureSpec.EXACTLY:
        case MeasureSpec.AT_MOST:
          // need to resize the children
          scaleWidth = (float) size / maxChildWidth;
          break;
      }
    }

    // determine the height scale
    if (maxChildHeight != 0)
    {
      int size = MeasureSpec.getSize(heightMeasureSpec);
      int mode = MeasureSpec.getMode(heightMeasureSpec);
      switch (mode)
      {
        case MeasureSpec.UNSPECIFIED:
          // no limits, so we are ok with the children's natural size
          scaleHeight = 1f;
          break;

        case MeasureSpec.EXACTLY:
        case MeasureSpec.AT_MOST:
          // need to resize the children
          scaleHeight = (float) size / maxChildHeight;
          break;
      }
    }

    // determine which scale applies
    scale = Math.min(scaleWidth, scaleHeight);

    // scale down only
    scale = Math.min(scale, 1f);

    // remember the width
    scaledWidth = Math.round(maxChildWidth * scale);

    // Make sure our measured size is at most what was requested
    int scaledHeight = Math.round(maxChildHeight * scale);
    // Example: children 600x400 scaled by 0.5 give scaledWidth 300 and scaledHeight 200. Only the
    // height spec is narrowed; the width spec passes through, and onDraw centers the content in
    // the spare width.
    if (scaledHeight != 0)
    {
      int size = MeasureSpec.getSize(heightMeasureSpec);
      int mode = MeasureSpec.getMode(heightMeasureSpec);
      switch (mode)
      {
        case MeasureSpec.UNSPECIFIED:
          // no limits, so we'll take whatever we need
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.AT_MOST);
          break;

        case MeasureSpec.AT_MOST:
          // not at exact size required, just get as close as possible
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(size, scaledHeight), MeasureSpec.AT_MOST);
          break;

        case MeasureSpec.EXACTLY:
          // exact size required, make sure we don't overflow
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(size, scaledHeight), MeasureSpec.EXACTLY);
          break;
      }
    }

    // set the dimension
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void onDraw(Canvas canvas)
  {
    // center the scaled child
    if (scaledWidth < getMeasuredWidth())
    {
      // Applied before the scale, so the offset is in unscaled pixels. Example: measured width 400
      // and scaledWidth 300 shift the content by 50. Centering is horizontal only.
      canvas.translate((float) getMeasuredWidth() / 2 - (float) scaledWidth / 2, 0);
    }

    // apply the scale
    canvas.scale(scale, scale);

    // draw the children
    super.onDraw(canvas);
  }

  /**
   * Every change to the child list must clear measureValid, so the next onMeasure re-reads the
   * children's natural sizes.
   */
  @Override
  public void addView(View child, ViewGroup.LayoutParams params)
  {
    measureValid = false;
    super.addView(child, params);
  }

  @Override
  public void addView(View child, int index)
  {
    measureValid = false;
    super.addView(child, index);
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params)
  {
    measureValid = false;
    super.addView(child, index, params);
  }

  @Override
  public void addView(View child)
  {
    measureValid = false;
    super.addView(child);
  }

  @Override
  public void addView(View child, int width, int height)
  {
    measureValid = false;
    super.addView(child, width, height);
  }

  @Override
  public void removeAllViews()
  {
    measureValid = false;
    super.removeAllViews();
  }

  @Override
  public void removeAllViewsInLayout()
  {
    measureValid = false;
    super.removeAllViewsInLayout();
  }

  @Override
  public void removeView(View view)
  {
    measureValid = false;
    super.removeView(view);
  }

  @Override
  public void removeViewAt(int index)
  {
    measureValid = false;
    super.removeViewAt(index);
  }

  @Override
  public void removeViewInLayout(View view)
  {
    measureValid = false;
    super.removeViewInLayout(view);
  }

  @Override
  public void removeViews(int start, int count)
  {
    measureValid = false;
    super.removeViews(start, count);
  }

  @Override
  public void removeViewsInLayout(int start, int count)
  {
    measureValid = false;
    super.removeViewsInLayout(start, count);
  }
}
