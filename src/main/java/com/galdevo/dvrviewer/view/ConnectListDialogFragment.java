package com.galdevo.dvrviewer.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.galdevo.dvrviewer.R;

/**
 * Dialogs of the connection list: 2 asks to delete the chosen connection, 3 to delete all of them,
 * 4 is the about dialog. OK reports to the target fragment through onActivityResult with the
 * target request code; Cancel does nothing.
 */
public class ConnectListDialogFragment extends DialogFragment {
	public interface OnCloseListDialogListener {
		public void onDialogListSelection(int dialogT);
	}

	public static ConnectListDialogFragment newInstance(int id) {
		ConnectListDialogFragment frag = new ConnectListDialogFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int id = getArguments().getInt("id");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setIcon(R.drawable.alert_dialog_icon);
		if (id == 4) {
			return builder.setTitle(R.string.menu_conn_about)
					.setView(getActivity().getLayoutInflater().inflate(R.layout.dialog_about, null))
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return builder.setTitle(id == 3 ? R.string.confirm_conn_delete_all : R.string.confirm_conn_delete)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (getTargetFragment() != null) {
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}
}
