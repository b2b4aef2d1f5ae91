/*
 * Lays out one image button per visible menu item in the given list, each with an equal share of
 * the bar's width. A button click is forwarded to the hosting activity's onOptionsItemSelected
 * with that item. setItems stores the list and rebuilds, and update rebuilds from the stored list,
 * so setItems must be called first.
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import net.obmetra.balance.R;

public class BottomMenuBar extends LinearLayout {
    private List<MenuItem> items;

    public BottomMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItems(List<MenuItem> items) {
        this.items = items;
        update();
    }

    public void update(){
        // The context must be a SherlockFragmentActivity, or this cast throws.
        final SherlockFragmentActivity act = (SherlockFragmentActivity) getContext();
        removeAllViews();
        for (final MenuItem item: items) {
            // Hidden items get no button, so calling update after a visibility change brings the
            // bar in line with it.
            if (item.isVisible()) {
                ImageButton b = new ImageButton(getContext());
                b.setImageDrawable(item.getIcon());
                b.setId(item.getItemId());
                b.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        act.onOptionsItemSelected(item);
                    }
                });
                // Zero width with weight 1 splits the width evenly, so four visible items each get
                // a quarter.
                LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.weight = 1.0f;
                b.setLayoutParams(lp);
                b.setBackgroundResource(R.drawable.bottombar_button);
                addView(b);
            }        }
    }
}
