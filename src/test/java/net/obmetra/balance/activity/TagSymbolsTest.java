/*
 * Robolectric test of the tag list screen: two tags are added through the input dialog, the first
 * is renamed by tapping it and the second deleted with the neutral button. The final check loads
 * tags through TagsHelper the way the save dialog does, so changes made on this screen must reach
 * what that dialog offers.
 */
package net.obmetra.balance.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import net.obmetra.balance.DeviceHost;
import net.obmetra.balance.R;
import net.obmetra.balance.TagsHelper;
import net.obmetra.balance.TagsHelper_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TagSymbolsTest {

	static void answer(String text, int button) {
		// Acts on the most recently shown dialog, so it must be called right after the action that
		// opens one.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (text != null)
			((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(button).performClick();
		// Idles so work posted by the button handler updates the list before the caller checks it.
		ShadowLooper.idleMainLooper();
	}

	/** The tags as the save dialog loads them. */
	static List<String> offered(TagSymbols_ a) {
		TagsHelper t = TagsHelper_.getInstance_(a);
		// init is called with an adapter over the current tags before reading them back, as the
		// save dialog does.
		t.init(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, t.getAll()));
		return t.getAll();
	}

	@Test
	public void addRenameDelete() throws Exception {
		DeviceHost.attach();
		TagSymbols_ a = Robolectric.buildActivity(TagSymbols_.class).setup().get();
		ListView l = (ListView) a.findViewById(R.id.tag_list);
		for (String tag : new String[] { "Boiler", "Roof" }) {
			shadowOf(a).clickMenuItem(R.id.tag_add);
			answer(tag, DialogInterface.BUTTON_POSITIVE);
		}
		assertEquals(2, l.getAdapter().getCount());
		// Tapping row 0 ("Boiler") opens the dialog that renames it.
		l.performItemClick(null, 0, 0);
		answer("Cellar", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Cellar", l.getAdapter().getItem(0));
		// Row 1 is "Roof"; the neutral button deletes it, leaving one entry.
		l.performItemClick(null, 1, 1);
		answer(null, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, l.getAdapter().getCount());
		assertEquals(Arrays.asList("Cellar"), offered(a));
	}
}
