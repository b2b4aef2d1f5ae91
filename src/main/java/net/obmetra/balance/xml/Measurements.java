/*
 * Simple XML binds a measurement file: a required date attribute, then optional category, sensor,
 * measurement and predefinedValues children, each a nested public class. Unknown elements are
 * ignored because strict is false. ExcelConstants names these classes and their field names, so
 * renaming a field here breaks the report range that reads it.
 */
package net.obmetra.balance.xml;

import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.convert.Convert;

/**
 * A saved measurement (.xdat). Fields are public because ExcelReport reads them by name.
 */
@Root(name = "measurements", strict = false)
public class Measurements {
	/**
	 * This is the only required member; a file without a date attribute fails to deserialize.
	 */
	@Attribute
	public Date date;							//<measurements date="date">
	
	@Element(required = false)
	public String category;
	
	@Element(required = false)
	public Sensor sensor;
	
	@Element(required = false)
	public Measurement measurement;
	
	@Element(required = false)
	public PredefinedValues predefinedValues;
	
	/**
	 * Not annotated, so never read from or written to XML; set by the report builder.
	 */
	public String filename;
	
	public static class Sensor {
		@Element(required = false) public String id;
		@Element(required = false) public String name;
		@Element(required = false) public String manufacturer;
		@Element(required = false) public String model;
		@Element(required = false) public String size;
	}
	
	/**
	 * Holds the readings of one measurement. The Unit fields hold each value together with the
	 * unit name it was saved in.
	 */
	public static class Measurement {
		@Element(required = false) public String remark;
		
		/**
		 * Read through EasyDoubleConverter instead of Simple's default conversion; kv uses the
		 * same converter.
		 */
		@Element(required = false)
		@Convert(EasyDoubleConverter.class)
		public Double position;
		
		@Element(required = false)
		@Convert(EasyDoubleConverter.class)
		public Double kv;
		
		@Element(required = false) public String flowFactor;
		@Element(required = false) public String lambda;
		
		@Element(required = false) public Unit diffpressure;
		@Element(required = false) public Unit statpressure;
		@Element(required = false) public Unit flow;
		@Element(required = false) public Unit power;
		@Element(required = false) public Unit temperature;
		@Element(required = false) public Unit T1;
		@Element(required = false) public Unit T2;
		@Element(required = false) public Unit designFlow;
		@Element(required = false) public Unit dpmin;
	}
	
	/**
	 * Target values that fill the SV_* report ranges. Flow and diffpressure carry their units,
	 * while kv and position are plain numbers.
	 */
	public static class PredefinedValues {
		@Element(required = false) public Unit diffpressure;
		@Element(required = false) public Unit flow;
		
		@Element(required = false)
		@Convert(EasyDoubleConverter.class)
		public Double kv;
		
		@Element(required = false)
		@Convert(EasyDoubleConverter.class)
		public Double position;
	}
	
	/**
	 * A value with its unit name: <flow unit="l/h">12.5</flow>
	 */
	public static class Unit {
		@Attribute(required = false) public String unit;
		/**
		 * Required by default, so a unit element with no text fails to read.
		 */
		@Text public Double value;
	}
}
