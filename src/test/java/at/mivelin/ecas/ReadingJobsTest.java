/*
 * Robolectric tests for adding, editing and deleting readings, and for the reading list's deltas,
 * rates and totals. reading() stores a value at a UTC day start some days back, and latest() reads
 * the newest stored value. Adding uses request code 2 and editing uses code 7. Each started intent
 * is opened as an AddReadingAct, filled in and finished through the base class helpers, after
 * which the store is checked.
 */
package at.mivelin.ecas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class ReadingJobsTest extends AppTestBase {
	private static final long DAY = 86400000L;

	private void reading(long meter, int daysAgo, double value, String comment) {
		// Truncates to today's UTC day start and steps back, so daysAgo 3 gives the start of the
		// day three days before today.
		Date date = new Date((System.currentTimeMillis() / DAY - daysAgo) * DAY);
		store.replaceReading(app, meter, date, value, comment, 0, false);
	}

	private double latest(long meter) {
		// Reads without moving the cursor, so it relies on latestReading returning the cursor
		// already on its row.
		Cursor c = store.latestReading(meter);
		return c.getDouble(c.getColumnIndex("value"));
	}

	@Test
	public void addReadingFromMeterListAndOptionsMenu() {
		long power = meter("Power", "comment", "flat");
		reading(power, 3, 100, "");
		start();
		// Tapping the first meter starts the editor for a new reading with code 2.
		ShadowActivity.IntentForResult started = tap(R.id.meterlist, 0);
		assertEquals(2, started.requestCode);
		AddReadingAct add = open(started, AddReadingAct.class);
		// The title joins the meter name and its comment, and the last value is shown with its
		// unit.
		assertEquals("Power flat", ((TextView) add.findViewById(R.id.reading_title)).getText());
		assertEquals("kWh", ((TextView) add.findViewById(R.id.reading_unit)).getText());
		assertEquals("100 kWh", text(add.getWindow().getDecorView(), R.id.reading_lastvalue));
		((EditText) add.findViewById(R.id.reading_value)).setText("120.5");
		finish(started, add, R.id.reading_add);
		assertEquals(120.5, latest(power), 0);

		page(R.id.item_readings);
		// The options menu on the readings page starts the same request for the chosen meter,
		// passing its id as an extra.
		started = menu(R.id.item_add_reading);
		assertEquals(2, started.requestCode);
		assertEquals(power, started.intent.getLongExtra("at.mivelin.ecas.id", -1));
	}

	@Test
	public void editReadingFromReadingList() {
		long power = meter("Power");
		reading(power, 3, 100, "");
		// A newer reading with colour 2 and the reset flag set; being newest, it becomes row 0 of
		// the list.
		store.replaceReading(app, power, new Date(), 150.0, "new meter", 2, true);
		start();
		page(R.id.item_readings);

		ShadowActivity.IntentForResult started = tap(R.id.readinglist, 0);
		assertEquals(7, started.requestCode);
		AddReadingAct edit = open(started, AddReadingAct.class);
		assertEquals("150", ((EditText) edit.findViewById(R.id.reading_value)).getText().toString());
		assertEquals("new meter", ((EditText) edit.findViewById(R.id.reading_comment)).getText().toString());
		assertTrue(((CheckBox) edit.findViewById(R.id.meter_reset)).isChecked());
		// Stored colour 2 checks btn_green, and choosing btn_blue below stores colour 4.
		assertEquals(R.id.btn_green, ((RadioGroup) edit.findViewById(R.id.grp_color)).getCheckedRadioButtonId());
		((EditText) edit.findViewById(R.id.reading_value)).setText("151");
		edit.findViewById(R.id.btn_blue).performClick();
		finish(started, edit, R.id.reading_add);

		Cursor c = store.latestReading(power);
		assertEquals(151, c.getDouble(c.getColumnIndex("value")), 0);
		assertEquals(4, c.getInt(c.getColumnIndex("color")));
		// There are still two readings, so editing replaced the row instead of adding one.
		assertEquals(2, store.readingsSince(power, null).getCount());

		// The row's context-menu Edit entry also opens the editor with code 7.
		assertEquals(7, contextMenu(R.id.readinglist, 1, R.string.edit).requestCode);
	}

	@Test
	public void scaledReadingEditorKeepsItsUnitsAcrossRotation() {
		// With scaling 0.001 and phyunits Wh, entered Wh are shown with their scaled value: 2000 ×
		// 0.001 = 2 kWh.
		long power = meter("Power", "scaling", 0.001, "phyunits", "Wh");
		reading(power, 3, 1000, "");
		start();
		page(R.id.item_readings);
		ShadowActivity.IntentForResult started = tap(R.id.readinglist, 0);
		ActivityController<AddReadingAct> edit = Robolectric.buildActivity(AddReadingAct.class,
				started.intent).setup();
		((EditText) edit.get().findViewById(R.id.reading_value)).setText("2000");
		// After recreation the label still reflects the typed value, and it keeps following later
		// typing.
		edit.recreate();
		assertEquals("Wh (2 kWh)", text(edit.get().getWindow().getDecorView(), R.id.reading_unit));
		((EditText) edit.get().findViewById(R.id.reading_value)).setText("3000");
		assertEquals("Wh (3 kWh)", text(edit.get().getWindow().getDecorView(), R.id.reading_unit));
	}

	@Test
	public void deleteReadingAsksFirst() {
		long power = meter("Power");
		reading(power, 3, 100, "");
		reading(power, 1, 150, "");
		start();
		page(R.id.item_readings);

		contextMenu(R.id.readinglist, 0, R.string.delete);
		// Declining the confirmation keeps both rows. Accepting removes row 0, the newest reading
		// of 150, leaving 100 as the latest.
		answer(false);
		assertEquals(2, ((ListView) view(R.id.readinglist)).getCount());
		contextMenu(R.id.readinglist, 0, R.string.delete);
		answer(true);
		assertEquals(1, ((ListView) view(R.id.readinglist)).getCount());
		assertEquals(100, latest(power), 0);
	}

	@Test
	public void readingListShowsChangesRatesAndTotals() {
		meter("Gas");
		long power = meter("Power", "cost", 0.2, "currency", "EUR");
		// Readings from 40, 20, 10 and 5 days ago. Over all four, 150 - 100 = 50 kWh in 35 days
		// gives 1.429 per day.
		reading(power, 40, 100, "");
		reading(power, 20, 120, "");
		reading(power, 10, 140, "");
		reading(power, 5, 150, "read");
		start();
		page(R.id.item_readings);
		choose(R.id.meter_select, 1);

		ListView list = view(R.id.readinglist);
		assertEquals(4, list.getCount());
		assertEquals("Total: 50 kWh  ( 1.429 kWh per day )", text(activity.getWindow().getDecorView(),
				R.id.history_total));

		// The second history choice leaves the three newest readings: 150 - 120 = 30 kWh in 15
		// days, or 2 per day. The newest row shows +10 over 5 days.
		choose(R.id.history_select, 1);
		// Layout creates the row views, so getChildAt has children to return.
		list.layout(0, 0, 480, 2000);
		assertEquals(3, list.getCount());
		View newest = list.getChildAt(0);
		assertEquals("150", text(newest, R.id.list_value));
		assertEquals("+10 kWh / 5 d", text(newest, R.id.list_absdelta));
		assertEquals("2 kWh per day", text(newest, R.id.list_interval));
		assertEquals("read", text(newest, R.id.list_comment));
		assertEquals("First reading", text(list.getChildAt(2), R.id.list_interval));
		assertEquals("Total: 30 kWh  ( 2 kWh per day )", text(activity.getWindow().getDecorView(),
				R.id.history_total));

		choose(R.id.ymode_select, 2);
		choose(R.id.mode_select, 1);
		list.layout(0, 0, 480, 2000);
		// At 0.2 EUR, 10 kWh give 2 EUR, and 2 / 5 × 7 = 2.8 EUR per week. The total is 30 × 0.2 =
		// 6 EUR over 15 days, which is again 2.8 per week.
		assertEquals("+2 EUR / 5 d", text(list.getChildAt(0), R.id.list_absdelta));
		assertEquals("2.8 EUR per week", text(list.getChildAt(0), R.id.list_interval));
		assertEquals("Total: 6 EUR  ( 2.8 EUR per week )", text(activity.getWindow().getDecorView(),
				R.id.history_total));
	}
}
