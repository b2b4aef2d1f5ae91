/*
 * Shows its label as "text, unit:" and keeps the bare label and buffer type in fields, so the unit
 * can change later without resetting the label. With label "Flow" and unit "l/h" it reads "Flow,
 * l/h:", and before any unit is set the unit shows as "--".
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnitTextView extends TextView {
    private static final String COMMA = ", ";
    private static final String COLON = ":";
    String text;
    String unit = "--";
    BufferType type = BufferType.NORMAL;

    public UnitTextView(Context context) {
        super(context);
        // As below: redraws the label with the unit the field initialisers set.
        setText(text, type);
    }

    public UnitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(text, type);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // The stored text is the bare label, not the shown string, so setUnitText rebuilds from it
        // instead of adding a second suffix.
        this.text = text.toString();
        this.type = type;
        super.setText(this.text + COMMA + unit + COLON, type);
    }

    /**
     * Replaces only the unit and redraws with the stored label and type.
     */
    public void setUnitText(String unit) {
        this.unit = unit;
        setText(text, type);
    }
}
