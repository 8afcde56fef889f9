package at.mivelin.ecas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startShowsMeterListWithStoredMeters() {
		EcasApp app = (EcasApp) RuntimeEnvironment.getApplication();
		ContentValues meter = new ContentValues();
		meter.put("name", "Water");
		meter.put("comment", "house");
		meter.put("units", "m3");
		app.getStore().insertMeter(meter);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();

		assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof MeterListFragment);
		ListView list = (ListView) activity.findViewById(R.id.meterlist);
		assertEquals(1, list.getAdapter().getCount());
		list.layout(0, 0, 480, 800);
		TextView name = (TextView) list.getChildAt(0).findViewById(R.id.list_metername);
		assertEquals("Water", name.getText().toString());
	}
}
