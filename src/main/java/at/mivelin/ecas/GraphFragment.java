/*
 * Shows one meter's readings in a GraphView, with spinners to pick the meter, the value axis
 * (units or currency) and the visible time span. onStart pulls the meter id, position and zoom
 * from MainActivity and the two modes from the "settings" preferences. refreshMeters then fills
 * the meter spinner and refreshGraph loads the readings, and onStop writes the modes back. Zoom
 * and position travel both ways: the set methods push activity state into the view, while
 * onZoomChanged and onPosChanged report view changes up to the activity. The spinner listeners
 * change a mode and redraw only when the chosen id differs.
 */
package at.mivelin.ecas;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import java.text.NumberFormat;
import java.util.Currency;

public class GraphFragment extends BaseEcasFragment implements GraphListener {
	private GraphView graphView;
	private MainActivity activity;
	private Spinner modeSpinner;
	private Spinner ymodeSpinner;
	private Spinner meterSpinner;
	private SimpleCursorAdapter meterAdapter = null;
	private MeterDatabase dataStore;

	/**
	 * -1 means no meter is chosen yet; refreshMeters replaces it with the id found at the restored
	 * spinner position.
	 */
	private long selectedMeterId = -1;
	private long selectedPos = 0;
	private float zoom = 7;

	private int graphMode = 0;
	private int yMode = 1;

	private void refreshMeters() {
		Cursor data = dataStore.listMeters();

		if (data != null) {
			if (data.getCount() < 1) {
				data.close();
				return;
			}
			// The adapter is built once from the first cursor; later calls swap cursors with
			// changeCursor, which closes the previous one.
			if (meterAdapter == null) {
				String [] from = new String[] { "description" };
				int [] to = new int[] { android.R.id.text1 };

				meterAdapter = new SimpleCursorAdapter(activity, R.layout.spinner_item, data, from, to);
				meterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				meterSpinner.setAdapter(meterAdapter);
			}
			else {
				meterAdapter.changeCursor(data);
			}

			// Maps the selected id to a list position and then back to an id, so selectedMeterId
			// follows whichever meter sits at that position.
			int pos = dataStore.positionOf(selectedMeterId);			
			// false skips the selection animation.
			meterSpinner.setSelection(pos, false);
			selectedMeterId = dataStore.idAt(pos);
			modeSpinner.setSelection(graphMode);
			ymodeSpinner.setSelection(yMode);
		}
	}

	// visible time span in seconds for each y mode
	final int [] widthlist = { 3600, 86400, 604800, 30*86400, 365*86400 };
	
	/**
	 * Reads the meter row for its flags, smoothing, per-unit cost, units and currency, and
	 * rebuilds the mode spinner. It then loads readings for the current graphMode and hands them
	 * to the view with the span widthlist[yMode]. Both cursors are closed here, so loadData must
	 * take what it needs before it returns.
	 */
	private void refreshGraph() {
		Cursor data = null;
		final ChartFlags flags = dataStore.createTariff(selectedMeterId);
		Cursor meterData  = dataStore.loadMeter(selectedMeterId);
		
		if (meterData != null) {
			if (meterData.getCount() < 1) {
				meterData.close();
				return;
			}
			graphView.setFlags(flags);
			graphView.setSmoothing(meterData.getInt(meterData.getColumnIndex("vsf")),
					meterData.getInt(meterData.getColumnIndex("tsf")));

			// Without costs both mode spinners are hidden and mode 1 falls through to mode 0.
			int hasTariff = flags.hasCosts()? View.VISIBLE : View.GONE;
			ymodeSpinner.setVisibility(hasTariff);
			modeSpinner.setVisibility(hasTariff);
			
			float cost = meterData.getFloat(meterData.getColumnIndexOrThrow("cost"));
			String units = meterData.getString(meterData.getColumnIndexOrThrow("units"));
			String currency = meterData.getString(meterData.getColumnIndex("currency"));
			
			// A missing or empty currency falls back to the symbol of the default locale's
			// currency.
			if (null == currency || currency.length() == 0) {
				Currency symbol = NumberFormat.getCurrencyInstance().getCurrency();
				currency = symbol.getSymbol();
			}

			ArrayAdapter<String> graphModes = (ArrayAdapter<String>) modeSpinner.getAdapter();

			if (graphModes != null) {
				// Notification is held off so the clear and both adds cause one refresh. Position
				// 0 is the units label and position 1 the currency label, matching graphMode 0 and
				// 1.
				graphModes.setNotifyOnChange(false);
				graphModes.clear();
				graphModes.add(units);
				graphModes.add(currency);
				graphModes.notifyDataSetChanged();
			}
			// A graphMode other than 0 or 1 leaves data null, so nothing is loaded into the view.
			switch (graphMode) {
			case 1:
				if (flags.hasCosts()) {
					data = dataStore.readingsWithCost(selectedMeterId, cost);
					graphView.setFixedCosts(meterData.getFloat(meterData.getColumnIndex("fcost")));
					graphView.setUnits(currency);
					break;
				}
				// fall through
			case 0:
				data = dataStore.readingsSince(selectedMeterId, null);
				graphView.setFixedCosts(0);
				graphView.setUnits(units);
				break;
			}

			meterData.close();
			if (data != null) {
				// yMode indexes widthlist directly, so it must stay within 0..4. The default of 1
				// gives a span of 86400 seconds, one day.
				graphView.loadData(data, selectedPos, zoom, widthlist[yMode]);
				data.close();
			}
		}
	}

	@Override
	public void setZoom(float zoom) {
		this.zoom = zoom;
		graphView.setZoom(zoom);		
	}

	@Override
	public void shiftMeterSelection(int direction) {
		if (meterSpinner == null) return;
		
		// A positive direction steps to the previous entry. Past either end the position wraps:
		// with three meters, position 0 and direction 1 give -1, which becomes 2.
		int pos = meterSpinner.getSelectedItemPosition() - direction;
		
		if (pos < 0) pos = meterSpinner.getCount()-1;
		else if (pos >= meterSpinner.getCount()) pos = 0;
		
		// With an empty spinner the wrap yields -1, which this check rejects, so nothing is
		// selected.
		if (pos >= 0 && pos < meterSpinner.getCount()) meterSpinner.setSelection(pos);
	}
	
	@Override
	public void setSelectedMeterId(long meterId) {
		selectedMeterId = meterId;
		refreshGraph();
	}
	
	@Override
	public void onZoomChanged(float zoom) {
		this.zoom = zoom;
		// Reports the new zoom to the activity with this fragment as the source; setZoom is the
		// inbound path.
		activity.setZoom(this, zoom);
	}

	@Override
	public void setSelectedPos(long newpos) {
		this.selectedPos = newpos;
		graphView.setPos(selectedPos);
	}

	
	@Override
	public void onPosChanged(long newpos) {
		this.selectedPos = newpos;
		activity.setGraphPos(this, selectedPos);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (MainActivity) getActivity();
		EcasApp app = (EcasApp) activity.getApplication();
		dataStore = app.getStore();

		// Without saved state the modes come from the launching intent's extras, but onStart then
		// replaces both with the stored preferences.
		if (savedInstanceState == null) savedInstanceState = activity.getIntent().getExtras();

		if (savedInstanceState != null) {
			graphMode = savedInstanceState.getInt("at.mivelin.ecas.mode", 0);
			yMode = savedInstanceState.getInt("at.mivelin.ecas.ymode", 1);
		}

		View v = inflater.inflate(R.layout.graphmain_gui, container, false);
		graphView = (GraphView) v.findViewById(R.id.graph);
		graphView.setMode(0);
		// Passes this fragment to the view as its callback for position and zoom reports.
		graphView.setPosCb(this);

		meterSpinner = (Spinner) v.findViewById(R.id.meter_select);
		meterSpinner.setOnItemSelectedListener(new MeterSelectListener());

		ymodeSpinner = (Spinner) v.findViewById(R.id.ymode_select);
		
		ArrayAdapter<CharSequence> yModeAdapter = ArrayAdapter.createFromResource(
				activity, R.array.y_mode, R.layout.spinner_item);
		yModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ymodeSpinner.setOnItemSelectedListener(new YModeListener());
		ymodeSpinner.setAdapter(yModeAdapter);

		modeSpinner = (Spinner) v.findViewById(R.id.mode_select);
		
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(activity, R.layout.spinner_item);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setOnItemSelectedListener(new GraphModeListener());
		modeSpinner.setAdapter(modeAdapter);
		
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// changeCursor(null) closes the spinner's last meter cursor.
		if (meterAdapter != null) meterAdapter.changeCursor(null);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.item_add_reading);
		if (item != null) {
			// Adding a reading is allowed only when the spinner shows at least one meter and the
			// selected meter has no virtual setup.
			item.setEnabled((meterSpinner.getChildCount() != 0) && !dataStore.hasVirtualSetup(selectedMeterId));
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putInt("at.mivelin.ecas.mode", graphMode);
		state.putInt("at.mivelin.ecas.ymode", yMode);
	}
	
	@Override
	public void onStart() {
		// Activity state is read before refreshMeters and refreshGraph, because both depend on
		// selectedMeterId.
		selectedMeterId = activity.getMeterId();
		selectedPos = activity.getGraphPos();
		zoom = activity.getZoom();

		SharedPreferences stored = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);

		graphMode = stored.getInt("graph_mode", 0);
		yMode = stored.getInt("y_mode", 1);

		refreshMeters();
		refreshGraph();		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		SharedPreferences.Editor store = activity.getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
		
		store.putInt("graph_mode", graphMode);
		store.putInt("y_mode", yMode);
		// commit writes synchronously, so the modes are stored before the fragment stops.
		store.commit();
		
		super.onStop();
	}

	public class MeterSelectListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,	long id) {
			// Skips the callback when the spinner reports the meter that is already selected, as
			// happens after refreshMeters restores the selection.
			if (selectedMeterId != id) activity.setMeterId(null, id);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}

	public class GraphModeListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,	long id) {
			// ArrayAdapter item ids equal positions, so id is the mode index 0 or 1.
			if (graphMode != id) {
				graphMode = (int)id;
				refreshGraph();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}

	public class YModeListener implements OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,	long id) {
			// The position in the y_mode array becomes the index into widthlist.
			if (yMode != id) {
				yMode = (int)id;
				refreshGraph();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}
}
