package net.obmetra.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.obmetra.balance.activity.AndroidBalanceActivity_;
import net.obmetra.balance.service.FixIdService_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void mainScreenStarts() throws Exception {
		DeviceHost.attach();
		AndroidBalanceActivity_ a = Robolectric.buildActivity(AndroidBalanceActivity_.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertNotNull(a.findViewById(R.id.main_btn_measurement1));
		boolean fixIdStarted = false;
		for (Intent started; (started = shadowOf(a).getNextStartedService()) != null;) {
			fixIdStarted |= FixIdService_.class.getName().equals(started.getComponent().getClassName());
		}
		assertTrue(fixIdStarted);
		assertNotNull(a.getService());
	}
}
