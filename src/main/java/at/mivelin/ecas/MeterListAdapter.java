/*
 * Renders meter rows from a cursor and adds what plain column binding cannot. It reformats the
 * last reading's ISO date for the locale, multiplies the value by its scaling, and highlights the
 * row whose id matches selectedId.
 */
package at.mivelin.ecas;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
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

public class MeterListAdapter extends SimpleCursorAdapter {
	private Context context;
	/**
	 * The '@' pattern counts significant digits, at least 1 and at most 8, so 1234.56789 shows as
	 * 1234.5679.
	 */
	private static final NumberFormat valueFormat = new DecimalFormat("@#######");
	private static final DateFormat dateFormat =  DateFormat.getDateInstance();
	private static final SimpleDateFormat isoParser =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	/**
	 * timeFormat and noDataText are static, so each new adapter overwrites them for every
	 * instance.
	 */
	private static DateFormat timeFormat;
	private static String noDataText;
	private long selectedId = -1L;

	public MeterListAdapter(Context ctx, int layout, Cursor cursor, String[] from, int[] to) {
		super(ctx, layout, cursor, from, to);
		context = ctx;
		Resources res = context.getResources();
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);		
		noDataText = res.getString(R.string.no_data);
	}
	
	void setSelectedId(long id) {
		selectedId = id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		Cursor data = getCursor();
		
		if (data == null || data.getCount() < position) return row;

		// The date is parsed from the cursor's "date" column, which must hold yyyy-MM-ddTHH:mm:ss
		// text. A null date shows the no-data string, and a parse failure leaves the text
		// unchanged.
		TextView timeView = (TextView) row.findViewById(R.id.list_date);		
		if (timeView != null) {
			String isoDate = data.getString(data.getColumnIndex("date"));

			if (isoDate != null) {
				try {
					Date time = isoParser.parse(isoDate);

					timeView.setText(dateFormat.format(time) + " " + timeFormat.format(time));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				timeView.setText(noDataText);
			}
		}
		
		TextView valView = (TextView) row.findViewById(R.id.list_lastreading);
		if (valView != null) {
			double val = data.getDouble(data.getColumnIndex("value"));
			double scaling = data.getDouble(data.getColumnIndex("scaling"));

			// A stored value of 12345 with scaling 0.1 displays as 1234.5.
			val *= scaling;
			valView.setText(valueFormat.format(val));
		}
		// The background is set on both branches so a recycled row does not keep another row's
		// highlight.
		if (data.getLong(data.getColumnIndex("_id")) == selectedId) {
			row.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.primary_dark));
		}
		else {			
			row.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(context, R.color.tag_black));
		}
		return row;
	}
}
