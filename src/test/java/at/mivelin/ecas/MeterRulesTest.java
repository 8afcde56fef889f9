/*
 * Checks the store's meter rules without the UI. It covers the ChartFlags a meter row yields, how
 * reading deltas wrap, invert and clamp into costs, and how a virtual meter interpolates its
 * sources. It also covers how the editor parses a malformed setup and how a version-1 database
 * file upgrades. Readings are placed at whole hours after the epoch. rows() reads a meter back,
 * oldest first, as hours, value and cost rounded to three decimals.
 */
package at.mivelin.ecas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class MeterRulesTest extends AppTestBase {
	private static final long HOUR = 3600000L;

	private void reading(long meter, long hours, double value) {
		store.replaceReading(app, meter, new Date(hours * HOUR), value, "", 0, false);
	}

	/**
	 * The virtual meter's readings as "hours=value/cost" from the oldest on.
	 */
	private List<String> rows(long meter) {
		List<String> rows = new ArrayList<String>();
		Cursor c = store.readingsSince(meter, null);
		for (boolean more = c.moveToLast(); more; more = c.moveToPrevious()) {
			long hours = store.parseDate(c.getString(c.getColumnIndex("date"))).getTime() / HOUR;
			rows.add(hours + "=" + c.getDouble(c.getColumnIndex("value")) + "/"
					+ Math.round(c.getDouble(c.getColumnIndex("cost")) * 1000) / 1000.0);
		}
		c.close();
		return rows;
	}

	@Test
	public void tariffFlagsFollowTheMeter() {
		ChartFlags plain = store.createTariff(meter("Power"));
		assertTrue(plain.hasCosts());
		assertFalse(plain.isSensor() || plain.isVirtual() || plain.isInverted()
				|| plain.isBidirectional() || plain.isProduction());

		ChartFlags sensor = store.createTariff(meter("Cellar", "type", 1));
		assertTrue(sensor.isSensor());
		assertFalse(sensor.hasCosts());

		// A setup of "1|1" is enough to mark the meter virtual, and the meter still has costs.
		ChartFlags all = store.createTariff(meter("All", "vmsetup", "1|1", "invert", 1,
				"bidir", 1, "prod", 1));
		assertTrue(all.hasCosts() && all.isVirtual() && all.isInverted() && all.isBidirectional()
				&& all.isProduction());

		// No meter has id 99, so its flags are empty.
		assertTrue(store.createTariff(99).isEmpty());
	}

	@Test
	public void deltasWrapInvertAndClamp() {
		MeterDatabase.ReadingPoint high = store.new ReadingPoint(99990, 0, null, false);
		MeterDatabase.ReadingPoint low = store.new ReadingPoint(10, 0, null, false);
		MeterDatabase.ReadingPoint lowFirst = store.new ReadingPoint(10, 0, null, true);

		ChartFlags bidir = store.createTariff(meter("Grid", "bidir", 1));
		// A bidirectional meter counts the step from 99990 to 10 as 20 across the rollover, and
		// the reverse as -20.
		assertEquals(20, bidir.wrappedDelta(99990, 10), 0);
		assertEquals(-20, bidir.wrappedDelta(10, 99990), 0);
		assertEquals(20, store.deltaCost(bidir, high, low), 0);

		ChartFlags prepaid = store.createTariff(meter("Card", "invert", 1));
		// An inverted meter counts the fall from 50 to 30 as 20 used, and a rise costs nothing.
		assertEquals(20, prepaid.wrappedDelta(50, 30), 0);
		assertEquals(0, store.deltaCost(prepaid, low, high), 0);

		ChartFlags plain = store.createTariff(meter("Power"));
		// A plain meter has no rollover, so the drop stays -99980. Its cost clamps to 0 whichever
		// flag the lower point carries.
		assertEquals(-99980, plain.wrappedDelta(99990, 10), 0);
		assertEquals(0, store.deltaCost(plain, high, low), 0);
		assertEquals(0, store.deltaCost(plain, high, lowFirst), 0);

		ChartFlags sensor = store.createTariff(meter("Cellar", "type", 1));
		// A sensor's cost is the raw difference, not clamped.
		assertEquals(-99980, store.deltaCost(sensor, high, low), 0);
	}

	@Test
	public void virtualMeterInterpolatesAndRecomputesFromADate() {
		long a = meter("A", "cost", 0.1);
		long b = meter("B", "cost", 0.5);
		reading(a, 0, 0);
		reading(a, 10, 20);
		reading(b, 2, 0);
		reading(b, 4, 4);
		reading(b, 12, 10);
		long v = meter("V", "vmsetup", a + "|1|" + b + "|2");

		store.recomputeVirtualMeter(v, "");
		// At hour 10, A reads 20 and B interpolates to 4 + 6 × 6/8 = 8.5. That gives a value of 20
		// + 2 × 8.5 = 37 and a cost of 20 × 0.1 + 8.5 × 0.5 = 6.25. The expected costs add the
		// source costs without the factor.
		List<String> full = Arrays.asList("0=0.0/0.0", "4=16.0/2.8", "10=37.0/6.25", "12=40.0/7.0");
		assertEquals(full, rows(v));

		// Recomputing only from hour 10 onward rebuilds the later rows and gives the same result
		// as the full run.
		store.recomputeVirtualMeter(v, store.formatDate(new Date(10 * HOUR)));
		assertEquals(full, rows(v));
	}

	@Test
	public void editorReadsSetupWithBadIdsAndFactors() {
		HashMap<Long, String> meters = new HashMap<Long, String>();
		meters.put(5L, "A");
		meters.put(7L, "B");
		Intent edit = new Intent(Intent.ACTION_EDIT).putExtra("at.mivelin.ecas.id", 9L)
				.putExtra("at.mivelin.ecas.vmsetup", "x|2|5|bad|7|1.5|9")
				.putExtra("at.mivelin.ecas.metermap", meters);
		AddMeterAct screen = Robolectric.buildActivity(AddMeterAct.class, edit).setup().get();

		// "x" is no id, so its pair is dropped. Meter 5's bad factor shows as 0, meter 7 keeps
		// 1.5, and the lone trailing 9 has no factor. The fields have the meter id times two as
		// view ids, hence 10 and 14.
		assertEquals("0", ((TextView) screen.findViewById(10)).getText().toString());
		assertEquals("1.5", ((TextView) screen.findViewById(14)).getText().toString());
		screen.findViewById(R.id.save).performClick();
		// Only meters in the map are saved, with 0 in place of the bad factor.
		assertEquals("5|0|7|1.5", Shadows.shadowOf(screen).getResultIntent()
				.getStringExtra("at.mivelin.ecas.vmsetup"));
	}

	@Test
	public void upgradeFromVersionOneKeepsRows() {
		// The store is closed first, so the file can be replaced and the next open() starts from
		// the version-1 schema.
		store.close();
		File file = app.getDatabasePath("ecas");
		file.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE meter(_id INTEGER PRIMARY KEY, name, units, comment)");
		old.execSQL("CREATE TABLE reading(_id INTEGER PRIMARY KEY, meterid INTEGER, date, value, comment)");
		old.execSQL("INSERT INTO meter VALUES(1, 'Power', 'kWh', 'old')");
		old.execSQL("INSERT INTO reading VALUES(1, 1, '2020-01-01T10:00:00', 42, 'x')");
		old.setVersion(1);
		old.close();

		store.open();
		assertTrue(store.createTariff(1).hasCosts());
		assertEquals(1.0, store.getScaling(1), 0);
		Cursor c = store.readingsSince(1, null);
		assertEquals(1, c.getCount());
		// The upgraded reading has svalue 42, the same as its value at scaling 1.0, and color 0.
		assertEquals(42, c.getDouble(c.getColumnIndex("svalue")), 0);
		assertEquals(0, c.getInt(c.getColumnIndex("color")));
		c.close();
		// the rebuilt reading table keeps one reading per meter and time
		store.replaceReading(app, 1, store.parseDate("2020-01-01T10:00:00"), 50.0, "", 0, false);
		assertEquals(1, store.readingsSince(1, null).getCount());
	}
}
