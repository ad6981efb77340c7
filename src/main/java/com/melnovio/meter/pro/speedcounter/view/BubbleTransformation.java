package com.melnovio.meter.pro.speedcounter.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Frames a photo as a map bubble: a white rounded frame of the given width around it, and a point
 * below at the bottom centre, where the marker anchors (0.5, 1).
 */
public class BubbleTransformation implements Transformation {
    private final int border;

    public BubbleTransformation(int border) {
        this.border = border;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth() + 2 * border;
        int height = source.getHeight() + 2 * border;
        int point = 2 * border;
        Bitmap bubble = Bitmap.createBitmap(width, height + point, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bubble);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, width, height), border, border, paint);
        Path path = new Path();
        path.moveTo(width / 2f - point, height);
        path.lineTo(width / 2f, height + point);
        path.lineTo(width / 2f + point, height);
        path.close();
        canvas.drawPath(path, paint);
        canvas.drawBitmap(source, border, border, null);
        source.recycle();
        return bubble;
    }

    @Override
    public String key() {
        return "bubble(" + border + ")";
    }
}
