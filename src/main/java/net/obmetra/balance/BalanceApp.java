/*
 * Application subclass that only adds platform startup via super.onCreate.
 */
package net.obmetra.balance;

import android.app.Application;

public class BalanceApp extends Application {
	
	@Override
	public final void onCreate() {
	    
		super.onCreate();

	}

}
