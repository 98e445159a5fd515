/*
 * Shows a dialog asking the user to turn on location providers. OK opens the system location
 * settings screen, and Cancel only dismisses the dialog.
 */
package com.fenmetor.retailmonitor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class NoGpsDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle(R.string.location_providers_title)
                .setMessage(R.string.location_providers_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The settings screen opens from the host activity's context, and the
                        // AlertDialog closes itself after the button click.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }
}
