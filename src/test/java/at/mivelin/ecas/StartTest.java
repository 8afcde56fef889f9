/*
 * Checks that a fresh start shows the meter list fragment with the stored meter listed by name.
 */
package at.mivelin.ecas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void startShowsMeterListWithStoredMeters() {
		meter("Water", "comment", "house");
		start();

		assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof MeterListFragment);
		ListView list = view(R.id.meterlist);
		assertEquals(1, list.getAdapter().getCount());
		// Layout is forced so the list creates its row views.
		list.layout(0, 0, 480, 800);
		TextView name = (TextView) list.getChildAt(0).findViewById(R.id.list_metername);
		assertEquals("Water", name.getText().toString());
	}
}
