/*
 * Draws a bitmap clipped to an oval, with an optional stroked border. Each constructor scales the
 * bitmap once to the given bounds or to its own size, and the fill paint uses it as a clamped
 * shader. drawRect is the oval that draw uses, recomputed when the bounds, the border state or the
 * border width change. Without a border drawRect is the bounds object itself; with a border it is
 * a copy inset by half the stroke width.
 */
package com.garrobex.widget.tags.internal;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CircleBitmapDrawable extends Drawable
{
    private final Paint fillPaint = new Paint();
    private final Paint borderPaint;
    private boolean borderEnabled = false;

    private Bitmap bitmap;
    private RectF drawRect;
    private RectF bounds;

    public CircleBitmapDrawable(Resources res, int resId)
    {
        borderPaint = new Paint();

        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        initFromBitmap(bitmap);
    }

    public CircleBitmapDrawable(Bitmap bitmap)
    {
        borderPaint = new Paint();

        initFromBitmap(bitmap);
    }

    public CircleBitmapDrawable(Bitmap bitmap, Rect bounds)
    {
        borderPaint = new Paint();

        initWithBounds(bitmap, bounds);
    }

    private void initFromBitmap(Bitmap bitmap)
    {
        initWithBounds(bitmap, new Rect(
                0, 0, bitmap.getWidth(), bitmap.getHeight()));
    }

    private void initWithBounds(Bitmap bitmap, Rect bounds)
    {
        borderPaint.setStyle(Paint.Style.STROKE);
        // TODO: add a style for this color
        borderPaint.setColor(0xff989897);
        borderPaint.setAntiAlias(true);

        // This must come before setBounds, because setBounds can call onBoundsChange, which writes
        // into this.bounds.
        this.bounds = new RectF(bounds);

        setBounds(bounds);

        // The bitmap's size is fixed here; later bound changes move the oval but do not rescale
        // the bitmap.
        this.bitmap = Bitmap.createScaledBitmap(
                bitmap, bounds.width(), bounds.height(), false);

        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        fillPaint.setShader(new BitmapShader(
                this.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.drawOval(drawRect, fillPaint);
        if (borderEnabled) {
            canvas.drawOval(drawRect, borderPaint);
        }
    }

    @Override
    public void setAlpha(int alpha)
    {
        // Alpha applies only to the fill paint, and the border keeps its own. Unchanged values
        // skip the redraw.
        if (fillPaint.getAlpha() != alpha) {
            fillPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {
        fillPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity()
    {
        // Pixels outside the oval are left transparent, so the drawable is never reported as
        // opaque.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight()
    {
        // Reports the scaled bitmap's size, which is the bounds given at construction.
        return bitmap.getHeight();
    }

    @Override
    public int getIntrinsicWidth()
    {
        return bitmap.getWidth();
    }

    @Override
    protected void onBoundsChange(Rect bounds)
    {
        this.bounds.set(bounds);
        this.drawRect = computeDrawRect();
        super.onBoundsChange(bounds);
    }

    @Override
    public int getAlpha()
    {
        return fillPaint.getAlpha();
    }

    public void setBorderEnabled(boolean enabled)
    {
        this.borderEnabled = enabled;
        drawRect = computeDrawRect();
    }

    private RectF computeDrawRect()
    {
        if (!borderEnabled) {
            // This returns the same object as bounds, so later bounds.set calls move drawRect too.
            return bounds;
        }

        drawRect = new RectF(bounds);
        // The stroke is centered on the oval's edge, so insetting by half its width keeps it
        // inside the bounds: with bounds 0,0,100,100 and width 4, the oval runs from 2 to 98 and
        // its stroke reaches from 0 to 100.
        drawRect.inset(borderPaint.getStrokeWidth()/2, borderPaint.getStrokeWidth()/2);
        return drawRect;
    }

    public void setBorderWidth(float width)
    {
        borderPaint.setStrokeWidth(width);
        drawRect = computeDrawRect();
    }
}
