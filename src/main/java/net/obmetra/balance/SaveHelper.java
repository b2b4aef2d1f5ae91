/*
 * Saves a measurement to a file and tells the user the outcome in a short toast. Each public save
 * overload turns its inputs into a string through DataSerializer and hands it to the private save,
 * which writes it through FileManager and returns whether the write succeeded.
 */
package net.obmetra.balance;

import android.content.Context;
import android.widget.Toast;

import net.obmetra.balance.natives.SensorData;
import net.obmetra.balance.natives.ValveData;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.DynamicRepo;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.StringRes;

@EBean
public class SaveHelper {

    // == injected fields ==
    @RootContext Context ctx;
    @Bean DataSerializer ds;
    @Bean FileManager fileManager;
    @StringRes String file_not_saved;
    @StringRes String file_saved;

    public boolean save(String filename, String category, String remark,
            DynamicRepo.Dynamic dyn, Double requiredFlow, double kv, double diffPressureMbar, Double dpmin) {
        String content = ds.saveMeasurement(dyn, requiredFlow, kv, diffPressureMbar, category, remark, dpmin);
        return save(filename, content);
    }

    public boolean save(String filename, String category, String remark,
            ValveData valve, SensorData sensorData, String id, String lambda, double requiredFlow) {
        String content = ds.saveMeasurement(valve, sensorData, category, remark, id, lambda, requiredFlow);
        return save(filename, content);
    }

    public boolean save(String filename, String category, String remark,
            ValveData valve, SensorData sensorData, SetValueSensor setValueSensor, String id, String lambda, double requiredFlow) {
        String content = ds.saveMeasurement(valve, sensorData, setValueSensor, category, remark, id, lambda);
        return save(filename, content);
    }

    /**
     * filename must not be null, since isEmpty is called on it; an empty name shows the
     * empty-filename toast and returns false without touching any file.
     */
    private boolean save(String filename, String content) {
        boolean ret;
        if (filename.isEmpty()) {
            Toast.makeText(ctx.getApplicationContext(), R.string.empty_filename, Toast.LENGTH_SHORT).show();
            ret = false;
        } else {
            // The saved or not-saved toast follows the result FileManager returns, so the caller
            // and the user see the same outcome.
            ret = fileManager.saveFile(filename, content);
            String s = ret ? file_saved : file_not_saved;
            Toast.makeText(ctx.getApplicationContext(), s, Toast.LENGTH_SHORT).show();
        }
        return ret;
    }
}
