/*
 * Picasso transformation that redraws an image as a rounded rectangle, shrunk by an inset on every
 * side, into a new bitmap of the same size whose uncovered area stays transparent.
 */
package com.elrelio.beam.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {
    private final int radius;
    private final int inset;

    public RoundedTransformation(final int radius, final int inset) {
        this.radius = radius;
        this.inset = inset;
    }

    @Override public Bitmap transform(final Bitmap source) {
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));

        final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        // For a 100 by 100 source with inset 5, the rounded rectangle spans 5 to 95 on both axes,
        // and radius sets the corner radius in pixels. The clamp shader paints the source at its
        // own coordinates.
        canvas.drawRoundRect(new RectF(inset, inset, source.getWidth() - inset, source.getHeight() - inset), radius, radius, paint);

        // Picasso expects the source to be recycled when a new bitmap is returned; the check keeps
        // it when both are the same object.
        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override public String key() {
        return "rounded";
    }
}
