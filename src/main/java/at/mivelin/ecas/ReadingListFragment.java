/*
 * Shows the readings of the selected meter as a list, together with a total over a chosen history
 * window. Four spinners choose the meter, units or currency, the period used for rates, and the
 * history window. Changes to mode and history reload through loadReadings. That method reads the
 * tariff flags and the meter's units, cost and currency, sums the deltas of the readings in the
 * window, and derives an hourly rate. It then writes the total via updateTotal and hands the
 * cursor and settings to ReadingListAdapter. Selection indexes come from saved state or intent
 * extras in onCreateView, are overwritten from shared preferences in onStart, and are written back
 * in onStop.
 */
package at.mivelin.ecas;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class ReadingListFragment extends BaseEcasFragment implements View.OnCreateContextMenuListener, AdapterView.OnItemClickListener {

	// Übergeordnete Activity
	private MainActivity activity;

	// Datenhaltung
	private MeterDatabase dataSource;

	// Adapter
	private ReadingListAdapter readingAdapter = null;
	/**
	 * Created on the first loadMeters call. Later calls only swap its cursor.
	 */
	private SimpleCursorAdapter meterAdapter = null;

	// GUI-Elemente
	private ListView listView;
	private TextView totalText;
	private Spinner meterSpinner;
	private Spinner modeSpinner;
	private Spinner yModeSpinner;
	private Spinner historySpinner;

	// Id des aktuellen Zählers
	private long meterId = -1;

	// Index des aktuellen Anzeigemodus
	private int modeIndex = 0;

	// Index des aktuellen Anzeigemodus für die y-Achse
	private int yModeIndex = 1;

	// Index des historischen Intervalls
	private int historyIndex = 3;

	// Summe pro Stunde
	private double ratePerHour = 0;

	// Summe des historischen Intervalls
	private double total = 0;

	// physikalische Einheiten
	private String units = "";

	// Währung
	private String currency = "";

	// Kostenfaktor
	private float cost;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle icicle ) {
		activity = ( MainActivity ) getActivity();
		dataSource = ( ( EcasApp ) activity.getApplication() ).getStore();

		// Saved instance state takes precedence over the intent extras, and both use the same
		// keys. onStart later replaces all three indexes from the preferences.
		if ( icicle == null ) {
			icicle = activity.getIntent().getExtras();
		}
		if ( icicle != null ) {
			modeIndex = icicle.getInt( "at.mivelin.ecas.mode", 0 );
			yModeIndex = icicle.getInt( "at.mivelin.ecas.ymode", 1 );
			historyIndex = icicle.getInt( "at.mivelin.ecas.hmode", 3 );
		}
		// Liste der Zählerstände
		View view = inflater.inflate( R.layout.readinglist_gui, container, false );
		listView = ( ListView ) view.findViewById( R.id.readinglist );
		if ( listView != null ) {
			listView.setOnItemClickListener( this );
		}

		totalText = ( TextView ) view.findViewById( R.id.history_total );

		// Spinner zur Zählerauswahl
		meterSpinner = ( Spinner ) view.findViewById( R.id.meter_select );
		meterSpinner.setOnItemSelectedListener( ( new MeterListener() ) );

		// Spinner zur Anzeigemodusauswahl
		modeSpinner = ( Spinner ) view.findViewById( R.id.mode_select );
		// Starts empty. loadReadings fills it with units and currency, so position 0 means units
		// and position 1 means currency, matching modeIndex.
		ArrayAdapter<CharSequence> modeAdapter = new ArrayAdapter<CharSequence>( activity, R.layout.spinner_item );
		modeAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		modeSpinner.setOnItemSelectedListener( ( new ModeListener() ) );
		modeSpinner.setAdapter( modeAdapter );

		// Spinner zur historischen Einengung
		historySpinner = ( Spinner ) view.findViewById( R.id.history_select );
		ArrayAdapter<CharSequence> historyAdapter = ArrayAdapter.createFromResource( activity, R.array.history_mode,
		                R.layout.spinner_item );
		historyAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		historySpinner.setOnItemSelectedListener( ( new HistoryModeListener() ) );
		historySpinner.setAdapter( historyAdapter );
		historySpinner.setSelection( historyIndex );

		// Spinner zur Anzeigemodusauswahl für die y-Achse
		yModeSpinner = ( Spinner ) view.findViewById( R.id.ymode_select );
		ArrayAdapter<CharSequence> yModeAdapter = ArrayAdapter.createFromResource( activity, R.array.y_mode,
		                R.layout.spinner_item );
		yModeAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		yModeSpinner.setOnItemSelectedListener( ( new YModeListener() ) );
		yModeSpinner.setAdapter( yModeAdapter );
		return view;
	}

	/**
	 * The adapter is created only once, and later calls swap in the new cursor. After the spinner
	 * is set to the position of meterId, meterId is taken back from that position with idAt, and
	 * the mode spinner is set to modeIndex. Setting the spinner without animation still fires
	 * MeterListener, which calls the activity only when the id differs.
	 */
	private void loadMeters() {
		Cursor c = dataSource.listMeters();
		if ( c != null ) {
			if ( meterAdapter == null ) {
				String[] fromColumns = { "description" };
				int[] toViews = { android.R.id.text1 };
				meterAdapter = new SimpleCursorAdapter( activity, R.layout.spinner_item, c, fromColumns, toViews );
				meterAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
				meterSpinner.setAdapter( meterAdapter );
			}
			else {
				meterAdapter.changeCursor( c );
			}
			// Spinner auf aktuellen Zähler initialisieren
			int idx = dataSource.positionOf( meterId );
			meterSpinner.setSelection( idx, false );
			meterId = dataSource.idAt( idx );
			modeSpinner.setSelection( modeIndex );
		}
	}

	/**
	 * hoursPerPeriod turns the hourly rate into a rate per period. Example: with the week index,
	 * 0.5 units per hour becomes 168 * 0.5 = 84 per week. The hour case keeps the factor at 1.
	 */
	private void updateTotal( ChartFlags stats ) {

		// Bezeichnung und Stunden des Intervalls für die y-Achse
		String perStr = null;
		double hoursPerPeriod = 1;

		switch ( yModeIndex ) {
		case 0: // 'hour'
			perStr = getString( R.string.per_hour );
			break;
		case 1: // 'day'
			perStr = getString( R.string.per_day );
			hoursPerPeriod = 24;
			break;
		case 2: // 'week'
			perStr = getString( R.string.per_week );
			hoursPerPeriod = 24 * 7;
			break;
		case 3: // 'month'
			perStr = getString( R.string.per_month );
			hoursPerPeriod = 24 * 30;
			break;
		case 4: // 'year'
			perStr = getString( R.string.per_year );
			hoursPerPeriod = 24 * 365;
			break;
		default:
			break;
		}
		String totalString = "";
		if ( totalText != null ) {
			// Nothing is shown when the total is zero or the meter has no costs. An index outside 0
			// to 4 leaves perStr null and drops the rate part.
			if ( total != 0 && stats.hasCosts() ) {
				NumberFormat decFormat = NumberFormat.getInstance();
				decFormat.setGroupingUsed( false );
				decFormat.setMaximumFractionDigits( 3 );
				decFormat.setMaximumIntegerDigits( 8 );
				String historyTitle = getString( R.string.hdr_total );
				if ( modeIndex == 1 ) {
					// For virtual meters the total and rate are already cost differences, so the
					// factor is forced to 1.
					if ( stats.isVirtual() )
						cost = 1;
					totalString = historyTitle + ": " + decFormat.format( total * cost ) + " " + currency;
					if ( perStr != null ) {
						totalString += "  ( " + decFormat.format( hoursPerPeriod * ratePerHour * cost ) + " " + currency + " "
						                + perStr + " )";
					}
				}
				else {
					totalString = historyTitle + ": " + decFormat.format( total ) + " " + units;
					if ( perStr != null ) {
						totalString += "  ( " + decFormat.format( hoursPerPeriod * ratePerHour ) + " " + units + " " + perStr
						                + " )";
					}
				}
			}
			totalText.setText( totalString );
		}
	}

	/**
	 * Each call clears the total text, and the steps must run in this order: tariff flags, then
	 * meter data and mode spinner items, then the sum over the window, then the total text, and
	 * finally the list adapter. A meter with empty tariff flags returns early and leaves the list
	 * as it was.
	 */
	private void loadReadings() {

		/*
		 * Abgelesene und berechnete Werte des Zählers:
		 */

		totalText.setText( "" );

		// Tarif des aktuellen Zählers erzeugen
		ChartFlags stats = dataSource.createTariff( meterId );
		if ( stats.isEmpty() ) {
			return;
		}

		/*
		 * Einheiten und Kostenfaktor des aktuellen Zählers:
		 */
		Cursor cMeter = dataSource.loadMeter( meterId );
		if ( cMeter != null ) {
			// An empty meter cursor is closed and nothing further is loaded.
			if ( !cMeter.moveToFirst() ) {
				cMeter.close();
				return;
			}
			units = cMeter.getString( cMeter.getColumnIndexOrThrow( "units" ) );
			cost = cMeter.getFloat( cMeter.getColumnIndexOrThrow( "cost" ) );
			currency = cMeter.getString( cMeter.getColumnIndex( "currency" ) );
			if ( currency == null || currency.length() == 0 ) {
				// Falls back to the currency symbol of the device's default locale.
				currency = NumberFormat.getCurrencyInstance().getCurrency().getSymbol();
			}
			// ComboBox zur Anzeigemodus Auswahl
			ArrayAdapter<CharSequence> modeAdapter = ( ArrayAdapter<CharSequence> ) modeSpinner.getAdapter();
			if ( modeAdapter != null ) {
				// Notification is turned off so that clearing the items and adding two new ones
				// produce a single change notice.
				modeAdapter.setNotifyOnChange( false );
				modeAdapter.clear();
				modeAdapter.add( units );
				modeAdapter.add( currency );
				modeAdapter.notifyDataSetChanged();
			}

			cMeter.close();

			/*
			 * Summe der historischen Tariferhebungen:
			 */
			Calendar start = Calendar.getInstance();
			String startStr = null;
			switch ( historyIndex ) {
			case 0: // eine Woche
				start.add( Calendar.DAY_OF_YEAR, -7 );
				startStr = dataSource.formatDate( start.getTime() );
				break;
			case 1: // ein Monat
				start.add( Calendar.DAY_OF_YEAR, -30 );
				startStr = dataSource.formatDate( start.getTime() );
				break;
			case 2: // ein Jahr
				start.add( Calendar.DAY_OF_YEAR, -365 );
				startStr = dataSource.formatDate( start.getTime() );
				break;
			}

			total = 0;
			Cursor cReadings = dataSource.readingsSince( meterId, startStr );
			// moveToLast reaches the oldest row, since rows run newest first. Without any row, the
			// total stays 0 and the rate keeps its earlier value.
			if ( cReadings != null && cReadings.moveToLast() ) {

				int colValue = cReadings.getColumnIndex( "svalue" );
				int colFirst = cReadings.getColumnIndex( "first" );
				int colCost = cReadings.getColumnIndex( "cost" );
				double lastValue = cReadings.getDouble( colValue );
				String lastDate = cReadings.getString( cReadings.getColumnIndex( "date" ) );
				boolean first = cReadings.getInt( colFirst ) > 0;
				Date lastDateParsed = dataSource.parseDate( lastDate );

				if ( modeIndex == 1 && stats.isVirtual() ) {
					double lastCost = cReadings.getDouble( colCost );
					cReadings.moveToFirst();
					// In cost mode of a virtual meter the total is the newest cost minus the oldest.
					total = cReadings.getDouble( colCost ) - lastCost;
				}
				else {
					// rp holds the earlier reading and rc the later one, and both objects are
					// reused in every step. Walking with moveToPrevious adds deltaCost once for
					// each consecutive pair from oldest to newest. Example: 4 rows give 3 pairs.
					MeterDatabase.ReadingPoint rp = dataSource.new ReadingPoint( lastValue, 0, null, first );
					// Summe über alle Einträge
					MeterDatabase.ReadingPoint rc = dataSource.new ReadingPoint( 0, 0, null, false );
					while ( cReadings.moveToPrevious() ) {

						// Aktuelle Kosten erheben, Summe erhöhen
						rc.value = cReadings.getDouble( colValue );
						rc.first = cReadings.getInt( cReadings.getColumnIndex( "first" ) ) > 0;
						total += dataSource.deltaCost( stats, rp, rc );
						// Alten Punkt ersetzen
						rp.value = rc.value;
						rp.first = rc.first;
					}
					cReadings.moveToFirst();
				}
				// After moveToFirst, this is the newest date in the window, so the difference
				// taken below is positive.
				String firstDate = cReadings.getString( cReadings.getColumnIndex( "date" ) );
				Date firstDateParsed = dataSource.parseDate( firstDate );

				if ( lastDateParsed != null && firstDateParsed != null ) {
					// Hours between the oldest and newest reading, with their fraction, so 90
					// minutes count as 1.5.
					double hours = ( firstDateParsed.getTime() - lastDateParsed.getTime() ) / ( 60 * 60 * 1000.0 );
					ratePerHour = total / hours;
				}
			}
			updateTotal( stats );
			if ( cReadings != null ) {
				// The adapter gets its interval only when it is created. Later loads keep the
				// interval it already has, which YModeListener keeps up to date. The "value"
				// binding is overwritten in the adapter's getView with the svalue column.
				if ( readingAdapter == null ) {
					String[] fromColumns = { "value" };
					int[] toViews = { R.id.list_value };
					readingAdapter = new ReadingListAdapter( activity, R.layout.readinglist_entry, cReadings,
					                fromColumns, toViews, stats );
					readingAdapter.setInterval( yModeIndex );
					listView.setAdapter( readingAdapter );
				}
				else {
					readingAdapter.updateCursor( cReadings, stats );
				}
				readingAdapter.setUnits( units );
				readingAdapter.setCurrency( currency );
				readingAdapter.setCost( cost );
				// Without costs the mode spinner, the y-mode spinner and the total are hidden,
				// and the list shows units only.
				if ( stats.hasCosts() ) {
					modeSpinner.setVisibility( View.VISIBLE );
					yModeSpinner.setVisibility( View.VISIBLE );
					totalText.setVisibility( View.VISIBLE );
					readingAdapter.setMode( modeIndex );
				}
				else {
					modeSpinner.setVisibility( View.GONE );
					yModeSpinner.setVisibility( View.GONE );
					totalText.setVisibility( View.GONE );
					readingAdapter.setMode( 0 );
				}
			}
		}
	}

	@Override
	public void onReadingSelected( long readingId ) {
	}

	@Override
	public void onMeterSelected( long newMeterId ) {
		meterId = newMeterId;
		loadReadings();
	}

	@Override
	public void onCostChanged( float newCost ) {
	}

	public class MeterListener implements AdapterView.OnItemSelectedListener {

		@SuppressWarnings( "rawtypes" )
		@Override
		public void onItemSelected( AdapterView av, View v, int pos, long id ) {
			// id is the cursor row id of the selected meter. It is handed to the activity instead
			// of being loaded here, and only when it differs from the current meter.
			if ( meterId != id ) {
				activity.setMeterId( null, id );
			}
		}

		@SuppressWarnings( "rawtypes" )
		public void onNothingSelected( AdapterView av ) {
		}

	}

	public class ModeListener implements AdapterView.OnItemSelectedListener {

		@SuppressWarnings( "rawtypes" )
		@Override
		public void onItemSelected( AdapterView av, View v, int pos, long id ) {
			// ArrayAdapter reports the position as item id, so id is 0 for units and 1 for
			// currency.
			if ( modeIndex != id ) {
				modeIndex = ( int ) id;
				loadReadings();
			}
		}

		@SuppressWarnings( "rawtypes" )
		public void onNothingSelected( AdapterView av ) {
		}
	}

	public class YModeListener implements AdapterView.OnItemSelectedListener {

		@SuppressWarnings( "rawtypes" )
		@Override
		public void onItemSelected( AdapterView av, View v, int pos, long id ) {
			// Changing the period does not reload the readings. The list is redrawn with the new
			// label and factor, and the total text is rebuilt from the stored total and rate using
			// fresh tariff flags.
			if ( yModeIndex != id ) {
				yModeIndex = ( int ) id;
				if ( readingAdapter != null ) {
					readingAdapter.setInterval( yModeIndex );
					readingAdapter.notifyDataSetChanged();
					ChartFlags stats = dataSource.createTariff( meterId );
					updateTotal( stats );
				}
				else {
					loadReadings();
				}
			}
		}

		@SuppressWarnings( "rawtypes" )
		public void onNothingSelected( AdapterView av ) {
		}
	}

	public class HistoryModeListener implements AdapterView.OnItemSelectedListener {

		@SuppressWarnings( "rawtypes" )
		@Override
		public void onItemSelected( AdapterView av, View v, int pos, long id ) {
			// Changing the window changes the sum, so the readings are reloaded in full.
			if ( historyIndex != id ) {
				historyIndex = ( int ) id;
				loadReadings();
			}
		}

		@SuppressWarnings( "rawtypes" )
		public void onNothingSelected( AdapterView av ) {
		}
	}

	@Override
	public void onSaveInstanceState( Bundle b ) {
		super.onSaveInstanceState( b );
		b.putInt( "at.mivelin.ecas.mode", modeIndex );
		b.putInt( "at.mivelin.ecas.ymode", yModeIndex );
		b.putInt( "at.mivelin.ecas.hmode", historyIndex );
	}

	@Override
	public void onStart() {
		super.onStart();
		meterId = activity.getMeterId();
		SharedPreferences prefs = activity.getSharedPreferences( "settings", Context.MODE_PRIVATE );
		modeIndex = prefs.getInt( "stat_mode", 0 );
		yModeIndex = prefs.getInt( "y_mode", 1 );
		historyIndex = prefs.getInt( "h_mode", 3 );
		loadMeters();
		yModeSpinner.setSelection( yModeIndex );
		historySpinner.setSelection( historyIndex );
		registerForContextMenu( listView );
		loadReadings();
	}

	@Override
	public void onStop() {
		SharedPreferences prefs = activity.getSharedPreferences( "settings", Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt( "stat_mode", modeIndex );
		editor.putInt( "y_mode", yModeIndex );
		editor.putInt( "h_mode", historyIndex );
		editor.commit();
		if ( meterAdapter != null ) {
			meterAdapter.changeCursor( null );
		}
		if ( readingAdapter != null ) {
			readingAdapter.changeCursor( null );
		}
		super.onStop();
	}

	@Override
	public void onPrepareOptionsMenu( Menu menu ) {
		super.onPrepareOptionsMenu( menu );

		MenuItem readingItem = menu.findItem( R.id.item_add_reading );
		if ( readingItem != null ) {
			// Adding a reading is offered only when the meter spinner shows at least one item and
			// hasVirtualSetup is false for the current meter.
			if ( meterSpinner.getChildCount() != 0 && !dataSource.hasVirtualSetup( meterId ) )
				readingItem.setEnabled( true ).setVisible( true );
			else
				readingItem.setVisible( false );
		}
		MenuItem importItem = menu.findItem( R.id.item_db_import );
		if ( importItem != null )
			importItem.setVisible( false );
		MenuItem exportItem = menu.findItem( R.id.item_db_export );
		if ( exportItem != null )
			exportItem.setVisible( false );
	}

	@Override
	public void onItemClick( AdapterView adapterView, View view, int pos, long id ) {
		// id is the row id of the clicked reading. Meters for which hasVirtualSetup is true cannot
		// be edited from the list.
		if ( !dataSource.hasVirtualSetup( meterId ) )
			activity.editReading( id );
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo ) {
		super.onCreateContextMenu( menu, v, menuInfo );
		if ( !dataSource.hasVirtualSetup( meterId ) )
			activity.getMenuInflater().inflate( R.menu.readinglist_ctxmenu, menu );
	}

	@Override
	public boolean onContextItemSelected( MenuItem item ) {
		// info.id is the row id of the long-pressed reading. Menu items not handled here are
		// passed on to the superclass.
		AdapterView.AdapterContextMenuInfo info = ( AdapterView.AdapterContextMenuInfo ) item.getMenuInfo();
		boolean processed = true;
		switch ( item.getItemId() ) {
		case R.id.item_edit_reading:
			activity.editReading( info.id );
			break;
		case R.id.item_del_reading:
			activity.confirmDeleteReading( info.id );
			break;
		default:
			processed = super.onContextItemSelected( item );
			break;
		}
		return processed;
	}
}
