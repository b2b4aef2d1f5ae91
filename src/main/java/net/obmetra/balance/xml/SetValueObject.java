package net.obmetra.balance.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * A project file (.xpr): a named object with the target values of its sensors.
 */
@Root(name = "object", strict = false)
public class SetValueObject implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Attribute
	private String name;					//<object name="name">
	
	@ElementList(inline = true, required = false)
	private List<SetValueSensor> sensors = new ArrayList<SetValueSensor>();	//<sensor id="id">...</sensor>...
	
	public String getName() {
		return name;
	}
	
	public List<SetValueSensor> getSensors() {
		return sensors;
	}
}
