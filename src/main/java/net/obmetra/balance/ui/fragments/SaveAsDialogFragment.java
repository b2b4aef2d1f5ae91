/*
 * Dialog that collects a file name, tag and remark and hands them to the host's save listener,
 * optionally building an Excel report for a project right after. onAttach gets the listener from
 * the host activity. afterViews sizes the window, fills the tag spinner and project suggestions
 * from TagsHelper, restores the last tag and, when setValue is given, locks the name fields to
 * values from that sensor. onOk checks the input, records the tag, calls onSave and, if the report
 * box is checked, reads every measurement file of the project into an ExcelReport and saves it.
 * The dialog closes only on success. The spinner and the tag text field share state through
 * isInitialization.
 */
package net.obmetra.balance.ui.fragments;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.BalancePrefs_;
import net.obmetra.balance.Config;
import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;
import net.obmetra.balance.TagsHelper;
import net.obmetra.balance.report.ExcelReport;
import net.obmetra.balance.xml.DataSerializer;
import net.obmetra.balance.xml.Measurements;
import net.obmetra.balance.xml.SetValueSensor;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ItemSelect;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(resName = "saveas_dlg")
public class SaveAsDialogFragment extends SherlockDialogFragment {
    /**
     * Implemented by whoever performs the actual save. A false result from onSave keeps this
     * dialog open.
     */
    public interface ISaveDialogListener {
        /**
         * Saves the measurement; returns true if it was saved.
         */
        public boolean onSave(String name, String tag, String remark, String setValue, double setFlow);
    }

    /**
     * The host activity must implement this. onAttach throws if it does not.
     */
    public interface ISaveListenerProvider {
        public ISaveDialogListener getSaveListener();
    }

    @Bean
    FileManager fileManager;
    @Bean
    TagsHelper tags;
    @Bean
    Config cfg;
    @Pref
    BalancePrefs_ prefs;
    @Bean
    DataSerializer ds;

    @FragmentArg
    SetValueSensor setValue;
    @FragmentArg
    double setFlow;

    @ViewById
    EditText saveas_filename;
    @ViewById
    EditText saveas_tag_txt;
    @ViewById
    Spinner saveas_tag_spinner;
    @ViewById
    View create_project_line;
    @ViewById
    AutoCompleteTextView projectName;
    @ViewById
    CheckBox directReportCheck;
    @ViewById
    EditText saveas_remark;
    @ViewById
    LinearLayout saveas_layout;

    ISaveDialogListener listener;
    private boolean isInitialization = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        /*
        *  Verify that the host activity implements the callback interface
        */
        try {
            // A host that does not implement the provider fails here with a message naming the
            // expected interface.
            listener = ((ISaveListenerProvider) activity).getSaveListener();
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement " + ISaveDialogListener.class.getSimpleName());
        }
        // Sets a title-less dialog style with the app's dialog theme before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.Theme_Balance_Dialog);
    }

    @AfterViews
    void afterViews() {
        // Get screen size for custom size of a
        // dialog window.

        Rect displayRectangle = new Rect();
        Window window = getDialog().getWindow();
        // The visible frame excludes system bars. A frame 1080 pixels wide gives a minimum layout
        // width of 972.
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        // Set width of the dialog as 90% of the screen width.
        saveas_layout.setMinimumWidth((int) (displayRectangle.width() * 0.9));


        // Set tags list to spinner and to project name view.
        final ArrayAdapter<String> tagsAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_dropdown_item,
                tags.getAll());
        saveas_tag_spinner.setAdapter(tagsAdapter);
        projectName.setAdapter(tagsAdapter);

        // Initialize tags.
        tags.init(tagsAdapter);
        // Resetting the flag makes the spinner's first selection callback, fired when it is first
        // laid out, skip copying its tag into the text field, so the restored last tag is not
        // overwritten.
        isInitialization = false;

        // Show create project controls if reports enabled.
        create_project_line.setVisibility(cfg.hasReports() ? View.VISIBLE : View.GONE);

        // Restore last used tag.
        final String lastTag = prefs.lastTag().get();
        // An empty stored tag leaves the text field and the spinner as they are.
        if (!lastTag.isEmpty()) {
            saveas_tag_txt.setText(lastTag);
            // getPosition returns -1 for a tag that is no longer in the list. In that case the
            // text is still restored, but the spinner keeps its default row.
            final int pos = tagsAdapter.getPosition(lastTag);
            if (pos != -1) {
                saveas_tag_spinner.setSelection(pos);
            }
        }

        // Disable some fields if this dialog was
        // called from set values dialog.
        if (setValue != null) {
            // Values from a set-value sensor fix the tag and file name. The file name becomes the
            // object name, an underscore and the sensor id, for example "Room_7".
            saveas_tag_spinner.setEnabled(false);
            saveas_tag_txt.setEnabled(false);
            saveas_filename.setEnabled(false);

            saveas_tag_txt.setText(setValue.getObject().getName());
            saveas_filename.setText(setValue.getObject().getName() + "_" + setValue.getId());
            projectName.setText(setValue.getObject().getName());
        }

        // Enable or disable enter project name field.
        directReportCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // With a setValue, the project name stays as set from the sensor, and checking the
                // box does not enable editing it.
                if (setValue == null) {
                    projectName.setEnabled(isChecked);
                }
            }
        });
    }

    @ItemSelect(R.id.saveas_tag_spinner)
    void onExistingTag(boolean selected, String selectedTag) {
        // The first callback only sets the flag. Every later selection copies the chosen tag into
        // the editable tag field.
        if (!isInitialization) {
            isInitialization = true;
        } else {
            if (selected) {
                saveas_tag_txt.setText(selectedTag);
            }
        }
    }

    @Click(R.id.btnbar_btn_ok)
    void onOk() {
        // Project name check.
        final boolean isChecked = directReportCheck.isChecked();
        if (isChecked && projectName.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), R.string.err_project_name, Toast.LENGTH_SHORT).show();
            return;
        }

        // Update tags list and save it as last used.
        final String tag = saveas_tag_txt.getText().toString();
        // The tag is added and stored as last used before the file name is validated, so a
        // rejected empty name still records the tag.
        tags.add(tag);
        prefs.lastTag().put(tag);

        // Compose a file name for a report.
        final String filename = saveas_filename.getText().toString();
        final String projectName = this.projectName.getText().toString();
        final String reportFileName;

        // When a report is requested and no setValue is present, the project name is prefixed:
        // project "Hall" and file "m1" give "Hall_m1". Otherwise the plain file name is used.
        if (isChecked && setValue == null) {
            reportFileName = String.format("%s_%s", projectName, filename);
        } else {
            reportFileName = filename;
        }
        // Rejects an empty name and one made only of spaces, such as "   ". Other whitespace such
        // as tabs is not stripped.
        if (!filename.isEmpty() && (!filename.replace(" ", "").isEmpty())) {
            // setValue is passed as its id, or as an empty string when absent, together with
            // setFlow.
            if (listener.onSave(reportFileName,
                    saveas_tag_txt.getText().toString(),
                    saveas_remark.getText().toString(),
                    setValue == null ? "" : setValue.getId(),
                    setFlow)) {
                if (!isChecked) {
                    dismiss();
                } else {
                    // This code will run only if a report will be directly made after file save,
                    // so firstly we need to fetch all measurements files from a memory card.

                    final List<Measurements> measurements = new ArrayList<Measurements>();
                    // After the save, every measurement file of the project is read again,
                    // including the one just written, and each gets its name without the ".xdat"
                    // extension.
                    final List<File> measurementsFiles = fileManager.getFilesForProject(projectName);
                    for (final File file : measurementsFiles) {
                        final Measurements mes = ds.readMeasurementObject(file);
                        mes.filename = file.getName().replace(".xdat", "");
                        measurements.add(mes);
                    }

                    final ExcelReport report = new ExcelReport(getActivity(), measurements);
                    // If saving the report fails, only an error toast is shown and the dialog
                    // stays open, although the measurement itself has already been saved.
                    report.setProjectName(projectName);

                    // Save report to a memory card and finally, dismiss this dialog.
                    if (fileManager.saveReportFile(report)) {
                        Toast.makeText(getActivity(), R.string.report_saved, Toast.LENGTH_SHORT).show();
                        dismiss();
                    } else
                        Toast.makeText(getActivity(), R.string.err_report_saving, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(getActivity(), R.string.empty_filename, Toast.LENGTH_SHORT).show();
        }
    }

    @Click(R.id.btnbar_btn_cancel)
    void onCancel() {
        dismiss();
    }
}
