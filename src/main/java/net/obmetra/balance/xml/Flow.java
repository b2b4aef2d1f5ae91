/*
 * Simple XML maps a flow element: its optional unit attribute goes to unit and its text to value.
 * strict=false skips unknown content, and only getters are offered.
 */
package net.obmetra.balance.xml;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A target value with its unit: <flow unit="unit">value</flow>
 */
@Root(name = "flow", strict = false)
public class Flow implements Serializable {
	private static final long serialVersionUID = 1L;
	
	@Attribute(required = false)
	private String unit;
	
	/**
	 * The text is required by default, so an empty element fails to read.
	 */
	@Text
	private Double value;
	
	public Double getValue() {
		return value;
	}
	
	public String getUnit() {
		return unit;
	}
}
