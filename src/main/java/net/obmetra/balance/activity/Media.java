/*
 * Shows a screen where the user picks a heat-transfer medium through three chained spinners
 * (manufacturer, then medium, then concentration) and chooses where temperature and temperature
 * difference come from. Each selection handler writes its choice to the static
 * MediaFunctionManager state and refills the next spinner, so one selection cascades down the
 * chain. onResume shows the stored manual constants in the current temperature unit and starts
 * listening for sensor broadcasts. onPause stops them, converts the edited texts back and stores
 * them. Incoming readings go through updateTemperatures, which shows probe values only where
 * updateControls has left the matching switch on.
 */
package net.obmetra.balance.activity;

import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.ActionBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obmetra.balance.Config;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.activity.base.BaseSensorFragmentActivity;
import net.obmetra.balance.natives.Measurer;
import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.ui.view.SelectableSpinner;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.StringRes;

@EActivity(resName = "media")
public class Media extends BaseSensorFragmentActivity {
	/**
	 * Latest sensor reading from dataReceiver; it stays null until the first broadcast, and
	 * updateTemperatures does nothing while it is null.
	 */
	SensorData data = null;
	@Bean Config cfg;

    @ViewById(resName = "media_manufacturer")
    SelectableSpinner manufacturers;
    @ViewById(resName = "media_media")
    SelectableSpinner media;
    @ViewById(resName = "media_concentration")
    SelectableSpinner concentration;
    /**
     * concentrationAdapter wraps concentrationList itself, so setMedia refills the list in place
     * and only needs notifyDataSetChanged to redraw.
     */
    ArrayAdapter<Double> concentrationAdapter;
    List<Double> concentrationList;
    /**
     * Names as displayed: the same order as defManufacturerList, but with the internal "General"
     * replaced by the localized string.
     */
    List<String> manufacturerList;
    /**
     * Manufacturer names as MediaFunctionManager returns them, in the displayed order. setManufacturer
     * reads the spinner position from this list, not from the displayed copy.
     */
    List<String> defManufacturerList;
    /**
     * Localized media names, kept parallel to defMediaList (internal names), so a media spinner
     * position indexes both lists.
     */
    List<String> mediaList;
    List<String> defMediaList;
    ArrayAdapter<String> manufacturerAdapter;
    ArrayAdapter<String> mediaAdapter;
    public static final String GENERAL_MANUFACTURER_TRANSLATION = "General";
    /**
     * Maps internal media names to localized strings; setManufacturer translates each entry of
     * defMediaList through it when building mediaList.
     */
    public static Map<String, String> MEDIA_TYPES_TRANSLATIONS;
    @StringRes String general;
    @StringRes String water;
    @StringRes String propylen;
    @StringRes String ethylen;
    @StringRes String ethyl;

	@ViewById(resName = "media_temperature_radio_manual")
	RadioButton radioManual;
	@ViewById(resName = "media_temperature_radio_t1")
	RadioButton radioT1;
	@ViewById(resName = "media_temperature_radio_t2")
	RadioButton radioT2;
	@ViewById(resName = "media_dt_radio_auto")
	RadioButton radioDTauto;
	@ViewById(resName = "media_dt_radio_manual")
	RadioButton radioDTmanual;
	
	@ViewById(resName = "media_dt_toggle_auto")
	ToggleButton toggleDTauto;
	@ViewById(resName = "media_temperature_toggle_t1")
	ToggleButton toggleT1;
	@ViewById(resName = "media_temperature_toggle_t2")
	ToggleButton toggleT2;
	
	@ViewById(resName = "media_temperature_text_manual")
	TextView textManual;
	@ViewById(resName = "media_temperature_text_t1")
	TextView textT1;
	@ViewById(resName = "media_temperature_text_t2")
	TextView textT2;
	@ViewById(resName = "media_dt_text_auto")
	TextView textDTauto;
	@ViewById(resName = "media_dt_text_manual")
	TextView textDTmanual;

    Media() {
        super.init(true);
    }

    /** The action bar's Up arrow leaves the screen, as Back does. */
    @OptionsItem(android.R.id.home)
    void up() {
        finish();
    }

    @AfterViews
    void afterViews() {
		// Standard navigation mode (no tabs or list).
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        manufacturerList = new ArrayList<String>();
        defManufacturerList = new ArrayList<String>();
        MediaFunctionManager.getManufacturersList(defManufacturerList);
        for (String name : defManufacturerList) {
            manufacturerList.add(name);
        }
        // The internal name "General" is shown as the localized string and moved to the top of both
        // lists, so a spinner position indexes both.
        if (manufacturerList.indexOf(GENERAL_MANUFACTURER_TRANSLATION) != -1) {
            // Example: a returned list [A, General, B] becomes displayed [general, A, B] and
            // internal [General, A, B].
            manufacturerList.remove(GENERAL_MANUFACTURER_TRANSLATION);
            manufacturerList.add(0, general);
            defManufacturerList.remove(GENERAL_MANUFACTURER_TRANSLATION);
            defManufacturerList.add(0, GENERAL_MANUFACTURER_TRANSLATION);
        }
        // Filled from the injected string resources here, before the selection at the end of this
        // method starts the chain that reads it.
        MEDIA_TYPES_TRANSLATIONS = new HashMap<String, String>();
        MEDIA_TYPES_TRANSLATIONS.put("Water", water);
        MEDIA_TYPES_TRANSLATIONS.put("Propyleneglycol", propylen);
        MEDIA_TYPES_TRANSLATIONS.put("Ethyleneglycol", ethylen);
        MEDIA_TYPES_TRANSLATIONS.put("Ethylalcohol", ethyl);
        manufacturerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, manufacturerList);
        manufacturerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        manufacturers.setAdapter(manufacturerAdapter);
        mediaList = new ArrayList<String>();
        defMediaList = new ArrayList<String>();
        mediaAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, mediaList);
        mediaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        media.setAdapter(mediaAdapter);
        concentrationList = new ArrayList<Double>();
        concentrationAdapter = new ArrayAdapter<Double>(this,
                android.R.layout.simple_spinner_item, concentrationList);
        concentrationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        concentration.setAdapter(concentrationAdapter);
        // With media spinners disabled, manufacturer and medium stay at their stored values; the
        // concentration spinner is not affected here.
        if (!cfg.isMediaSpinnersEnabled()) {
            manufacturers.setEnabled(false);
            media.setEnabled(false);
        }
        // Selecting the stored manufacturer fires setManufacturer, which in turn selects a medium
        // and so fires setMedia.
        manufacturers.setSelection(defManufacturerList.indexOf(MediaFunctionManager.getManufacturer()));
    }

    @ItemSelect(resName = "media_manufacturer")
    void setManufacturer(boolean isSelected, int pos) {
        // A position of -1 means nothing is selected, so no list lookup is made.
        if (pos != -1) {
			String name = defManufacturerList.get(pos);
			MediaFunctionManager.setManufacturer(name);
            // getMediaList fills defMediaList for this manufacturer; the manufacturer is stored
            // first, and setMedia later reads it back.
            MediaFunctionManager.getMediaList(name, defMediaList);
            // Reversing before mediaList is built keeps both lists in the same order, so the
            // spinner position still maps to the right internal name.
            Collections.reverse(defMediaList);
            mediaList.clear();
            for (String item : defMediaList) {
                mediaList.add(MEDIA_TYPES_TRANSLATIONS.get(item));
            }
            mediaAdapter.notifyDataSetChanged();
            // If the stored medium is not offered by this manufacturer, the first entry is
            // selected instead, and setMedia then stores that entry.
            if (defMediaList.contains(MediaFunctionManager.getMedia())) {
                media.setSelection(defMediaList.indexOf(MediaFunctionManager.getMedia()));
            } else {
                media.setSelection(0);
            }
        }
    }

    @ItemSelect(resName = "media_media")
    void setMedia(boolean isSelected, int pos) {
        if (pos != -1) {
			String name = defMediaList.get(pos);
			MediaFunctionManager.setMedia(name);
            // Fills concentrationList in place for the manufacturer chosen in setManufacturer and
            // for this medium.
            MediaFunctionManager.getConcentrationsList(MediaFunctionManager.getManufacturer(), name, concentrationList);
            concentrationAdapter.notifyDataSetChanged();
            // The stored concentration must equal a list entry exactly (Double.equals); otherwise
            // the first entry is taken, unless the list is empty.
            if(concentrationList.contains(MediaFunctionManager.getConcentration())) {
                concentration.setSelection(concentrationList.indexOf(MediaFunctionManager.getConcentration()));
            } else {
                if (!concentrationList.isEmpty()) {
                    concentration.setSelection(0);
                }
            }
            // Only disables; setConcentration sets the enabled state from the stored medium each
            // time a concentration is selected.
            if(name.equals("Water")) {
                concentration.setEnabled(false);
            }
        }
    }

    @ItemSelect(resName = "media_concentration")
    void setConcentration(boolean isSelected, int pos) {
        if (pos != -1) {
            // Water has one concentration, so its spinner stays disabled.
            concentration.setEnabled(!"Water".equals(MediaFunctionManager.getMedia()));
            // The value is stored only when the entry is non-null.
            Double value = concentrationList.get(pos);
            if (value != null) {
                MediaFunctionManager.setConcentration(value);
            }
        }
    }

	@Override
	protected void onServiceConnected() {
		// Starts the temperature stream for the current sensor once the service is bound; onPause
		// cancels it.
		getService().requestTemperature(sensorManager.getCurrent());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The receiver is registered only while the screen is in the foreground and is
		// unregistered in onPause.
		getLocalBroadcastManager().registerReceiver(dataReceiver, dataReceiver.createFilter());
        updateControls();
        UnitHelper t = UnitManager.inst().temperature();
        // Constants are kept in the base unit; calculate converts them to the unit chosen in
        // UnitManager.
        double val = t.calculate(MediaFunctionManager.getTemperatureConst());
        textManual.setText(t.formatValue(val));
        // The difference loses the unit offset: for a conversion a*x+b, subtracting calculate(0.0)
        // removes b, so a stored 5 with a=1.8 and b=32 shows 9, not 41.
        val = t.calculate(MediaFunctionManager.getDTConst()) - t.calculate(0.0);
        textDTmanual.setText(t.formatValue(val));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The service may not be bound yet, so the cancel is skipped in that case.
		if (getService() != null) {
			getService().cancelTemperature(sensorManager.getCurrent());
		}
		getLocalBroadcastManager().unregisterReceiver(dataReceiver);
        UnitHelper t = UnitManager.inst().temperature();
        // val turns an empty or non-numeric entry into 0.0, and that value is then stored.
        MediaFunctionManager.setTemperatureConst(t.reverseCalculate(val(textManual)));
        // This is the inverse of the conversion in onResume; subtracting reverseCalculate(0.0)
        // removes the offset again, so the stored value is a pure difference.
        MediaFunctionManager.setDTConst(t.reverseCalculate(val(textDTmanual)) - t.reverseCalculate(0.0));
        MediaFunctionManager.resetMediaFunction();
	}

	/**
	 * Runs on each sensor broadcast while registered. It keeps the reading and refreshes the
	 * temperature texts.
	 */
	SensorDataReciever dataReceiver = new SensorDataReciever() {
		@Override
		protected void onSensorData(MeasurementData data) {
			Media.this.data = data.sensor;
			Media.this.updateTemperatures();
		}
	};
	
	/**
	 * Parses a field's text as a number; "12.5" gives 12.5, while "" or "abc" give 0.0.
	 */
	static double val(TextView v) {
		double result = 0.0;
		try {
			result = Double.valueOf(v.getText().toString());
		}
		catch (NumberFormatException e) {
		}
		return result;
	}
	
	/**
	 * Resets every control to its default, then applies the chosen sources. A probe chosen as
	 * temperature source forces its switch on and locks its toggle, and measured dT forces both
	 * switches on and locks both toggles.
	 */
	void updateControls() {
		textManual.setEnabled(false);
		textDTmanual.setEnabled(false);
		toggleT1.setEnabled(true);
		toggleT2.setEnabled(true);
		toggleDTauto.setEnabled(false);

        if (MediaFunctionManager.getTemperatureSource().equals("Const")) {
            textManual.setEnabled(true);
        }
        if (MediaFunctionManager.getTemperatureSource().equals("T1")) {
            toggleT1.setEnabled(false);
            radioT1.setChecked(true);
            MediaFunctionManager.setSwitch1(true);
        }
        if (MediaFunctionManager.getTemperatureSource().equals("T2")) {
            toggleT2.setEnabled(false);
            radioT2.setChecked(true);
            MediaFunctionManager.setSwitch2(true);
        }

        if (MediaFunctionManager.getDTSource().equals("Const")) {
            radioDTmanual.setChecked(true);
            textDTmanual.setEnabled(true);
        }
        if (MediaFunctionManager.getDTSource().equals("Meas")){
            radioDTauto.setChecked(true);
            toggleT1.setEnabled(false);
            toggleT2.setEnabled(false);
            MediaFunctionManager.setSwitch2(true);
            MediaFunctionManager.setSwitch1(true);
            MediaFunctionManager.setSwitchDT(true);
        }

		toggleT1.setChecked(MediaFunctionManager.getSwitch1());
		toggleT2.setChecked(MediaFunctionManager.getSwitch2());
		// Measured dT is on only when both probe switches are on; e.g. source T2 with switch 1 off
		// gives switchDT false, and the dT field stays empty.
		MediaFunctionManager.setSwitchDT(MediaFunctionManager.getSwitch2() && MediaFunctionManager.getSwitch1() ? true : false);
		toggleDTauto.setChecked(MediaFunctionManager.getSwitchDT());

		// Redraws the readings so they reflect the switches just set.
		updateTemperatures();
	}
	
	void updateTemperatures() {
		if (data != null)
		{
            UnitHelper t = UnitManager.inst().temperature();
			// A probe value is shown only when its switch is on and the probe reports as
			// connected; otherwise the placeholder string is shown.
			if (MediaFunctionManager.getSwitch1() && Measurer.isTemperatureProbeConnected(data.getTempExt1())) {
				textT1.setText(t.calculateString(data.getTempExt1()));
			} else {
				textT1.setText(R.string.__);
			}
			if (MediaFunctionManager.getSwitch2() && Measurer.isTemperatureProbeConnected(data.getTempExt2())) {
				textT2.setText(t.calculateString(data.getTempExt2()));
			} else {
				textT2.setText(R.string.__);
			}
			if (MediaFunctionManager.getSwitchDT()) {
				// The difference comes from the raw base-unit readings, T1 minus T2, and is
				// converted with the offset removed, as in onResume.
				Double delta = data.getTempExt1() - data.getTempExt2();
				Double val = t.calculate(delta) - t.calculate(0.0);
				textDTauto.setText(t.formatValue(val));
			} else {
				textDTauto.setText("");
			}
		}
	}

	@Click(resName = "media_temperature_radio_manual")
	void onTempManual() {
        // Each radio handler stores the new source and then calls updateControls, which applies
        // the switches that source forces.
        MediaFunctionManager.setTemperatureSource("Const");
        updateControls();
	}
	
	@Click(resName = "media_temperature_radio_t1")
	void onRadioT1() {
		MediaFunctionManager.setTemperatureSource("T1");
        updateControls();
	}
	
	@Click(resName = "media_temperature_radio_t2")
	void onRadioT2() {
		MediaFunctionManager.setTemperatureSource("T2");
        updateControls();
	}
	
	@Click(resName = "media_dt_radio_manual")
	void onRadioDTmanual() {
        MediaFunctionManager.setDTSource("Const");
        updateControls();
	}
	
	@Click(resName = "media_dt_radio_auto")
	void onRadioDTauto() {
        MediaFunctionManager.setDTSource("Meas");
        updateControls();
	}
	
	@Click(resName = "media_temperature_toggle_t1")
	void onToggleT1() {
		boolean checked = toggleT1.isChecked();
		// The stored switch can be overridden at once by updateControls; with T1 as temperature
		// source, switch 1 is forced back on.
		MediaFunctionManager.setSwitch1(checked);
		updateControls();
	}
	
	@Click(resName = "media_temperature_toggle_t2")
	void onToggleT2() {
		boolean checked = toggleT2.isChecked();
		MediaFunctionManager.setSwitch2(checked);
		updateControls();
	}
}
