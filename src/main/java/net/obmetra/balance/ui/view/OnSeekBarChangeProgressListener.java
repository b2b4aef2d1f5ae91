/*
 * Supplies empty start and stop tracking handlers, so subclasses only need onProgressChanged.
 */
package net.obmetra.balance.ui.view;

import android.widget.SeekBar;

public abstract class OnSeekBarChangeProgressListener implements android.widget.SeekBar.OnSeekBarChangeListener{

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
}
