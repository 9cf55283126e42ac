package com.ixvolia.ello.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ixvolia.ello.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An optimized {@code View} that is simply used to push content around.
 */
public class SpacerView extends View
{
  /**
   * In pixels. A value of 0 leaves the height spec untouched, so the parent's spec decides the
   * height.
   */
  private int spacerSize = 0;

  public SpacerView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    loadAttributes(context, attrs);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public SpacerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context, attrs, defStyleAttr, defStyleRes);
    loadAttributes(context, attrs);
  }

  public SpacerView(Context context)
  {
    this(context, null);
  }

  public SpacerView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  private void loadAttributes(Context context, AttributeSet attrs)
  {
    if (attrs != null)
    {
      TypedArray styleAttributes = context.obtainStyledAttributes(attrs, R.styleable.SpacerView);

      // Index 0 is the first entry of R.styleable.SpacerView. A missing attribute gives 0.
      spacerSize = styleAttributes.getDimensionPixelSize(0, 0);

      // The TypedArray goes back to the pool and must not be read after this.
      styleAttributes.recycle();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    // Caps only the height; the width spec is passed unchanged. Example: spacerSize 20 turns
    // AT_MOST 50 into AT_MOST 20, and EXACTLY 10 stays EXACTLY 10.
    if (spacerSize != 0)
    {
      int size = MeasureSpec.getSize(heightMeasureSpec);
      int mode = MeasureSpec.getMode(heightMeasureSpec);
      switch (mode)
      {
        case MeasureSpec.UNSPECIFIED:
          // no limits, so we'll take whatever we need
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(spacerSize, MeasureSpec.AT_MOST);
          break;

        case MeasureSpec.AT_MOST:
          // not at exact size required, just get as close as possible
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(size, spacerSize), MeasureSpec.AT_MOST);
          break;

        case MeasureSpec.EXACTLY:
          // exact size required, make sure we don't overflow
          heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.min(size, spacerSize), MeasureSpec.EXACTLY);
          break;
      }
    }

    // set the dimension
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  /**
   * CLASS retention keeps this in the class files, but it cannot be read by reflection at run
   * time.
   */
  @Retention(RetentionPolicy.CLASS)
  public @interface DontObfuscate {}
}
