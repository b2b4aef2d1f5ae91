/*
 * Keeps a list of tag strings stored as JSON in the tags preference and tells an ArrayAdapter each
 * time it changes. init must be called first with that adapter, because load and save both notify
 * it. Each edit rewrites the whole list to preferences.
 */
package net.obmetra.balance;

import android.widget.ArrayAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EBean
public class TagsHelper {

    // == properties ==
    Gson json;
    ArrayAdapter<String> subscriber;
    List<String> tags;
    @Pref BalancePrefs_ prefs;

    // == public constructors ==
    public TagsHelper() {
        json = new GsonBuilder().create();
        tags = new ArrayList<String>();
    }

    // == public methods ==
    public void init(ArrayAdapter<String> subscriber) {
        this.subscriber = subscriber;
        load();
    }

    public void add(String s) {
        // Duplicates are ignored here; set does no such check, so it can introduce one.
        if (!tags.contains(s)) {
            tags.add(s);
            save();
        }
    }

    public String get(int pos) {
        return tags.get(pos);
    }

    public void set(int pos, String s) {
        tags.set(pos, s);
        save();
    }

    public String remove(int pos) {
        String s = tags.remove(pos);
        save();
        return s;
    }

    void load() {
        @SuppressWarnings("unchecked") ArrayList<String> tags_ =
                (ArrayList<String>) json.fromJson(prefs.tags().get(), tags.getClass());
        tags.clear();
        if (tags_ != null) {
            tags.addAll(tags_);
        }
        subscriber.notifyDataSetChanged();
    }

    public List<String> getAll() {
        return tags;
    }

    void save() {
        String tags_ = json.toJson(tags);
        // apply writes the preference in the background, so this call returns before the write
        // finishes.
        prefs.edit().tags().put(tags_).apply();
        subscriber.notifyDataSetChanged();
    }
}
