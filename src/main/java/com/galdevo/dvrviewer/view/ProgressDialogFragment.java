/*
 * Builds a spinner-style ProgressDialog showing the loading string. Creating it in onCreateDialog
 * lets the DialogFragment rebuild it whenever the fragment recreates its dialog.
 */
package com.galdevo.dvrviewer.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galdevo.dvrviewer.R;

/**
 * A spinner with the loading text, shown while a connection opens.
 */
public class ProgressDialogFragment extends DialogFragment {
	public static ProgressDialogFragment newInstance() {
		return new ProgressDialogFragment();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getString(R.string.loadingText));
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		return dialog;
	}
}
