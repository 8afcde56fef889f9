/*
 * Binds each row of a readings cursor to a list entry, showing the reading's date, its value and
 * the change since the previous reading. Rows are expected newest first, so getView looks one row
 * ahead to find the earlier reading. From the two rows it builds an absolute delta with the
 * elapsed days and hours, and a rate per hour, day, week or month. The fragment that owns the
 * adapter pushes units, currency, cost factor, display mode and interval through setters, and
 * getView reads them at draw time. The cursor must provide the columns comment, date, svalue,
 * cost, color and first.
 */
package at.mivelin.ecas;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReadingListAdapter extends SimpleCursorAdapter {

	// Formatierung von float-Werten
	private static final NumberFormat intFormat = new DecimalFormat( "@#######" );

	// Formatierung von float-Werten
	private static final NumberFormat valueFormat = new DecimalFormat( "#####.###" );

	// Formatierung von Datum und Zeit
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss", Locale.US );

	// Formatierung von Zeiten
	private static DateFormat timeFormat;

	// Formatierung von Daten
	private static final DateFormat dateFormat = DateFormat.getDateInstance();

	private ChartFlags stats;
	private Context context;
	private Cursor cursor;

	// Index: 0: hour, 1: day, 2: week, 3: month, 4: year
	private int intervals[] = { 60 * 60, 24 * 60 * 60, 7 * 24 * 60 * 60, 30 * 24 * 60 * 60, 365 * 24 * 60 * 60 };

	// Interval
	private int interval;

	// Kostenfaktor
	private float cost;

	// Einheiten
	private String units = "";

	// Währung
	private String currency = "";

	// Interval-Bezeichnung
	private String intervalLabel;

	// Anzeigemodus Einheiten oder Kosten
	private int mode = 0;

	/**
	 * Starts with the per-day interval (index 1) and a zero cost factor until the setters are
	 * called. flags decides how deltas and rates are computed for this meter.
	 */
	public ReadingListAdapter( Context context, int layout, Cursor c, String[] from, int[] to, ChartFlags flags ) {
		super( context, layout, c, from, to );
		stats = flags;
		this.context = context;
		cost = 0;
		interval = 1;
		intervalLabel = this.context.getString( R.string.per_day );
		timeFormat = android.text.format.DateFormat.getTimeFormat( this.context );
		cursor = c;
	}

	public void setCost( float c ) {
		cost = c;
	}

	public void setMode( int m ) {
		mode = m;
	}

	/**
	 * Swaps cursor and flags together, so rows are always read with the tariff flags of the same
	 * meter. changeCursor also closes the previous cursor.
	 */
	public void updateCursor( Cursor c, ChartFlags flags ) {
		stats = flags;
		cursor = c;
		changeCursor( c );
	}

	public void setUnits( String u ) {
		units = u;
	}

	/**
	 * The label is rebuilt only when the index changes. Callers must still call
	 * notifyDataSetChanged so that visible rows redraw.
	 */
	public void setInterval( int i ) {
		if ( interval != i ) {
			interval = i;
			switch ( interval ) {
			case 0:
				intervalLabel = context.getString( R.string.per_hour );
				break;
			case 1:
				intervalLabel = context.getString( R.string.per_day );
				break;
			case 2:
				intervalLabel = context.getString( R.string.per_week );
				break;
			case 3:
				intervalLabel = context.getString( R.string.per_month );
				break;
			default:
				intervalLabel = "";
				break;
			}
		}
	}

	public void setCurrency( String c ) {
		currency = c;
	}
	
	@Override
	public View getView( final int position, final View convertView, final ViewGroup parent ) {
		// The superclass binds the from/to columns first. The code below then overwrites or adds
		// to that binding.
		View v = super.getView( position, convertView, parent );

		cursor = getCursor();
		if ( cursor == null || cursor.getCount() < position )
			return v;

		TextView inText = ( TextView ) v.findViewById( R.id.list_interval );
		TextView dateText = ( TextView ) v.findViewById( R.id.list_date );
		TextView sourceText = ( TextView ) v.findViewById( R.id.list_value );
		TextView deltaAbsText = ( TextView ) v.findViewById( R.id.list_absdelta );
		TextView unitsText = ( TextView ) v.findViewById( R.id.list_units );
		TextView commentText = ( TextView ) v.findViewById( R.id.list_comment );
		// The cursor is repositioned on every call because the moveToNext further down leaves it
		// one row ahead.
		cursor.moveToPosition( position );
		String comment = cursor.getString( cursor.getColumnIndex( "comment" ) );
		String dateTime = cursor.getString( cursor.getColumnIndex( "date" ) );
		double sourceValue = cursor.getDouble( cursor.getColumnIndex( "svalue" ) );
		double sourceCost = cursor.getDouble( cursor.getColumnIndex( "cost" ) );
		int colIdx = cursor.getInt( cursor.getColumnIndex( "color" ) );
		boolean first = cursor.getInt( cursor.getColumnIndex( "first" ) ) > 0;
		double delta = 0;

		unitsText.setText( units );

		Date date = null;
		try {
			// If the date cannot be parsed, the row keeps whatever the superclass binding or the
			// recycled view already shows.
			date = dateTimeFormat.parse( dateTime );
			dateText.setText( dateFormat.format( date ) + " " + timeFormat.format( date ) );
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return v;
		}
		sourceText.setText( intFormat.format( sourceValue ) );
		// Rows with a comment show their value texts in white. Other rows copy the date's text
		// colour, so a recycled view does not keep the white.
		if ( comment != null && comment.length() > 0 ) {
			sourceText.setTextColor( Color.WHITE );
			deltaAbsText.setTextColor( Color.WHITE );
			unitsText.setTextColor( Color.WHITE );
			if ( commentText != null ) {
				commentText.setText( comment );
			}
		}
		else {
			// Textfarbe des Datums verwenden
			int textColor = dateText.getCurrentTextColor();
			sourceText.setTextColor( textColor );
			deltaAbsText.setTextColor( textColor );
			unitsText.setTextColor( textColor );
			if ( commentText != null ) {
				commentText.setText( "" );
			}
		}
		Resources res = v.getResources();
		// Colour indexes 0 to 4 choose a tag background. Any other index leaves the background the
		// view already has.
		switch ( colIdx ) {
		case 0:
			v.setBackgroundColor( res.getColor( R.color.tag_black ) );
			break;
		case 1:
			v.setBackgroundColor( res.getColor( R.color.tag_red ) );
			break;
		case 2:
			v.setBackgroundColor( res.getColor( R.color.tag_green ) );
			break;
		case 3:
			v.setBackgroundColor( res.getColor( R.color.tag_yellow ) );
			break;
		case 4:
			v.setBackgroundColor( res.getColor( R.color.tag_blue ) );
			break;
		default:
			break;
		}
		// Vorheriger Eintrag steht in der nächsten Zeile
		if ( !first && cursor.moveToNext() ) {

			// A row flagged first, or the last row of the cursor, has no earlier reading and is
			// labelled as a first reading.
			String nextDateTime = cursor.getString( cursor.getColumnIndex( "date" ) );
			double nextValue = cursor.getDouble( cursor.getColumnIndex( "svalue" ) );
			double nextCost = cursor.getDouble( cursor.getColumnIndex( "cost" ) );
			Date nextDate;
			try {
				nextDate = dateTimeFormat.parse( nextDateTime );
			}
			catch ( Exception e ) {
				e.printStackTrace();
				return v;
			}
			// Rows run newest first, so the next row holds the previous reading. A negative delta
			// is shown as a first reading unless the meter is a sensor, virtual or bidirectional.
			delta = stats.wrappedDelta( nextValue, sourceValue );
			if ( delta >= 0 || stats.isSensor() || stats.isVirtual() || stats.isBidirectional() ) {

				String deltaAbsString = "";

				// Elapsed milliseconds from the previous reading. Zero or negative (same or
				// out-of-order timestamps) clears both texts.
				long deltaTime = date.getTime() - nextDate.getTime();
				if ( deltaTime > 0 ) {
					// "+" is prepended only for positive deltas, and a negative amount carries its
					// own sign from the formatter. In currency mode, non-virtual meters multiply
					// the delta by the cost factor.
					if ( mode == 1 ) {
						if ( stats.isVirtual() ) {
							// For a virtual meter the cost columns are used directly instead of cost
							// times delta.
							deltaAbsString = ( delta > 0 ? "+" : "" ) + valueFormat.format( sourceCost - nextCost ) + " " + currency;
						}
						else {
							deltaAbsString = ( delta > 0 ? "+" : "" ) + intFormat.format( cost * delta ) + " " + currency;
						}
					}
					else {
						deltaAbsString = ( delta > 0 ? "+" : "" ) + intFormat.format( delta ) + " " + units;
					}
					// Splits the elapsed time into whole days and remaining hours. Example: 50
					// hours gives days 2, then hours 50 - 48 = 2, so " / 2 d, 2 h" is appended.
					// Under one hour, no time suffix is added.
					long hours = deltaTime / ( 1000 * 60 * 60 );
					long days = hours / 24;
					String deltaAbsTimeString = deltaAbsString;
					if ( days > 0 || hours > 0 ) {
						deltaAbsTimeString += " / ";
						if ( days > 0 ) {
							deltaAbsTimeString += intFormat.format( days ) + " d";
							hours -= days * 24;
							if ( hours > 0 )
								deltaAbsTimeString += ", ";
						}
						if ( hours > 0 ) {
							deltaAbsTimeString += intFormat.format( hours ) + " h";
						}
					}
					deltaAbsText.setText( deltaAbsTimeString );
					// Sensor meters show the plain change in the rate field instead of a rate.
					if ( stats.isSensor() ) {
						inText.setText( deltaAbsString );
					}
					else {
						// The delta is divided by whole elapsed seconds (integer division of the
						// milliseconds) and scaled to the chosen period. Example: 12 units over
						// 172800 s with the day interval gives 12 / 172800 * 86400 = 6 per day.
						double deltaInt = delta / ( deltaTime / 1000 ) * intervals[interval];
						String deltaStr = "";
						if ( mode == 1 ) {
							if ( stats.isVirtual() ) {
								double costpi = ( sourceCost - nextCost ) / ( deltaTime / 1000 ) * intervals[interval];
								deltaStr = valueFormat.format( costpi ) + " " + currency + " " + intervalLabel;
							}
							else {
								deltaStr = valueFormat.format( deltaInt * cost ) + " " + currency + " " + intervalLabel;
							}
						}
						else {
							deltaStr = valueFormat.format( deltaInt ) + " " + units + " " + intervalLabel;
						}
						inText.setText( deltaStr );
					}
				}
				else {
					inText.setText( "" );
					deltaAbsText.setText( "" );
				}
			}
			else {
				inText.setText( context.getResources().getString( R.string.first_reading ) );
				deltaAbsText.setText( "" );
			}
		}
		else {
			inText.setText( context.getResources().getString( R.string.first_reading ) );
			deltaAbsText.setText( "" );
		}
		return v;
	}

}
