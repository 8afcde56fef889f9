/*
 * Shows a meter's readings as a graph, with spinners for the meter, the value mode (units or
 * costs) and the graph mode, and three buttons whose labels depend on the graph mode. onStart
 * pulls the meter id, position and zoom from MainActivity and the two modes from the "settings"
 * preferences. It then calls refreshMeters to fill the meter spinner and refreshGraph to load
 * readings into the GraphView. Graph changes flow back through the GraphListener callbacks to the
 * activity; spinner listeners update the fields and redraw. onStop writes the modes back to
 * preferences.
 */
package at.mivelin.ecas;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;

/**
 * Fragment for displaying graphs
 * 
 */
public class StatsFragment extends BaseEcasFragment implements GraphListener {
	private MainActivity activity;
	private MeterDatabase repository;
	
	private SimpleCursorAdapter meterAdapter=null;
	/**
	 * Starts at -1; onStart replaces it with the activity's meter id.
	 */
	private long meterId=-1;
	private long pos=0;
	private float zoom=7.0f;
	/**
	 * mode 0 plots units and 1 plots costs; graphMode 1 and 2 correspond to graph-mode spinner
	 * positions 0 and 1.
	 */
	private int mode=0;
	private int graphMode=1;
	
	private GraphView graph;
	private Button yearButton, monthButton, weekButton;
	private Spinner meterSpinner, modeSpinner, graphModeSpinner;

	/**
	 * Show all configured meters in the spinner and try to preselect one
	 */
	private void refreshMeters() {
		// An empty list closes the cursor and leaves the spinner and meterId untouched.
		Cursor cur=repository.listMeters();
		
		if(cur != null) {
			if(cur.getCount() < 1) {
				cur.close();
				return;
			}
			
			if(meterAdapter == null) {
				String[] from = { "description" };
				int[] to={ android.R.id.text1 };
				
				// The adapter takes over this cursor; later calls swap in the new one with
				// changeCursor, which closes the previous cursor.
				meterAdapter=new SimpleCursorAdapter(activity, R.layout.spinner_item, cur,
						from, to);
				meterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				meterSpinner.setAdapter(meterAdapter);
			}
			else
				meterAdapter.changeCursor(cur);
			
			// The stored id is resolved to a row and back, so meterId is replaced by the id of the
			// row actually selected.
			int selectPos=repository.positionOf(meterId);
			meterSpinner.setSelection(selectPos, false);
			meterId=repository.idAt(selectPos);

			// Spinner positions follow the fields: mode is used directly, while graphMode 1 and 2
			// become positions 0 and 1.
			modeSpinner.setSelection(mode);
			
			if(graphMode == 1)
				graphModeSpinner.setSelection(0);
			if(graphMode == 2)
				graphModeSpinner.setSelection(1);
		}
	}
	
	/**
	 * Update graph based on preselected meter's data
	 */
	private void refreshGraph() {
		// A meter row is required; without one the method returns before touching the graph.
		ChartFlags settings=repository.createTariff(meterId);
		Cursor data=null;
		Cursor cur=repository.loadMeter(meterId);
		
		if(cur != null) {
			if(cur.getCount() < 1) {
				cur.close();
				return;
			}
		}else
			return;
		
		graph.setFlags(settings);
		
		graph.setSmoothing(cur.getInt(cur.getColumnIndex("vsf")),
				cur.getInt(cur.getColumnIndex("tsf")));
		modeSpinner.setVisibility(settings.hasCosts() ? View.VISIBLE : View.GONE);
		
		float cost=cur.getFloat(cur.getColumnIndexOrThrow("cost"));
		float fixcost=cur.getFloat(cur.getColumnIndex("fcost"));
		String units=cur.getString(cur.getColumnIndexOrThrow("units"));
		String currency=cur.getString(cur.getColumnIndex("currency"));
		
		// A meter without its own currency shows the default locale's currency symbol.
		if(currency == null || currency.length() == 0) {
			Currency cinf=NumberFormat.getCurrencyInstance().getCurrency();
			currency=cinf.getSymbol();
		}
		// Items are rebuilt for each meter so that position 0 is the unit name and position 1 the
		// currency, matching mode 0 and 1; notifications are held back so the spinner updates
		// once.
		ArrayAdapter<String> graphUnits=(ArrayAdapter<String>) modeSpinner.getAdapter();
		if(graphUnits != null) {
			graphUnits.setNotifyOnChange(false);
			graphUnits.clear();
			graphUnits.add(units);
			graphUnits.add(currency);
			graphUnits.notifyDataSetChanged();
		}
		
		// Cost mode without costs configured falls through to case 0 and plots units with no fixed
		// costs; any other mode leaves data null, so nothing is loaded.
		switch(mode) {
		case 1:
			if(settings.hasCosts()) {
				data=repository.readingsWithCost(meterId, cost);
				graph.setFixedCosts(fixcost);
				graph.setUnits(currency);
				break;
			}
		case 0:
			data=repository.readingsSince(meterId, null);
			graph.setFixedCosts(0f);
			graph.setUnits(units);
			break;
		}
		
		graph.setMode(graphMode);
		switch(graphMode) {
		case 2:
			yearButton.setText(R.string.btn_back);
			monthButton.setText(R.string.btn_this);
			weekButton.setText(R.string.btn_fwd);
			break;
		case 1:
			yearButton.setText(R.string.btn_year);
			monthButton.setText(R.string.btn_month);
			weekButton.setText(R.string.btn_week);
			break;
		}
		
		// Both cursors are closed here, and data is closed only after loadData has used it.
		cur.close();
		
		if(data != null) {
			graph.loadData(data, pos, zoom, 86400);
			data.close();
		}
	}

	@Override
	public void setZoom(float newZoom) {
		zoom=newZoom;
		// In graph mode 2 the zoom value only moves the position: 7 calls addPeriods with 6 and 1,
		// 365 calls it with 6 and -1, and 60 snaps to a fixed month; other values change nothing.
		// In other modes the graph itself zooms.
		if(graphMode == 2) {
			Date x, y;
			Calendar z;
			
			if(zoom == 7.0f) {
				x=new Date(graph.getPos());
				y=graph.addPeriods(x, 6, 1);
				graph.setPos(y.getTime());
			}
			else if(zoom == 60) {
				z=Calendar.getInstance();
				// 24 * 60 * 30000 ms is half a day, so this subtracts half the current zoom in
				// days (30 days for zoom 60). The date is then set to midnight on day 1 of month
				// index 6 of that year, and the same half span is added back.
				z.setTimeInMillis(graph.getPos() -
						(long) (graph.getZoom() * 24 * 60 * 30000));
				z.set(Calendar.HOUR_OF_DAY, 0);
				z.set(Calendar.MINUTE, 0);
				z.set(Calendar.SECOND, 0);
				z.set(Calendar.DAY_OF_MONTH, 1);
				z.set(Calendar.MONTH, 6);
				graph.setPos(z.getTimeInMillis() +
						(long) (graph.getZoom() * 24 * 60 * 30000));
			}
			else if(zoom == 365) {
				x=new Date(graph.getPos());
				y=graph.addPeriods(x, 6, -1);
				graph.setPos(y.getTime());
			}
		}
		else
			graph.setZoom(zoom);
	}
	
	@Override
	public void shiftMeterSelection(int dir) {
		int newSelect;
		if(meterSpinner != null) {
			newSelect=meterSpinner.getSelectedItemPosition();
			// Moving by -dir wraps around both ends: with 3 meters at position 0 and dir 1, the
			// value -1 becomes 2.
			newSelect -= dir;
			if(newSelect < 0)
				newSelect=meterSpinner.getCount() - 1;
			else if(newSelect >= meterSpinner.getCount())
				newSelect=0;
			// With an empty spinner the wrapped value is still out of range, so nothing is
			// selected.
			if(newSelect < 0 || newSelect >= meterSpinner.getCount())
				return;
			meterSpinner.setSelection(newSelect);
		}
	}

	@Override
	public void onMeterSelected(long newId) {
		meterId=newId;
		refreshGraph();
	}

	/**
	 * Reports the zoom to the activity; setZoom applies it to the graph.
	 */
	@Override
	public void onZoomChanged(float newZoom) {
		zoom=newZoom;
		activity.setZoom(this, zoom);
	}

	@Override
	public void setSelectedPos(long newPos) {
		pos=newPos;
		// Only the position moves; the data is not reloaded.
		graph.setPos(pos);
	}

	/**
	 * Reports the position to the activity; setSelectedPos applies it to the graph.
	 */
	@Override
	public void onPosChanged(long newPos) {
		pos=newPos;
		activity.setGraphPos(this,pos);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity=(MainActivity) getActivity();
		
		EcasApp app=(EcasApp) activity.getApplication();
		repository=app.getStore();
		
		// Saved state wins over the launch intent's extras.
		Bundle prefs=savedInstanceState;
		if(prefs == null)
			prefs=activity.getIntent().getExtras();
		
		if(prefs != null) {
			graphMode=prefs.getInt("at.mivelin.ecas.gmode", 1);
			mode=prefs.getInt("at.mivelin.ecas.mode", 0);
		}
		
		// Inflate the layout for this fragment
	    View view=inflater.inflate(R.layout.statsmain_gui, container, false);
	    
	    graph=(GraphView) view.findViewById(R.id.bars);
	    // Registers this fragment as the graph's GraphListener.
	    graph.setPosCb(this);
	    
	    yearButton=(Button) view.findViewById(R.id.span_year);
	    monthButton=(Button) view.findViewById(R.id.span_month);
	    weekButton=(Button) view.findViewById(R.id.span_week);
	    meterSpinner=(Spinner) view.findViewById(R.id.meter_select);
	    meterSpinner.setOnItemSelectedListener(new MeterSelectListener());
	    
	    modeSpinner=(Spinner) view.findViewById(R.id.mode_select);
	    
	    // Starts empty; refreshGraph fills it with the meter's unit and currency.
	    ArrayAdapter<String> modeAdapter=new ArrayAdapter<String>(activity, R.layout.spinner_item);
	    modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    
	    modeSpinner.setOnItemSelectedListener(new ModeSelectListener());
	    modeSpinner.setAdapter(modeAdapter);
	    
	    graphModeSpinner=(Spinner) view.findViewById(R.id.gmode_select);
	    
	    ArrayAdapter<CharSequence> graphModeAdapter=ArrayAdapter.createFromResource(
	    		activity,
	    		R.array.graph_mode,
	    		R.layout.spinner_item);
	    graphModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    graphModeSpinner.setOnItemSelectedListener(new GraphModeListener());
	    graphModeSpinner.setAdapter(graphModeAdapter);
	    
	    return view;
	}
	 
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem newReading=menu.findItem(R.id.item_add_reading);
		if(newReading != null) {
			// Adding a reading is disabled when the meter spinner shows no rows or the selected
			// meter has a virtual setup.
			if(meterSpinner.getChildCount() == 0 ||
					repository.hasVirtualSetup(meterId))
				newReading.setEnabled(false);
			else
				newReading.setEnabled(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		savedState.putInt("at.mivelin.ecas.mode", mode);
		savedState.putInt("at.mivelin.ecas.gmode", graphMode);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// onStart runs after onCreateView, so the preference values override any modes read there
		// from the bundle or intent.
		meterId=activity.getMeterId();
		pos=activity.getGraphPos();
		zoom=activity.getZoom();
		SharedPreferences prefs=activity.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE);
		mode=prefs.getInt("stat_mode", 0);
		graphMode=prefs.getInt("stat_type", 1);

		refreshMeters();
		refreshGraph();
	}
	
	@Override
	public void onStop() {
		// The graph's own mode is read back so that the stored type reflects the graph, not only
		// the last spinner pick.
		graphMode=graph.getMode();
		SharedPreferences prefs=activity.getSharedPreferences("settings", android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putInt("stat_mode", mode);
		editor.putInt("stat_type", graphMode);
		editor.commit();
		super.onStop();
	}
	
	public class MeterSelectListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			// refreshMeters has already set meterId to the selected row's id, so the selection
			// event it triggers is ignored; only a real change goes to the activity.
			if(meterId != arg3)
				activity.setMeterId(null, arg3);
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	
	public class ModeSelectListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			// ArrayAdapter ids equal positions, so arg3 is 0 for units and 1 for currency.
			if(mode != arg3) {
				mode=(int) arg3;
				refreshGraph();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
	
	public class GraphModeListener implements AdapterView.OnItemSelectedListener {
		private int[] graphModes={ 1, 2 };
		
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			// Maps spinner position 0 to graph mode 1 and position 1 to mode 2, the inverse of
			// refreshMeters.
			int modeSel=graphModes[(int) arg3];
			if(graphMode != modeSel) {
				graphMode=modeSel;
				refreshGraph();
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};
}
