/*
 * Shows the saved DVR connections in a cursor-backed list. It offers add, delete-all and about
 * options, and a per-item context menu to connect, edit or delete. A tap or "connect" goes through
 * tryLoginOpenLive: it gets a Connection from ConnectController and starts LoginActivity for a
 * result. On success, the connection that comes back is passed on to LiveViewActivity. The
 * isResult flag stops onResume from reloading while a login result is pending, and
 * onActivityResult reloads instead. Delete results come back under the request codes given to the
 * dialog fragments.
 */
package com.galdevo.dvrviewer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.controllers.ConnectController;
import com.galdevo.dvrviewer.R;
import com.galdevo.dvrviewer.connection.Connection;
import com.galdevo.dvrviewer.connection.DBAdapter;
import com.galdevo.dvrviewer.view.ConnectListDialogFragment;
import com.galdevo.dvrviewer.view.ProgressDialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionListFragment extends ListFragment implements ConnectListDialogFragment.OnCloseListDialogListener {

	final Logger logger = LoggerFactory.getLogger(this.getClass());

	private static final int DVR_MAX = 64;
	private static final int ACTIVITY_ID_CONNECTION = 1 << 8;
	/**
	 * Backs the list adapter, is counted for the add limit, and is closed before each reload and
	 * in onDestroyView.
	 */
	private Cursor mDBCursor;

	private long selectedId;
	private Connection conn;
	private ConnectController connCtrl;
	ActivityManager am;
	
	private DBAdapter mDBAdapter = null;
	private Intent intent = new Intent();
	private boolean isResult = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.connection_list_fragment, null);
		// The adapter is obtained only here, so the list and delete methods need the view to exist
		// first.
		mDBAdapter = DBAdapter.getInstance(getActivity());
		
		return view;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		tryLoginOpenLive(id);
	}
	
	@Override
	public void onResume() {
		// A progress dialog left showing by openLive or a successful login is found by its tag,
		// dismissed and removed when the user returns, for example from LiveViewActivity.
		Fragment f = getFragmentManager().findFragmentByTag("progress_dialog");
		if(f != null) {
			DialogFragment df = (DialogFragment)f;
			df.dismiss();
			getFragmentManager().beginTransaction().remove(f).commit();
		}
		super.onResume();
		
		connCtrl = ConnectController.getInstance(getActivity());

		ListView listView = getListView();
		// Registered on every resume so long presses open the connection_list_ctx menu.
		this.registerForContextMenu(listView);
		
		// while a login is pending, the list is reloaded in onActivityResult
		if (!isResult){
			getConnectionList();			
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mDBCursor != null)
			mDBCursor.close();
	}
	
	/**
	 * Builds a new adapter on every call and closes the cursor of the previous one. The cursor kept
	 * in mDBCursor is the one the add limit counts and onDestroyView closes.
	 */
	private void getConnectionList() {
		if (mDBCursor != null)
			mDBCursor.close();
		mDBAdapter.open();
		mDBCursor = mDBAdapter.fetchAllConnectionInfo();
		
		// Only the dvr_server_name column is shown, bound to R.id.item in each row.
		String[] from = new String[] { "dvr_server_name" };
		int[] to = new int[] { R.id.item };
		ListAdapter adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.connection_item, mDBCursor, from, to,
				SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		
		setListAdapter(adapter);
		
		mDBAdapter.close();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, 0, 0, R.string.menu_conn_add).setIntent(
				new Intent(getActivity(), AddConnectionActivity.class));
		menu.add(0, 1, 0, R.string.menu_conn_delall);
		menu.add(0, 2, 0, R.string.menu_conn_about);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		// Case values match the item ids 0, 1 and 2 given in onCreateOptionsMenu.
		case 0:
			// The count of the current cursor sets the limit. With 63 saved the add screen opens,
			// and with 64 (not below DVR_MAX) the toast appears.
			if (mDBCursor.getCount() < DVR_MAX) {
				startActivity(item.getIntent());
			} else {
				Toast.makeText(getActivity(),
						"DVR cannot be added more than " + DVR_MAX,
						Toast.LENGTH_SHORT).show();
			}

			break;
		case 1: {
			// delete-all dialog
			DialogFragment dialogFrag = ConnectListDialogFragment.newInstance(3);
			// Request code 3 comes back through onActivityResult, where it runs deleteAllServer.
			dialogFrag.setTargetFragment(this, 3);
			dialogFrag.show(getFragmentManager(), "dialogAllT");
			break;
		}
		case 2: {
			// about dialog
			DialogFragment dialogFrag = ConnectListDialogFragment.newInstance(4);
			dialogFrag.setTargetFragment(this, 4);
			dialogFrag.show(getFragmentManager(), "dialogAbout");
			break;
		}
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderIcon(R.drawable.network_server_database);

		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.connection_list_ctx, menu);

		// Remembers the long-pressed row id for the context item chosen next and for the delete
		// dialog's result.
		selectedId = info.id;
	}
	
	private void tryLoginOpenLive(long id){
		// Set before the login starts, so onResume skips its reload. onActivityResult clears the
		// flag and reloads instead; with no login started it is cleared here.
		isResult = true;
		// Builds the connection from the row id. A null result aborts with a failure toast and no
		// activity is started.
		conn = connCtrl.setConnection(id);
		if (conn != null) {
			ITX.isFirst = true;
			openLive();
		} else {
			isResult = false;
			Toast.makeText(getActivity(), R.string.msg_conn_fail, Toast.LENGTH_SHORT).show();			
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		super.onContextItemSelected(item);
		if (item.getItemId() == R.id.m_connect) {
			tryLoginOpenLive(selectedId);

		} else if (item.getItemId() == R.id.m_edit) {
			
			// Reuses the shared intent field, so the "_id" extra is overwritten each time. Request
			// code 1 matches no case in onActivityResult, which still clears isResult and reloads
			// the list.
			intent.setClass(getActivity(), EditConnection.class);
			intent.putExtra("_id", selectedId);
			startActivityForResult(intent, 1);
			
		} else if (item.getItemId() == R.id.m_delete) {
			// delete dialog
			DialogFragment dialogFrag = ConnectListDialogFragment.newInstance(2);
			dialogFrag.setTargetFragment(this, 2);
			dialogFrag.show(getFragmentManager(), "dialogT");
		}
		return true;
	}

	private void openLive() {
		showProgressDialog(true);
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		// With NO_HISTORY, LoginActivity is not kept on the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra("conn", conn);
		startActivityForResult(intent, ACTIVITY_ID_CONNECTION);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case ACTIVITY_ID_CONNECTION:
			// A cancelled login only shows a toast. Any other result code is treated as success
			// and reads the "conn" extra from data.
			if (resultCode == Activity.RESULT_CANCELED) {
				logger.debug("RESULT CANCELED");
				Toast.makeText(getActivity(), "Connection Failed", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The progress dialog stays up while LiveViewActivity starts. onResume dismisses
				// it on return.
				showProgressDialog(true);
				conn = data.getParcelableExtra("conn");
				
				Intent intent = new Intent(getActivity(), LiveViewActivity.class);
				intent.putExtra("conn", conn);
				startActivity(intent);
			}
			break;
		case 2:
			deleteServer(selectedId);
			break;
		case 3:
			deleteAllServer();
			break;	
		}
		// Runs for every request code, so each result, including a failed login, clears the flag
		// and rebuilds the list.
		isResult = false;
		getConnectionList();
		
	}
	
	public interface ConnDialogListener
	{
		public void onConnDialogDismissed(int dialogId);
	}
	
	@Override
	public void onDialogListSelection(int dialogT) {
		switch (dialogT) {
		case 2:
			mDBAdapter.open();
			mDBAdapter.deleteConnection(selectedId);
			mDBAdapter.close();
			
			getConnectionList();
			break;

		}
	}
	
	private void deleteServer(long selectedId) {
		mDBAdapter.open();
		mDBAdapter.deleteConnection(selectedId);
		mDBAdapter.close();
		
		getConnectionList();
	}

	private void deleteAllServer() {
		mDBAdapter.open();
		mDBAdapter.deleteAllConnection();
		mDBAdapter.close();
		
		getConnectionList();
	}
	
	ProgressDialogFragment progressFrag;
	/**
	 * Lazily creates one shared fragment. It is shown only if not already added and dismissed only
	 * if visible, so repeated calls with true open one dialog.
	 */
	private void showProgressDialog(boolean show) {
		
		if(progressFrag == null)
			progressFrag = ProgressDialogFragment.newInstance();
		
		if(show) {
			if(!progressFrag.isAdded()) {
				progressFrag.show(getFragmentManager(), "progress_dialog");
			}
		}else {
			if(progressFrag.isVisible()) {				
				progressFrag.dismiss();
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void insertTestServer() {

		mDBAdapter.open();
		mDBAdapter.insertTestData();
		mDBAdapter.close();
	}

}
