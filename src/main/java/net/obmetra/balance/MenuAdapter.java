package net.obmetra.balance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import net.obmetra.balance.activity.base.NavigatableFragmentActivity;

/**
 * Lists the items of one or more menu resources as spinner rows, each row showing the item title.
 */
public class MenuAdapter extends BaseAdapter {

	Context context;
	LayoutInflater layoutInflater;
	Menu menu;

	private int dropdownId;
	private int spinnerViewId;

	// === Constructors ===

	public MenuAdapter(Context context, int menuId, int viewLayout) {
		init(context, new int[] { menuId }, viewLayout, 0);
	}

	public MenuAdapter(Context context, int[] menuIds, int viewLayout) {
		init(context, menuIds, viewLayout, 0);
	}

	private void init(Context ctx, int[] menuIds, final int viewLayoutId, int menuFieldId) {
		context = ctx;
		menu = new MenuBuilder(context);
		Object inflater = null;
		// Only NavigatableFragmentActivity supplies the inflater; any other context throws.
		if (ctx instanceof NavigatableFragmentActivity) {
			// FIXME use NavigatableActivity (or 2 types)
			inflater = ((NavigatableFragmentActivity) ctx).getSupportMenuInflater();
		} else //
		if (inflater == null) {
			throw new IllegalArgumentException("Context does not have getSupportMenuInflater");
		}
		MenuInflater menuInflater = (MenuInflater) inflater;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Menus are inflated in array order into one menu, so row positions follow that order.
		for (int menuId : menuIds) {
			menuInflater.inflate(menuId, menu);
		}
		// Both views start with the same layout; setDropdownView changes only the dropdown one.
		dropdownId = viewLayoutId;
		spinnerViewId = viewLayoutId;
	}

	// === Base implementation ========================

	@Override
	public int getCount() {
		return menu.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return menu.getItem(position);
	}

	/**
	 * Get menu item by itemId
	 * 
	 * @param itemId
	 *            Item id
	 * 
	 * @return Menu item
	 */
	public MenuItem getItemById(int itemId) {
		return this.getItem(getPosById(itemId));
	}

	@Override
	public long getItemId(int position) {
		return menu.getItem(position).getItemId();
	}

	/**
	 * Get menu item position by itemId
	 * 
	 * @param itemId
	 *            Item id
	 * 
	 * @return Literal position - not itemId, or -1 if not found
	 */
	public int getPosById(long itemId) {
		int pos = -1;
		// Linear scan; the first item with a matching id wins.
		for (int i = 0; i < getCount(); i++) {
			if (getItemId(i) == itemId) {
				pos = i;
				break;
			}
		}
		return pos;
	}

	/**
	 * Sets the layout resource to create the drop down views.
	 * 
	 * @param newId
	 *            the layout resource defining the drop down views
	 * 
	 * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
	 */
	void setDropdownView(int newId) {
		dropdownId = newId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, spinnerViewId);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, dropdownId);
	}

	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
		View view;
		TextView text;

		// A reused view is assumed to come from the same layout resource.
		if (convertView == null) {
			view = layoutInflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		view.setEnabled(getItem(position).isEnabled());

		// populate text

		try {
			// Layouts without android.R.id.text1 are allowed; the exception is swallowed and the
			// row stays untitled.
			text = (TextView) view.findViewById(android.R.id.text1);
			text.setText(getItem(position).getTitle());
		} catch (Exception e) {
			// layout without a text field
		}

		return view;
	}

}
