/*
 * Maps a sensor element holding target values through Simple XML; the non-strict root lets unknown
 * child elements pass. id is a required attribute. The other elements are optional and keep their
 * defaults when absent: empty strings, 0.0 for position and kv, and null for diffpressure and
 * flow. position and kv are parsed by EasyDoubleConverter when the serializer uses
 * AnnotationStrategy, as DataSerializer's does, so malformed numbers become NaN.
 */
package net.obmetra.balance.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

@Root(name = "sensor", strict = false)
public class SetValueSensor implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Required by default, so a sensor element without an id attribute fails to read.
	 */
	@Attribute 
	private String id;					//<sensor id="id">
	
	@Element(required = false) 
	private String system = "";			//<system>system</system>
	
	@Element(required = false) 
	private String name = "";			//<name>name</name>
	
	@Element(required = false) 
	private String model = "";			//<model>model</model>
	
	@Element(required = false) 
	private String size = "";			//<size>size</size>
	
	@Element(required = false) 
	@Convert(EasyDoubleConverter.class)
	private Double position= 0.0;			//<position>position</position>
	
	@Element(required = false) 
	@Convert(EasyDoubleConverter.class)
	private Double kv = 0.0;						//<kv>kv</kv>
	
	/**
	 * Null when the element is missing; the DataSerializer.saveMeasurement overload taking this
	 * class dereferences both this and flow.
	 */
	@Element(required = false) 
	private DiffPressure diffpressure;  //<diffpressure>pressure value</diffpressure>
	
	@Element(required = false) 
	private Flow flow;   //<flow>flow value</flow>
	
	/**
	 * Not annotated, so Simple XML neither reads nor writes it; it is set only through setObject.
	 */
	private SetValueObject object;
		
	
	public String getId() {
		return id;
	}
	
	public String getSystem() {
		return system;
	}
	
	public String getName() {
		return name;
	}

	public String getModel() {
		return model;
	}

	public String getSize() {
		return size;
	}
	
	public Double getPosition() {
		return position;
	}
	
	public Double getKv() {
		return kv;
	}
	
	public DiffPressure getDiffpressure() {
		return diffpressure;
	}

	public Flow getFlow() {
		return flow;
	}

	public SetValueObject getObject() {
		return object;
	}

	public void setObject(SetValueObject object) {
		this.object = object;
	}

	@Override
	public String toString() {
		return "SetValueSensor [id=" + id + ", system=" + system + ", name="
				+ name + ", model=" + model + ", size=" + size + ", position="
				+ position + ", kv=" + kv + ", diffpressure=" + diffpressure
				+ ", flow=" + flow + ", object=" + object + "]";
	}
	
	
}
