/*
 * Supplies the single DataSerializer: getInstance_ creates it on first call, bound to the
 * application context, and init_ fills ctx, cfg and fm from their own getInstance_ factories.
 * Later calls return the same instance whatever context they pass. The view-change notifier is
 * cleared during construction and restored afterwards.
 */
package net.obmetra.balance.xml;

import android.content.Context;

import net.obmetra.balance.Config_;
import net.obmetra.balance.FileManager_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DataSerializer_
    extends DataSerializer
{

    private Context context_;
    private static DataSerializer_ instance_;

    private DataSerializer_(Context context) {
        context_ = context;
    }

    public static DataSerializer_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new DataSerializer_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        ctx = context_;
        cfg = Config_.getInstance_(context_);
        fm = FileManager_.getInstance_(context_);
    }

}
