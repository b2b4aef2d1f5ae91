/*
 * Declares the application-wide preferences as typed accessors with defaults: three display and
 * connection flags, one unit name per measured quantity, tag strings and a logging level.
 * BalancePrefs_ implements each method as a key with the same name as the method.
 */
package net.obmetra.balance;

import org.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import org.androidannotations.annotations.sharedpreferences.DefaultString;
import org.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * APPLICATION_DEFAULT makes BalancePrefs_ read PreferenceManager's default preferences file, so
 * these keys share that file with any preference screens using it.
 */
@SharedPref(value=SharedPref.Scope.APPLICATION_DEFAULT)
public interface BalancePrefs {

	// data settings
	
	@DefaultBoolean(false)
	boolean	autoconnect();
	
	@DefaultBoolean(false)
	boolean	show_measurement_in_navigation();
	
	@DefaultBoolean(true)
	boolean show_picture();

	// units
	// (unit list depends from UnitManager)
	
	@DefaultString("bar")
	String	diff_pressure();

	@DefaultString("kPa")
	String	stat_pressure();

	@DefaultString("l/h")
	String	flow();

	@DefaultString("°C")
	String	temperature();

	@DefaultString("Kv")
	String	flowFactor();

	@DefaultString("Watt")
	String	power();

	@DefaultString("Wh")
	String	energy();

	@DefaultString("sec")
	String	time();
	
	// tags
	
	@DefaultString("")
	String	tags();
	
	/**
	 * Like tags, lastTag defaults to the empty string until something is stored.
	 */
	@DefaultString("")
	String	lastTag();
	
	// logging level
	
	@DefaultString("DEBUG")
	String 	logging();
	
}
