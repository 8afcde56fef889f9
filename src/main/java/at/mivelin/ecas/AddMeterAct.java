/*
 * A form activity that creates or edits a meter or a sensor and returns every field to its caller
 * as Intent extras. onCreate picks one of two layouts from the "type" value, then fills the
 * widgets from the saved-state bundle or, on a first start, from the launching intent's extras.
 * onSaveInstanceState writes the same keys, so a recreated activity restores itself. The checkbox
 * handlers lead into updateFieldStates, which sets enabled states and builds one listing row per
 * meterMap entry; serializeVirtualSetup reads the factors back from those rows. In sensor mode the
 * cost, scaling and virtual widgets are never looked up, so updateFieldStates, onBtnSave and
 * onSaveInstanceState test sensorMode before using them.
 */
package at.mivelin.ecas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public class AddMeterAct extends Activity
{
	private EditText		nameInput, commentInput;
	/**
	 * Apart from the three shared inputs on the line above, these widgets, the labels, the
	 * checkboxes and meterListing stay null in sensor mode, because onCreate looks them up only
	 * for the meter layout.
	 */
	private EditText		unitsInput, unitCostInput, fixedCostInput, currencyInput, scalingInput, physicalUnitsInput;
	private TextView		currencyLabel, currencyLabel2, unitsLabel;
	private CheckBox		prepaidCheck, bidirCheck, productionCheck, scaledCheck, scaledUnitsCheck, virtualCheck;
	private SeekBar			valueSmoothBar, trendSmoothBar;
	private LinearLayout	meterListing;
	private LayoutInflater	inflater;
	/**
	 * -1 marks a new meter, since onCreate reads the id with a default of -1. A value of 0 or more
	 * disables the virtual option and relabels the save button.
	 */
	private long			meterId;
	/**
	 * Maps meter id to factor, parsed from the restored vmsetup string. It stays null unless that
	 * string was non-empty, and it is read only to prefill the factor field of each listing row.
	 */
	private HashMap<Long, Float>	virtualFactors;
	/**
	 * Maps meter id to display name, taken from the "metermap" serializable. It is null when
	 * absent, which leaves the listing without rows and makes serializeVirtualSetup return null.
	 */
	private HashMap<Long, String>	meterMap;
	private boolean			virtualMode = false;
	private boolean			sensorMode = false;
	/**
	 * Uses the default locale; onCreate takes its currency symbol as the initial currency text.
	 */
	private NumberFormat	currencyFormat = NumberFormat.getCurrencyInstance();
	/**
	 * US locale keeps '.' as the decimal mark in factor text, and onCreate turns grouping off, as
	 * Float.parseFloat expects.
	 */
	private NumberFormat	numberFormat = NumberFormat.getInstance(Locale.US);

	/**
	 * Called by every checkbox handler and at the end of onCreate's restore path. It enables the
	 * cost and scaling fields only outside virtual mode and shows or clears the meter listing to
	 * match virtualMode.
	 */
	private void updateFieldStates()
	{
		if (sensorMode)
			return;

		unitCostInput.setEnabled(!virtualMode);
		fixedCostInput.setEnabled(!virtualMode);
		currencyInput.setEnabled(!virtualMode);
		prepaidCheck.setEnabled(!virtualMode);
		bidirCheck.setEnabled(!virtualMode);
		scaledCheck.setEnabled(!virtualMode);

		// Scaling input and scaled units also need the scaled box checked; for example, scaled
		// checked with virtual off enables both.
		scaledUnitsCheck.setEnabled(!virtualMode && scaledCheck.isChecked());
		scalingInput.setEnabled(!virtualMode && scaledCheck.isChecked());

		// The virtual option is offered only for a new meter while scaled, prepaid and
		// bidirectional are all unchecked.
		virtualCheck.setEnabled(meterId < 0 && !scaledCheck.isChecked() && !prepaidCheck.isChecked() && !bidirCheck.isChecked());

		if (virtualMode) {
			boolean	noPmeters = true;

			// Entries with a null key are skipped and do not count. The "no meters" message
			// appears only when no usable entry exists. Rows are listed once, so a later pass keeps
			// the factors typed into them.
			if ((meterMap != null) && (meterListing.getChildCount() == 0))
				for (Map.Entry<Long, String> entry : meterMap.entrySet()) {
					Long	id = entry.getKey();
					Float	factor;

					if (id == null)
						continue;

					noPmeters = false;

					// A meter without a restored factor starts at 0, which numberFormat shows as
					// "0".
					if ((virtualFactors != null) && (virtualFactors.containsKey(id)))
						factor = virtualFactors.get(id);
					else
						factor = 0f;

					// With a non-null root, inflate attaches the row and returns meterListing
					// itself, so findViewById below searches the whole listing. It reaches the new
					// row because earlier rows' views were already renumbered by setId.
					View					view = inflater.inflate(R.layout.meter_entry_gui, meterListing);
					final TextView			factorView, nameView;

					factorView = (TextView) view.findViewById(R.id.meter_entry_factor);
					nameView   = (TextView) view.findViewById(R.id.meter_entry_name);

					// View ids derive from the meter id: factor at 2*id, name at 2*id+1
					factorView.setId(id.intValue() * 2);
					factorView.setText(numberFormat.format(factor));
					factorView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

					nameView.setId(id.intValue() * 2 + 1);
					nameView.setText(entry.getValue());
				}

			// When rows already exist noPmeters stays true, so the listing's emptiness decides.
			// The message appears when meterMap is null, empty, or holds only null keys.
			if (noPmeters && (meterListing.getChildCount() == 0)) {
				View		view = inflater.inflate(R.layout.message_line, meterListing);
				TextView	message = (TextView) view.findViewById(R.id.message);

				message.setText(R.string.no_pmeters);
			}

			// Keeps the checkbox in step with a virtualMode that was restored from vmsetup rather
			// than clicked.
			if (!virtualCheck.isChecked())
				virtualCheck.setChecked(true);
		} else {
			// Rows are cleared only here.
			meterListing.removeAllViews();

			if (virtualCheck.isChecked())
				virtualCheck.setChecked(false);
		}
	}

	/**
	 * Builds an "id|factor|id|factor" string from the listing rows, in HashMap iteration order. It
	 * returns null outside virtual mode or without a map, and an empty string when no row is
	 * found. For example, meter 3 with "1.5" and meter 8 with empty text give "3|1.5|8|0.0", which
	 * onCreate's tokenizer parses back pair by pair.
	 */
	private String serializeVirtualSetup()
	{
		if ((!virtualMode) || (meterMap == null))
			return null;

		String result = "";

		for (Map.Entry<Long, String> entry : meterMap.entrySet()) {
			// The factor field's id is twice the meter id, so meter 7 is found at id 14. Entries
			// without a row are skipped.
			TextView	factorView = (TextView) findViewById(entry.getKey().intValue() * 2);

			if (factorView == null)
				continue;

			String factor = factorView.getText().toString();

			// StringTokenizer drops empty tokens, so an empty factor would shift every later
			// id/factor pairing when parsed; "0.0" keeps the pairs aligned.
			if (factor.length() == 0)
				factor = "0.0";

			if (result.length() > 0)
				result = result + "|";

			result = result + entry.getKey() + "|" + factor;
		}

		return result;
	}

	/**
	 * These three handlers only re-run updateFieldStates, because the prepaid and bidirectional
	 * boxes feed into whether the virtual option is enabled.
	 */
	public void onBtnBiDir(View view)
	{
		updateFieldStates();
	}

	public void onBtnPrepaid(View view)
	{
		updateFieldStates();
	}

	public void onBtnProd(View view)
	{
		updateFieldStates();
	}

	/**
	 * Text fields go out unparsed as strings, so the caller must convert cost, fixed cost and
	 * scaling. Type is 1 for a sensor and 0 for a meter, and vmsetup is added only in virtual
	 * mode.
	 */
	public void onBtnSave(View view)
	{
		Intent	intent = new Intent();

		intent.putExtra("at.mivelin.ecas.id",      meterId);
		intent.putExtra("at.mivelin.ecas.name",    nameInput.getText().toString());
		intent.putExtra("at.mivelin.ecas.units",   unitsInput.getText().toString());
		intent.putExtra("at.mivelin.ecas.comment", commentInput.getText().toString());
		intent.putExtra("at.mivelin.ecas.vsf", valueSmoothBar.getProgress());
		intent.putExtra("at.mivelin.ecas.tsf", trendSmoothBar.getProgress());

		if (sensorMode) {
			intent.putExtra("at.mivelin.ecas.type", 1);
		} else {
			String	vmSetup;

			intent.putExtra("at.mivelin.ecas.type",     0);

			intent.putExtra("at.mivelin.ecas.cost",     unitCostInput.getText().toString());
			intent.putExtra("at.mivelin.ecas.fcost",    fixedCostInput.getText().toString());
			intent.putExtra("at.mivelin.ecas.currency", currencyInput.getText().toString());
			intent.putExtra("at.mivelin.ecas.prepaid",  prepaidCheck.isChecked());
			intent.putExtra("at.mivelin.ecas.bidir",    bidirCheck.isChecked());
			intent.putExtra("at.mivelin.ecas.prod",     productionCheck.isChecked());
			intent.putExtra("at.mivelin.ecas.scaling",  scalingInput.getText().toString());
			intent.putExtra("at.mivelin.ecas.phyunits", physicalUnitsInput.getText().toString());

			vmSetup = serializeVirtualSetup();

			if (vmSetup != null)
				intent.putExtra("at.mivelin.ecas.vmsetup", vmSetup);
		}

		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * Checking the box fills an empty scaling with "1". Unchecking clears scaling and physical
	 * units and locks the units box, so none of them carry into the saved result.
	 */
	public void onBtnScaled(View view)
	{
		if (scaledCheck.isChecked()) {
			String	scaling = scalingInput.getText().toString();

			if (scaling.length() == 0)
				scalingInput.setText("1");

			scaledUnitsCheck.setEnabled(true);
		} else {
			scalingInput.setText("");
			physicalUnitsInput.setText("");

			scaledUnitsCheck.setChecked(false);
			scaledUnitsCheck.setEnabled(false);
		}

		updateFieldStates();
	}

	/**
	 * Physical units can be edited only while their box is checked; unchecking also erases the
	 * text.
	 */
	public void onBtnScaledUnits(View view)
	{
		if (!scaledUnitsCheck.isChecked()) {
			physicalUnitsInput.setText("");
			physicalUnitsInput.setEnabled(false);
		} else
			physicalUnitsInput.setEnabled(true);
	}

	public void onBtnVirtualMeter(View view)
	{
		virtualMode = virtualCheck.isChecked();
		updateFieldStates();
	}

	/**
	 * The saved bundle takes precedence over the launching intent's extras. Both use the same
	 * keys, so a caller can prefill an existing meter exactly as a restore would.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null)
			savedInstanceState = getIntent().getExtras();

		if (savedInstanceState != null)
			sensorMode = savedInstanceState.getInt("at.mivelin.ecas.type", 0) == 1;

		if (sensorMode)
			setContentView(R.layout.addsensor_gui);
		else
			setContentView(R.layout.addmeter_gui);

		Button	save;

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Grouping is turned off here, before updateFieldStates formats any factor.
		numberFormat.setGroupingUsed(false);

		save          = (Button)   findViewById(R.id.save);
		nameInput     = (EditText) findViewById(R.id.meter_name);
		unitsInput    = (EditText) findViewById(R.id.meter_units);
		commentInput  = (EditText) findViewById(R.id.meter_comment);

		if (!sensorMode) {
			unitCostInput  = (EditText) findViewById(R.id.unit_cost);
			fixedCostInput = (EditText) findViewById(R.id.fixed_cost);
			scalingInput   = (EditText) findViewById(R.id.meter_scaling);
			scaledCheck    = (CheckBox) findViewById(R.id.meter_scaled);
			scaledUnitsCheck = (CheckBox) findViewById(R.id.scaled_meter_units);
			physicalUnitsInput = (EditText) findViewById(R.id.scaled_meter_unitstr);
			prepaidCheck   = (CheckBox) findViewById(R.id.meter_prepaid);
			bidirCheck     = (CheckBox) findViewById(R.id.meter_bidir);
			productionCheck= (CheckBox) findViewById(R.id.meter_production);
			virtualCheck   = (CheckBox) findViewById(R.id.meter_virtual);
			meterListing   = (LinearLayout) findViewById(R.id.meter_listing);

			String	currency = currencyFormat.getCurrency().getSymbol();

			currencyLabel  = (TextView) findViewById(R.id.currency);
			currencyLabel2 = (TextView) findViewById(R.id.currency2);
			unitsLabel     = (TextView) findViewById(R.id.meter_unitstr);

			currencyInput = (EditText) findViewById(R.id.meter_currency);
			// The watcher is attached before the text is set, so both currency labels receive the
			// initial symbol.
			currencyInput.addTextChangedListener(new MirrorTextWatcher(R.id.meter_currency));
			currencyInput.setText(currency);
		}

		valueSmoothBar = (SeekBar) findViewById(R.id.value_smooth);
		trendSmoothBar = (SeekBar) findViewById(R.id.trend_smooth);

		valueSmoothBar.setMax(100);
		trendSmoothBar.setMax(100);

		if (savedInstanceState != null) {
			meterId = savedInstanceState.getLong("at.mivelin.ecas.id", -1);

			nameInput.setText(savedInstanceState.getString("at.mivelin.ecas.name"));
			unitsInput.setText(savedInstanceState.getString("at.mivelin.ecas.units"));
			commentInput.setText(savedInstanceState.getString("at.mivelin.ecas.comment"));

			valueSmoothBar.setProgress(savedInstanceState.getInt("at.mivelin.ecas.vsf"));
			trendSmoothBar.setProgress(savedInstanceState.getInt("at.mivelin.ecas.tsf"));

			if (!sensorMode) {
				String					curStr;
				String					currencyStr;

				// This mirror is attached only on the restore path.
				unitsInput.addTextChangedListener(new MirrorTextWatcher(R.id.meter_units));

				unitCostInput.setText(savedInstanceState.getString("at.mivelin.ecas.cost"));
				fixedCostInput.setText(savedInstanceState.getString("at.mivelin.ecas.fcost"));
				scalingInput.setText(savedInstanceState.getString("at.mivelin.ecas.scaling"));

				// unitsInput was filled before its watcher existed, so the label is set directly
				// from the bundle.
				unitsLabel.setText(savedInstanceState.getString("at.mivelin.ecas.units"));

				curStr = savedInstanceState.getString("at.mivelin.ecas.phyunits");

				// Non-empty physical units tick and enable their box; empty or absent text leaves
				// the field disabled.
				if (curStr != null) {
					physicalUnitsInput.setText(curStr);
					scaledUnitsCheck.setChecked(curStr.length() > 0);
					physicalUnitsInput.setEnabled(curStr.length() > 0);
				} else
					physicalUnitsInput.setEnabled(false);

				scaledCheck.setChecked(savedInstanceState.getBoolean("at.mivelin.ecas.scaled"));
				prepaidCheck.setChecked(savedInstanceState.getBoolean("at.mivelin.ecas.prepaid"));
				bidirCheck.setChecked(savedInstanceState.getBoolean("at.mivelin.ecas.bidir"));
				productionCheck.setChecked(savedInstanceState.getBoolean("at.mivelin.ecas.prod"));

				currencyStr = savedInstanceState.getString("at.mivelin.ecas.currency");

				if (currencyStr != null)
					currencyInput.setText(currencyStr);

				// Unchecked cast of the serializable; it is null when the key is missing.
				meterMap = (HashMap<Long, String>) savedInstanceState.getSerializable("at.mivelin.ecas.metermap");

				curStr = savedInstanceState.getString("at.mivelin.ecas.vmsetup");

				// A non-empty vmsetup turns virtual mode on. For example, "3|1.5|8|0.0" yields
				// {3=1.5, 8=0.0}. An unparsable id drops its pair, an unparsable factor becomes 0,
				// and a trailing id without a factor is ignored.
				if ((curStr != null) && (curStr.length() > 0)) {
					virtualMode = true;
					virtualFactors = new HashMap<Long, Float>();

					StringTokenizer	tokenizer = new StringTokenizer(curStr, "|");

					while (tokenizer.hasMoreTokens()) {
						String	str = tokenizer.nextToken();
						// This local shadows the meterId field, which the parse leaves untouched.
						Long	meterId = null;
						Float	factor = 0f;

						try {
							meterId = Long.decode(str);
						} catch (NumberFormatException ex) {
						}

						if (tokenizer.hasMoreTokens()) {
							str = tokenizer.nextToken();

							try {
								factor = Float.parseFloat(str);
							} catch (NumberFormatException ex) {
							}

							if (meterId != null)
								virtualFactors.put(meterId, factor);
						}
					}
				} else
					virtualMode = false;

				// Runs only after every checkbox and meterMap are restored, since the enabled
				// states and listing rows depend on them.
				updateFieldStates();
			}
		} else {
			// Fresh start without extras: a new meter, with both smoothing bars at the midpoint of
			// their 0..100 range.
			meterId = -1;

			valueSmoothBar.setProgress(50);
			trendSmoothBar.setProgress(50);
		}

		if (meterId >= 0) {
			// virtualCheck is null in sensor mode.
			if (virtualCheck != null)
				virtualCheck.setEnabled(false);

			save.setText(R.string.save_changes);
		} else
			save.setText(sensorMode ? R.string.add_sensor : R.string.add_meter);
	}

	/**
	 * Writes every key onCreate reads, including "scaled" and "metermap", which onBtnSave does not
	 * return.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putLong("at.mivelin.ecas.id", meterId);
		outState.putString("at.mivelin.ecas.name", nameInput.getText().toString());
		outState.putString("at.mivelin.ecas.units", unitsInput.getText().toString());
		outState.putString("at.mivelin.ecas.comment", commentInput.getText().toString());
		outState.putInt("at.mivelin.ecas.vsf", valueSmoothBar.getProgress());
		outState.putInt("at.mivelin.ecas.tsf", trendSmoothBar.getProgress());
		outState.putInt("at.mivelin.ecas.type", sensorMode ? 1 : 0);

		if (!sensorMode) {
			outState.putString("at.mivelin.ecas.cost",     unitCostInput.getText().toString());
			outState.putString("at.mivelin.ecas.fcost",    fixedCostInput.getText().toString());
			outState.putString("at.mivelin.ecas.scaling",  scalingInput.getText().toString());
			outState.putString("at.mivelin.ecas.currency", currencyInput.getText().toString());
			outState.putBoolean("at.mivelin.ecas.prepaid", prepaidCheck.isChecked());
			outState.putBoolean("at.mivelin.ecas.bidir",   bidirCheck.isChecked());
			outState.putBoolean("at.mivelin.ecas.prod",    productionCheck.isChecked());
			outState.putBoolean("at.mivelin.ecas.scaled",  scaledCheck.isChecked());
			outState.putString("at.mivelin.ecas.phyunits", physicalUnitsInput.getText().toString());

			if (meterMap != null)
				outState.putSerializable("at.mivelin.ecas.metermap", meterMap);

			// The factors are saved as the current row text, so values typed but not yet saved
			// survive recreation.
			String vmSetup = serializeVirtualSetup();

			if (vmSetup != null)
				outState.putString("at.mivelin.ecas.vmsetup", vmSetup);
		}
	}

	/**
	 * Copies the watched field's text into its labels, with viewId choosing which labels. Currency
	 * updates two labels; units updates one.
	 */
	private class MirrorTextWatcher implements TextWatcher
	{
		private int	viewId;

		private MirrorTextWatcher(int viewId)
		{
			this.viewId = viewId;
		}

		@Override
		public void afterTextChanged(Editable s)
		{
			String	current = s.toString();

			switch (viewId) {
			case R.id.meter_currency:
				currencyLabel.setText(current);
				currencyLabel2.setText(current);
				break;
			case R.id.meter_units:
				// unitsLabel is null in sensor mode.
				if (unitsLabel != null)
					unitsLabel.setText(current);
				break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}
}
