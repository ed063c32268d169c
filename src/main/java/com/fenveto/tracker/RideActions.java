/*
 * Static dialogs shared by ride screens, all driven by a BaseActivity and a RideStore.Ride.
 * editNote saves the note on a background thread and reports the result back on the UI thread.
 * confirmDelete removes the ride from the app and, if the box is ticked, removes its exported
 * files too; from Android R on, that second step goes through a system delete request. share sends
 * every exported file of the ride through a chooser. The optional done callback runs after an
 * action finishes, and null is allowed.
 */
package com.fenveto.tracker;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/** Gemeinsame Dialoge fuer Fahrten: Dateien teilen, Notiz bearbeiten und loeschen. */
final class RideActions {

    private RideActions() {}

    /**
     * Common builder so all dialogs here use the same device-default alert theme.
     */
    private static AlertDialog.Builder dialog(BaseActivity a) {
        return new AlertDialog.Builder(a,
                android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    static void editNote(final BaseActivity a, final RideStore.Ride ride, final Runnable done) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(22), a.dp(8), a.dp(22), 0);
        final EditText input = new EditText(a);
        input.setText(ride.note);
        // Puts the cursor after the existing note text.
        input.setSelection(input.getText().length());
        input.setHint(R.string.note_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setMinLines(3);
        input.setMaxLines(8);
        input.setTypeface(a.fSans);
        box.addView(input);
        TextView hint = a.text(12, BaseActivity.C_DIM, a.fSans);
        hint.setText(R.string.note_file_hint);
        hint.setPadding(0, a.dp(6), 0, 0);
        box.addView(hint);

        dialog(a)
            .setTitle(a.fmt(R.string.note_title, ride.number))
            .setView(box)
            .setPositiveButton(R.string.save, (d, w) -> {
                // The text is read on the UI thread before the worker starts, so the thread never
                // touches the view.
                String text = input.getText().toString();
                new Thread(() -> {
                    String error = null;
                    // Any exception from the save becomes an err_save message carrying the
                    // exception text, shown as a long toast.
                    try {
                        RideStore.setNote(a.getApplicationContext(), ride, text);
                    } catch (Exception e) {
                        error = a.fmt(R.string.err_save, e.getMessage());
                    }
                    // The lambda below needs a final variable, so the error is copied into one.
                    final String failed = error;
                    a.runOnUiThread(() -> {
                        if (failed == null) a.toast(R.string.note_saved);
                        else Toast.makeText(a, failed, Toast.LENGTH_LONG).show();
                        // done runs after success and after failure alike, so callers can refresh
                        // either way.
                        if (done != null) done.run();
                    });
                }).start();
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    static void confirmDelete(final BaseActivity a, final RideStore.Ride ride,
                              final Runnable done) {
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(22), a.dp(4), a.dp(22), 0);
        final CheckBox files = new CheckBox(a);
        files.setText(R.string.delete_files);
        // Ticked by default, so exported files are deleted as well unless the user unticks the
        // box.
        files.setChecked(true);
        files.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        box.addView(files);

        dialog(a)
            .setTitle(a.fmt(R.string.delete_title, ride.number))
            .setMessage(R.string.delete_msg)
            .setView(box)
            .setPositiveButton(R.string.delete, (d, w) -> {
                // The app entry is removed before any file handling, so it is gone even if the
                // file deletion later fails.
                RideStore.deleteFromApp(a, ride);
                Runnable finished = () -> {
                    a.toast(R.string.deleted);
                    if (done != null) done.run();
                };
                if (!files.isChecked()) { finished.run(); return; }
                ArrayList<Uri> uris = RideStore.deleteExportedFiles(a, ride);
                // With nothing returned for the ride's exported files, the delete is finished at
                // once.
                if (uris.isEmpty()) { finished.run(); return; }
                // From Android R on, MediaStore.createDeleteRequest builds a system request, and
                // finished is handed to requestSystemDelete along with it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    IntentSender request = MediaStore
                            .createDeleteRequest(a.getContentResolver(), uris).getIntentSender();
                    a.requestSystemDelete(request, finished);
                } else {
                    // Below R, a failure toast is shown instead of "deleted", but done still runs.
                    a.toast(R.string.delete_files_failed);
                    if (done != null) done.run();
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    static void share(BaseActivity a, RideStore.Ride ride) {
        ArrayList<Uri> uris = RideStore.exportedFiles(a, ride);
        // If no exported files are found, a dialog names the ride's folder path instead of opening
        // the chooser.
        if (uris.isEmpty()) {
            dialog(a)
                .setMessage(a.fmt(R.string.files_not_found, ride.folderPath))
                .setPositiveButton(android.R.string.ok, null)
                .show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
        send.setType("*/*");
        send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        send.putExtra(Intent.EXTRA_SUBJECT, ride.name);
        // Grants the receiving app read access to the content URIs.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        a.startActivity(Intent.createChooser(send, a.fmt(R.string.share_title, ride.name)));
    }
}
