/*
 * Converts between measurement records and XML with the Simple XML framework, and lazily loads the
 * bundled valve curve catalogue. Every read or write builds a fresh serializer from
 * createSerializer, which adds the date pattern and @Convert support, so no serializer or date
 * format is shared between calls. The three string-returning saveMeasurement overloads fill a
 * Measurements tree and return its XML text. Each of them passes readings through putString, so a
 * value and its unit label come from the same UnitManager helper. Failures are printed and
 * swallowed: reads return null, and writes return whatever text was produced.
 */
package net.obmetra.balance.xml;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.obmetra.balance.Config;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.xml.DynamicRepo.Dynamic;
import net.obmetra.balance.xml.Measurements.Measurement;
import net.obmetra.balance.xml.Measurements.PredefinedValues;
import net.obmetra.balance.xml.Measurements.Sensor;
import net.obmetra.balance.xml.Measurements.Unit;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.RegistryMatcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Singleton scope: DataSerializer_.getInstance_ keeps one instance, so the catalogue cached in
 * manufactures is parsed once per application.
 */
@EBean(scope = EBean.Scope.Singleton)
public class DataSerializer {

	/**
	 * Filled by DataSerializer_.init_ with the application context and the shared Config and
	 * FileManager instances; these stay null in an instance made with plain new.
	 */
	@RootContext Context ctx;
	@Bean Config cfg;
	@Bean FileManager fm;
	/**
	 * Cached catalogue, guarded by lock; null until loadDynamicData parses the resource
	 * successfully.
	 */
	DynamicRepo manufactures;
	
	/**
	 * Makes loadDynamicData's check, parse and assignment one step, so two first callers cannot
	 * both parse and assign the catalogue.
	 */
	Object lock = new Object();
	
	
	/**
	 * Reads the whole file as text through FileManager and parses it in non-strict mode (the false
	 * argument), so XML elements with no matching field are ignored; any parse error is printed
	 * and null is returned.
	 */
	public Measurements readMeasurementObject(File f) {
		Serializer s = createSerializer();
		
		String xml = fm.getFileContent(f);
		Measurements m = null;
		
		try {
			m = s.read(Measurements.class, xml, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return m;
	}
	
	
	public DynamicRepo loadDynamicData() {
		
		synchronized (lock) {
			
			// A cached result is returned without rereading the resource; a failed parse leaves
			// this null, so the next call tries again and that call also returns null.
			if (manufactures != null)
				return manufactures;
			
			String valves_xml = Utils.readRawResourceFile(ctx, R.raw.dynamic_valves);
			Serializer s = createSerializer();
						
			// This copy of the resource is logged and parsed below, so no stream is left open.
			Log.d("SERIALIZED_STRING", valves_xml);
			
			try {
				
				manufactures = s.read(DynamicRepo.class, valves_xml, false);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return manufactures;
		}
		
		
		
	}
	
	private Serializer createSerializer() {
		DateFormat df = new SimpleDateFormat("M/d/y H:m:s", Locale.ENGLISH);
		RegistryMatcher m = new RegistryMatcher();
		m.bind(Date.class, new DateFormatTransformer(df));
		return new Persister(new AnnotationStrategy(), m);
	}
	
	
	/**
	 * Lets the registry matcher read and write Date values with the given DateFormat; a text that
	 * does not parse throws ParseException, which aborts the surrounding read.
	 */
	public class DateFormatTransformer implements Transform<Date>
	{
	    private DateFormat dateFormat;

	    public DateFormatTransformer(DateFormat dateFormat)
	    {
	        this.dateFormat = dateFormat;
	    }

	    @Override
	    public Date read(String value) throws Exception
	    {
	        return dateFormat.parse(value);
	    }

	    @Override
	    public String write(Date value) throws Exception
	    {
	        return dateFormat.format(value);
	    }
	}

	/**
	 * Stores u.calculate(value) together with u's name, so the number and its unit label always
	 * come from the same helper; the raw value is not kept.
	 */
	private void putString(UnitHelper u, Unit out, double value) {
		out.value = u.calculate(value);
		out.unit = u.getName();
	}
	
	/**
	 * Writes the record straight to outfile; errors are only printed, so the caller cannot tell a
	 * failed write from a good one.
	 */
	public void saveMeasurement(Measurements object, File outfile) {
		Serializer s = createSerializer();

		try {
			s.write(object, outfile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a record from live ValveData and SensorData readings plus the target values in
	 * object, and returns it as XML text. Static pressure and power are added only when Config
	 * enables them. T1 and T2 are added only when their media switch is on and the probe counts as
	 * connected. object's flow and diffpressure are dereferenced, so both must be non-null.
	 */
	public String saveMeasurement(ValveData data, SensorData sensor, SetValueSensor object,
			String category, String remark, String ID, String lambda) {
		
		Measurements m = new Measurements();
		m.category = category;
		m.date = new Date();
		
		m.sensor = new Sensor();
		m.sensor.id = ID;
		// Asterix valves take the manufacturer name from getAstericsManufacturer; every other
		// valve uses getManufacturer.
		m.sensor.manufacturer = data.isAsterix() ? data.getAstericsManufacturer() : data.getManufacturer();
		m.sensor.model = data.getModel();
		m.sensor.size = data.getSize();
		m.sensor.name = sensor.getSensorName();
		
		UnitManager um = UnitManager.inst();
		m.measurement = new Measurement();
		m.measurement.remark = remark;
		m.measurement.position = data.getPosition();
		m.measurement.kv = data.getFactorForDisplay();
		m.measurement.flowFactor = um.flowFactor().getName(); 
		m.measurement.lambda = lambda;
		
		m.measurement.diffpressure = new Unit();
		putString(um.diff_pressure(), m.measurement.diffpressure, Measurer.getDiffPressure(sensor));
		
		if (cfg.hasStatPressure()) {
			m.measurement.statpressure = new Unit();
			putString(um.stat_pressure(), m.measurement.statpressure, Measurer.getStaticPressure(sensor));
		}
		
		m.measurement.flow = new Unit();
		putString(um.flow(), m.measurement.flow, Measurer.getFlow(data, sensor));
		
		if (cfg.hasPowerEnergy()) {
			m.measurement.power = new Unit();
			// Power is computed from data.getKv(), not from the display factor stored as kv above.
			putString(um.power(), m.measurement.power, Measurer.getPower(sensor, data.getKv()));
		}
		
		m.measurement.temperature = new Unit();
		putString(um.temperature(), m.measurement.temperature, sensor.getTempInt());
		
		// Both conditions must hold; otherwise T1 stays unset in the record.
		if (MediaFunctionManager.getSwitch1() && Measurer.isTemperatureProbeConnected(sensor.getTempExt1())) {
			m.measurement.T1 = new Unit();
			putString(um.temperature(), m.measurement.T1, sensor.getTempExt1());			
		}
		
		if (MediaFunctionManager.getSwitch2() && Measurer.isTemperatureProbeConnected(sensor.getTempExt2())) {
			m.measurement.T2 = new Unit();
			putString(um.temperature(), m.measurement.T2, sensor.getTempExt2());
		}
		
		// The set value's flow is copied as given, value and unit, with no conversion through
		// UnitManager; the same values fill predefinedValues.flow below.
		m.measurement.designFlow = new Unit();
		m.measurement.designFlow.value = object.getFlow().getValue();
		m.measurement.designFlow.unit = object.getFlow().getUnit();
		
		m.predefinedValues = new PredefinedValues();
		m.predefinedValues.diffpressure = new Unit();
		m.predefinedValues.diffpressure.value = object.getDiffpressure().getValue();
		m.predefinedValues.diffpressure.unit = object.getDiffpressure().getUnit();
		m.predefinedValues.flow = new Unit();
		m.predefinedValues.flow.value = object.getFlow().getValue();
		m.predefinedValues.flow.unit = object.getFlow().getUnit();
		m.predefinedValues.kv = object.getKv();
		m.predefinedValues.position = object.getPosition();
		
		Serializer s = createSerializer();
		StringWriter sw = new StringWriter();
		
		// On a write error the trace is printed and whatever the writer already holds is returned.
		try {
			s.write(m, sw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sw.toString();
	}
	
	/**
	 * Fills the same measured sections as the overload above, but has no set-value object: the
	 * design flow comes from requied_flow_row, and predefinedValues stays an empty object.
	 */
	public String saveMeasurement(ValveData data, SensorData sensor, String category, String remark, String ID, String lambda, double requied_flow_row) {
		
		Measurements m = new Measurements();
		m.category = category;
		m.date = new Date();
		
		m.sensor = new Sensor();
		m.sensor.id = ID;
		m.sensor.manufacturer = data.isAsterix() ? data.getAstericsManufacturer() : data.getManufacturer();
		m.sensor.model = data.getModel();
		m.sensor.size = data.getSize();
		m.sensor.name = sensor.getSensorName();
		
		UnitManager um = UnitManager.inst();
		m.measurement = new Measurement();
		m.measurement.remark = remark;
		m.measurement.position = data.getPosition();
		m.measurement.kv = data.getFactorForDisplay();
		m.measurement.flowFactor = um.flowFactor().getName(); 
		m.measurement.lambda = lambda;
		
		m.measurement.diffpressure = new Unit();
		putString(um.diff_pressure(), m.measurement.diffpressure, Measurer.getDiffPressure(sensor));
		
		if (cfg.hasStatPressure()) {
			m.measurement.statpressure = new Unit();
			putString(um.stat_pressure(), m.measurement.statpressure, Measurer.getStaticPressure(sensor));
		}
		
		m.measurement.flow = new Unit();
		putString(um.flow(), m.measurement.flow, Measurer.getFlow(data, sensor));
		
		if (cfg.hasPowerEnergy()) {
			m.measurement.power = new Unit();
			putString(um.power(), m.measurement.power, Measurer.getPower(sensor, data.getKv()));
		}
		
		m.measurement.temperature = new Unit();
		putString(um.temperature(), m.measurement.temperature, sensor.getTempInt());
		
		if (MediaFunctionManager.getSwitch1() && Measurer.isTemperatureProbeConnected(sensor.getTempExt1())) {
			m.measurement.T1 = new Unit();
			putString(um.temperature(), m.measurement.T1, sensor.getTempExt1());			
		}
		
		if (MediaFunctionManager.getSwitch2() && Measurer.isTemperatureProbeConnected(sensor.getTempExt2())) {
			m.measurement.T2 = new Unit();
			putString(um.temperature(), m.measurement.T2, sensor.getTempExt2());
		}
		
		m.measurement.designFlow = new Unit();
		// The unit label is the current flow unit's name, but the value is stored as passed, not
		// run through um.flow().calculate as the measured flow is.
		m.measurement.designFlow.unit = um.flow().getName();
		m.measurement.designFlow.value = requied_flow_row;
		
		m.predefinedValues = new PredefinedValues();
		
		Serializer s = createSerializer();
		StringWriter sw = new StringWriter();
		
		try {
			s.write(m, sw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sw.toString();
	}
	
	
	
	/**
	 * Builds a record from a catalogue curve instead of sensor readings, so there is no sensor id,
	 * sensor name or temperature. dynamic needs its parent links, which getManufactures sets;
	 * otherwise getParent() returns null and the name lookups throw. requiedFlow and dpmin are
	 * unboxed by putString and the comparison, so neither may be null.
	 */
	public String saveMeasurement(Dynamic dynamic, Double requiedFlow, double kv, double diffPressureMbar, String category, String remark, Double dpmin) {
		
		Measurements m = new Measurements();
		m.category = category;
		m.date = new Date();
		
		m.sensor = new Sensor();
		m.sensor.manufacturer = dynamic.getParent().getParent().name;
		m.sensor.model = dynamic.getParent().name;
		m.sensor.size = dynamic.name;
		
		UnitManager um = UnitManager.inst();
		m.measurement = new Measurement();
		m.measurement.remark = remark;
		// kv rounded to two decimals: 3.14159 * 100 = 314.159, rounds to 314, and 314 / 100.0
		// gives 3.14.
		m.measurement.position = Math.round(kv * 100.0) / 100.0;
		
		m.measurement.designFlow = new Unit();
		putString(um.flow(), m.measurement.designFlow, requiedFlow);
		
		m.measurement.dpmin = new Unit();
		putString(um.diff_pressure(), m.measurement.dpmin, dpmin);
		
		m.measurement.diffpressure = new Unit();
		putString(um.diff_pressure(), m.measurement.diffpressure, diffPressureMbar);

		// Strictly greater: with diffPressureMbar 150 and dpmin 100, flow gets requiedFlow and
		// lambda gets 100; at 100 against 100 both stay unset.
		boolean isMeetLimitFlow = diffPressureMbar > dpmin;
		
		if (isMeetLimitFlow) {
			m.measurement.flow = new Unit();
			putString(um.flow(), m.measurement.flow, requiedFlow);
			m.measurement.lambda = "100";
		}

		// Fixed predefined values; the pressure and flow pass through the unit helpers like
		// measured ones, while kv and position are stored unconverted.
		m.predefinedValues = new PredefinedValues();
		m.predefinedValues.diffpressure = new Unit();
		putString(um.diff_pressure(), m.predefinedValues.diffpressure, 100.0);
		m.predefinedValues.flow = new Unit();
		putString(um.flow(), m.predefinedValues.flow, 200.0);
		m.predefinedValues.kv = 200.0;
		m.predefinedValues.position = 2.0;
		
		Serializer s = createSerializer();
		StringWriter sw = new StringWriter();
		
		try {
			s.write(m, sw);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return sw.toString();
	}
	
	
	
}
