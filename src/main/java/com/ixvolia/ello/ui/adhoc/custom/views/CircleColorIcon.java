/*
 * A round avatar that fills a circle in one paint colour and draws the bitmap of the image
 * drawable, or else of the background, shrunk inside it. draw is overridden to call only onDraw,
 * so the usual background and image drawing of the view is skipped. toBitmap renders any given
 * view at an exact square size.
 */
package com.ixvolia.ello.ui.adhoc.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Avatar of a default picture drawn over a filled circle of one colour.
 */
public class CircleColorIcon extends ImageView {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleColorIcon(Context context) {
        this(context, null);
    }

    public CircleColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        circlePaint.setStyle(Paint.Style.FILL);
    }

    public void setColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is centred in the view with a radius of half the shorter side.
        int size = Math.min(getWidth(), getHeight());
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, circlePaint);
        // Only a BitmapDrawable with a bitmap is drawn, taken from the image drawable when one is
        // set and otherwise from the background. Any other drawable leaves just the circle.
        Drawable picture = getDrawable() != null ? getDrawable() : getBackground();
        if (picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap() != null) {
            // A fifth of the size is left on each side. For size 100 the inset is 20, and the
            // picture fills the 60-pixel square from 20 to 80.
            int inset = size / 5;
            canvas.drawBitmap(((BitmapDrawable) picture).getBitmap(), null,
                    new Rect(inset, inset, size - inset, size - inset), null);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // The picture is drawn inside the circle by onDraw, not stretched as the background.
        onDraw(canvas);
    }

    /**
     * Draws the view on a square bitmap of the given size.
     */
    public Bitmap toBitmap(View view, int size) {
        // Draws the view passed in, not necessarily this one, after measuring it at exactly size
        // by size.
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
