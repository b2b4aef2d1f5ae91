/*
 * Plots a valve's dynamic characteristic: flow against kv on the left scale, with a pre-set point
 * for the required flow, and pressure lines on the right scale. initDataSeries and initFlowSeries
 * fill the series from dyn and build the flow-to-dpmin interpolation, which both the right-scale
 * fitting and onSave read. The scale setters size the axes from dyn's ranges and the current
 * differential pressure. setRightScaleMinMax also shifts the right axis using the chart view made
 * in createLineChartView. onSave converts the shown values back to stored units and hands them to
 * the save helper.
 */
package net.obmetra.balance.ui.fragments.chart;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.primitives.Doubles;

import net.obmetra.balance.SaveHelper;
import net.obmetra.balance.SensorManager;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.activity.Calculator;
import net.obmetra.balance.activity.base.BaseSensorFragmentActivity;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment;
import net.obmetra.balance.ui.fragments.SaveAsDialogFragment_;
import net.obmetra.balance.xml.DynamicRepo;
import net.obmetra.balance.xml.SetValueSensor;

import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYSeriesRenderer;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.res.StringRes;
import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.interpolation.UnivariateInterpolator;

@EFragment(resName = "chart")
@OptionsMenu(resName = "menuitem_save")
public class DynamicChartFragment extends ChartFragmentBase implements
		SaveAsDialogFragment.ISaveDialogListener{


	public static final String TAG = DynamicChartFragment.class.getSimpleName();

	/**
	 * Its flow, kv and dpmin arrays are indexed together, and dpmin is held in dyn.dp_unit.
	 */
	@FragmentArg @InstanceState
	DynamicRepo.Dynamic dyn;
	
	/**
	 * Required flow in display units; when null or outside dyn's flow range, no pre-set point is
	 * drawn.
	 */
	@FragmentArg @InstanceState
	Double requiedFlow;
	
	@Bean
	SaveHelper saver;
	
	@ColorRes
	int transparent, chartFlow, chartLine, chartPos, chartDesignFlow;

    @Bean
	SensorManager sensorManager;
	
	@StringRes
	String diff_pressure, dpmin;	
	
	/**
	 * kv on x and flow on y, one point per entry of dyn.
	 */
	XYSeries flowKvSeries = new XYSeries("flowKv");
	/**
	 * Holds at most one point: the kv the spline gives for requiedFlow, with that flow as y.
	 */
	XYSeries singleKvSeries = new XYSeries("kv");
	
	// pressure series are drawn against the right (second) scale
	XYSeries dpminSeries = new XYSeries("dpmin", 1);
	XYSeries dpSeries = new XYSeries("dp", 1);
	XYSeries dpminSeriesTransp = new XYSeries("", 1);
	

	/**
	 * Renderers pair with series by position, so this order must match createDemoDataset: flow
	 * curve, pre-set point, dpmin, differential pressure, transparent dpmin.
	 */
	@Override
	protected void addSeriesRenderers() {
		XYSeriesRenderer flowKvRend = new XYSeriesRenderer();
		flowKvRend.setColor(chartLine);
		flowKvRend.setPointStyle(PointStyle.SQUARE);
		flowKvRend.setFillPoints(true);
		renderer.addSeriesRenderer(flowKvRend);	
		
		XYSeriesRenderer kvRend = new XYSeriesRenderer();
		kvRend.setColor(chartPos);
		kvRend.setPointStyle(PointStyle.SQUARE);
		kvRend.setDisplayChartValues(true);
		kvRend.setFillPoints(true);
		kvRend.setChartValuesSpacing(10);
		kvRend.setChartValuesTextSize(16);
		renderer.addSeriesRenderer(kvRend);			
		
		
		XYSeriesRenderer dpminRend = new XYSeriesRenderer();
		dpminRend.setColor(chartFlow);
		dpminRend.setPointStyle(PointStyle.POINT);
		dpminRend.setDisplayChartValues(false);
		dpminRend.setFillPoints(false);
		dpminRend.setLineWidth(0.0f);
		dpminRend.setChartValuesSpacing(10);
		dpminRend.setChartValuesTextSize(16);
		renderer.addSeriesRenderer(dpminRend);		
		
		XYSeriesRenderer dpRend = new XYSeriesRenderer();
		dpRend.setLineWidth(1.0f);
		dpRend.setColor(chartDesignFlow);
		dpRend.setPointStyle(PointStyle.POINT);
		dpRend.setDisplayChartValues(false);
		dpRend.setFillPoints(true);
		dpRend.setChartValuesSpacing(10);
		dpRend.setChartValuesTextSize(16);
		renderer.addSeriesRenderer(dpRend);				
		
		
		// Uses the transparent colour, so the series takes part in the chart without being
		// visible.
		XYSeriesRenderer dpminRendTransp = new XYSeriesRenderer();
		dpminRendTransp.setLineWidth(0);
		dpminRendTransp.setColor(transparent);
		dpminRendTransp.setPointStyle(PointStyle.POINT);
		dpminRendTransp.setDisplayChartValues(false);
		dpminRendTransp.setFillPoints(false);
		dpminRendTransp.setDisplayChartValues(false);	
		renderer.addSeriesRenderer(dpminRendTransp);		
	}

	static String computeLabel(double dbl) {
		return Utils.formatDouble2(dbl);
	}
	
	/**
	 * The widest left label is taken to be the one for the largest flow; this method only replaces
	 * leftLabelBounds with wider bounds, never narrower ones.
	 */
	@Override
	protected void computeLeftLabelBounds() {
		final Paint p = new Paint();
		p.setTextSize(renderer.getLabelsTextSize());
		final Rect r = new Rect();
		String s = computeLabel(Doubles.max(dyn.flow));
		p.getTextBounds(s, 0, s.length(), r);
		if(leftLabelBounds.width() < r.width())
			leftLabelBounds = r;
	}

	/**
	 * The bounds are always replaced here, measured on the largest dpmin as stored in dyn, before
	 * any unit conversion.
	 */
	@Override
	protected void computeRightLabelBounds() {
		final Paint p = new Paint();
		p.setTextSize(renderer.getLabelsTextSize());
		final Rect r = new Rect();
		final double maxDpmin = Doubles.max(dyn.dpmin);
		String s = computeLabel(maxDpmin);
		p.getTextBounds(s, 0, s.length(), r);
		rightLabelBounds = r;
	}
	
	
	/**
	 * Maps flow to dpmin in current pressure units; it stays null until initDataSeries runs, and
	 * setRightScaleMinMax and onSave read it.
	 */
	UnivariateFunction flowDpminFunction;
	
	@Override
	protected void setBottomScalesMinMax() {
		final double min = flowKvSeries.getMinX();
		final double max = flowKvSeries.getMaxX();
		
		// Both x scales get the kv range, so the pressure series on scale 1 line up horizontally
		// with the flow curve.
		for(int i = 0; i < 2; i ++) {
			renderer.setXAxisMin(min, i);
			renderer.setXAxisMax(max, i);
		}	
	}
	
	@Override
	protected void setLeftScaleMinMax() {
		double max = Doubles.max(dyn.flow);
		final double min = Doubles.min(dyn.flow);
		
		// Converted into the currently selected unit, the same unit the dpmin values are converted
		// into below.
		double diffPressureInCurrentUnits = UnitManager.inst().diff_pressure().calculate(diffPressureMbar);
		
		renderer.setYAxisMin(min);
		
		// A flat flow range would give a zero-height axis, so the top is set to twice the value
		// instead.
		if(Math.abs(max - min) < 0.00001)
			renderer.setYAxisMax(2 * max);
		else {
			// refit graph to pre-setpoint
			UnitHelper h = new UnitHelper("pressure");
			h.switchUnit(dyn.dp_unit);
			// dpmin goes from dyn.dp_unit back through reverseCalculate, then into the current
			// unit.
			final double dpminMin = UnitManager.inst().diff_pressure().calculate(h.reverseCalculate(Doubles.min(dyn.dpmin)));
			final double dpminMax = UnitManager.inst().diff_pressure().calculate(h.reverseCalculate(Doubles.max(dyn.dpmin)));
			// When the pressure lies above every dpmin, the right axis is stretched to reach it,
			// so the flow axis is stretched by the same ratio. Example: flow 0 to 100, dpmin 10 to
			// 50 and pressure 90 give k = 80 / 40 = 2, so max = 200.
			if(diffPressureInCurrentUnits > dpminMax) {
				double k = (diffPressureInCurrentUnits - dpminMin) / (dpminMax - dpminMin);
				max = min + (max - min) * k;
			}				
			// Adds a 3 % margin above the top: min 0 and max 200 give an axis ending at 206.
			renderer.setYAxisMax(max + (max - min) * 0.03);
		}
	}
	
	@Override
	protected void setRightScaleMinMax() {
		double diffPressureInCurrentUnits = UnitManager.inst().diff_pressure().calculate(diffPressureMbar);
		
		UnitHelper h = new UnitHelper("pressure");
		h.switchUnit(dyn.dp_unit);
		double max = UnitManager.inst().diff_pressure().calculate(h.reverseCalculate(Doubles.max(dyn.dpmin)));
		double min = UnitManager.inst().diff_pressure().calculate(h.reverseCalculate(Doubles.min(dyn.dpmin)));
		
		// Index of the right-hand scale, the one the pressure series were created on.
		final int dpScale = 1;
		
		// right scale
		renderer.setShowGridY(true);
		
		renderer.setYAxisMin(min, dpScale);
		if(Math.abs(max - min) < 0.00001)
			renderer.setYAxisMax(2 * max, dpScale);
		else {		
			// The top is raised to the current pressure so its line stays inside the axis.
			if(diffPressureInCurrentUnits > max)
				max = diffPressureInCurrentUnits;
			
			renderer.setYAxisMax(max + (max - min) * 0.03, dpScale);
			// A pressure below every dpmin becomes the new bottom, and the alignment is skipped.
			if(diffPressureInCurrentUnits < min)
				min = diffPressureInCurrentUnits;
			else {
				// shift the right scale until the dpmin level lines up with the pre-set point
				if(null != chart) 		
					try {					
						// dpMin is the dpmin interpolated at the pre-set flow; index 0 of
						// singleKvSeries and of dpSeries are both read.
						double dpMin = flowDpminFunction.value(singleKvSeries.getY(0));
						
						double[] minDpScreenPoint = chart.toScreenPoint(new double[] {
								singleKvSeries.getX(0),
								singleKvSeries.getY(0)
						});
						
						double[] screenDpMinYAxis = chart.toScreenPoint(new double[] {
								dpSeries.getX(0),
								dpMin
						});
						
						double[] realPointsDP = chart.toRealPoint((float)screenDpMinYAxis[0], (float)screenDpMinYAxis[1]);

						// Screen distance between the dpMin point and the pre-set point;
						// subtracting it below brings y back to the pre-set point's height.
						double diffPoints = screenDpMinYAxis[1] - minDpScreenPoint[1];
													
						double[] newRealPoints = chart.toRealPoint((float)screenDpMinYAxis[0], (float)(screenDpMinYAxis[1] - diffPoints), dpScale);
						// Each pass compares the right-scale value at the pre-set point's screen
						// height with dpMin read back through the chart, and repeats until they
						// agree within 0.05.
						while(Math.abs(newRealPoints[1] - realPointsDP[1]) > 0.05) {
							// The bottom moves by twice the gap and is written to the renderer at
							// once, so the next pass converts with the new range.
							min -= (newRealPoints[1] - realPointsDP[1]) * 2;
							renderer.setYAxisMin(min, dpScale);
							
							minDpScreenPoint = chart.toScreenPoint(new double[] {
									singleKvSeries.getX(0),
									singleKvSeries.getY(0)
							});
							
							screenDpMinYAxis = chart.toScreenPoint(new double[] {
									dpSeries.getX(0),
									dpMin
							});
							
							realPointsDP = chart.toRealPoint((float)screenDpMinYAxis[0], (float)screenDpMinYAxis[1]);

							diffPoints = screenDpMinYAxis[1] - minDpScreenPoint[1];
														
							newRealPoints = chart.toRealPoint((float)screenDpMinYAxis[0], (float)(screenDpMinYAxis[1] - diffPoints), dpScale);
						}
					}
					catch(Exception e) {
						// Any exception along the way is printed, and min keeps the value reached
						// so far.
						e.printStackTrace();
					}
			}
			
			// Writes the final bottom, which also covers the case where min was set to the current
			// pressure.
			renderer.setYAxisMin(min, dpScale);
		}		
	}

	@Override
	protected GraphicalView createLineChartView(Context context, XYMultipleSeriesDataset dataset) {
        checkParameters(dataset, renderer);
		// Kept in the field so setRightScaleMinMax can convert between real and screen points;
		// while it is null, the alignment there is skipped.
		chart = new DynamicChart(this, dataset, renderer);
		return new GraphicalView(context, chart);
	}

	@Override
	protected XYMultipleSeriesDataset createDemoDataset() {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		
		dataset.addSeries(flowKvSeries);		
		
		dataset.addSeries(singleKvSeries);
		dataset.addSeries(dpminSeries);
		dataset.addSeries(dpSeries);
		dataset.addSeries(dpminSeriesTransp);

		return dataset;
	}
	
	@AfterViews
	void afterViews() {
		singleKvSeries.setTitle("Pre-set");		
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Rebuilt on each resume so the titles show the pressure unit currently selected.
		dpminSeries.setTitle("dpmin, " + UnitManager.inst().diff_pressure().getName());		
		dpSeries.setTitle(diff_pressure + ", " + UnitManager.inst().diff_pressure().getName());				
	}

	@Override
	protected void initDataSeries() {
		// Runs first because the transparent line below reads the pre-set point it creates.
		initFlowSeries();
		
		UnitHelper h = new UnitHelper("pressure");
		h.switchUnit(dyn.dp_unit);
		
		// transform to current pressure units
		double[] dpm = Doubles.toArray(Collections2.transform(Doubles.asList(dyn.dpmin), new Function<Double, Double>() {
			@Override
			public Double apply(Double input) {
				return UnitManager.inst().diff_pressure().calculate(h.reverseCalculate(input)); 
			}			
		}));
		
		// build interpolator flow -> dpmin
		UnivariateInterpolator interpolator = new LinearInterpolator(); 
		// LinearInterpolator needs at least two points and strictly increasing flow values, else
		// interpolate throws.
		flowDpminFunction = interpolator.interpolate(dyn.flow, dpm);		

		final double max = Doubles.max(dyn.kv);
		final double min = Doubles.min(dyn.kv);
		
		dpminSeriesTransp.clear();
		// A flat line at the dpmin of the pre-set flow across the whole kv range, drawn
		// transparent. Without a pre-set point there is none.
		if (singleKvSeries.getItemCount() > 0) {
			// The pre-set flow was checked to lie within dyn's flow range, so the interpolator is
			// evaluated inside its domain.
			dpminSeriesTransp.add(min, flowDpminFunction.value(singleKvSeries.getY(0)));		
			dpminSeriesTransp.add(max, flowDpminFunction.value(singleKvSeries.getY(0)));		
		}
	}

	private void initFlowSeries() {
		// The title joins the names of dyn's grandparent, its parent and dyn itself.
		flowKvSeries.setTitle(dyn.getParent().getParent().name + ", " + dyn.getParent().name + ", " + dyn.name);				
		flowKvSeries.clear();		

		for(int i = 0; i < dyn.kv.length; i ++)
			flowKvSeries.add(dyn.kv[i], dyn.flow[i]);

        final double max = Doubles.max(dyn.flow);
        final double min = Doubles.min(dyn.flow);

		// initialize singleKvSeries
		singleKvSeries.clear();
        // The range check keeps the spline inside its domain; a flow below the smallest or above
        // the largest leaves the series empty.
        if(requiedFlow != null && (min <=requiedFlow && requiedFlow<=max)) {
			SplineInterpolator spline = new SplineInterpolator();
			// SplineInterpolator needs at least three points with strictly increasing flow values.
			UnivariateFunction f = spline.interpolate(dyn.flow, dyn.kv);
			final double kvForFlow = f.value(requiedFlow);
			singleKvSeries.add(kvForFlow, requiedFlow);
		}
	}
	
	/**
	 * Throws ClassCastException if the hosting activity is not a BaseSensorFragmentActivity.
	 */
	public BaseSensorFragmentActivity getBaseActivity() {
		return (BaseSensorFragmentActivity)super.getActivity();
	}	
	
	@Override
	public void onDiffPressureChanged(Calculator.DiffPressureChanged event){
		// The pressure line spans the whole kv range, with event.value converted the same way as
		// diffPressureMbar.
		final double max = Doubles.max(dyn.kv);
		final double min = Doubles.min(dyn.kv);
		
		dpSeries.clear();
		dpSeries.add(min, UnitManager.inst().diff_pressure().calculate(event.value));		
		dpSeries.add(max, UnitManager.inst().diff_pressure().calculate(event.value));		
				
		super.onDiffPressureChanged(event);
	}
	
	@Override
	public boolean onSave(String filename, String category, String remark,
			String id, double predefinedFlow) {
		
		// dpmin and flow go back from display units through reverseCalculate before saving. kv and
		// dpMin stay 0 without a pre-set point, and d stays 0 when no flow is required.
		double kv=0;
		double dpMin = 0;
		if(0<singleKvSeries.getItemCount() ) {
			kv = singleKvSeries.getX(0);
			dpMin = UnitManager.inst().diff_pressure().reverseCalculate(
				flowDpminFunction.value(singleKvSeries.getY(0))
				);
		}
		
		double d = 0;
		if(requiedFlow != null)
			 d = UnitManager.inst().flow().reverseCalculate(requiedFlow);
		// Returns the save helper's result; diffPressureMbar is passed unconverted.
		return saver.save(filename, category, remark, dyn, d, kv, diffPressureMbar, dpMin);
	}
	
	@OptionsItem(resName = "bottom_meas_share")
	public void onStartSaveDialog() {
		SetValueSensor setValue=null;
		// The set value for the currently selected sensor comes from the activity's service and is
		// handed to the save dialog.
		setValue = this.getBaseActivity().getService().getSetValue(sensorManager.getCurrent());
		SaveAsDialogFragment dlg = SaveAsDialogFragment_.builder().setValue(setValue).build();
		dlg.show(getBaseActivity().getSupportFragmentManager(), "saveas_dlg");
	}		
}
