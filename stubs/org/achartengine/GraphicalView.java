// Stand-in for the achartengine chart library, written from this project's callers.
package org.achartengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.chart.AbstractChart;
import org.achartengine.chart.LineChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;

/**
 * View that draws a chart over its whole area. One finger pans the enabled axes within the pan
 * limits, two fingers zoom when zooming is enabled; the listeners are told after each step.
 */
public class GraphicalView extends View {
    private final LineChart chart;
    private final XYMultipleSeriesRenderer renderer;
    private final Paint paint = new Paint();
    private final List<PanListener> panListeners = new ArrayList<PanListener>();
    private final List<ZoomListener> zoomListeners = new ArrayList<ZoomListener>();
    private float lastX, lastY, lastDistance;

    public GraphicalView(Context context, AbstractChart chart) {
        super(context);
        // Any chart that is not a LineChart makes this cast throw. The achartengine GraphicalView
        // also accepts its other chart kinds, such as pie charts.
        this.chart = (LineChart) chart;
        this.renderer = this.chart.getRenderer();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.reset();
        chart.draw(canvas, 0, 0, getWidth(), getHeight(), paint);
    }

    public void repaint() {
        postInvalidate();
    }

    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The point under the last touch, or null when there is none or clicks are disabled. */
    public SeriesSelection getCurrentSeriesAndPoint() {
        return renderer.isClickEnabled() ? chart.pointAt(lastX, lastY) : null;
    }

    public void addPanListener(PanListener listener) {
        panListeners.add(listener);
    }

    /** Only pinch zooming exists here, so the listener is kept when onPinch is set. */
    public void addZoomListener(ZoomListener listener, boolean onButtons, boolean onPinch) {
        if (onPinch) zoomListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() == 2) {
            float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            if (action == MotionEvent.ACTION_MOVE && lastDistance > 0 && renderer.isZoomEnabled())
                zoom(distance / lastDistance);
            lastDistance = distance;
        } else {
            if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                    && (renderer.isPanXEnabled() || renderer.isPanYEnabled()))
                pan(event.getX() - lastX, event.getY() - lastY);
            lastDistance = 0;
        }
        lastX = event.getX();
        lastY = event.getY();
        return super.onTouchEvent(event) || !renderer.isInScroll();
    }

    private void pan(float dx, float dy) {
        double[] limits = renderer.getPanLimits();
        for (int s = 0; s < renderer.getScaleNumber(); s++) {
            double[] r = chart.getRange(s);
            if (renderer.isPanXEnabled()) {
                double d = -dx * (r[1] - r[0]) / chart.getScreenR().width();
                if (limits != null) d = Math.max(limits[0] - r[0], Math.min(limits[1] - r[1], d));
                renderer.setXAxisMin(r[0] + d, s);
                renderer.setXAxisMax(r[1] + d, s);
            }
            if (renderer.isPanYEnabled()) {
                double d = dy * (r[3] - r[2]) / chart.getScreenR().height();
                if (limits != null) d = Math.max(limits[2] - r[2], Math.min(limits[3] - r[3], d));
                renderer.setYAxisMin(r[2] + d, s);
                renderer.setYAxisMax(r[3] + d, s);
            }
        }
        for (PanListener l : panListeners) l.panApplied();
        repaint();
    }

    /** Narrows (rate above 1) or widens both ranges around their centres; x stays in the zoom limits. */
    private void zoom(float rate) {
        double[] limits = renderer.getZoomLimits();
        for (int s = 0; s < renderer.getScaleNumber(); s++) {
            double[] r = chart.getRange(s);
            double cx = (r[0] + r[1]) / 2, hx = (r[1] - r[0]) / 2 / rate;
            double cy = (r[2] + r[3]) / 2, hy = (r[3] - r[2]) / 2 / rate;
            renderer.setXAxisMin(limits != null ? Math.max(limits[0], cx - hx) : cx - hx, s);
            renderer.setXAxisMax(limits != null ? Math.min(limits[1], cx + hx) : cx + hx, s);
            renderer.setYAxisMin(cy - hy, s);
            renderer.setYAxisMax(cy + hy, s);
        }
        ZoomEvent e = new ZoomEvent();
        for (ZoomListener l : zoomListeners) l.zoomApplied(e);
        repaint();
    }
}
