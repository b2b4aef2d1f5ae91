/*
 * Implements BalancePrefs on top of the app's default SharedPreferences. Each read-side method
 * returns a field bound to a fixed key and the default declared in BalancePrefs. edit() hands out
 * a nested editor whose fields use the same keys, so values written through the editor are the
 * ones the read-side fields later return. Both sides refer to preferences only by key string, so
 * renaming a key on one side alone splits reading from writing.
 */
package net.obmetra.balance;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import org.androidannotations.api.sharedpreferences.BooleanPrefField;
import org.androidannotations.api.sharedpreferences.EditorHelper;
import org.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import org.androidannotations.api.sharedpreferences.StringPrefEditorField;
import org.androidannotations.api.sharedpreferences.StringPrefField;

public final class BalancePrefs_
    extends SharedPreferencesHelper
{

    private Context context_;

    public BalancePrefs_(Context context) {
        // The default preferences file is per application, so every instance built from any
        // Context reads and writes the same store.
        super(PreferenceManager.getDefaultSharedPreferences(context));
        context_ = context;
    }

    public BalancePrefsEditor_ edit() {
        // A new editor is created on each call, but all of them write to the same
        // SharedPreferences instance this helper reads from.
        return new BalancePrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField autoconnect() {
        // The key "autoconnect" must stay identical to the one used by the editor's autoconnect();
        // the default false applies while nothing is stored.
        return booleanField("autoconnect", false);
    }

    public BooleanPrefField show_measurement_in_navigation() {
        return booleanField("show_measurement_in_navigation", false);
    }

    public BooleanPrefField show_picture() {
        // show_picture is the only boolean here that defaults to true, so the picture shows until
        // it is switched off.
        return booleanField("show_picture", true);
    }

    public StringPrefField diff_pressure() {
        // Unit preferences store unit names as strings; "bar" is returned until another name is
        // stored under "diff_pressure".
        return stringField("diff_pressure", "bar");
    }

    public StringPrefField stat_pressure() {
        return stringField("stat_pressure", "kPa");
    }

    public StringPrefField flow() {
        return stringField("flow", "l/h");
    }

    public StringPrefField temperature() {
        return stringField("temperature", "°C");
    }

    public StringPrefField flowFactor() {
        return stringField("flowFactor", "Kv");
    }

    public StringPrefField power() {
        return stringField("power", "Watt");
    }

    public StringPrefField energy() {
        return stringField("energy", "Wh");
    }

    public StringPrefField time() {
        return stringField("time", "sec");
    }

    public StringPrefField tags() {
        return stringField("tags", "");
    }

    public StringPrefField lastTag() {
        return stringField("lastTag", "");
    }

    public StringPrefField logging() {
        // With nothing stored, the logging level reads as "DEBUG".
        return stringField("logging", "DEBUG");
    }

    /**
     * The self-referencing type parameter lets each field setter return this editor, so several
     * values can be set in one chained call.
     */
    public static final class BalancePrefsEditor_
        extends EditorHelper<BalancePrefsEditor_>
    {


        /**
         * Package-private, so callers obtain editors through edit() rather than by wrapping an
         * arbitrary SharedPreferences.
         */
        BalancePrefsEditor_(SharedPreferences sharedPreferences_) {
            super(sharedPreferences_);
        }

        public BooleanPrefEditorField<BalancePrefsEditor_> autoconnect() {
            // Key must match the read-side autoconnect() key or stored values would not be seen
            // there.
            return booleanField("autoconnect");
        }

        public BooleanPrefEditorField<BalancePrefsEditor_> show_measurement_in_navigation() {
            return booleanField("show_measurement_in_navigation");
        }

        public BooleanPrefEditorField<BalancePrefsEditor_> show_picture() {
            return booleanField("show_picture");
        }

        public StringPrefEditorField<BalancePrefsEditor_> diff_pressure() {
            return stringField("diff_pressure");
        }

        public StringPrefEditorField<BalancePrefsEditor_> stat_pressure() {
            return stringField("stat_pressure");
        }

        public StringPrefEditorField<BalancePrefsEditor_> flow() {
            return stringField("flow");
        }

        public StringPrefEditorField<BalancePrefsEditor_> temperature() {
            return stringField("temperature");
        }

        public StringPrefEditorField<BalancePrefsEditor_> flowFactor() {
            return stringField("flowFactor");
        }

        public StringPrefEditorField<BalancePrefsEditor_> power() {
            return stringField("power");
        }

        public StringPrefEditorField<BalancePrefsEditor_> energy() {
            return stringField("energy");
        }

        public StringPrefEditorField<BalancePrefsEditor_> time() {
            return stringField("time");
        }

        public StringPrefEditorField<BalancePrefsEditor_> tags() {
            return stringField("tags");
        }

        public StringPrefEditorField<BalancePrefsEditor_> lastTag() {
            return stringField("lastTag");
        }

        public StringPrefEditorField<BalancePrefsEditor_> logging() {
            return stringField("logging");
        }

    }

}
