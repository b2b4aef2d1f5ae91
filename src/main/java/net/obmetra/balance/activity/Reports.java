/*
 * Screen hosting ReportsFragment as its whole content, with the action bar navigation list turned
 * on.
 */
package net.obmetra.balance.activity;

import android.os.Bundle;

import net.obmetra.balance.activity.base.NavigatableFragmentActivity;
import net.obmetra.balance.ui.fragments.ReportsFragment_;

import org.androidannotations.annotations.EActivity;

/**
 * The Excel reports in ValveData/Reports: open, send and delete.
 */
@EActivity
public class Reports extends NavigatableFragmentActivity {

	Reports() {
		init(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation; after recreation the fragment manager restores the fragment, and
		// replacing it would reset it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, ReportsFragment_.builder().build()).commit();
		}
	}
}
