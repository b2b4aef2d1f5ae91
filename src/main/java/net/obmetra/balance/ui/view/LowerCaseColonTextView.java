/*
 * Lower-cases text in the default locale before ColonTextView adds its colon, so "Size" shows as
 * "size:".
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class LowerCaseColonTextView extends ColonTextView {
    public LowerCaseColonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LowerCaseColonTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LowerCaseColonTextView(Context context) {
        super(context);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text.toString().toLowerCase(), type);
    }
}
