package at.mivelin.ecas;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app on Robolectric as Android would, through the manifest's launcher activity, and
 * prints the page shown and the meters it lists. With -Decas.db=FILE the app starts on a copy of
 * that database file. Run it with the start command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		EcasApp app = (EcasApp) RuntimeEnvironment.getApplication();
		String db = System.getProperty("ecas.db");
		if (db != null) {
			app.getStore().close();
			Files.copy(Paths.get(db), app.getDatabasePath("ecas").toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			app.getStore().open();
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		ShadowLooper.idleMainLooper();

		System.out.println("Page: " + activity.getFragmentManager()
				.findFragmentById(R.id.fragment_container).getClass().getSimpleName());
		ListAdapter meters = ((ListView) activity.findViewById(R.id.meterlist)).getAdapter();
		System.out.println("Meters: " + meters.getCount());
		for (int i = 0; i < meters.getCount(); i++) {
			Cursor row = (Cursor) meters.getItem(i);
			System.out.println("  " + row.getString(row.getColumnIndex("description")) + ": "
					+ row.getString(row.getColumnIndex("value")) + " "
					+ row.getString(row.getColumnIndex("units")));
		}
	}
}
