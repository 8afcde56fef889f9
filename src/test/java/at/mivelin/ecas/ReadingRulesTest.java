/*
 * Tests of the store's reading rules and of ReadingListAdapter rows: same-time replacement,
 * recomputing a virtual meter after a reading moves, scaled and cost queries, virtual cost rates,
 * and counter wrap-around. reading() places a value a whole number of hours after the epoch.
 * rows() renders a meter's readings as hours=value, oldest first, for compact comparison. row()
 * feeds hand-made readings to the adapter without the store.
 */
package at.mivelin.ecas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ReadingRulesTest extends AppTestBase {
	private static final long HOUR = 3600000L;

	private long reading(long meter, long hours, double value) {
		return store.replaceReading(activity, meter, new Date(hours * HOUR), value, "", 0, false);
	}

	/**
	 * The readings as "hours=value", oldest first.
	 */
	private List<String> rows(long meter) {
		List<String> rows = new ArrayList<String>();
		Cursor c = store.readingsSince(meter, null);
		// readingsSince lists newest first, so walking from the last row backwards gives oldest
		// first; a reading of 12 at hour 5 becomes "5=12.0".
		for (boolean more = c.moveToLast(); more; more = c.moveToPrevious()) {
			rows.add(store.parseDate(c.getString(c.getColumnIndex("date"))).getTime() / HOUR + "="
					+ c.getDouble(c.getColumnIndex("value")));
		}
		c.close();
		return rows;
	}

	@Test
	public void replaceAtAnExistingTimeReplacesTheReading() {
		start();
		long power = meter("Power");
		long first = reading(power, 5, 10);
		long second = reading(power, 5, 12);
		// A second reading at the same hour gets a new id and leaves only the newer value.
		assertNotEquals(first, second);
		assertEquals(Arrays.asList("5=12.0"), rows(power));
	}

	@Test
	public void movingAReadingRecomputesTheVirtualMeterFromTheEarlierTime() {
		start();
		long a = meter("A");
		reading(a, 0, 0);
		long moved = reading(a, 10, 10);
		reading(a, 20, 20);
		reading(a, 30, 30);
		long v = meter("V", "vmsetup", a + "|1");
		store.recomputeVirtualMeter(v, "");

		// Moving the hour-10 reading to 25, and then to 5, must rebuild V on either side of the
		// old time. idle() lets pending work finish before the rows are read.
		store.updateReading(activity, moved, new Date(25 * HOUR), 25.0, "", 0, false);
		idle();
		assertEquals(Arrays.asList("0=0.0", "20=20.0", "25=25.0", "30=30.0"), rows(v));

		store.updateReading(activity, moved, new Date(5 * HOUR), 5.0, "", 0, false);
		idle();
		assertEquals(Arrays.asList("0=0.0", "5=5.0", "20=20.0", "30=30.0"), rows(v));
	}

	@Test
	public void readingsSinceAndWithCostScaleTheValues() {
		start();
		// Scaling 0.001 and cost 0.2, with readings of 1000 and 3000 a day apart.
		long power = meter("Power", "scaling", 0.001, "cost", 0.2);
		reading(power, 0, 1000);
		reading(power, 24, 3000);

		String day = store.formatDate(new Date(24 * HOUR));
		Cursor since = store.readingsSince(power, day);
		assertEquals(1, since.getCount());
		// From the full timestamp only the hour-24 reading qualifies, and its scaled value is 3000
		// × 0.001 = 3.
		assertEquals(3.0, since.getDouble(since.getColumnIndex("svalue")), 1e-9);
		// With only the date part, both readings are counted, just as with null.
		assertEquals(2, store.readingsSince(power, day.substring(0, 10)).getCount());
		assertEquals(2, store.readingsSince(power, null).getCount());

		Cursor cost = store.readingsWithCost(power, 0.2f);
		// The first row's value is 3000 × 0.2 = 600, and its scaled value is 3 × 0.2 = 0.6.
		assertEquals(600, cost.getDouble(cost.getColumnIndex("value")), 1e-3);
		assertEquals(0.6, cost.getDouble(cost.getColumnIndex("svalue")), 1e-6);

		long v = meter("V", "vmsetup", power + "|1");
		store.recomputeVirtualMeter(v, "");
		Cursor virtual = store.readingsWithCost(v, 0.2f);
		// The virtual meter over Power yields 0.4, which is the 2-unit scaled rise times 0.2.
		assertEquals(0.4, virtual.getDouble(virtual.getColumnIndex("value")), 1e-6);
	}

	@Test
	public void virtualCostsRiseWithTheirSourceAndShortSpansGiveARate() {
		long power = meter("Power", "cost", 0.5, "currency", "EUR");
		// Two readings in the previous hour, half an hour apart: 100 and then 101, at a cost of
		// 0.5.
		long hour = System.currentTimeMillis() / HOUR - 1;
		store.replaceReading(app, power, new Date(hour * HOUR), 100.0, "", 0, false);
		store.replaceReading(app, power, new Date(hour * HOUR + HOUR / 2), 101.0, "", 0, false);
		long v = meter("V", "vmsetup", power + "|1", "currency", "EUR");
		store.recomputeVirtualMeter(v, "");
		start();
		page(R.id.item_readings);
		choose(R.id.meter_select, 1);
		choose(R.id.mode_select, 1);
		ListView list = view(R.id.readinglist);
		list.layout(0, 0, 480, 2000);
		// One unit at 0.5 is +0.5 EUR, and over half an hour that makes 0.5 × 48 = 24 EUR per day.
		assertEquals("+0.5 EUR", text(list.getChildAt(0), R.id.list_absdelta));
		assertEquals("Total: 0.5 EUR  ( 24 EUR per day )",
				text(activity.getWindow().getDecorView(), R.id.history_total));
	}

	private static View row(ChartFlags flags, Object[]... readings) {
		// The columns the adapter reads. value and svalue share the given number, and ids count up
		// from 1.
		MatrixCursor c = new MatrixCursor(new String[] { "_id", "value", "svalue", "cost", "date",
				"comment", "first", "color" });
		for (Object[] r : readings) {
			c.addRow(new Object[] { c.getCount() + 1, r[1], r[1], 0, r[0], "", 0, 0 });
		}
		FrameLayout parent = new FrameLayout(org.robolectric.RuntimeEnvironment.getApplication());
		ReadingListAdapter adapter = new ReadingListAdapter(parent.getContext(),
				R.layout.readinglist_entry, c, new String[] { "value" }, new int[] { R.id.list_value }, flags);
		adapter.setUnits("kWh");
		// Row 0, the first reading given, is compared against the one after it.
		return adapter.getView(0, null, parent);
	}

	@Test
	public void readingRowsWrapAndSkipEqualTimes() {
		ChartFlags bidir = new ChartFlags();
		bidir.setCosts();
		bidir.setBidirectional();
		// A reading of 10 one day after 99990 is expected as +20, the step from 99990 across
		// 100000 to 10.
		View wrapped = row(bidir, new Object[] { "2020-01-02T00:00:00", 10 },
				new Object[] { "2020-01-01T00:00:00", 99990 });
		assertEquals("+20 kWh / 1 d", text(wrapped, R.id.list_absdelta));
		assertEquals("20 kWh per day", text(wrapped, R.id.list_interval));

		View same = row(bidir, new Object[] { "2020-01-01T00:00:00", 12 },
				new Object[] { "2020-01-01T00:00:00", 10 });
		// Equal times give no delta text and no rate text.
		assertEquals("", text(same, R.id.list_absdelta));
		assertEquals("", text(same, R.id.list_interval));
	}
}
