/*
 * Appends a colon to text set through setText(CharSequence, BufferType), which TextView's other
 * setText overloads also reach, so "Size" shows as "Size:".
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ColonTextView extends TextView {
    private static final String COLON = ":";

    public ColonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ColonTextView(Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text + COLON, type);
    }
}
