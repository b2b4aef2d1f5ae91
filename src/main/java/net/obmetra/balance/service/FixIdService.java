/*
 * Rewrites saved ".xdat" measurement files whose sensor id is missing. Each intent reads every
 * file through ds, takes the id from the file name part after the measurement's category, and
 * saves the object back to the same file. Both beans are injected by AndroidAnnotations.
 */
package net.obmetra.balance.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;

import net.obmetra.balance.FileManager;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.Measurements;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

@EService
public class FixIdService extends IntentService {


    @Bean
    DataSerializer ds;
    @Bean
    FileManager fileManager;

    public FixIdService() {
        // IntentService takes a name for its worker thread.
        super(FixIdService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        for (File file: fileManager.getFiles(".xdat", false)){

            Measurements m = ds.readMeasurementObject(file);

            // Files that already have an id, or whose name lacks the category followed by "_", are
            // neither changed nor rewritten.
            if(m.sensor.id == null && file.getName().contains(m.category + "_")){
                // The name is split after the category. For "valve_A12.xdat" and "p_valve_A12.xdat"
                // the parts are "" and "A12", so the id becomes "A12". Any later parts are ignored.
                String name = file.getName().split(".xdat")[0];
                String[] split = name.substring(name.indexOf(m.category + "_") + m.category.length()).split("_");
                // When nothing follows the category's underscore there are fewer than two parts,
                // and the file is skipped.
                if(split.length > 1){
                    m.sensor.id = split[1];
                    ds.saveMeasurement(m, file);
                    Log.i(FixIdService.class.getSimpleName(), file.getName() + " fixed. id = " +  m.sensor.id);
                }



            }
        }
    }
}
