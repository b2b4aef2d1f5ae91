/*
 * Backs a paged tab strip that shows an icon on each tab. Each fragment and its title go into one
 * list, and the icon resource ids go into a second list. Both lists are filled together by add, so
 * index i in each refers to the same page. add returns the adapter so that pages can be chained.
 * The title-resource overload resolves the string through the Resources given to the constructor.
 */
package net.obmetra.balance.ui.fragments.adapters;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Pair;

import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class ImageTabsAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

    private List<Integer> iconResList = new ArrayList<Integer>();

    protected List<Pair<Fragment, String>> fragments = new ArrayList<Pair<Fragment, String>>();

    protected final Resources resourses;

    public ImageTabsAdapter(FragmentManager fm, Resources res) {
        super(fm);
        resourses = res;
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0..getCount()-1 throws IndexOutOfBoundsException from the list.
        return fragments.get(position).first;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return fragments.get(position).second;
    }

    /**
     * Appends to both lists in one call, which keeps the page index and the icon index aligned.
     */
    public ImageTabsAdapter add(Fragment f, String title, int iconResId) {
        fragments.add(new Pair<Fragment, String>(f, title));
        iconResList.add(iconResId);
        return this;
    }

    public ImageTabsAdapter add(Fragment f, int titleResId, int iconResId) {
        return add(f, resourses.getString(titleResId), iconResId);
    }

    @Override
    public int getIconResId(int index) {
        // Uses the same index as getItem. This is correct only because every page is added through
        // add.
        return iconResList.get(index);
    }

}
