/*
 * Lists all meters with their last reading and lets the user tap a meter or open a per-meter
 * context menu. The selection lives in MainActivity: onStart copies its meter id into selectedId
 * before loadMeters builds the adapter. Row clicks and long presses push ids back through
 * setMeterId. The adapter holds the cursor, swaps it on each load and closes it with
 * changeCursor(null) in onStop. Zoom and position calls are ignored here.
 */
package at.mivelin.ecas;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

public class MeterListFragment extends BaseEcasFragment implements OnItemClickListener {
	private ListView listView;
	private MainActivity activity;
	private EcasApp app;
	private MeterDatabase dataStore;
	private MeterListAdapter adapter = null;
	private long selectedId = -1L;

    /**
     * The first call creates the adapter with the current selectedId; later calls only swap the
     * cursor, which closes the previous one.
     */
    private void loadMeters() {
    	Cursor data = dataStore.listMeters();
    	
		if (data != null) {
    		if (adapter == null) {
	    		String[] from = new String[] { "name", "value", "units", "comment" };
	    	    int[] to = new int[] { R.id.list_metername, R.id.list_lastreading, R.id.list_units, R.id.list_metercomment };
	
	    		adapter = new MeterListAdapter(activity, R.layout.meterlist_entry, data, from, to);
	    		adapter.setSelectedId(selectedId);
	    		listView.setAdapter(adapter);
    		}
    		else {
    			adapter.changeCursor(data);
    		}
    	}
    }

	@Override
	public void setZoom(float zoom) {
		// not applicable
	}

	@Override
	public void setSelectedMeterId(long id) {
		// The adapter must already exist, so this works only after onStart has loaded the meters.
		// invalidateViews then redraws every row so the highlight moves.
		adapter.setSelectedId(selectedId = id);

		loadMeters();
		listView.invalidateViews();
	}

	@Override
	public void setSelectedPos(long pos) {
		// not applicable
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		
		// The long-pressed row's id goes to the activity before dispatch, and each action then
		// passes selectedId.
		activity.setMeterId(null, info.id);
		
		switch (item.getItemId()) {
		case R.id.item_edit_meter:
			activity.editMeter(selectedId);
			return true;
		case R.id.item_del_meter:
			activity.confirmDeleteMeter(selectedId);
			return true;
		case R.id.item_add_reading:
			activity.onMeterSelected(selectedId);
			return true;
		case R.id.item_import_csv:
			activity.confirmImportCsv(selectedId);
			return true;
		case R.id.item_export_csv:
			activity.exportCsv(selectedId);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = activity.getMenuInflater();
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		long id = info.id;

		activity.setMeterId(null, id);
		
		// Meters with a virtual setup get their own context menu.
		if (dataStore.hasVirtualSetup(id)) {
			inflater.inflate(R.menu.meterlist_vctxmenu, menu);
		}
		else {
			inflater.inflate(R.menu.meterlist_ctxmenu, menu);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		app = (EcasApp) activity.getApplication();
		dataStore = app.getStore();

		View v = inflater.inflate(R.layout.meterlist_gui, container, false);
		listView = (ListView) v.findViewById(R.id.meterlist);

		if (listView != null) {
			listView.setOnItemClickListener(this);
		}
		return v;
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// A tap both selects the meter and passes it to onMeterSelected.
		activity.setMeterId(null, id);				
		activity.onMeterSelected(id);		
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The per-meter actions are hidden from the options menu in this list; the context menu
		// handles them.
		MenuItem item = menu.findItem(R.id.item_add_reading);
		if (item != null) {
			item.setVisible(false);
		}

		item = menu.findItem(R.id.item_import_csv);
		if (item != null) {
			item.setVisible(false);
		}
		
		item = menu.findItem(R.id.item_export_csv);
		if (item != null) {
			item.setVisible(false);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		selectedId = activity.getMeterId();
		// Registered on each start, before the list loads.
		registerForContextMenu(listView);
		loadMeters();
	}
	
	@Override
	public void onStop() {
		// Closes the cursor; onStart later reloads one through changeCursor.
		if (adapter != null) adapter.changeCursor(null);
		super.onStop();
	}
}
