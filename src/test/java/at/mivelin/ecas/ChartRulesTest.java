/*
 * Checks GraphView's calendar arithmetic and its zoom and position rules on a view built without a
 * layout. A listener records each zoom and position report as text in heard, so a test can assert
 * exactly which notifications a call produced.
 */
package at.mivelin.ecas;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class ChartRulesTest extends AppTestBase {
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private final List<String> heard = new ArrayList<String>();

	private GraphView graph() {
		GraphView graph = new GraphView(app, null);
		// Selection shifts are ignored; only zoom and position reports go into heard.
		graph.setPosCb(new GraphListener() {
			public void shiftMeterSelection(int direction) {
			}

			public void onZoomChanged(float zoom) {
				heard.add("zoom " + zoom);
			}

			public void onPosChanged(long pos) {
				heard.add("pos " + pos);
			}
		});
		return graph;
	}

	@Test
	public void floorDateAndAddPeriodsForEachPeriod() throws Exception {
		GraphView graph = graph();
		Date date = format.parse("2020-05-20 17:45");
		List<String> floors = new ArrayList<String>();
		List<String> added = new ArrayList<String>();
		for (int period = 0; period <= 6; period++) {
			floors.add(format.format(graph.floorDate(date, period)));
			added.add(format.format(graph.addPeriods(date, period, 2)));
		}
		// Period 3 floors the Wednesday to the Sunday before, 17 May. Period 5 floors to 1 April
		// and adds 2 periods as 6 months. Period 1 floors 17:45 to 12:00 and adds 2 periods as 12
		// hours.
		assertEquals(Arrays.asList("2020-05-20 17:00", "2020-05-20 12:00", "2020-05-20 00:00",
				"2020-05-17 00:00", "2020-05-01 00:00", "2020-04-01 00:00", "2020-01-01 00:00"), floors);
		assertEquals(Arrays.asList("2020-05-20 19:45", "2020-05-21 05:45", "2020-05-22 17:45",
				"2020-06-03 17:45", "2020-07-20 17:45", "2020-11-20 17:45", "2022-05-20 17:45"), added);
	}

	@Test
	public void zoomKeepsTheTableStartAndPositionStaysAtOrAboveZero() throws Exception {
		GraphView graph = graph();
		graph.setMode(2);
		graph.setPos(format.parse("2020-06-03 00:00"));
		String start = format.format(tableStart(graph));
		graph.setZoom(365);
		assertEquals(start, format.format(tableStart(graph)));
		graph.setZoom(0.05f);
		assertEquals(start, format.format(tableStart(graph)));

		// Drops whatever the earlier calls reported, so the check sees only the clamp of -5 up to
		// 0, reported once.
		heard.clear();
		graph.setPos(-5);
		assertEquals(0, graph.getPos());
		assertEquals(Arrays.asList("pos 0"), heard);
	}
}
