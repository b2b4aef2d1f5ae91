/*
 * Fills a vertical block of valve labels from a ValveData: manufacturer, model, size, position and
 * flow factor. When there is no data or the manufacturer is custom, each of the five fields shows
 * the placeholder string instead. Each showData call also rewrites the flow factor unit label with
 * UnitManager's current flow factor unit, unless isForDynamic is set. The TextView fields are
 * bound by ValveDescription_ after it inflates the layout, so showData relies on that having
 * happened.
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obmetra.balance.R;
import net.obmetra.balance.UnitManager;
import net.obmetra.balance.Utils;
import net.obmetra.balance.natives.ValveData;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.valve_description)
public class ValveDescription extends LinearLayout {

    @ViewById
    TextView valveDescManufacturer;
    @ViewById
    TextView valveDescModel;
    @ViewById
    TextView valveDescSize;
    @ViewById
    TextView valveDescPos;
    @ViewById
    TextView valveDescKv;
    @ViewById
    ColonTextView valveFlowfactorUnit;

    public ValveDescription(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void showData(ValveData data) {
        if (data == null || data.isCustomManufacturer()) {
            valveDescManufacturer.setText(R.string.__);
            valveDescModel.setText(R.string.__);
            valveDescSize.setText(R.string.__);
            valveDescPos.setText(R.string.__);
            valveDescKv.setText(R.string.__);
        } else {
            valveDescManufacturer.setText(data.getManufacturer());
            valveDescModel.setText(data.getModel());
            valveDescSize.setText(data.getSize());
            valveDescPos.setText(Utils.formatDouble1(data.getPosition()));
            valveDescKv.setText(Utils.formatDouble1(data.getFactorForDisplay()));
        }
        updateFlowRateUnit();
    }

    /**
     * Passes the label's current text and the current flow factor unit to
     * UnitManager.replaceUnitInText and shows the result.
     */
    private void updateFlowRateUnit() {
        if (!isForDynamic)
            valveFlowfactorUnit.setText(UnitManager.replaceUnitInText(valveFlowfactorUnit.getText().toString(), UnitManager.inst().flowFactor()));
    }

    /**
     * Defaults to false. Set it before showData to leave the flow factor unit label unchanged.
     */
    public boolean isForDynamic;

}
