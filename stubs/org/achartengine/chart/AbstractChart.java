// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.Serializable;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

/** A chart that draws itself into a rectangle of a canvas. */
public abstract class AbstractChart implements Serializable {

    public abstract void draw(Canvas canvas, int x, int y, int width, int height, Paint paint);

    /** Fills the rectangle with color, or with the renderer's background colour when newColor is false. */
    protected void drawBackground(XYMultipleSeriesRenderer renderer, Canvas canvas, int x, int y, int width,
            int height, Paint paint, boolean newColor, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(newColor ? color : renderer.getBackgroundColor());
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /** Draws text at (x, y), turned by angle degrees around that point. */
    protected void drawText(Canvas canvas, String text, float x, float y, Paint paint, float angle) {
        canvas.save();
        canvas.rotate(angle, x, y);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }
}
