/*
 * Walks the meter editor jobs through the UI: adding a meter or sensor from the options menu,
 * editing and deleting from the context menu, and building a virtual meter from source meters.
 * Each test fills AddMeterAct or AddReadingAct and hands its result back to MainActivity through
 * finish. It then checks the meter row in the store and the list. The helpers read a meter row by
 * id, already on its first record, and a column by name, failing if the column is absent.
 */
package at.mivelin.ecas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class MeterJobsTest extends AppTestBase {

	private static void type(AddMeterAct screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	private Cursor row(long id) {
		Cursor c = store.loadMeter(id);
		c.moveToFirst();
		return c;
	}

	private static String text(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	@Test
	public void addMeterFromOptionsMenu() {
		long gas = meter("Gas");
		start();
		ShadowActivity.IntentForResult started = menu(R.id.item_add_meter);
		assertEquals(0, started.requestCode);
		// The editor receives the existing meters as an id-to-text map. Gas, whose comment is
		// empty, appears as "Gas " with a trailing space.
		assertEquals(Collections.singletonMap(gas, "Gas "),
				started.intent.getSerializableExtra("at.mivelin.ecas.metermap"));

		AddMeterAct add = open(started, AddMeterAct.class);
		type(add, R.id.meter_name, "Power");
		type(add, R.id.meter_units, "kWh");
		type(add, R.id.meter_comment, "flat");
		type(add, R.id.unit_cost, "0.2");
		type(add, R.id.fixed_cost, "10");
		type(add, R.id.meter_currency, "EUR");
		((SeekBar) add.findViewById(R.id.value_smooth)).setProgress(30);
		finish(started, add, R.id.save);

		ListView list = view(R.id.meterlist);
		assertEquals(2, list.getCount());
		// The new meter follows Gas in the list, and its description joins name and comment with a
		// space.
		Cursor c = row(list.getItemIdAtPosition(1));
		assertEquals("Power flat", text(c, "description"));
		assertEquals(0, c.getInt(c.getColumnIndex("type")));
		assertEquals("0.2", text(c, "cost"));
		assertEquals("10", text(c, "fcost"));
		assertEquals("EUR", text(c, "currency"));
		assertEquals(30, c.getInt(c.getColumnIndex("vsf")));
		// Only the value slider was moved, so the other smoothing column keeps 50.
		assertEquals(50, c.getInt(c.getColumnIndex("tsf")));
	}

	@Test
	public void addSensorFromOptionsMenu() {
		start();
		ShadowActivity.IntentForResult started = menu(R.id.item_add_sensor);
		AddMeterAct add = open(started, AddMeterAct.class);
		// A sensor's editor has no cost fields, and the saved row gets type 1 instead of the meter
		// type 0.
		assertNull(add.findViewById(R.id.unit_cost));
		type(add, R.id.meter_name, "Cellar");
		type(add, R.id.meter_units, "°C");
		finish(started, add, R.id.save);

		Cursor c = row(store.idAt(0));
		assertEquals("Cellar", text(c, "name"));
		assertEquals(1, c.getInt(c.getColumnIndex("type")));
	}

	@Test
	public void editMeterFromContextMenu() {
		// The stored invert flag is what the editor shows as prepaid, and a phyunits value ticks
		// the scaled-units box.
		long id = meter("Power", "scaling", 0.001, "phyunits", "Wh", "invert", 1, "prod", 1);
		start();
		ShadowActivity.IntentForResult started = contextMenu(R.id.meterlist, 0, R.string.edit);
		assertEquals(1, started.requestCode);
		AddMeterAct edit = open(started, AddMeterAct.class);
		assertTrue(((CheckBox) edit.findViewById(R.id.meter_scaled)).isChecked());
		assertEquals("0.001", ((TextView) edit.findViewById(R.id.meter_scaling)).getText().toString());
		assertTrue(((CheckBox) edit.findViewById(R.id.scaled_meter_units)).isChecked());
		assertTrue(((CheckBox) edit.findViewById(R.id.meter_prepaid)).isChecked());
		assertTrue(((CheckBox) edit.findViewById(R.id.meter_production)).isChecked());
		assertFalse(((CheckBox) edit.findViewById(R.id.meter_bidir)).isChecked());

		// Each click toggles a box: prepaid goes off and bidirectional goes on. The saved flags
		// show this as not inverted and bidirectional.
		edit.findViewById(R.id.meter_prepaid).performClick();
		edit.findViewById(R.id.meter_bidir).performClick();
		type(edit, R.id.meter_name, "Solar");
		finish(started, edit, R.id.save);

		ChartFlags flags = store.createTariff(id);
		assertEquals("Solar", text(row(id), "name"));
		assertFalse(flags.isInverted());
		assertTrue(flags.isBidirectional());
		assertTrue(flags.isProduction());
		// The scaling factor survives an edit that did not touch it.
		assertEquals(0.001, store.getScaling(id), 0);
	}

	@Test
	public void deleteMeterAsksFirst() {
		long power = meter("Power");
		long water = meter("Water");
		store.replaceReading(app, power, new Date(0), 5.0, "", 0, false);
		// Sum is a virtual meter built from Power with factor 1 and Water with factor 2, so
		// deleting Power must also trim Sum's setup.
		long sum = meter("Sum", "vmsetup", power + "|1|" + water + "|2");
		// Kept as a controller so the activity can be recreated while the delete dialog is open.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();

		// Row 0 is Power; answering no leaves all three meters.
		contextMenu(R.id.meterlist, 0, R.string.delete);
		answer(false);
		assertEquals(3, ((ListView) view(R.id.meterlist)).getCount());

		// the question outlives a rotation
		contextMenu(R.id.meterlist, 0, R.string.delete);
		controller.recreate();
		activity = controller.get();
		idle();
		// The dialog found after the recreate still deletes Power. Its row, its readings and its
		// pair in Sum's setup go, leaving Water with factor 2.
		answer(true);
		assertEquals(2, ((ListView) view(R.id.meterlist)).getCount());
		assertNull(store.loadMeter(power));
		assertEquals(0, store.readingsSince(power, null).getCount());
		assertEquals(water + "|2", text(row(sum), "vmsetup"));
	}

	@Test
	public void virtualMeterFromSourceMeters() {
		long power = meter("Power");
		long heat = meter("Heat");
		store.replaceReading(app, power, new Date(0), 100.0, "", 0, false);
		store.replaceReading(app, heat, new Date(0), 10.0, "", 0, false);
		start();
		ShadowActivity.IntentForResult started = menu(R.id.item_add_meter);
		AddMeterAct add = open(started, AddMeterAct.class);
		type(add, R.id.meter_name, "Total");
		add.findViewById(R.id.meter_virtual).performClick();
		((EditText) add.findViewById((int) power * 2)).setText("1");
		((EditText) add.findViewById((int) heat * 2)).setText("-0.5");
		add.findViewById(R.id.meter_production).performClick();
		// The editor lists one factor row per source meter.
		assertEquals(2, ((LinearLayout) add.findViewById(R.id.meter_listing)).getChildCount());
		finish(started, add, R.id.save);

		long total = store.idAt(2);
		String setup = text(row(total), "vmsetup");
		assertTrue(setup, setup.equals(power + "|1|" + heat + "|-0.5")
				|| setup.equals(heat + "|-0.5|" + power + "|1"));

		// a source reading added from the app recomputes the virtual meter
		ShadowActivity.IntentForResult reading = tap(R.id.meterlist, 1);
		AddReadingAct addReading = open(reading, AddReadingAct.class);
		((EditText) addReading.findViewById(R.id.reading_value)).setText("130");
		finish(reading, addReading, R.id.reading_add);
		Cursor latest = store.latestReading(total);
		// The new source reading reaches the total without an explicit recompute call, so saving
		// through the app is what updates it.
		assertEquals(30.0, latest.getDouble(latest.getColumnIndex("value")), 1e-9);

		// a virtual meter's add-reading action opens its editor
		activity.setMeterId(null, total);
		ShadowActivity.IntentForResult editor = menu(R.id.item_add_reading);
		assertEquals(AddMeterAct.class.getName(), editor.intent.getComponent().getClassName());
		// Request code 1 is the one the context-menu edit uses, so the editor's result takes the
		// same edit path.
		assertEquals(1, editor.requestCode);

		// an edit keeps a factor of 1000
		ContentValues factors = new ContentValues();
		factors.put("vmsetup", power + "|1000|" + heat + "|-0.5");
		store.updateMeter(total, factors);
		editor = menu(R.id.item_add_reading);
		finish(editor, open(editor, AddMeterAct.class), R.id.save);
		// Saving the editor unchanged writes the factor back as 1000, in full.
		assertEquals(power + "|1000|" + heat + "|-0.5", text(row(total), "vmsetup"));
	}
}
