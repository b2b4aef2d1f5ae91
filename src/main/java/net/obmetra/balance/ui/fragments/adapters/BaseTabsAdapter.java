/*
 * Adds tabs that carry only a title to ImageTabsAdapter, passing 0 as the base add's third
 * argument; add returns this so calls can be chained.
 */
package net.obmetra.balance.ui.fragments.adapters;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Pager tabs with a title only.
 */
public class BaseTabsAdapter extends ImageTabsAdapter {

    public BaseTabsAdapter(FragmentManager fm, Resources res) {
        super(fm, res);
    }

    public BaseTabsAdapter add(Fragment f, int titleResId) {
        add(f, titleResId, 0);
        return this;
    }
}
