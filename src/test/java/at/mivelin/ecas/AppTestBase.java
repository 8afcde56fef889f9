package at.mivelin.ecas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app on Robolectric as a user would: the options and context menus, the editor
 * screens and the dialogs, with their results handed back to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected EcasApp app;
	protected MeterDatabase store;
	protected MainActivity activity;

	@Before
	public void openApp() throws Exception {
		// FileProvider keeps the paths of its first app in a static cache; each test has its own.
		Field paths = FileProvider.class.getDeclaredField("sCache");
		paths.setAccessible(true);
		((Map<?, ?>) paths.get(null)).clear();
		// DataTask work runs at once; its result still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		// The pages leave cursors for the garbage collector; no warning for each.
		dalvik.system.CloseGuard.setEnabled(false);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		app = (EcasApp) RuntimeEnvironment.getApplication();
		store = app.getStore();
	}

	/**
	 * Stores a meter from name and column/value pairs.
	 */
	protected long meter(String name, Object... columns) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("comment", "");
		values.put("units", "kWh");
		for (int i = 0; i < columns.length; i += 2) {
			values.put((String) columns[i], String.valueOf(columns[i + 1]));
		}
		return store.insertMeter(values);
	}

	protected MainActivity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return activity;
	}

	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	protected <T extends View> T view(int id) {
		return (T) activity.findViewById(id);
	}

	/**
	 * The text a view of the row shows; java.text on the JVM prints the '@' of Android's
	 * significant-digit patterns as it stands.
	 */
	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString().replace("@", "");
	}

	/**
	 * The first month of GraphView's month table.
	 */
	protected static Date tableStart(GraphView graph) {
		Calendar first = Calendar.getInstance();
		first.setTimeInMillis(graph.getPos() - (long) (graph.getZoom() * 43200000L));
		first.add(Calendar.MONTH, -5);
		first.add(Calendar.DAY_OF_YEAR, -1);
		return graph.floorDate(first.getTime(), 4);
	}

	/**
	 * Chooses an options menu item; returns the screen it started for a result, or null.
	 */
	protected ShadowActivity.IntentForResult menu(int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Long-presses a row of the list and chooses the context menu item with that title.
	 */
	protected ShadowActivity.IntentForResult contextMenu(int listId, int row, int titleId) {
		ListView list = view(listId);
		list.layout(0, 0, 480, 2000);
		list.getChildAt(row).performLongClick();
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		String title = activity.getString(titleId);
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(items).performItemClick(i);
			}
		}
		idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Taps a row of the list; returns the screen it started for a result, or null.
	 */
	protected ShadowActivity.IntentForResult tap(int listId, int row) {
		ListView list = view(listId);
		list.performItemClick(null, row, list.getItemIdAtPosition(row));
		idle();
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/**
	 * Shows the page of that bottom bar item.
	 */
	protected void page(int itemId) {
		((View) view(itemId)).performClick();
		idle();
	}

	/**
	 * Picks an entry of the spinner.
	 */
	protected void choose(int spinnerId, int position) {
		Spinner spinner = view(spinnerId);
		spinner.setSelection(position);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position,
				spinner.getItemIdAtPosition(position));
		idle();
	}

	/**
	 * Opens the screen that was started and returns it.
	 */
	protected <T extends Activity> T open(ShadowActivity.IntentForResult started, Class<T> type) {
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	/**
	 * Clicks a control of the screen and hands its result back to MainActivity.
	 */
	protected void finish(ShadowActivity.IntentForResult started, Activity screen, int controlId) {
		screen.findViewById(controlId).performClick();
		Intent result = shadowOf(screen).getResultIntent();
		shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), result);
		idle();
	}

	/**
	 * Answers the confirm dialog shown last.
	 */
	protected void answer(boolean yes) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(yes ? DialogInterface.BUTTON_POSITIVE
				: DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}
}
