/*
 * Lists .xls files from the "Reports" folder and lets the user send, delete or open them.
 * GetReports loads the file list off the main thread and installs a fresh ReportsAdapter. The list
 * allows multiple checks, and each row click starts, refreshes or ends a shared action mode held
 * in am. ActionModeAdapter builds that mode's menu from the number of checked rows and sends
 * clicks to onMenuItemClick. Deletion runs in a background task that reports which files were and
 * were not removed, then reloads the list. workTask and am are the shared state that lifecycle
 * callbacks and clicks read and clear.
 */
package net.obmetra.balance.ui.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.obmetra.balance.FileManager;
import net.obmetra.balance.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

/**
 * Reports management fragment.
 */
@EFragment(resName = "list")
public class ReportsFragment extends ListFragment {
    @Bean
    FileManager fileManager;

    private GetReports workTask;
    private ActionMode am;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so workTask and the list adapter persist
        // and onStart can skip reloading.
        setRetainInstance(true);
    }

    @AfterViews
    void afterViews() {
        setEmptyText(getString(R.string.reports_list_empty));

        // Multiple-choice mode makes each click toggle a row's check, so the handler below reads
        // the check state after the toggle.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The array's length counts the checked rows. With the position-based ids of
                // ReportsAdapter, each entry corresponds to one checked row.
                final long[] checkedItemsIds = getListView().getCheckItemIds();
                switch (checkedItemsIds.length) {
                    case 0: {
                        // The last check was removed, so the action mode closes.
                        if (am != null) {
                            am.finish();
                            am = null;
                        }
                        break;
                    }
                    case 1: {
                        // The first check opens the action mode. If one is already open, for
                        // example after going from two checks down to one, invalidate rebuilds the
                        // menu so the single-item actions return.
                        if (am == null)
                            am = ((SherlockFragmentActivity) getActivity()).startActionMode(new ActionModeAdapter());
                        else
                            am.invalidate();

                        break;
                    }
                    default: {
                        // With two or more checks, invalidate drops the actions that need exactly
                        // one file.
                        if (am != null)
                            am.invalidate();

                        break;
                    }
                }
            }
        });
    }

    /**
     * Loads only when nothing is running and no list is shown yet, so a retained instance does not
     * reload. This runs after afterViews and again whenever the screen returns, so a load that
     * onStop cancelled starts again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (workTask == null && getListAdapter() == null)
            update();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A running load is cancelled and cleared, so the next onStart with no adapter starts a
        // fresh one.
        if (workTask != null && workTask.getStatus() == AsyncTask.Status.RUNNING) {
            workTask.cancel(true);
            workTask = null;
        }
    }

    private void update() {
        workTask = new GetReports();
        workTask.execute();
    }

    private boolean onMenuItemClick(MenuItem item) {
        // The positions array is cloned because the loops below delete entries as they consume
        // them, and the list's own check state must stay intact.
        final SparseBooleanArray checked = getListView().getCheckedItemPositions().clone();
        switch (item.getItemId()) {
            case R.id.rep_send_action: {
                final ArrayList<Uri> uris = new ArrayList<Uri>();
                int next;
                // indexOfValue finds the first entry still true, and its key is a list position.
                // Deleting that key moves on to the next one, while false entries are skipped. For
                // example, {1:true, 3:false, 4:true} yields positions 1 and then 4, and the loop
                // stops when no true value is left.
                while ((next = checked.indexOfValue(true)) >= 0) {
                    final int pos = checked.keyAt(next);
                    final File file = (File) getListAdapter().getItem(pos);
                    uris.add(Uri.fromFile(file));
                    checked.delete(pos);
                }
                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                // Every checked file goes into one multi-item send intent, and the chooser lets
                // the user pick the target app.
                intent.setType("vnd.android.cursor.dir/email");
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startActivity(Intent.createChooser(intent, null));
                break;
            }
            case R.id.rep_delete_action: {
                final List<File> files = new ArrayList<File>(getListAdapter().getCount());
                int next;
                final StringBuilder builder = new StringBuilder();
                // The same consume loop builds the file list and a comma-separated name list. Two
                // files give "a.xls, b.xls" before the question mark is added.
                while ((next = checked.indexOfValue(true)) >= 0) {
                    final int pos = checked.keyAt(next);
                    files.add((File) getListAdapter().getItem(pos));
                    if (builder.length() > 0)
                        builder.append(", ");

                    builder.append(files.get(files.size() - 1).getName());
                    checked.delete(pos);
                }
                builder.append("?");
                final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(String.format("%s %s", getString(R.string.reports_remove_question), builder.toString()));
                dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Files are deleted only if the user confirms. Cancel just closes the
                        // dialog and leaves the selection and action mode as they are.
                        removeFiles(files);
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.show();
                break;
            }
            case R.id.rep_open_action: {
                // Reads the live check state rather than the clone and takes the first checked
                // position, which is the only one when a single file is checked.
                final int nextIndex = getListView().getCheckedItemPositions().indexOfValue(true);
                final int pos = getListView().getCheckedItemPositions().keyAt(nextIndex);
                final File file = (File) getListAdapter().getItem(pos);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                // The file is handed to any app that accepts the Excel MIME type, through a
                // chooser.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.ms-excel");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(Intent.createChooser(intent, null));
                break;
            }
            default:
                return false;
        }

        return true;
    }

    private void removeFiles(final List<File> files) {
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        // The progress dialog cannot be dismissed by the user. It is closed only in onPostExecute.
        progressDialog.setCancelable(false);
        progressDialog.show();
        (new AsyncTask<Void, Void, Void>() {
            StringBuilder builder = new StringBuilder();
            List<File> deleted = new ArrayList<File>();
            List<File> error = new ArrayList<File>();

            @Override
            protected Void doInBackground(Void... voids) {
                // Each file is tried once. A false return from delete puts the file in error, so
                // the result message can name it.
                for (final File file : files) {
                    if (file.delete()) {
                        deleted.add(file);
                    } else
                        error.add(file);
                }

                // The message lists deleted names first, then a "not deleted" part. For example,
                // deleted a and b and failed c give "a, b <deleted text> <not deleted text> c.".
                if (deleted.size() > 0) {
                    for (File file : deleted) {
                        if (builder.length() > 0)
                            builder.append(", ");

                        builder.append(file.getName());
                    }
                }
                if (builder.length() > 0) {
                    builder.append(" ")
                            .append(getString(R.string.reports_files_deleted));
                }
        if (error.size() > 0) {
                    if (builder.length() > 0)
                       builder.append(" ");

                    builder.append(getString(R.string.reports_files_not_deleted))
                            .append(" ");
                    // The first failed file is recognised by reference, so a comma is placed only
                    // before the later names.
                    for (File file : error) {
                        if (file != error.get(0))
                            builder.append(", ");

                        builder.append(file.getName());
                    }
                    builder.append(".");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Reloads the list so removed files disappear. The action mode is then ended
                // because the old checked positions no longer match the new adapter.
                update();
                am.finish();
                am = null;
                progressDialog.cancel();
                final AlertDialog.Builder result = new AlertDialog.Builder(getActivity());
                result.setMessage(builder.toString());
                result.setPositiveButton(android.R.string.ok, null);
                result.show();
            }
        }).execute();
    }

    // GET REPORTS //

    /**
     * Gets reports from a memory card and displays them on a list.
     */
    private class GetReports extends AsyncTask<Void, Void, Void> {
        private List<File> files;

        @Override
        protected Void doInBackground(Void... voids) {
            // Only the file lookup runs in the background. The adapter is created in
            // onPostExecute, on the main thread.
            files = fileManager.getFiles(".xls", "Reports");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A new adapter replaces the old one on every load, so earlier checks do not carry
            // over to the new rows.
            setListAdapter(new ReportsAdapter(files));
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }

    // ADAPTERS//

    /**
     * Base adapter for reports list view.
     */
    private class ReportsAdapter extends BaseAdapter {
        private List<File> reports;

        public ReportsAdapter(List<File> reports) {
            this.reports = reports;
        }

        @Override
        public int getCount() {
            return reports.size();
        }

        @Override
        public File getItem(int position) {
            return reports.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are row positions, so an id stays correct only until the list is reloaded.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Recycled rows are reused. The row layout's root must be a TextView, because the
                // cast below assumes it.
                view = View.inflate(getActivity(), R.layout.report_list_item, null);
            }
            ((TextView) view).setText(getItem(position).getName());
            return view;
        }

        public List<File> getReports() {
            return reports;
        }
    }

    /**
     * Adapter for an action menu, which appears if user selects one or more files
     * in a files list.
     */
    private class ActionModeAdapter implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            final MenuInflater inflater = new MenuInflater(getActivity());
            menu.clear();
            inflater.inflate(R.menu.reports_delete, menu);
            inflater.inflate(R.menu.reports_other, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // The menu is rebuilt on every invalidate: the delete entries always appear, and the
            // other entries appear only when exactly one file is checked.
            final int count = getListView().getCheckItemIds().length;
            final MenuInflater inflater = new MenuInflater(getActivity());
            menu.clear();
            inflater.inflate(R.menu.reports_delete, menu);
            if (count == 1) {
                inflater.inflate(R.menu.reports_other, menu);
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return onMenuItemClick(menuItem);
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Leaving the action mode unchecks all rows, redraws the list so the check marks
            // disappear, and clears am so the next check opens a new mode.
            getListView().clearChoices();
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            am = null;
        }
    }
}
