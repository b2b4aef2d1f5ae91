/*
 * Lets the user pick a valve either through chained spinners (manufacturer, model, size, position,
 * flow factor) or by typing a flow factor, then posts the choice on the bus. afterViews sizes the
 * dialog and pager and fills the manufacturer spinner. From there each selection handler loads the
 * next list and reselects the value held in data, so one selection ripples down to position and
 * flow factor. data is edited in place as selections change. inputType records whether the
 * predefined or the manual page is in use and decides at Continue whether data or customData is
 * posted.
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.obmetra.balance.Bus;
import net.obmetra.balance.Method;
import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.natives.XmlHelper;
import net.obmetra.balance.ui.view.ColonTextView;
import net.obmetra.balance.ui.view.DisablableViewPager;
import net.obmetra.balance.ui.view.Holder;
import net.obmetra.balance.ui.view.OnSeekBarChangeProgressListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;

@EFragment(resName = "choose_valve")
public class ChooseValveDialogFragment extends SherlockDialogFragment {

    /**
     * Posted by onContinue with the chosen valve values and the method this dialog was opened
     * with.
     */
    public static class ValveChosenEvent {
        public final  ValveData data;
        public final Method method;
        public ValveChosenEvent(ValveData data, Method method) { this.data = data; this.method = method; }
    }

    /**
     * Posted by setPos on every position pick, so subscribers can follow the selection before
     * Continue is pressed.
     */
    public static class ValveDataChangedEvent {
        public final  ValveData data;
        public ValveDataChangedEvent(ValveData data) { this.data = data; }
    }

    @FragmentArg Method method = Method.METHOD1;
    @FragmentArg boolean noManualInput=false;
    /**
     * Edited in place by every selection handler. When its manufacturer is custom, afterViews
     * opens the manual page with its factor already filled in.
     */
    @FragmentArg ValveData data = ValveData.create();
    /**
     * Target of manual entry. It is sent instead of data whenever the manual input mode is active
     * at Continue and its text is a number.
     */
    ValveData customData = ValveData.createCustom();

    @Bean Bus bus;

    @ViewById LinearLayout choose_valve_layout;
    @ViewById View choose_valve_position_layout;

    @ViewById View manualChooser;
    @ViewById View predefinedChooser;
    @ViewById View indicator;

    @ViewById DisablableViewPager pager;

    @ViewById ColonTextView flowfactor_unit;
    @ViewById ColonTextView custom_kv;

    @ViewById(resName="choose_valve_manufacturer") Spinner man;
    @ViewById(resName="choose_valve_model") Spinner model;
    @ViewById(resName="choose_valve_size") Spinner size;
    @ViewById(resName="choose_valve_position") Spinner pos;
    @ViewById(resName="choose_valve_kv") Spinner kv;

    @ViewById(resName="choose_valve_seek_bar") SeekBar seekBar;
    @ViewById(resName="choose_valve_kv_text") EditText kvText;

    @SystemService InputMethodManager imm;

    /**
     * Keyed by Holder.Type. Each holder pairs a spinner with its string list and adapter. For
     * position and flow factor it also holds the numeric values, at the same indexes, used for
     * nearest-match selection.
     */
    HashMap<Integer, Holder<String>> holders = new HashMap<Integer, Holder<String>>();
    private static enum InputType { Auto, Manual }
    /**
     * In Auto the spinner-driven data is sent at Continue and setKv mirrors the factor into the
     * text field. In Manual the typed factor in customData is sent and the text is left alone.
     */
    InputType inputType = InputType.Auto;

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Applied on attach, so the style is in place before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Balance_Dialog);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribed from onCreate until onDestroy. bus must already be assigned here, which the
        // subclass does before calling this method.
        bus.register(this);
    }

	@Override public void onResume() {
		super.onResume();
	}

    @Override public void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    @AfterViews void afterViews() {
        if (getDialog() != null) {
            Rect displayRectangle = new Rect();
            Window window = getDialog().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            // The dialog is at least 90% of the visible frame, e.g. a frame 1000 px wide gives a
            // minimum width of 900 px.
            choose_valve_layout.setMinimumWidth((int)(displayRectangle.width() * 0.9));
        }

        // METHOD2 only hides the position row; the position spinner and seek bar are still filled
        // and still drive data.
        if(method == Method.METHOD2) choose_valve_position_layout.setVisibility(View.GONE);

        // fix view pager size and paging
        View v = getView().findViewById(R.id.predefinedChooser);
        // Measured with no constraint so that h is the natural height of the predefined page. The
        // pager then gets a fixed height, because its pages are views already in the layout.
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                , View.MeasureSpec.UNSPECIFIED);
        final int h = v.getMeasuredHeight();
        // Swiping is off; page changes come through the indicator, whose listener keeps inputType
        // in step.
        pager.setPagingEnabled(false);
        pager.getLayoutParams().height = h + 38;
        pager.setAdapter(new ValvePagerAdapter());
        ((PageIndicator)indicator).setViewPager(pager);
        ((PageIndicator)indicator).setOnPageChangeListener(pageChangeListener);
        // fill custom view
        if (data.isCustomManufacturer()) {
            kvText.setText(Utils.formatDoubleEx(data.getFactorForDisplay()));
            inputType = InputType.Manual;
            // Custom valve data opens directly on the manual page.
            pager.setCurrentItem(1);
        }
        // prepare holders
        holders.put(Holder.Type.MANUFACTURER, new Holder<String>(man));
        holders.put(Holder.Type.MODEL, new Holder<String>(model));
        holders.put(Holder.Type.SIZE, new Holder<String>(size));
        holders.put(Holder.Type.POS, new Holder<String>(pos));
        holders.put(Holder.Type.KV, new Holder<String>(kv));
        Holder<String> man = holders.get(Holder.Type.MANUFACTURER);
        // we will have to look for the manufacturer
        if (data.isAsterix()) selectManufacturer(data);
        // load manufacturers
        XmlHelper.getValveManufacturers(man.list);
        man.view.setAdapter(man.adapter);
        // set default position
        setSelection(man, (data.isAsterix() ? data.getAstericsManufacturer() : data.getManufacturer()));

        kvText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean res = false;
                // Any editor action switches to manual mode, even when the text does not parse.
                // The keyboard closes only on Done with a valid number.
                inputType = InputType.Manual;
                if (actionId == EditorInfo.IME_ACTION_DONE && setCustomKvFromEdit(kvText.getText())) {
                    imm.hideSoftInputFromWindow(kvText.getWindowToken(), 0);
                    res = true;
                }
                return res;
            }
        });

        // Puts the current flow-factor unit into both labels' text.
        custom_kv.setText(UnitManager.replaceUnitInText(custom_kv.getText().toString(),
                         UnitManager.inst().flowFactor()));

        flowfactor_unit.setText(UnitManager.replaceUnitInText(flowfactor_unit.getText().toString(),
                         UnitManager.inst().flowFactor()));

        // When the fragment is embedded rather than shown as a dialog, it gets the logo
        // background.
        if (!getShowsDialog()) getView().setBackgroundResource(R.drawable.background_logo);
        Log.w("DEBUG", data.toString());
    }

    // finds the manufacturer that offers the model of the given data; a model that none offers
    // leaves the asterisk manufacturer unset
    public static void selectManufacturer(ValveData data) {
        List<String> manufacturers = new ArrayList<String>();
        List<String> models = new ArrayList<String>();
        boolean found = false;

        // Scans manufacturers in list order and stops at the first one offering data's model, so a
        // model sold by two manufacturers resolves to the earlier one. The found flag carries the
        // stop out of both loops, leaving manufacturer indexing the match.
        XmlHelper.getValveManufacturers(manufacturers);

        int manufacturer = 0;
        for (manufacturer = 0; manufacturer < manufacturers.size(); manufacturer++) {
            XmlHelper.getValveModels(manufacturers.get(manufacturer), models);

            int model = 0;
            for (model = 0; model < models.size(); model++) {
                if (models.get(model).equals(data.getModel())) {
                    found = true;
                    break;
                }
                if (found) break;
            }
            if (found) break;
        }
        if (found) data.setAstericsManufacturer(manufacturers.get(manufacturer));
    }

    /**
     * Parses with Double.valueOf: "2.5" stores 2.5 through setFactorFromDisplay and returns true.
     * Text such as "" or "2,5" throws, returns false and leaves customData unchanged.
     */
    private boolean setCustomKvFromEdit(Editable s) {
        boolean res = false;
        try {
            customData.setFactorFromDisplay(Double.valueOf(s.toString()));
            res = true;
        } catch(NumberFormatException ex) {
            // ignored.
        }
        return res;
    }

    private void setSelection(Holder<String> holder, String value) {
        // Exact match only. A value not in the list leaves the spinner's current selection, and so
        // the rest of the chain, as it was.
        int idx = holder.list.indexOf(value);
        if (idx != -1 ) holder.view.setSelection(idx);
    }

    // this one selects the entry nearest to the given double value
    private int setSelection(Holder<String> holder, Double value) {
        // Picks the index of the closest value, keeping the earlier index on ties. With doubles
        // [0.5, 1.0, 1.5] and value 1.2, the differences 0.7, 0.2 and 0.3 select index 1. An empty
        // list still selects 0.
        int idx = 0;
        for(int i = 1; i < holder.doubles.size(); i++) {
            if (Math.abs(value - holder.doubles.get(idx)) > Math.abs(value - holder.doubles.get(i))) idx = i;
        }
        holder.view.setSelection(idx);
        return idx;
    }

    // Receivers and handlers

    @ItemSelect(resName="choose_valve_manufacturer") void setManufacturer(boolean selected, int pos) {
        // onNothingSelected passes -1, which equals INVALID_POSITION, so a cleared selection
        // changes nothing.
        if (pos != AdapterView.INVALID_POSITION) {
            Holder<String> model = holders.get(Holder.Type.MODEL);
            String key = holders.get(Holder.Type.MANUFACTURER).list.get(pos);
            // Writes to the manufacturer field that setModel later reads for the same asterisk
            // state.
            if (!data.isAsterix()) data.setManufacturer(key);
            else data.setAstericsManufacturer(key);
            // Detached so the seek bar cannot call setPos against the old lists; setSize attaches
            // it again.
            seekBar.setOnSeekBarChangeListener(null);
            XmlHelper.getValveModels(key, model.list);
            model.adapter.notifyDataSetChanged();
            model.view.setAdapter(model.adapter);
            // Reselects the previous model if this manufacturer offers it; the spinner's selection
            // then drives setModel.
            setSelection(model, data.getModel());
            model.view.setEnabled(true);
        }
    }

    @ItemSelect(resName="choose_valve_model") void setModel(boolean selected, int pos) {
        if (pos != AdapterView.INVALID_POSITION) {
            Holder<String> size = holders.get(Holder.Type.SIZE);
            data.setModel(holders.get(Holder.Type.MODEL).list.get(pos));
            XmlHelper.getValveSizes(data.isAsterix() ? data.getAstericsManufacturer() : data.getManufacturer(),
                    data.getModel(), size.list);
            seekBar.setOnSeekBarChangeListener(null);
            size.adapter.notifyDataSetChanged();
            size.view.setAdapter(size.adapter);
            setSelection(size, data.getSize());
            size.view.setEnabled(true);
        }
    }

    @ItemSelect(resName="choose_valve_size") void setSize(boolean selected, int idx) {
        if (idx != AdapterView.INVALID_POSITION) {
            Holder<String> pos = holders.get(Holder.Type.POS);
            Holder<String> kv = holders.get(Holder.Type.KV);
            data.setSize(holders.get(Holder.Type.SIZE).list.get(idx));
            // Must follow setSize so that getPosData and getKvData describe the new size before
            // they are copied into the holders.
            data.initialize();
            setup(data.getPosData(), pos, "%.2f");
            setup(data.getKvData(), kv, "%.2f");
            seekBar.setOnSeekBarChangeListener(null);
            // Progress runs 0..n-1 so it can be used directly as a position index, e.g. 11
            // positions give max 10.
            seekBar.setMax(data.getPosData().length - 1);
            seekBar.setOnSeekBarChangeListener(progressListener);
            pos.adapter.notifyDataSetChanged();
            pos.view.setAdapter(pos.adapter);
            // Keeps the opening closest to the previous one rather than resetting it to the first
            // entry.
            int position = setSelection(pos, data.getPosition());
            pos.view.setEnabled(true);
            // Called directly with the matched index, so data's factor and the text field follow
            // the new size even if the spinner reports no change.
            setKv(true, position);
            kv.adapter.notifyDataSetChanged();
            kv.view.setAdapter(kv.adapter);
            kv.view.setEnabled(true);
        }
    }

    @ItemSelect(resName="choose_valve_position") void setPos(boolean selected, int idx) {
        if (idx != AdapterView.INVALID_POSITION) {
            Holder<String> pos = holders.get(Holder.Type.POS);
            Holder<String> kv = holders.get(Holder.Type.KV);
            // Position and flow-factor lists are parallel, so the same index selects the matching
            // factor.
            data.setPosition(pos.doubles.get(idx));
            kv.view.setSelection(idx);
            // Detached while progress is set so the seek bar does not call back into setPos.
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setProgress(idx);
            seekBar.setOnSeekBarChangeListener(progressListener);
            bus.post(new ValveDataChangedEvent(data));
        }
    }

    @ItemSelect(resName="choose_valve_kv") void setKv(boolean selected, int idx) {
        if (idx != AdapterView.INVALID_POSITION) {
            Holder<String> pos = holders.get(Holder.Type.POS);
            Holder<String> kv = holders.get(Holder.Type.KV);
            data.setFactorFromDisplay(kv.doubles.get(idx));
            if(inputType == InputType.Auto) kvText.setText(Utils.formatDouble2((data.getFactorForDisplay())));
            // Moves the position spinner to the same index; its handler, setPos, then updates data
            // and the seek bar.
            pos.view.setSelection(idx);
        }
    }

    @Click(resName="choose_valve_btn_continue") void onContinue() {
        ValveData dataToSend = data;
        if(inputType != InputType.Auto) {
            // Here we use data in custom input method. Text that is no number sends nothing and
            // keeps the dialog open.
            if (!setCustomKvFromEdit(kvText.getText())) return;
            dataToSend = customData;
        }
        try {
            // An exception thrown while posting is printed, and the dialog still closes.
            bus.post(new ValveChosenEvent(dataToSend, method));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Embedded use keeps the fragment on screen after Continue.
        if (getShowsDialog()) dismiss();
    }

    // Seek bar progress listener and result handler.
    OnSeekBarChangeProgressListener progressListener = new OnSeekBarChangeProgressListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // A drag by the user returns to auto mode; progress set in code keeps the current
            // mode.
            if(fromUser) inputType = InputType.Auto;
            setPos(true, progress);
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override public void onPageSelected(int position) {
            switch (position) {
                case 0:
                    inputType = InputType.Auto;
                    break;
                case 1:
                    inputType = InputType.Manual;
                    break;
            }
        }
    };

    class ValvePagerAdapter extends PagerAdapter {
        @Override public int getCount() {
            // With noManualInput only the predefined page exists, so the manual page cannot be
            // reached.
            return noManualInput ? 1 : 2;
        }

        /**
         * Returns views that already exist in the fragment layout instead of inflating new ones: 0
         * is the predefined page, 1 the manual one. The returned view is also the page key, which
         * isViewFromObject compares by identity.
         */
        @Override public Object instantiateItem(View collection, int position) {

            int resId = 0;
            switch (position) {
                case 0:
                    resId = R.id.predefinedChooser;
                    break;
                case 1:
                    resId = R.id.manualChooser;
                    break;
            }

            return getView().findViewById(resId);
        }

        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.valves);
                    break;
                case 1:
                    title = getString(R.string.manual_input);
                    break;
            }
            return title;
        }
    }

    /**
     * Refills both lists in step from the array. list holds the formatted text the spinner shows;
     * doubles holds the raw values used for nearest match and for writing into data.
     */
    void setup(double[] original, Holder<String> holder, String format) {
        holder.list.clear();
        holder.doubles.clear();
        for(double d : original) {
            holder.list.add(Utils.formatDouble(d, format));
            holder.doubles.add(d);
        }
    }
}
