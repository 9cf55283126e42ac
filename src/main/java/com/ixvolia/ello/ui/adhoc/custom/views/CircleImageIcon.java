/*
 * A round avatar that keeps the bitmap given to setImageBitmap and paints it through a bitmap
 * shader into a circle. The circle's diameter is the view's shorter side. toBitmap renders a given
 * view on a square whose side is the picture's shorter side, or 300 pixels without a picture.
 */
package com.ixvolia.ello.ui.adhoc.custom.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Avatar of a picture cut to a circle.
 */
public class CircleImageIcon extends ImageView {

    private static final int DEFAULT_SIZE = 300;

    private Bitmap picture;

    public CircleImageIcon(Context context) {
        this(context, null);
    }

    public CircleImageIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The bitmap is kept here because onDraw and toBitmap read this field, not the image
        // drawable.
        picture = bm;
        super.setImageBitmap(bm);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a picture nothing is drawn, not even a background circle.
        if (picture == null) {
            return;
        }
        int size = Math.min(getWidth(), getHeight());
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The picture is squeezed to a square without keeping its aspect ratio, and is rescaled on
        // every draw.
        Bitmap scaled = Bitmap.createScaledBitmap(picture, size, size, true);
        paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The circle sits in the square anchored at the top-left corner of the view.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
    }

    /**
     * Draws the view on a square bitmap as large as the picture's shorter side.
     */
    public Bitmap toBitmap(View view) {
        // A 400 by 300 picture gives a 300-pixel square. The 1-pixel floor keeps
        // Bitmap.createBitmap away from a zero size.
        int size = picture != null ? Math.max(1, Math.min(picture.getWidth(), picture.getHeight()))
                : DEFAULT_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, size, size);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
