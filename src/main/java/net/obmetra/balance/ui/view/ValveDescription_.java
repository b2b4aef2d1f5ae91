/*
 * Concrete ValveDescription that inflates valve_description into itself and binds the annotated
 * fields. The constructor registers the view on its own OnViewChangedNotifier, swapped in only for
 * that call. onFinishInflate inflates once, then fires the notifier so onViewChanged looks up each
 * child by id. build serves creation from code, where no layout inflater would call
 * onFinishInflate.
 */
package net.obmetra.balance.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.obmetra.balance.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ValveDescription_
        extends ValveDescription
        implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice when onFinishInflate runs more than once, as when build is
     * followed by another call.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public ValveDescription_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static ValveDescription build(Context context, AttributeSet attrs) {
        ValveDescription_ instance = new ValveDescription_(context, attrs);
        // Called by hand because a view made with new gets no onFinishInflate, and without it the
        // fields would stay null.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.valve_description, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // registerOnViewChangedListener adds to the current notifier, so this one is swapped in
        // for the call and the previous one restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * Runs after inflation, and a missing id leaves its field null.
     */
    public void onViewChanged(HasViews hasViews) {
        valveDescSize = ((TextView) hasViews.findViewById(R.id.valve_desc_size));
        valveDescKv = ((TextView) hasViews.findViewById(R.id.valve_desc_kv));
        valveDescManufacturer = ((TextView) hasViews.findViewById(R.id.valve_desc_manufacturer));
        valveDescPos = ((TextView) hasViews.findViewById(R.id.valve_desc_pos));
        valveFlowfactorUnit = ((ColonTextView) hasViews.findViewById(R.id.valveFlowfactorUnit));
        valveDescModel = ((TextView) hasViews.findViewById(R.id.valve_desc_model));
    }
}
