/*
 * Simple XML converter for Double fields marked with @Convert: text that Double.valueOf rejects is
 * logged and read as NaN instead of aborting the whole read, and writing uses Double.toString.
 */
package net.obmetra.balance.xml;

import android.util.Log;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

public class EasyDoubleConverter implements Converter<Double> {

	@Override
	public Double read(InputNode node) throws Exception {
		Double result = Double.NaN;
		
		try {
			result = Double.valueOf(node.getValue());
		} catch (Exception e) {
			Log.e("EasyDoubleConverter", "Failed to parse as double :" + node.getValue());
		}
		
		return result;
	}

	@Override
	public void write(OutputNode nodeOut, Double value) throws Exception {
		nodeOut.setValue(value.toString());
	}

}
