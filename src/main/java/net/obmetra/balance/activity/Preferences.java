/*
 * Settings screen built from an XML preference resource. Entries the device configuration does not
 * support are removed, and the logging entry is removed in every case. The summary of "about"
 * shows the manifest version name. On resume it passes every public method name of BalancePrefs
 * through the change handler, so summaries and unit helpers start in sync, and then it listens for
 * changes until pause.
 */
package net.obmetra.balance.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import java.lang.reflect.Method;

import net.obmetra.balance.BalancePrefs;
import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Config;
import net.obmetra.balance.Config_;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.natives.NativeLogging;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EActivity
public class Preferences extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Pref BalancePrefs_ prefs;
    @Bean Config cfg;

    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
        cfg = Config_.getInstance_(this);

        // Each removal looks up the entry by key and takes it out of its category ("units" or
        // "general").
        if (!cfg.hasPowerEnergy()) {
            ((PreferenceGroup) findPreference("units")).removePreference(findPreference("power"));
            ((PreferenceGroup) findPreference("units")).removePreference(findPreference("energy"));
        }
        if (!cfg.hasStatPressure()) {
            ((PreferenceGroup) findPreference("units")).removePreference(findPreference("stat_pressure"));
        }
        if (!cfg.isShowPicturePreferenceVisible()) {
            ((PreferenceGroup) findPreference("general")).removePreference(findPreference("show_picture"));
        }
        if (!cfg.hasSetFlowCoefficient()) {
            ((PreferenceGroup) findPreference("units")).removePreference(findPreference("flowFactor"));
        }
        ((PreferenceGroup) findPreference("general")).removePreference(findPreference("logging"));
        // Shows the version name read from the package manifest.
        findPreference("about").setSummary(getVersionName());
	}

    private String getVersionName()	{
        try	{
            return getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package fails only if the package manager cannot find it;
            // this is turned into an unchecked exception.
            throw new RuntimeException("Could not retrieve version name from manifest!", e);
        }
    }

    @SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		
		SharedPreferences shared = getPreferenceScreen().getSharedPreferences();
		
		// getMethods also returns inherited public methods such as getClass; those names match no
		// preference and are skipped by the null check in onSharedPreferenceChanged.
		for (Method m : BalancePrefs.class.getMethods()) {
			String key = m.getName();
			onSharedPreferenceChanged(shared, key);
		}
		// The listener is registered only after the initial pass, and onPause removes it.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

    @SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Static so it can run without this screen. It pushes each stored unit preference into the
	 * matching UnitManager helper.
	 */
	public static void syncUnitsWithPrefs(BalancePrefs_ prefs) {
		UnitManager man = UnitManager.inst();
		
		man.flow().switchUnit(prefs.flow().get());
		man.power().switchUnit(prefs.power().get());
		man.diff_pressure().switchUnit(prefs.diff_pressure().get());
		man.stat_pressure().switchUnit(prefs.stat_pressure().get());
		man.temperature().switchUnit(prefs.temperature().get());
		man.energy().switchUnit(prefs.energy().get());
		man.flowFactor().switchUnit(prefs.flowFactor().get());
	}

    @SuppressWarnings("deprecation")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = getPreferenceScreen().findPreference(key);
		if(pref != null) {
			// The stored string must name a LogLvl constant; Enum.valueOf throws
			// IllegalArgumentException otherwise.
			if(key.equals("logging")) {
                NativeLogging.setLogLvl(NativeLogging.LogLvl.valueOf(prefs.logging().get()));
                pref.setSummary(prefs.logging().get());
			} else {
                // A summary is set only for keys inside the units category and shows the stored
                // string. For any other key that is found, the units are still resynced.
                PreferenceCategory unitsCategory = (PreferenceCategory) getPreferenceScreen().findPreference("units");
                if (unitsCategory != null) {
                    Preference unitPref = unitsCategory.findPreference(key);
					if (unitPref != null) {
						pref.setSummary(sharedPreferences.getString(key, ""));
					}
				}
                syncUnitsWithPrefs(prefs);
			}
		}
	}

}
