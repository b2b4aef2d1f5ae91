/*
 * Starts the app for a visual check. A host device is attached, the main activity is started and
 * laid out at 480×800, and it is drawn with native graphics into target/main.png. Every visible
 * non-empty text found by a recursive walk of the views is then printed. The run passes only if
 * the sensor selection prompt is among the printed texts.
 */
package net.obmetra.balance;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.activity.AndroidBalanceActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: the host's part, the main screen, target/main.png and the screen's
 * visible texts on standard output.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Depth first. A view that is not VISIBLE stops the walk for its whole subtree. Buttons count
	 * too, because they extend TextView.
	 */
	static void texts(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		}
	}

	@Test
	public void start() throws Exception {
		DeviceHost.attach();
		AndroidBalanceActivity_ a = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		ShadowLooper.idleMainLooper();
		View root = a.getWindow().getDecorView();
		// The decor view is measured and laid out by hand at an exact 480×800, so the bitmap below
		// has a fixed size with nothing left unmeasured.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The path is relative to the working directory, so the target folder must exist there.
		try (FileOutputStream o = new FileOutputStream("target/main.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		List<String> shown = new ArrayList<String>();
		texts(root, shown);
		for (String s : shown) System.out.println(s);
		assertTrue(shown.contains(a.getString(R.string.select_sensor)));
	}
}
