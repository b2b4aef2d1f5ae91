/*
 * Tests for the media screen and the static state held in MediaFunctionManager. The screen copies
 * its choices of manufacturer, medium, concentration, temperature source and ΔT source into
 * MediaFunctionManager when it pauses. The tests also check that the initial manufacturer is the
 * stored one and not the first in the data, and that constants shown in Fahrenheit are stored in
 * Celsius. MediaFunctionManager's state is static, so a test that changes the loaded indata
 * restores it in a finally block.
 */
package net.obmetra.balance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.obmetra.balance.Config_;
import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.XmlHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	@Test
	public void chosenMediumAndSourcesAreStored() throws Exception {
		DeviceHost.attach();
		AndroidBalanceActivity_ a = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.menu_media);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Media_.class.getName(), i.getComponent().getClassName());
		ActivityController<Media_> ctl = Robolectric.buildActivity(Media_.class, i).setup();
		Media_ m = ctl.get();
		DeviceHost.idle();
		assertEquals("General", ((Spinner) m.findViewById(R.id.media_manufacturer)).getSelectedItem());
		Spinner media = (Spinner) m.findViewById(R.id.media_media);
		assertEquals("Water", media.getSelectedItem());
		assertEquals("Ethylene glycol", media.getItemAtPosition(2));
		// Selecting the glycol medium fills the concentration list, whose first value is 30.0.
		// Index 1 gives the 40.0 checked below.
		media.setSelection(2);
		DeviceHost.idle();
		Spinner conc = (Spinner) m.findViewById(R.id.media_concentration);
		assertEquals(30.0, conc.getSelectedItem());
		conc.setSelection(1);
		((TextView) m.findViewById(R.id.media_temperature_text_manual)).setText("50");
		m.findViewById(R.id.media_temperature_radio_t1).performClick();
		m.findViewById(R.id.media_dt_radio_auto).performClick();
		DeviceHost.idle();
		// Choosing the T1 radio and the automatic ΔT radio is expected to switch on the T2 toggle
		// and the auto toggle.
		assertTrue(((ToggleButton) m.findViewById(R.id.media_temperature_toggle_t2)).isChecked());
		assertTrue(((ToggleButton) m.findViewById(R.id.media_dt_toggle_auto)).isChecked());
		// The choices reach MediaFunctionManager only on pause. The medium is then stored as
		// "Ethyleneglycol", without the space shown on screen.
		ctl.pause();
		assertEquals("Ethyleneglycol 40.0 T1 Meas 50.0", MediaFunctionManager.getMedia() + " "
				+ MediaFunctionManager.getConcentration() + " " + MediaFunctionManager.getTemperatureSource() + " "
				+ MediaFunctionManager.getDTSource() + " " + MediaFunctionManager.getTemperatureConst());
		// no T1 probe: density of 40 % glycol at the constant 50 °C, 1038 kg/m³
		assertEquals(Math.sqrt(1.038), MediaFunctionManager.calculateCorrectionFactor(Double.NaN, Double.NaN), 1e-9);
		// The home button closes the screen.
		shadowOf(m).clickMenuItem(android.R.id.home);
		assertTrue(m.isFinishing());
	}

	@Test
	public void generalShownFirstIsTheOneStored() throws Exception {
		DeviceHost.attach();
		Config_.getInstance_(RuntimeEnvironment.getApplication());
		String indata = Utils.readRawResourceFile(RuntimeEnvironment.getApplication(), R.raw.indata);
		try {
			// Inserts an Acme manufacturer in front of the bundled ones, so Acme comes first in
			// the data.
			XmlHelper.setXml(XmlHelper.INDATA, indata.replace("<indata>", "<indata><manufacturer name=\"Acme\"><medium name=\"Water\">"
					+ "<concentration value=\"0\" t1=\"20\" density1=\"990\" cp1=\"4180\" t2=\"80\" density2=\"970\" cp2=\"4190\"/>"
					+ "</medium></manufacturer>"));
			MediaFunctionManager.loadIndata();
			Media_ m = Robolectric.buildActivity(Media_.class).setup().get();
			DeviceHost.idle();
			Spinner man = (Spinner) m.findViewById(R.id.media_manufacturer);
			// General is still selected first, because the selection follows the stored
			// manufacturer, not the data order. Acme is at index 1.
			assertEquals("General", man.getSelectedItem());
			man.setSelection(1);
			DeviceHost.idle();
			assertEquals("Acme", MediaFunctionManager.getManufacturer());
		} finally {
			// The indata XML, the manufacturer and the loaded tables are static. They are restored
			// here so later tests see the bundled data.
			XmlHelper.setXml(XmlHelper.INDATA, indata);
			MediaFunctionManager.setManufacturer("General");
			MediaFunctionManager.loadIndata();
		}
	}

	@Test
	public void constantsKeepTheirValuesInFahrenheit() throws Exception {
		// The temperature unit is set to °F before the host and screen start, so the screen shows
		// Fahrenheit from the beginning.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("temperature", "°F").commit();
		DeviceHost.attach();
		MediaFunctionManager.setTemperatureConst(20);
		MediaFunctionManager.setDTConst(10);
		ActivityController<Media_> ctl = Robolectric.buildActivity(Media_.class).setup();
		DeviceHost.idle();
		// 20 °C is shown as 68.0 °F. The ΔT of 10 is only scaled, to 18.0, with no offset.
		assertEquals("68.0", ((TextView) ctl.get().findViewById(R.id.media_temperature_text_manual)).getText().toString());
		assertEquals("18.0", ((TextView) ctl.get().findViewById(R.id.media_dt_text_manual)).getText().toString());
		ctl.pause();
		// Pausing without edits stores the original Celsius values, so the display conversion is
		// not applied twice.
		assertEquals(20, MediaFunctionManager.getTemperatureConst(), 1e-9);
		assertEquals(10, MediaFunctionManager.getDTConst(), 1e-9);
	}
}
