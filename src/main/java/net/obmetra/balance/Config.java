/*
 * Application-wide singleton holding variant-specific settings taken from resources. When created
 * it stores four raw XML resources in XmlHelper slots, runs media and formula setup, registers
 * unit helpers with UnitManager, and then converts the configured minimum differential pressure
 * once into dpmin. Feature switches are read from the visibility attribute of dedicated styles
 * each time they are asked for. Config_ fills the resource fields and ctx before calling
 * afterInject, which depends on them.
 */
package net.obmetra.balance;

import android.content.Context;
import android.content.res.TypedArray;

import net.obmetra.balance.natives.MediaFunctionManager;
import net.obmetra.balance.natives.UnitHelper;
import net.obmetra.balance.natives.XmlHelper;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.BooleanRes;
import org.androidannotations.annotations.res.IntegerRes;
import org.androidannotations.annotations.res.StringRes;

@EBean(scope = EBean.Scope.Singleton)
public class Config {
    
    // Attention! Flags are package-private - should be accessed only via getters!
    
    // ---- Flags
    
    @BooleanRes
    boolean configShowPicturePreference = true;

    /**
     * The initializer value is replaced by the resource boolean when Config_ builds the instance.
     */
    @BooleanRes
    boolean configEnableMediaSpinners = true;

    
    // ---- Values
    
    // Minimum differential pressure
    @IntegerRes
    int configDpmin;

    // Unit in which configDpmin is given
    @StringRes
    String configDpminUnit;

    @StringRes
    String configVersionClass;

    // Default flow factor unit
    @StringRes
    String flowfactorDefault;
    
    // configDpmin reverse-calculated from configDpminUnit
    double dpmin;
    
    /**
     * Set by Config_ to the application context before afterInject runs, since initializeAllData
     * and the style lookups need it.
     */
    @RootContext
    Context ctx;

    /**
     * The XML documents are stored before loadIndata and initializeFormulas are called, and the
     * unit helpers are registered afterwards; flowfactorDefault must already be filled for the
     * flow factor helper.
     */
    private void initializeAllData(Context ctx) {
        
        // FIXME move loading xml's to other place / layer
        
        // XML slots: 2 = config, 1 = indata, 0 = valves, 3 = units
        XmlHelper.setXml(XmlHelper.CONFIG, Utils.readRawResourceFile(ctx, R.raw.config));
        XmlHelper.setXml(XmlHelper.INDATA, Utils.readRawResourceFile(ctx, R.raw.indata));
        XmlHelper.setXml(XmlHelper.VALVES, Utils.readRawResourceFile(ctx, R.raw.valves));
        XmlHelper.setXml(XmlHelper.UNITS, Utils.readRawResourceFile(ctx, R.raw.units));
        
        MediaFunctionManager.loadIndata();
        XmlHelper.initializeFormulas();

        // data units
        // (unit list depends from BalancePrefs_)
        
        UnitManager.inst()
        .add("diff_pressure", new UnitHelper("pressure"))
        .add("stat_pressure", new UnitHelper("pressure"))
        .add(new UnitHelper("flow"))
        .add(new UnitHelper("power"))
        .add(new UnitHelper("temperature"))
        .add(new UnitHelper("energy"))
        .add(new UnitHelper("flowfactor", flowfactorDefault));
    }
    
    @AfterInject
    protected void afterInject() {

        // Must come first so the "diff_pressure" helper is registered before it is looked up
        // below.
        initializeAllData(ctx);

        // FIXME move calculating stuff to other place / layer
        // Temporarily switch 'diff_pressure' to configDpminUnit, then restore the previous unit
        
        UnitHelper dp = UnitManager.inst().diff_pressure();
        // The current unit name is saved so the temporary switch below does not change the user's
        // selected unit.
        String popName = dp.getName();
        dp.switchUnit(configDpminUnit);
        // dpmin is computed only here, once, so later unit changes do not update it.
        dpmin = dp.reverseCalculate(configDpmin);
        // Restores the unit that was active before the conversion.
        dp.switchUnit(popName);
    }
    
    public double getDpmin() {
        return dpmin;
    }
    
    // ---- Get Style Flags by android:visibility
    
    public boolean hasPowerEnergy() {
        // Each has* method reads one style's android:visibility in the same way; only the style
        // resource differs.
        TypedArray s = ctx.obtainStyledAttributes(R.style.Version_ShowPower,
                new int[] { android.R.attr.visibility });
        // Android visibility values are 0 visible, 1 invisible, 2 gone; a missing attribute yields
        // default 0, so the feature is on unless the style sets invisible or gone (e.g. gone gives
        // 2, returning false).
        boolean apply = s.getInt(0, 0) == 0;
        // The TypedArray must be recycled after use; apply is read before that because values are
        // not valid afterwards.
        s.recycle();
        return apply;
    }

    public boolean hasStatPressure() {
        TypedArray s = ctx.obtainStyledAttributes(R.style.Version_ShowStatPressure,
                new int[] { android.R.attr.visibility });
        boolean apply = s.getInt(0, 0) == 0;
        s.recycle();
        return apply;
    }

    public boolean hasReports() {
        TypedArray s = ctx.obtainStyledAttributes(R.style.Version_ShowReports,
                new int[] { android.R.attr.visibility });
        boolean apply = s.getInt(0, 0) == 0;
        s.recycle();
        return apply;
    }

    public boolean hasSetFlowCoefficient() {
        TypedArray s = ctx.obtainStyledAttributes(R.style.Version_SetFlowCoefficient,
                new int[] { android.R.attr.visibility });
        boolean apply = s.getInt(0, 0) == 0;
        s.recycle();
        return apply;
    }
    
    // ---- Get Config Flags
    
    public boolean isShowPicturePreferenceVisible() {
        return configShowPicturePreference;
    }

    public boolean isMediaSpinnersEnabled() {
        return configEnableMediaSpinners;
    }

}
