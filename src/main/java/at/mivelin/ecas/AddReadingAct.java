/*
 * A form activity that enters or edits one meter reading and returns its date, value, comment,
 * colour index and first-reading flag to the caller as Intent extras from onBtnAdd. onCreate reads
 * the saved bundle or else the launching intent's extras, under the same keys onSaveInstanceState
 * writes, and shows the previous reading when a parseable last date is given. The activity is
 * itself the TextWatcher of the value field and relabels the unit with a scaled equivalent as the
 * user types. Date and time come from managed dialogs 0 and 1, whose listeners update readingDate
 * and the button labels.
 */
package at.mivelin.ecas;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AddReadingAct extends Activity implements TextWatcher
{
	private Button		dateButton, timeButton;
	private CheckBox	firstReadingCheck;
	private EditText	valueInput, commentInput;
	private TextView	unitLabel, titleLabel;
	/**
	 * Carried through unchanged to the result; it defaults to -1 when extras lack it.
	 */
	private long		readingId;

	/**
	 * The single date state: the pickers, the labels and the result all read it. onCreate zeroes
	 * its seconds.
	 */
	private Date readingDate;

	/**
	 * Parses the "last_date" string.
	 */
	private final SimpleDateFormat	isoFormat    = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	/**
	 * The US locale keeps '.' as the decimal mark. onCreate allows up to 8 fraction and 10 integer
	 * digits and turns grouping off.
	 */
	private final NumberFormat		valueFormat  = NumberFormat.getInstance(Locale.US);
	/**
	 * Keeps between 1 and 8 significant digits, so 1234.56789 shows as "1234.5679".
	 */
	private final NumberFormat		significantFormat = new DecimalFormat("@#######");

	/**
	 * 0 black, 1 red, 2 green, 3 yellow, 4 blue, as set by the colour handlers and mapped back in
	 * onCreate.
	 */
	private int		colorIndex = 0;

	/**
	 * A scaleFactor of exactly 1.0 suppresses the scaled annotation on the unit label.
	 */
	private double	lastValue = 0, scaleFactor = 1.0d;
	private String	lastDate = "", units = "", logUnits = "";

	/**
	 * When true, onCreate shows the first-reading checkbox.
	 */
	private boolean	manualReset = false;

	/**
	 * The date uses the default locale's date style, and the time follows the device's 12/24-hour
	 * setting.
	 */
	private void updateDateTimeLabels()
	{
		java.text.DateFormat	dFormat = DateFormat.getDateInstance();

		dateButton.setText(dFormat.format(readingDate));

		dFormat = android.text.format.DateFormat.getTimeFormat(this);

		timeButton.setText(dFormat.format(readingDate));
	}

	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker datePicker, int year, int month, int day)
		{
			// Copying the current date into a Calendar keeps the time of day while year, month
			// (zero-based, as the picker gives it) and day are replaced.
			Calendar	tmpCal = Calendar.getInstance();

			tmpCal.setTime(readingDate);

			tmpCal.set(Calendar.YEAR, year);
			tmpCal.set(Calendar.MONTH, month);
			tmpCal.set(Calendar.DATE, day);

			readingDate = tmpCal.getTime();

			updateDateTimeLabels();
		}
	};

	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener()
	{
		@Override
		public void onTimeSet(TimePicker timePicker, int hour, int minute)
		{
			// Only hour and minute change, so the chosen date is kept.
			Calendar	tmpCal = Calendar.getInstance();

			tmpCal.setTime(readingDate);

			tmpCal.set(Calendar.HOUR_OF_DAY, hour);
			tmpCal.set(Calendar.MINUTE, minute);

			readingDate = tmpCal.getTime();

			updateDateTimeLabels();
		}
	};

	/**
	 * For example, units "imp", logUnits "kWh", scaleFactor 0.001 and typed "2500" give "imp (2.5
	 * kWh)". Text that does not parse leaves the label as it was.
	 */
	@Override
	public void afterTextChanged(Editable source)
	{
		String	valueStr = source.toString();

		try {
			double	valueDbl = Double.parseDouble(valueStr);
			String	labelStr = units;

			if ((scaleFactor != 1.0d) && (logUnits != null) && (logUnits.length() > 0))
				labelStr += " (" + significantFormat.format(valueDbl * scaleFactor) + " " + logUnits + ")";

			unitLabel.setText(labelStr);
		} catch (NumberFormatException ex) {
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	/**
	 * valueFormat parses the leading number of the text; empty or unparsable text leaves 0.0. The
	 * "units" extra is the label's text, including any scaled annotation.
	 */
	public void onBtnAdd(View view)
	{
		Intent	intent = new Intent();

		intent.putExtra("at.mivelin.ecas.id", readingId);
		intent.putExtra("at.mivelin.ecas.date", readingDate);

		double	value = 0.0;

		try {
			value = valueFormat.parse(valueInput.getText().toString()).doubleValue();
		} catch (ParseException ex) {
		}

		intent.putExtra("at.mivelin.ecas.value", value);

		intent.putExtra("at.mivelin.ecas.comment", commentInput.getText().toString());
		intent.putExtra("at.mivelin.ecas.units", unitLabel.getText().toString());
		intent.putExtra("at.mivelin.ecas.title", titleLabel.getText().toString());
		intent.putExtra("at.mivelin.ecas.color", colorIndex);
		intent.putExtra("at.mivelin.ecas.first_reading", firstReadingCheck.isChecked());

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * The colour handlers only record the index; the radio group shows the selection itself.
	 */
	public void onBtnBlack(View view)
	{
		colorIndex = 0;
	}

	public void onBtnBlue(View view)
	{
		colorIndex = 4;
	}

	public void onBtnCancel(View view)
	{
		finish();
	}

	/**
	 * Dialog id 0 is the date picker and 1 the time picker, both built in onCreateDialog from
	 * readingDate.
	 */
	public void onBtnDate(View view)
	{
		showDialog(0);
	}

	public void onBtnGreen(View view)
	{
		colorIndex = 2;
	}

	public void onBtnRed(View view)
	{
		colorIndex = 1;
	}

	public void onBtnTime(View view)
	{
		showDialog(1);
	}

	public void onBtnYellow(View view)
	{
		colorIndex = 3;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.addreading_gui);

		final Button	addButton;
		final TextView	lastDateView, lastValueView;
		final RadioGroup grpColor;

		dateButton   = (Button)   findViewById(R.id.reading_date);
		timeButton   = (Button)   findViewById(R.id.reading_time);
		firstReadingCheck = (CheckBox) findViewById(R.id.meter_reset);
		valueInput   = (EditText) findViewById(R.id.reading_value);
		unitLabel    = (TextView) findViewById(R.id.reading_unit);
		titleLabel   = (TextView) findViewById(R.id.reading_title);
		commentInput = (EditText) findViewById(R.id.reading_comment);
		addButton    = (Button)   findViewById(R.id.reading_add);
		lastDateView = (TextView) findViewById(R.id.reading_lastdate);
		lastValueView= (TextView) findViewById(R.id.reading_lastvalue);
		grpColor     = (RadioGroup) findViewById(R.id.grp_color);

		// These limits and the disabled grouping apply both when filling the field and when
		// parsing it back.
		valueFormat.setMaximumFractionDigits(8);
		valueFormat.setMaximumIntegerDigits(10);
		valueFormat.setGroupingUsed(false);

		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();

		if (savedInstanceState != null) {
			readingId  = savedInstanceState.getLong("at.mivelin.ecas.id", -1);
			colorIndex = savedInstanceState.getInt("at.mivelin.ecas.color", 0);
			units      = savedInstanceState.getString("at.mivelin.ecas.units");
			logUnits   = savedInstanceState.getString("at.mivelin.ecas.logunits");
			scaleFactor = savedInstanceState.getDouble("at.mivelin.ecas.scale", 1.0d);

			String		myUnits = units;
			// -9.9999999E07 means no value: the field starts empty and no scaled annotation is
			// added.
			double		value = savedInstanceState.getDouble("at.mivelin.ecas.value", -9.9999999E07);

			if ((scaleFactor != 1.0d) && (value != -9.9999999E07) && (logUnits != null) && (logUnits.length() > 0))
				myUnits += " (" + significantFormat.format(value * scaleFactor) + " " + logUnits + ")";

			manualReset = savedInstanceState.getBoolean("at.mivelin.ecas.manual_reset", false);

			// The first-reading checkbox is visible only when manual reset is enabled.
			firstReadingCheck.setVisibility(manualReset ? View.VISIBLE : View.GONE);
			firstReadingCheck.setChecked(savedInstanceState.getBoolean("at.mivelin.ecas.first_reading", false));

			unitLabel.setText(myUnits);

			titleLabel.setText(savedInstanceState.getString("at.mivelin.ecas.title"));

			String	valueStr;

			valueStr = (value == -9.9999999E07) ? "" : valueFormat.format(value);

			valueInput.setText(valueStr);
			valueInput.addTextChangedListener(this);

			lastValue = savedInstanceState.getDouble("at.mivelin.ecas.last_value", 0);
			lastDate  = savedInstanceState.getString("at.mivelin.ecas.last_date");

			Date	date = null;

			// A last date missing or not matching isoFormat leaves date null, which blanks both
			// last-reading labels and hides the last-reading row.
			if (lastDate != null) {
				try {
					date = isoFormat.parse(lastDate);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			java.text.DateFormat	dFormat;

			dFormat = DateFormat.getDateInstance();

			if (date != null) {
				String	valueString;

				valueString = significantFormat.format(lastValue) + " " + units;

				lastDateView.setText(dFormat.format(date));
				lastValueView.setText(valueString);
			} else {
				lastDateView.setText("");
				lastValueView.setText("");
			}

			View	view = findViewById(R.id.reading_last);

			if (view != null)
				view.setVisibility((date != null) ? View.VISIBLE : View.GONE);

			commentInput.setText(savedInstanceState.getString("at.mivelin.ecas.comment"));

			// If the extras carry no date, readingDate stays null and the current time is used
			// below.
			readingDate = (Date) savedInstanceState.getSerializable("at.mivelin.ecas.date");
		}

		Calendar	calendar = Calendar.getInstance();

		if (readingDate == null)
			readingDate = calendar.getTime();
		else
			calendar.setTime(readingDate);

		// Only the seconds are zeroed, so the minute chosen in the time picker is the finest unit
		// kept.
		calendar.set(Calendar.SECOND, 0);
		readingDate = calendar.getTime();

		// ACTION_INSERT labels the button for adding; any other action labels it for saving
		// changes.
		if (getIntent().getAction().contentEquals(Intent.ACTION_INSERT))
			addButton.setText(R.string.add_reading);
		else
			addButton.setText(R.string.save_changes);

		// An index outside 0..4 leaves the colour group with no selection.
		switch (colorIndex) {
		case 0:
			grpColor.check(R.id.btn_black);
			break;

		case 1:
			grpColor.check(R.id.btn_red);
			break;

		case 2:
			grpColor.check(R.id.btn_green);
			break;

		case 3:
			grpColor.check(R.id.btn_yellow);
			break;

		case 4:
			grpColor.check(R.id.btn_blue);
			break;

		default:
			break;
		}

		updateDateTimeLabels();
	}

	/**
	 * Date.getYear counts from 1900, hence the +1900. getMonth is zero-based like the picker's
	 * month, and the time picker uses 24-hour mode.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog	dialog = null;

		switch (id) {
		case 0:
			dialog = new DatePickerDialog(this, dateSetListener, readingDate.getYear() + 1900, readingDate.getMonth(),
				readingDate.getDate());
			break;

		case 1:
			dialog = new TimePickerDialog(this, timeSetListener, readingDate.getHours(), readingDate.getMinutes(), true);
			break;
		}

		return dialog;
	}

	/**
	 * Stores the raw units, not the label, so a restore rebuilds the annotation from units,
	 * logUnits and scaleFactor.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putLong("at.mivelin.ecas.id", readingId);
		outState.putInt("at.mivelin.ecas.color", colorIndex);
		outState.putString("at.mivelin.ecas.units", units);
		outState.putString("at.mivelin.ecas.logunits", logUnits);
		outState.putDouble("at.mivelin.ecas.scale", scaleFactor);
		outState.putString("at.mivelin.ecas.title", titleLabel.getText().toString());
		outState.putString("at.mivelin.ecas.comment", commentInput.getText().toString());

		// Empty or unparsable text is kept as the "no value" marker.
		double	value = -9.9999999E07;

		try {
			value = valueFormat.parse(valueInput.getText().toString()).doubleValue();
		} catch (ParseException ex) {
		}

		outState.putDouble("at.mivelin.ecas.value", value);
		outState.putSerializable("at.mivelin.ecas.date", readingDate);

		outState.putDouble("at.mivelin.ecas.last_value", lastValue);
		outState.putString("at.mivelin.ecas.last_date", lastDate);
		outState.putBoolean("at.mivelin.ecas.manual_reset", manualReset);
		outState.putBoolean("at.mivelin.ecas.first_reading", firstReadingCheck.isChecked());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
