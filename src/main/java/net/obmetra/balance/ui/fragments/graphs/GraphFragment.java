/*
 * Draws a live, horizontally pannable AChartEngine line chart of sensor measurements, and leaves
 * the series and their renderers to subclasses. afterViewsBase builds the dataset and renderer
 * through the subclass hooks, sizes both axes, wraps the chart in a GraphsView inside chartStub
 * and then registers the data receiver. Each broadcast measurement first replays any stored
 * measurements handed over by onStoredDataReady, then goes to the subclass's onNewData, and
 * recalcAndRepaint recomputes the Y range, the left margin and the X window. The X window follows
 * the newest point while stickToRight is true, and a double tap fits all data.
 */
package net.obmetra.balance.ui.fragments.graphs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.R;
import net.obmetra.balance.Utils;
import net.obmetra.balance.activity.Graphs;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.ui.fragments.BaseSensorFragment;

import org.achartengine.GraphicalView;
import org.achartengine.chart.AbstractChart;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment
public abstract class GraphFragment extends BaseSensorFragment implements Graphs.DataReadyListener {
	/**
	 * Share of the visible X width that lies left of the newest point while following, with the
	 * rest left empty on the right; with a width of 10000 the window runs from last-8000 to
	 * last+2000.
	 */
	static final double POINT_TRESHHOLD = 0.8d;

	@ViewById
	FrameLayout chartStub;

	@FragmentArg
	String name;

	@Pref
	BalancePrefs_ prefs;

	@DimensionRes(R.dimen.graph_renderer_chart_title_textsize)
	protected float chartTitleTextSize;
	@DimensionRes(R.dimen.graph_renderer_label_textsize)
	protected float labelTextSize;
	@DimensionRes(R.dimen.graph_renderer_axis_title_textsize)
	protected float axisTitleTextSize;
	@DimensionRes(R.dimen.graph_renderer_legend_textsize)
	protected float legendTextSize;

	public static final String NAME = "name";
	public static final String TAG = GraphFragment.class.getName();

	private GraphChart chart;
	private XYMultipleSeriesDataset dataset;
	private XYMultipleSeriesRenderer renderer;
	private GraphicalView graphView;
	/**
	 * Smallest Y span shown; computeYAxis grows it to the data span and zoom events overwrite it.
	 * It must be set by zoomReset before computeYAxis unboxes it.
	 */
	private Double verticalMaxRange;
	/**
	 * Width of the X window, in the same units as the X values; set from preferences, zoom events
	 * or a double tap.
	 */
	private double horizontalMaxRange;

	/**
	 * Measurements handed over by the host activity; they are replayed once, ahead of the next
	 * live value.
	 */
	private List<MeasurementData> savedData = null;
	/**
	 * True while the X window should follow the newest point; computeXAxis only moves the window
	 * when it is set.
	 */
	private boolean stickToRight = true;

	private PanListener panListener = new PanListener() {
		@Override
		public void panApplied() {
			// Following resumes only if the newest point is still at or left of the visible right
			// edge after the pan.
			double lastPoint = getLastX();
			double max = renderer.getXAxisMax();
			stickToRight = lastPoint <= max;
		}
	};
	private ZoomListener zoomListener = new ZoomListener() {
		@Override
		public void zoomReset() {
			// Restores the preference-based width and the default vertical span; afterViewsBase
			// also calls it directly to set the initial values.
			horizontalMaxRange = computeHorizontalRange();
			verticalMaxRange = computeVerticalRange();
		}

		@Override
		public void zoomApplied(ZoomEvent e) {
			synchronized (GraphFragment.this) {
				// Keeps the spans visible after a zoom so that later recalculations keep that
				// zoom.
				horizontalMaxRange =
						renderer.getXAxisMax() - renderer.getXAxisMin();
				synchronized (verticalMaxRange) {
					verticalMaxRange =
							renderer.getYAxisMax() - renderer.getYAxisMin();
				}
				Log.d(TAG, "vertical range = " + String.valueOf(verticalMaxRange));
			}
		}
	};

	private SensorDataReciever dataReceiver = new SensorDataReciever(
			"net.obmetra.balance.action.TEMPERATURE") {
		@Override
		protected void onSensorData(MeasurementData data) {
			// Stored points go in before the live one so the series stays in time order, and the
			// list is cleared so they are added only once.
			if (savedData.size() != 0) {
				for (MeasurementData d : savedData)
					onNewData(d);
				savedData.clear();
			}
			onNewData(data);
			recalcAndRepaint();
		}
	};

	/**
	 * Turns one measurement into points of the subclass's series; called from the receiver for
	 * stored and live data.
	 */
	protected abstract void onNewData(MeasurementData data);

	/**
	 * Must add as many series as addSeriesRenderer adds renderers, or checkParameters throws.
	 */
	protected abstract void addSeries(XYMultipleSeriesDataset dataset);

	protected abstract void addSeriesRenderer(XYMultipleSeriesRenderer renderer);

	/**
	 * Whole values print without decimals, so 12.0 gives "12", and other values go through
	 * Utils.formatDouble2; margins and the click toast both use this so they match.
	 */
	String computeLabel(double dbl) {
		String result;
		if (dbl == Math.round(dbl))
			result = String.valueOf(Math.round(dbl));
		else
			result = Utils.formatDouble2(dbl);
		return result;
	}

	/**
	 * Horizontal panning only, with zoom and zoom buttons off; subclass renderers are added
	 * mid-way, before the point size and colours are set.
	 */
	private XYMultipleSeriesRenderer createRenderer() {
		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.setAxisTitleTextSize(axisTitleTextSize);
		renderer.setChartTitleTextSize(chartTitleTextSize);
		renderer.setLabelsTextSize(labelTextSize);
		renderer.setLegendTextSize(legendTextSize);
		renderer.setXLabels(7);
		renderer.setYLabels(10);
		renderer.setShowLegend(true);
		renderer.setFitLegend(true);
		renderer.setLegendHeight(60);
		// Subclass renderers must be in place before getChartView compares renderer and series
		// counts.
		addSeriesRenderer(renderer);
		renderer.setPointSize(3.0F);
		renderer.setAxesColor(Color.DKGRAY);
		renderer.setLabelsColor(1);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setXLabelsAlign(Align.CENTER);
		renderer.setYLabelsAlign(Align.RIGHT);
		renderer.setPanEnabled(true, false);
		renderer.setZoomEnabled(false);
		renderer.setZoomButtonsVisible(false);
		renderer.setShowGrid(true);
		renderer.setShowLabels(true);
		renderer.setXRoundedLabels(true);
		renderer.setLabelsColor(Color.LTGRAY);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);

		return renderer;
	}

	/**
	 * Called by a subclass once views are injected. The order matters: series exist before margins
	 * are measured, and zoomReset sets both ranges before computeXAxis and computeYAxis read them.
	 */
	void afterViewsBase() {
		this.dataset = createDataset();
		addSeries(this.dataset);
		renderer = createRenderer();
		computeMargins();
		zoomListener.zoomReset();
		computeXAxis();
		computeYAxis();

		graphView = getChartView(getActivity(), this.dataset, renderer);
		// Clears the stub so a re-created view does not hold a second chart.
		chartStub.removeAllViews();
		chartStub.addView(graphView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		graphView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is told of every click; a toast follows only when the tap hit a
				// data point.
				getGraphsActivity().onViewClicked();
				SeriesSelection seriesSelection =
						graphView.getCurrentSeriesAndPoint();
				if (seriesSelection != null)
					onSeriesClicked(seriesSelection);
			}
		});
		// Without click support getCurrentSeriesAndPoint finds no point.
		renderer.setClickEnabled(true);

		graphView.addPanListener(panListener);
		graphView.addZoomListener(zoomListener, true, true);
		
		// Registered last, since the receiver repaints graphView and needs renderer and dataset.
		registerReciever(dataReceiver);

		getGraphsActivity().setStore();
		setHasOptionsMenu(true);
	}
	
	/**
	 * The host activity must be a Graphs, or this cast throws ClassCastException.
	 */
	public Graphs getGraphsActivity() {
		return (Graphs) super.getActivity();
	}

	/**
	 * Empty by default; subclasses override it to draw over the chart.
	 */
	protected void drawCallback(Canvas canvas, int x, int y, int width,
			int height, Paint paint) {

	}

	protected XYMultipleSeriesRenderer getRenderer() {
		return this.renderer;
	}

	protected XYMultipleSeriesDataset getDataset() {
		return this.dataset;
	}

	/**
	 * Smallest X over all series, or 0 when there are no series or the first series is empty;
	 * other series are scanned through getMinX.
	 */
	private double getFirstX() {
		double item = 0.0F;

		if (dataset.getSeriesCount() != 0) {
			XYSeries series = this.dataset.getSeriesAt(0);
			if (series.getItemCount() != 0) {
				double min = series.getX(0);
				item = series.getX(0);
				for (int idx = 0; idx < this.dataset.getSeriesCount(); idx++)
					min = Math.min(this.dataset.getSeriesAt(idx).getMinX(), min);
				item = min;
			}
		}

		return item;
	}

	/**
	 * Largest X over all series, or 0 when there are no series or the first series is empty.
	 */
	private double getLastX() {
		double item = 0.0F;

		if (dataset.getSeriesCount() != 0) {
			XYSeries series = this.dataset.getSeriesAt(0);
			if (series.getItemCount() != 0) {
				double max = series.getX(series.getItemCount() - 1);
				item = series.getX(series.getItemCount() - 1);
				for (int idx = 0; idx < this.dataset.getSeriesCount(); idx++)
					max = Math.max(this.dataset.getSeriesAt(idx).getMaxX(), max);
				item = max;
			}
		}

		return item;
	}

	/**
	 * Sets the visible X window, the pan limits and the zoom limits. With width 10000 and last
	 * point 50000, maxRight is 42000 and maxLeft is 52000, so a following window is [42000, 52000]
	 * and panning spans first point to 52000.
	 */
	private void computeXAxis() {
		double lastPoint = getLastX();
		double firstPoint = getFirstX();
		double maxRight =
				lastPoint - horizontalMaxRange * POINT_TRESHHOLD;
		double maxLeft =
				lastPoint + horizontalMaxRange * (1 - POINT_TRESHHOLD);

		// While the newest point is below 80% of the width, the window is pinned at [firstPoint,
		// width] instead of trailing the data.
		if (lastPoint < horizontalMaxRange * POINT_TRESHHOLD) {
			if (stickToRight) {
				renderer.setXAxisMin(firstPoint);
				renderer.setXAxisMax(horizontalMaxRange);
			}

			renderer.setPanLimits(new double[] { firstPoint,
					horizontalMaxRange, 0, 0 });
		} else {
			if (stickToRight) {
				renderer.setXAxisMin(maxRight);
				renderer.setXAxisMax(maxLeft);
			}

			renderer.setPanLimits(new double[] { firstPoint, maxLeft, 0, 0 });
		}
		// The existing Y zoom limits are kept; if none are set, Y is left unbounded. Only the X
		// limits follow the data.
		double[] zoomLimits = renderer.getZoomLimits();
		if (zoomLimits == null)
			zoomLimits =
					new double[] { 0.0, 0.0, -Double.MAX_VALUE, Double.MAX_VALUE };
		zoomLimits[0] = firstPoint;
		zoomLimits[1] = maxLeft;
		renderer.setZoomLimits(zoomLimits);
	}

	/**
	 * Y axis padding: the data span is raised to at least verticalMaxRange, and half of it is
	 * added below and half above. With data 10..14 and a range of 20, the axis runs from 0 to 24.
	 */
	private void computeYAxis() {
		double minValue = Float.POSITIVE_INFINITY;
		double maxValue = Float.NEGATIVE_INFINITY;

		for (int s = 0; s < dataset.getSeriesCount(); s++) {
			XYSeries series = dataset.getSeriesAt(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				double value = series.getY(i);
				minValue = Math.min(minValue, value);
				maxValue = Math.max(maxValue, value);
			}
		}

		double rangeDelta = maxValue - minValue;
		if (rangeDelta < verticalMaxRange)
			rangeDelta = verticalMaxRange;
		else
			verticalMaxRange = rangeDelta;

		Log.d(TAG, "vertical range = " + verticalMaxRange + " rangeDelta = "
				+ rangeDelta);
		double scale = 0.5d;
		renderer.setYAxisMin(minValue - rangeDelta * scale);
		renderer.setYAxisMax(maxValue + (1 - scale) * rangeDelta);
	}

	/**
	 * Preference "sec" gives ten GraphChart.SEC, "min" gives ten GraphChart.MIN, and any other
	 * value one GraphChart.HOUR.
	 */
	private double computeHorizontalRange() {
		double result;
		String time = prefs.time().get();
		if (time.equals("sec"))
			result = 10 * GraphChart.SEC;
		else if (time.equals("min"))
			result = 10 * GraphChart.MIN;
		else
			result = GraphChart.HOUR;
		return result;
	}

	/**
	 * Default minimum Y span in display units; subclasses may override it.
	 */
	protected double computeVerticalRange() {
		return 20d;
	}

	/**
	 * Left margin fits the widest Y label: each value's label is measured at label text size, then
	 * 5 and the text size are added, so a widest label of 30 px at size 16 gives 51. Top, bottom
	 * and right are fixed at 20, 0 and 5.
	 */
	private void computeMargins() {
		Paint p = new Paint();
		p.setTextSize(renderer.getLabelsTextSize());

		Rect r = new Rect();
		int maxWidth = -1;
		for (int idx = 0; idx < dataset.getSeriesCount(); idx++) {
			XYSeries series = dataset.getSeriesAt(idx);
			for (int i = 0; i < series.getItemCount(); i++) {
				double value = series.getY(i);
				String label = computeLabel(value);
				p.getTextBounds(label, 0, label.length(), r);
				maxWidth = Math.max(r.width(), maxWidth);
			}
		}
		renderer.setMargins(new int[] { 20,
				maxWidth + 5 + (int) renderer.getLabelsTextSize(), 0, 5 });
	}

	private GraphicalView getChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		// Throws IllegalArgumentException unless the dataset and renderer are non-null with equal
		// series counts.
		checkParameters(dataset, renderer);
		chart = new GraphChart(this, dataset, renderer);
		chart.setDateFormat("HH:mm:ss");
		return new GraphsView(context, chart);
	}

	private static void checkParameters(XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		if (dataset == null || renderer == null
				|| dataset.getSeriesCount() != renderer.getSeriesRendererCount())
			throw new IllegalArgumentException(
					"Dataset and renderer should be not null "
							+ "and should have the same number of series");
	}

	private XYMultipleSeriesDataset createDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		return dataset;
	}

	/**
	 * Does nothing until afterViewsBase has created the renderer; label counts are reset before
	 * each recalculation.
	 */
	void recalcAndRepaint() {
		if (renderer != null) {
			renderer.setXLabels(7);
			renderer.setYLabels(10);
			computeYAxis();
			computeMargins();
			computeXAxis();
			graphView.repaint();
		}
	}

	/**
	 * Passes touches to a gesture detector for double taps, then on to GraphicalView so panning
	 * and clicks still work.
	 */
	class GraphsView extends GraphicalView {
		GestureDetector gestureDetector;

		public GraphsView(Context context, AbstractChart chart) {
			super(context, chart);
			gestureDetector =
					new GestureDetector(context, new GestureListener());
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			gestureDetector.onTouchEvent(event);
			return super.onTouchEvent(event);
		}

		private class GestureListener extends GestureDetector.SimpleOnGestureListener {
			// event when double tap occurs
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Fits all data: with the first point at 0 and the last at 8000, the window
				// becomes [0, 9600]. The new width is kept and following stops until a pan brings
				// the right edge back past the newest point.
				double lastPoint = getLastX();
				double firstPoint = getFirstX();
				double range = lastPoint - firstPoint;
				double right =
						lastPoint + range * (1 - POINT_TRESHHOLD);
				renderer.setXAxisMin(firstPoint);
				renderer.setXAxisMax(right);
				GraphFragment.this.horizontalMaxRange = right - firstPoint;
				stickToRight = false;
				repaint();
				return true;
			}
		}

	}

	protected void onSeriesClicked(SeriesSelection seriesSelection) {
		// X is shown divided by 1000 and Y uses the same label format as the axis margin.
		Toast.makeText(getActivity(),
				"{ X=" + seriesSelection.getXValue() / 1000.d + ", Y=" +
						computeLabel(seriesSelection.getValue()) + " }",
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Synchronized on the fragment; the list is replayed by the receiver on the next live
	 * measurement.
	 */
	@Override
	public synchronized void onStoredDataReady(List<MeasurementData> stored) {
		savedData = stored;
	}
	
	@OptionsItem(resName="menu_graphs_save")
	protected void onSaveGraph() {
		Bitmap bmp = graphView.toBitmap();
		String filename = name + new SimpleDateFormat(" yyyy-MM-dd HH-mm-ss", Locale.ENGLISH).format(new Date()) + ".png";
		File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename);
		try {
			OutputStream fout = new FileOutputStream(file);
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 85, fout);
				fout.flush();
			} finally {
				// Closes the stream even when compressing or flushing throws.
				fout.close();
			}
			MediaStore.Images.Media.insertImage(getActivity().getContentResolver(), file.getAbsolutePath(),
					file.getName(), file.getName());
			Toast.makeText(getActivity(), R.string.picture_saved, Toast.LENGTH_LONG).show();
			
			if (prefs.show_picture().get()) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW); 
				intent.setDataAndType(Uri.fromFile(file), "image/png");
				startActivity(intent);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
