/*
 * Lists the tags held by TagsHelper and edits them through dialogs. The options menu's add item
 * asks for a new name, and tapping a row offers rename, delete or cancel for that row. The list's
 * adapter is built from tags.getAll() once the views exist and is then handed to tags.init, and
 * every edit goes through the helper.
 */
package net.obmetra.balance.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import net.obmetra.balance.R;
import net.obmetra.balance.TagsHelper;
import net.obmetra.balance.activity.base.NavigatableFragmentActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

/**
 * The tags that the save dialog offers: add, rename and delete.
 */
@EActivity(R.layout.tag_symbols)
@OptionsMenu(R.menu.tag_symbols)
public class TagSymbols extends NavigatableFragmentActivity {

	@Bean TagsHelper tags;

	@ViewById ListView tag_list;

	/**
	 * init(true) must run before onCreate, which reads the flag to create the navigation helper.
	 */
	TagSymbols() {
		init(true);
	}

	@AfterViews
	void afterViews() {
		// Needs tag_list, so this runs only after the views are bound.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tags.getAll());
		tag_list.setAdapter(adapter);
		tags.init(adapter);
	}

	@OptionsItem(R.id.tag_add)
	void onAdd() {
		// The field is final so the OK listener can read it when the button is pressed; the text
		// goes to tags.add as typed, with no check here for empty or repeated names.
		final EditText text = new EditText(this);
		new AlertDialog.Builder(this).setTitle(R.string.tag_add).setView(text)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tags.add(text.getText().toString());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	@ItemClick(R.id.tag_list)
	void onTagClick(final int pos) {
		final EditText text = new EditText(this);
		text.setText(tags.get(pos));
		new AlertDialog.Builder(this).setTitle(R.string.tag_edit).setView(text)
				.setPositiveButton(R.string.tag_rename, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tags.set(pos, text.getText().toString());
					}
				}).setNeutralButton(R.string.tag_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tags.remove(pos);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}
}
