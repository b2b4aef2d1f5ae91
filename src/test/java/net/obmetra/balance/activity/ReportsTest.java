/*
 * Tests for the reports list. One test holds back the background load while the screen is stopped
 * and checks that it runs again when the screen returns. The other checks the action mode that
 * checked items open: open and send for one report, delete with confirmation for several. Report
 * files are written under ValveData/Reports first. The tests then poll through DeviceHost.await,
 * because the list fills in asynchronously.
 */
package net.obmetra.balance.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/** The menu of the action mode that a checked report opens. */
	static Menu actionMenu(View v) {
		// Matches by the parent's simple class name, because the contextual bar's class is not
		// referenced directly. The first match in depth-first order wins.
		if (v instanceof ActionMenuView && v.getParent().getClass().getSimpleName().equals("ActionBarContextView"))
			return ((ActionMenuView) v).getMenu();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Menu m = actionMenu(((ViewGroup) v).getChildAt(i));
			if (m != null)
				return m;
		}
		return null;
	}

	static Intent chosen(Reports_ r) {
		// Open and send start a chooser, and the real intent is carried in its EXTRA_INTENT.
		return shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void loadStoppedWhileAwayRunsOnReturn() throws Exception {
		DeviceHost.attach();
		SetValueTest.write("Reports/a.xls", "x");
		List<Runnable> held = new ArrayList<Runnable>();
		// Queues the AsyncTask work instead of running it, so exactly one load is pending when
		// setup ends.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<Reports_> c = Robolectric.buildActivity(Reports_.class).setup();
		assertEquals(1, held.size());
		c.pause().stop();
		// From now on tasks run inline. The held task never runs, so the list fills only if
		// restart and resume start a new load.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		c.restart().resume();
		final ListView l = (ListView) c.get().findViewById(android.R.id.list);
		DeviceHost.await(() -> l.getAdapter() != null && l.getAdapter().getCount() == 1, 5000);
	}

	@Test
	public void openSendDelete() throws Exception {
		DeviceHost.attach();
		SetValueTest.write("Reports/a.xls", "x");
		SetValueTest.write("Reports/b.xls", "y");
		final Reports_ r = Robolectric.buildActivity(Reports_.class).setup().get();
		final ListView l = (ListView) r.findViewById(android.R.id.list);
		DeviceHost.await(() -> l.getAdapter() != null && l.getAdapter().getCount() == 2, 5000);
		String first = ((File) l.getAdapter().getItem(0)).getName();
		// Clicking an item checks it and opens the action mode whose menu is looked up next.
		l.performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		Menu menu = actionMenu(r.getWindow().getDecorView());
		menu.performIdentifierAction(R.id.rep_open_action, 0);
		Intent open = chosen(r);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.ms-excel", open.getType());
		assertTrue(open.getData().getPath().endsWith(first));
		menu.performIdentifierAction(R.id.rep_send_action, 0);
		// With one item checked, send attaches exactly one file.
		assertEquals(1, chosen(r).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		l.performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		menu = actionMenu(r.getWindow().getDecorView());
		// With two items checked, open is missing or hidden, while delete still works.
		assertFalse(menu.findItem(R.id.rep_open_action) != null && menu.findItem(R.id.rep_open_action).isVisible());
		menu.performIdentifierAction(R.id.rep_delete_action, 0);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The confirmation lists both names in either order, since the checked set has no fixed
		// order.
		assertTrue(shadowOf(ask).getMessage().toString().matches("Delete (a.xls, b.xls|b.xls, a.xls)\\?"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the result dialog that replaces the confirmation and for the list to become
		// empty.
		DeviceHost.await(() -> ShadowAlertDialog.getLatestDialog() != ask && l.getAdapter().getCount() == 0, 5000);
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().endsWith(" deleted."));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "ValveData/Reports/a.xls").exists());
	}
}
