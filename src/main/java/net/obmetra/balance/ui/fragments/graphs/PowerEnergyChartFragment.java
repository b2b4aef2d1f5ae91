/*
 * Plots either power or energy over time, one point per measurement, and in energy mode fills
 * below the line and draws a running total in the top-right corner. onNewData gets power from the
 * sensor and the valve's Kv through Measurer, skips null values and stores the value in the
 * current display unit. In energy mode it then recomputes the total from the whole series.
 */
package net.obmetra.balance.ui.fragments.graphs;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;

import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.service.MeasurementData;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.res.StringRes;

@EFragment(resName="chart")
public class PowerEnergyChartFragment extends GraphFragment {
	public static enum Mode {POWER, ENERGY};
	
	public static final String MODE = "mode";
	
	@StringRes
	String power;
	@StringRes
	String energy;
	
	/**
	 * Defaults to POWER when no mode argument is given.
	 */
	@FragmentArg(MODE)
	Mode mode = Mode.POWER;
	
	/**
	 * Running total in the unit's base form, converted only when the corner label is drawn.
	 */
	double energyValue = 0.;
	
	private XYSeriesRenderer seriesRenderer;
	private TimeSeries dataSeries;
	
	@AfterViews
	void afterViews() {
		// Must run first, because seriesRenderer is created inside it through addSeriesRenderer.
		afterViewsBase();
		getRenderer().setShowLegend(false);
		if (mode == Mode.ENERGY) {
			seriesRenderer.setFillBelowLine(true);
			seriesRenderer.setFillBelowLineColor(getActivity().
					getResources().getColor(R.color.chart_energy));
		}
	}
	
	@Override
	protected void drawCallback(Canvas canvas, int x, int y, int width,
			int height, Paint paint) {
		// Corner label in energy mode: the text is measured, right-aligned to the plot edge, and
		// drawn over a white box with a light grey outline and 3 px padding.
		if (mode != Mode.POWER) {
			Rect r = new Rect();
			String label = '\u2211' +
					UnitManager.inst().energy().calculateString(energyValue);
			paint.getTextBounds(label, 0, label.length(), r);
			int p = 3;
			int tx = x + width - r.width();
			int ty = y + r.height();

			paint.setColor(Color.WHITE);
			paint.setStyle(Style.FILL);
			canvas.drawRect(tx - p * 2, y, x + width, ty + p * 3, paint);

			paint.setColor(Color.LTGRAY);
			paint.setStyle(Style.STROKE);
			canvas.drawRect(tx - p * 2, y, x + width, ty + p * 3, paint);

			paint.setTextAlign(Align.LEFT);
			canvas.drawText(label, tx - p, ty + p, paint);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The Y title is rebuilt on every resume, so it shows the unit current at that time.
		UnitHelper unit = getUnit();
		if (mode == Mode.POWER)
			getRenderer().setYTitle(power + ", " + unit.getName());
		else
			getRenderer().setYTitle(energy + ", " + unit.getName());
	}

	private UnitHelper getUnit() {
		return mode == Mode.POWER ? 
				UnitManager.inst().power() :
				UnitManager.inst().energy();
	}

	@Override
	protected void addSeries(XYMultipleSeriesDataset dataset) {
		// The series is titled with the power string in both modes, and the legend is hidden
		// anyway.
		dataSeries = new TimeSeries(power);
		dataset.addSeries(dataSeries);
	}

	@Override
	protected void addSeriesRenderer(XYMultipleSeriesRenderer renderer) {
		seriesRenderer = new XYSeriesRenderer();
        seriesRenderer.setColor(this.getActivity().
        		getResources(). getColor(R.color.chart_line));
        seriesRenderer.setPointStyle(PointStyle.POINT);
        seriesRenderer.setFillPoints(true);
        renderer.addSeriesRenderer(seriesRenderer);
	}
	
	private void computeEnergy() {
		// Treats points as evenly spaced: 11 points over 10000 ms give a step of about 0.909 s.
		// Each value is converted back to base units, multiplied by the step and divided by 3600.
		// A single point gives a range of 0, so the total is 0.
		double range = dataSeries.getMaxX() - dataSeries.getMinX();
		double step = range / dataSeries.getItemCount() / 1000.0;
		energyValue = 0.0;
		for (int i = 0; i < dataSeries.getItemCount(); ++i) {
			double value = getUnit().reverseCalculate(dataSeries.getY(i));
			energyValue += step * value / 3600.0;
		}
	}

	@Override
	protected void onNewData(MeasurementData data) {
		double time = data.date.getTime();
		double power = Measurer.getPower(
				data.sensor, data.valve.getKv());
		// Null power readings add no point and leave the energy total unchanged.
		if (!Utils.isNullValue(power)) {
			dataSeries.add(time, getUnit().calculate(power));
			if (mode == Mode.ENERGY) computeEnergy();
		}
	}
}
