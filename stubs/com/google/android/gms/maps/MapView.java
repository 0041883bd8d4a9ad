// Stand-in for Google Play services Maps' map view (no map tiles here): keeps the bounds of the
// last camera move and draws them as a plain box inside the padding.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.model.LatLngBounds;

public class MapView extends View {
    private final Paint boxPaint = new Paint();
    private LatLngBounds bounds;
    private int padding;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(4);
        boxPaint.setColor(Color.GRAY);
    }

    public void moveCamera(CameraUpdate update) {
        bounds = update.bounds;
        padding = update.padding;
        invalidate();
    }

    /** The bounds of the last camera move, or null before the first. */
    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bounds != null) {
            canvas.drawRect(padding, padding, getWidth() - padding, getHeight() - padding, boxPaint);
        }
    }
}
