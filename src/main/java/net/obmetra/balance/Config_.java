/*
 * Singleton subclass of Config that is created lazily, copies its resource values and context into
 * Config's fields, and then runs afterInject.
 */
package net.obmetra.balance;

import android.content.Context;
import android.content.res.Resources;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Config_
    extends Config
{

    private Context context_;
    private static Config_ instance_;

    private Config_(Context context) {
        context_ = context;
    }

    public static Config_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is detached while the bean is built and restored
            // afterwards, so construction does not register with whatever notifier the caller has
            // installed.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is kept because the single instance lives as long as the
            // process, longer than any activity passed in.
            instance_ = new Config_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        Resources resources_ = context_.getResources();
        configDpminUnit = resources_.getString(R.string.config_dpmin_unit);
        configVersionClass = resources_.getString(R.string.config_version_class);
        flowfactorDefault = resources_.getString(R.string.flowfactor_default);
        configEnableMediaSpinners = resources_.getBoolean(R.bool.config_enable_media_spinners);
        configShowPicturePreference = resources_.getBoolean(R.bool.config_show_picture_preference);
        configDpmin = resources_.getInteger(R.integer.config_dpmin);
        // ctx and all resource fields must be set before afterInject, which loads data and
        // computes dpmin from them.
        ctx = context_;
        afterInject();
    }

}
