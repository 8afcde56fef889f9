/*
 * Drives the file jobs of the options and context menus end to end: CSV export shared through the
 * file provider, CSV and database import behind a confirm dialog and a picked file, and the backup
 * notice. Each job is checked by its request code and the shared content URI. It is also checked
 * by the file written to the cache directory, the data in the store, and the toast or list the
 * user sees afterwards.
 */
package at.mivelin.ecas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class FilesJobsTest extends AppTestBase {

	private void reading(long meter, String date, double value, String comment) {
		store.replaceReading(app, meter, store.parseDate(date), value, comment, 0, false);
	}

	/**
	 * The started screen is a chooser whose wrapped send intent carries the shared file's URI as
	 * its stream extra.
	 */
	private static Uri shared(ShadowActivity.IntentForResult started) {
		Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		return send.getParcelableExtra(Intent.EXTRA_STREAM);
	}

	/**
	 * Stands in for the file picker: it hands MainActivity an OK result whose data is the file's
	 * URI, then lets the main looper deliver it.
	 */
	private void pick(ShadowActivity.IntentForResult started, File file) {
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file)));
		idle();
	}

	private File file(String name, String text) throws Exception {
		File file = new File(app.getFilesDir(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void exportCsvSharesTheMeterFile() throws Exception {
		long water = meter("Water");
		meter("Empty", "comment", "z");
		reading(water, "2020-01-02T10:00:00", 120.5, "a, b");
		reading(water, "2020-01-01T10:00:00", 100, "");
		start();

		ShadowActivity.IntentForResult started = menu(R.id.item_export_csv);
		assertEquals(3, started.requestCode);
		assertEquals(Uri.parse("content://at.mivelin.ecas.fileprovider/cache/Water.csv"), shared(started));
		// Readings come out oldest first, although the later one was stored first. Lines end in
		// CRLF, the value prints as 100.0, an empty comment leaves a trailing comma, and the
		// comment holding a comma is quoted.
		assertEquals("2020-01-01,10:00:00,100.0,\r\n2020-01-02,10:00:00,120.5,\"a, b\"\r\n",
				new String(Files.readAllBytes(new File(app.getCacheDir(), "Water.csv").toPath()),
						StandardCharsets.UTF_8));

		// The second meter has no readings, so exporting it starts no screen and writes no file.
		assertNull(contextMenu(R.id.meterlist, 1, R.string.export_csv));
		assertFalse(new File(app.getCacheDir(), "Empty.csv").exists());
	}

	@Test
	public void importCsvAfterConfirm() throws Exception {
		long water = meter("Water");
		start();
		menu(R.id.item_import_csv);
		// The import opens the picker only after the user confirms the dialog.
		answer(true);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(4, started.requestCode);
		// The first line has no comment field and is still imported, giving two readings.
		pick(started, file("in.csv", "2020-01-01,10:00:00,100\n2020-01-02,10:00:00,110,x\n"));

		assertEquals(2, store.readingsSince(water, null).getCount());
		assertEquals(activity.getString(R.string.import_ok), ShadowToast.getTextOfLatestToast());
		ListView list = view(R.id.meterlist);
		list.layout(0, 0, 480, 800);
		assertEquals("110", text(list.getChildAt(0), R.id.list_lastreading));

		menu(R.id.item_import_csv);
		answer(true);
		// A file that cannot be read leaves a toast naming it and adds no readings.
		pick(shadowOf(activity).getNextStartedActivityForResult(), new File("/no/such.csv"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("such.csv"));
		assertEquals(2, store.readingsSince(water, null).getCount());
	}

	@Test
	public void shareAndImportTheDatabase() throws Exception {
		meter("Water");
		start();
		ShadowActivity.IntentForResult started = menu(R.id.item_db_export);
		assertEquals(5, started.requestCode);
		String name = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "-ecas-export.db";
		assertEquals(Uri.parse("content://at.mivelin.ecas.fileprovider/cache/" + name), shared(started));
		File export = new File(app.getCacheDir(), name);
		assertTrue(export.length() > 0);

		// Added after the export, so importing the exported file must drop it again and leave only
		// Water.
		meter("Gas");
		assertEquals(2, store.listMeters().getCount());
		menu(R.id.item_db_import);
		answer(true);
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(6, started.requestCode);
		pick(started, export);

		ListView list = view(R.id.meterlist);
		assertEquals(1, list.getCount());
		Cursor meter = (Cursor) list.getItemAtPosition(0);
		assertEquals("Water", meter.getString(meter.getColumnIndex("name")));
	}

	@Test
	public void backupCoversTheDatabaseFile() {
		// Counted before the insert, so the check holds whatever the setup already reported.
		int before = shadowOf(new BackupManager(app)).getDataChangedCount();
		meter("Water");
		assertEquals(before + 1, shadowOf(new BackupManager(app)).getDataChangedCount());

		EcasBackupAgent agent = Robolectric.buildBackupAgent(EcasBackupAgent.class).create().get();
		// The database file is the name "ecas" under the backup agent's files directory.
		assertEquals(app.getDatabasePath("ecas"), new File(agent.getFilesDir(), "ecas"));
	}
}
