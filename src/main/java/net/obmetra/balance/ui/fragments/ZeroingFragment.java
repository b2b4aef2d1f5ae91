/*
 * Runs the zeroing step and reports its outcome on the bus as a ZeroingFinishedEvent. The continue
 * button acts on the current state. Before any sensor data arrives it posts RESULT_OK at once. On
 * the first press after sensor data it starts zeroing by posting RequestAverageOpenValueEvent and
 * arming a five-second failure timer. Once finished it posts the stored event. Zeroing ends
 * through onZeroingEnd, either from the open-value broadcast (RESULT_OK) or from the timer
 * (RESULT_CANCELED). That call sets doFinish and replaces the event. The fragment listens on the
 * bus only between onResume and onPause.
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Bus;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.service.MeasurementData;
import net.obmetra.balance.service.SensorDataReciever;
import net.obmetra.balance.service.SensorReciever;
import net.obmetra.balance.ui.view.ValveDescription;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(resName = "zeroing")
public class ZeroingFragment extends BaseSensorFragment {

    @ViewById(resName = "zeroing_btn_continue")
    Button btnContinue;

    @ViewById(resName = "zeroing_progress")
    ProgressBar progressBar;

    @ViewById(resName = "zeroing_text_message")
    TextView message;

    @FragmentArg
    Method method = Method.METHOD1;

    @FragmentArg
    ValveData data;

    @ViewById
    ValveDescription valve_desc;

    @ViewById
    ImageView zeroingBypassHandle;

    @Bean
    Bus bus;

    /**
     * Set only by onZeroingEnd. It makes later button presses post the stored event, and it makes
     * a pending failure timer do nothing.
     */
    boolean doFinish = false;

    /**
     * Holds result 0 until onZeroingEnd replaces it with the real outcome.
     */
    ZeroingFinishedEvent event = new ZeroingFinishedEvent(0);

    @Pref
    BalancePrefs_ prefs;

    private static final long INTERVAL_TIMEOUT = 5 * 1000; // 5 seconds

    private boolean connected = false;

    @AfterViews
    void afterViews() {
        // Cleared on each view creation, so the first sensor sample afterwards starts the handle
        // animation again. Until that sample arrives, the button acts as a skip.
        isSensorConnected = false;
        registerReciever(dataReceiver);
        registerReciever(openReciever);
        btnContinue.setEnabled(true);
        // A value passed to setConnected before the views were injected is applied here.
        if (connected) {
            btnContinue.setText(R.string.continue2);
        } else {
            btnContinue.setText(R.string.skip);
        }
        // Shows the valve from the fragment argument, and each sensor sample later replaces it
        // with the measured valve.
        valve_desc.showData(data);
        if (method == Method.METHOD3) {
            valve_desc.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Bus events posted while the fragment is paused are not delivered to it.
    	bus.register(this);
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	bus.unregister(this);
    }

    @Click(resName = "zeroing_btn_continue")
    void onStartZeroing() {
    	// With no sensor data yet, the press skips zeroing and reports success straight away.
    	if (!isSensorConnected) {
    		bus.post(new ZeroingFinishedEvent(Activity.RESULT_OK));
    	} else if (!doFinish) {
            btnContinue.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            message.setText(R.string.zeroing_progress);
            // The timer is armed before the request is posted, so a reply that never comes still
            // ends in failure after INTERVAL_TIMEOUT.
            onFailDelayed();
            bus.post(new RequestAverageOpenValueEvent());
        } else {
        	// Re-posts the outcome recorded by onZeroingEnd, so pressing again repeats the same
        	// result.
        	bus.post(event);
        }
    }
    
    /**
     * Runs on the UI thread 5000 ms after it is called. If the open-value broadcast arrives first,
     * say at 2 s, doFinish is already true, and the RESULT_OK outcome stays in place.
     */
    @UiThread(delay = INTERVAL_TIMEOUT)
    void onFailDelayed() {
    	if (!doFinish) onZeroingEnd(R.string.zeroing_failed, Activity.RESULT_CANCELED);
    }
    
    /**
     * Shared end path for both success and timeout. It shows the button again, plays the closing
     * handle animation and records the result for the next press.
     */
    private void onZeroingEnd(int text, int result) {
    	btnContinue.setVisibility(View.VISIBLE);
        message.setText(text);
        progressBar.setVisibility(View.INVISIBLE);
        zeroingBypassHandle.setBackgroundResource(R.drawable.bypass_handle_close);
        // The cast requires bypass_handle_close to be an animation-list drawable.
        AnimationDrawable frameAnimation = (AnimationDrawable) zeroingBypassHandle.getBackground();
        frameAnimation.start();
        doFinish = true;
        event = new ZeroingFinishedEvent(result);
    }

    boolean isSensorConnected;
    SensorDataReciever dataReceiver = new SensorDataReciever() {
        @Override
        protected void onSensorData(final MeasurementData data) {
            // Only the first sample enables the button and starts the handle animation, so the
            // animation is not restarted on every sample.
            if (!isSensorConnected) {
                btnContinue.setEnabled(true);
                isSensorConnected = true;

                // The animation start is queued on the handle view's message queue instead of
                // being called inline.
                zeroingBypassHandle.post(new Runnable() {
                    @Override
                    public void run() {
                        AnimationDrawable frameAnimation = (AnimationDrawable) zeroingBypassHandle.getBackground();
                        frameAnimation.start();
                    }
                });
            }
            // Runs for every sample. The measured valve overrides the one shown from the argument.
            btnContinue.setText(R.string.continue2);
            valve_desc.showData(data.valve);
        }

    };

    /**
     * Receives the open-value broadcast. It ends zeroing as a success and stores a preference so
     * the measurement shows in navigation.
     */
    SensorReciever openReciever = new SensorReciever("net.obmetra.balance.action.OPENVALUE") {
        @Override
        protected void onAction(Intent intent) {
            onZeroingEnd(R.string.zeroing_finished, Activity.RESULT_OK);
            prefs.show_measurement_in_navigation().put(true);
        }

    };

    /**
     * Carries no data. Only its type asks the receiver for the average open value.
     */
    public static class RequestAverageOpenValueEvent {
    }

    /**
     * The result is an Activity result code: RESULT_OK or RESULT_CANCELED.
     */
    public static class ZeroingFinishedEvent {
        public final int result;

        ZeroingFinishedEvent(int result) {
            this.result = result;
        }
    }
    
    /**
     * Before the views are injected the state is only stored; afterViews applies it.
     */
    public void setConnected(boolean connected) {
    	this.connected = connected;
    	if (btnContinue == null) return;
    	if (connected) {
            btnContinue.setText(R.string.continue2);
        } else {
            btnContinue.setText(R.string.skip);
        }
    }

}
