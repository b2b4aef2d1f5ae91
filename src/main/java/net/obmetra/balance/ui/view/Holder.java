/*
 * Groups a Spinner, the list its adapter displays, a separate list of doubles and that adapter.
 * The adapter wraps list itself, so items added to list show up after notifyDataSetChanged. The
 * constructor does not attach the adapter to the spinner.
 */
package net.obmetra.balance.ui.view;

import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class Holder<T>{
    public Spinner view;
    public List<T> list;
    public List<Double> doubles;
    public ArrayAdapter<T> adapter;

    public Holder(Spinner view) {
        this.view = view;
        list = new ArrayList<T>();
        doubles = new ArrayList<Double>();
        adapter = new ArrayAdapter<T>(view.getContext(), android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public static class Type {
        public static int MANUFACTURER = 0;
        public static int MODEL = 1;
        public static int SIZE = 2;
        public static int POS = 3;
        public static int KV = 4;
    }
}
