/*
 * Robolectric tests that drive MainActivity's bottom-bar pages, the graph and stats GraphViews,
 * touch gestures, and the toolbar's torch and exit items, using meters and readings seeded through
 * the base class's store. BitmapHolder is the SurfaceHolder a GraphView renders into: each frame
 * is drawn on a 480 by 600 bitmap, its drawText strings are kept, and each post releases a
 * semaphore permit. A drawing test attaches it with surface(), waits with settle(), then counts
 * pixels of a colour resource or reads the texts. touch() builds one- or two-pointer MotionEvents,
 * and several tests check that zoom, position and the chosen meter reach the activity and outlive
 * recreation.
 */
package at.mivelin.ecas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/**
 * Native graphics make drawing on the Bitmap produce real pixels, which pixels() then counts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest extends AppTestBase {
	/**
	 * Milliseconds in a day, 24 × 60 × 60 × 1000; dividing a time by it and multiplying back
	 * truncates that time to the start of a UTC day.
	 */
	private static final long DAY = 86400000L;

	/**
	 * The surface GraphView draws on: a bitmap's canvas, each posted frame counted.
	 */
	static class BitmapHolder implements SurfaceHolder {
		/**
		 * The same 480 by 600 size that getSurfaceFrame reports, surface() passes to
		 * surfaceChanged and pixels() scans.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(480, 600, Bitmap.Config.ARGB_8888);
		/**
		 * Starts with no permits; unlockCanvasAndPost adds one per finished frame, and settle()
		 * consumes them.
		 */
		final Semaphore frames = new Semaphore(0);
		/**
		 * Holds the strings of the latest frame only, because lockCanvas empties the list first.
		 */
		final List<String> texts = new ArrayList<String>();

		public void addCallback(Callback callback) {}
		public void removeCallback(Callback callback) {}
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		/**
		 * The dirty rectangle is ignored, so every frame draws on the whole bitmap.
		 */
		public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }

		/**
		 * A canvas on the bitmap that keeps the texts of the frame.
		 */
		public Canvas lockCanvas() {
			texts.clear();
			// Only this drawText overload is overridden, so text drawn through any other overload
			// reaches the bitmap but not the list.
			return new Canvas(bitmap) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					texts.add(text);
					super.drawText(text, x, y, paint);
				}
			};
		}
		/**
		 * The canvas has already painted into bitmap, so the post only counts the frame.
		 */
		public void unlockCanvasAndPost(Canvas canvas) { frames.release(); }
		public Rect getSurfaceFrame() { return new Rect(0, 0, 480, 600); }
		public Surface getSurface() { return null; }

		/**
		 * Waits for the render thread's frames to end.
		 */
		BitmapHolder settle() throws InterruptedException {
			// Fails the test if no frame is posted within ten seconds.
			assertTrue(frames.tryAcquire(10, TimeUnit.SECONDS));
			// Keeps draining permits until a full second passes with no new frame, so the bitmap
			// and texts hold the last frame. With three queued posts, one is taken above, two
			// here, and the loop ends after one idle second.
			while (frames.tryAcquire(1, TimeUnit.SECONDS)) {
			}
			return this;
		}

		/**
		 * The pixels drawn in that colour.
		 */
		int pixels(Context context, int colorId) {
			// Compares exact ARGB values, so blended edge pixels of another shade are not counted.
			int color = context.getResources().getColor(colorId);
			int count = 0;
			// Scans all 288,000 pixels of the bitmap.
			for (int x = 0; x < 480; x++) {
				for (int y = 0; y < 600; y++) {
					count += bitmap.getPixel(x, y) == color ? 1 : 0;
				}
			}
			return count;
		}
	}

	/**
	 * Seeds 30 daily readings at UTC day starts, from 30 days ago through yesterday, with a zigzag
	 * value of 100 + i × (i mod 7). For example, i = 6 gives 136, i = 7 drops back to 100, and i =
	 * 13 gives 178.
	 */
	private long meterWithReadings(String name, Object... columns) {
		long id = meter(name, columns);
		for (int i = 0; i < 30; i++) {
			store.replaceReading(app, id, new Date((System.currentTimeMillis() / DAY - 30 + i) * DAY),
					100.0 + i * (i % 7), "", 0, false);
		}
		return id;
	}

	/**
	 * Calls surfaceCreated before surfaceChanged with the holder's own size, the order a real
	 * surface goes through.
	 */
	private BitmapHolder surface(GraphView graph) {
		BitmapHolder holder = new BitmapHolder();
		graph.surfaceCreated(holder);
		graph.surfaceChanged(holder, 0, 480, 600);
		return holder;
	}

	/**
	 * xy holds x,y pairs, one per pointer, with pointer ids 0, 1 in order; an odd trailing value
	 * is dropped by the halving. Down time and event time are both the current uptime, with
	 * precision 1 and zero meta, button, device, edge, source and flag values.
	 */
	private void touch(GraphView graph, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		graph.onTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1,
				0, 0, 0, 0));
	}

	@Test
	public void bottomBarPagesShareTheMeterAndKeepTheirState() {
		meter("Gas");
		long power = meter("Power");
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		idle();
		page(R.id.item_readings);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof ReadingListFragment);
		// Index 1 is Power, the second meter created.
		choose(R.id.meter_select, 1);
		assertEquals(power, activity.getMeterId());
		page(R.id.item_graph);
		assertEquals(1, ((Spinner) view(R.id.meter_select)).getSelectedItemPosition());
		page(R.id.item_stats);
		assertEquals(1, ((Spinner) view(R.id.meter_select)).getSelectedItemPosition());
		view(R.id.span_month).performClick();
		// Sets the position directly, with no GraphView, so the restart check below has a known
		// value.
		activity.setGraphPos(null, 123456789L);

		controller.recreate();
		activity = controller.get();
		idle();
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof StatsFragment);
		assertEquals(power, activity.getMeterId());
		assertEquals(60f, activity.getZoom(), 0);
		// The bottom bar's selected item is rebuilt with the page after recreation.
		assertTrue(view(R.id.item_stats).isSelected());
		assertFalse(view(R.id.item_meters).isSelected());
		page(R.id.item_meters);
		assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container)
				instanceof MeterListFragment);

		// After a complete teardown a new activity is started, and meter, zoom and position are
		// still expected.
		controller.pause().stop().destroy();
		start();
		assertEquals(power, activity.getMeterId());
		assertEquals(60f, activity.getZoom(), 0);
		assertEquals(123456789L, activity.getGraphPos());
	}

	@Test
	public void graphPageDrawsTheMeterInUnitsAndCost() throws Exception {
		// A cost of 0.2 with currency EUR gives the graph a cost mode named EUR beside the units
		// mode.
		meterWithReadings("Power", "cost", 0.2, "currency", "EUR");
		start();
		page(R.id.item_graph);
		GraphView graph = view(R.id.graph);
		BitmapHolder holder = surface(graph);
		// The 200-pixel thresholds only check that the curve and the labels were drawn at all.
		assertTrue(holder.settle().pixels(activity, R.color.graph) > 200);
		assertTrue(holder.pixels(activity, R.color.labels) > 200);

		choose(R.id.mode_select, 1);
		choose(R.id.ymode_select, 2);
		// settle() demands a new frame, so the surface change is replayed to draw with the new
		// modes.
		graph.surfaceChanged(holder, 0, 480, 600);
		assertTrue(holder.settle().pixels(activity, R.color.graph) > 200);
		assertEquals("EUR", ((Spinner) view(R.id.mode_select)).getItemAtPosition(1));
		graph.surfaceDestroyed(holder);
	}

	@Test
	public void statsPageZoomsBarsAndMovesTheMonthTable() throws Exception {
		meterWithReadings("Power");
		start();
		page(R.id.item_stats);
		GraphView bars = view(R.id.bars);
		BitmapHolder holder = surface(bars);
		assertTrue(holder.settle().pixels(activity, R.color.bar_main) > 100);
		view(R.id.span_year).performClick();
		assertEquals(365f, bars.getZoom(), 0);
		assertEquals(365f, activity.getZoom(), 0);
		view(R.id.span_week).performClick();
		assertEquals(7f, bars.getZoom(), 0);

		choose(R.id.gmode_select, 1);
		assertEquals(activity.getString(R.string.btn_back), ((Button) view(R.id.span_year)).getText());
		assertEquals(activity.getString(R.string.btn_this), ((Button) view(R.id.span_month)).getText());
		assertEquals(activity.getString(R.string.btn_fwd), ((Button) view(R.id.span_week)).getText());
		bars.surfaceChanged(holder, 0, 480, 600);
		assertTrue(holder.settle().pixels(activity, R.color.month) > 100);

		long shown = bars.getPos();
		view(R.id.span_year).performClick();
		// Back lands on addPeriods(shown, 6, -1), and the activity's position follows.
		assertEquals(bars.addPeriods(new Date(shown), 6, -1).getTime(), bars.getPos());
		assertEquals(bars.getPos(), activity.getGraphPos());
		view(R.id.span_week).performClick();
		// Of the two forward presses, the first returns to shown and the second lands one step
		// past it.
		view(R.id.span_week).performClick();
		assertEquals(bars.addPeriods(new Date(shown), 6, 1).getTime(), bars.getPos());
		// The middle of the visible span lies half the zoom before pos; at a zoom of 7 that is 3.5
		// days, or 302,400,000 ms, earlier.
		Date middle = new Date(bars.getPos() - (long) (bars.getZoom() * DAY / 2));
		view(R.id.span_month).performClick();
		// "this" shows January to December: the table's first row is 1 January of the year of
		// its middle row
		assertEquals(bars.floorDate(middle, 6), tableStart(bars));
		bars.surfaceDestroyed(holder);
	}

	@Test
	public void sensorMonthTableShowsTheMiddleOfEachMonthAndYear() throws Exception {
		long cellar = meter("Cellar", "type", 1, "units", "C");
		String[] days = { "2019-01-01", "2019-01-11", "2019-01-21", "2019-02-01", "2020-01-01",
				"2020-01-11", "2020-01-21", "2020-02-01", "2021-01-01" };
		double[] values = { 10, 40, 20, 10, 10, 50, 20, 10, 10 };
		for (int i = 0; i < days.length; i++) {
			store.replaceReading(app, cellar, store.parseDate(days[i] + "T00:00:00"), values[i], "", 0, false);
		}
		start();
		page(R.id.item_stats);
		GraphView bars = view(R.id.bars);
		BitmapHolder holder = surface(bars);
		holder.settle();
		choose(R.id.gmode_select, 1);
		// From a July 2020 position, "this" is expected to start the table at 1 January 2020.
		bars.setPos(store.parseDate("2020-07-01T00:00:00"));
		view(R.id.span_month).performClick();
		assertEquals(store.parseDate("2020-01-01T00:00:00"), tableStart(bars));
		bars.surfaceChanged(holder, 0, 480, 600);
		// The texts come from the final settled frame only.
		List<String> texts = holder.settle().texts;
		// January 2020 against January 2019, then the totals of 2020 against 2019
		assertEquals(Arrays.asList("30.0 C", "25.0 C"), texts.subList(1, 3));
		assertEquals(Arrays.asList("30.0 C", "25.0 C"), texts.subList(texts.size() - 4, texts.size() - 2));
		bars.surfaceDestroyed(holder);
	}

	@Test
	public void chartGesturesMoveZoomAndSwitchMeter() throws Exception {
		meterWithReadings("A");
		long b = meterWithReadings("B");
		start();
		page(R.id.item_graph);
		GraphView graph = view(R.id.graph);
		BitmapHolder holder = surface(graph);
		holder.settle();

		long pos = graph.getPos();
		touch(graph, MotionEvent.ACTION_DOWN, 300, 300);
		// Dragging 100 px to the left moves the position later, and the activity is kept in step.
		touch(graph, MotionEvent.ACTION_MOVE, 200, 300);
		touch(graph, MotionEvent.ACTION_UP, 200, 300);
		assertTrue(graph.getPos() > pos);
		assertEquals(graph.getPos(), activity.getGraphPos());

		float zoom = graph.getZoom();
		touch(graph, MotionEvent.ACTION_DOWN, 100, 300);
		// The two fingers start 200 px apart and close to 100 px, halving their distance, so the
		// zoom is expected to double.
		touch(graph, MotionEvent.ACTION_POINTER_2_DOWN, 100, 300, 300, 300);
		touch(graph, MotionEvent.ACTION_MOVE, 150, 300, 250, 300);
		touch(graph, MotionEvent.ACTION_POINTER_2_UP, 150, 300, 250, 300);
		touch(graph, MotionEvent.ACTION_UP, 150, 300);
		assertEquals(zoom * 2, graph.getZoom(), 1e-3);
		assertEquals(graph.getZoom(), activity.getZoom(), 0);

		graph.setZoom(700);
		touch(graph, MotionEvent.ACTION_DOWN, 100, 300);
		touch(graph, MotionEvent.ACTION_POINTER_2_DOWN, 100, 300, 300, 300);
		touch(graph, MotionEvent.ACTION_MOVE, 150, 300, 250, 300);
		// At 700 the same pinch leaves the zoom unchanged mid-gesture.
		assertEquals(700f, graph.getZoom(), 0);
		touch(graph, MotionEvent.ACTION_POINTER_2_UP, 150, 300, 250, 300);
		touch(graph, MotionEvent.ACTION_UP, 150, 300);

		graph.setZoom(10);
		// A tap near the bottom-left corner multiplies the zoom by 1.5 (10 to 15); one near the
		// bottom-right multiplies it by 0.75 (15 to 11.25).
		touch(graph, MotionEvent.ACTION_DOWN, 10, 590);
		touch(graph, MotionEvent.ACTION_UP, 10, 590);
		assertEquals(15f, graph.getZoom(), 1e-3);
		touch(graph, MotionEvent.ACTION_DOWN, 470, 590);
		touch(graph, MotionEvent.ACTION_UP, 470, 590);
		assertEquals(11.25f, graph.getZoom(), 1e-3);

		assertNotEquals(b, activity.getMeterId());
		// A vertical fling of 3000 switches from A to B once idle() has run the pending work.
		graph.onFling(null, null, 0, 3000);
		idle();
		assertEquals(b, activity.getMeterId());
		graph.surfaceDestroyed(holder);
	}

	@Test
	public void torchSwitchesEachFlashAndExitFinishes() throws Exception {
		// Declares a camera flash and two cameras, of which only "0" has a flash unit. The torch
		// callback logs each change as id=enabled, showing that only camera 0 is switched, on and
		// then off.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		CameraCharacteristics none = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(none).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
		CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
		shadowOf(cameras).addCamera("0", flash);
		shadowOf(cameras).addCamera("1", none);
		final List<String> switched = new ArrayList<String>();
		cameras.registerTorchCallback(new CameraManager.TorchCallback() {
			@Override
			public void onTorchModeChanged(String cameraId, boolean enabled) {
				switched.add(cameraId + "=" + enabled);
			}
		}, null);
		start();

		Toolbar toolbar = view(R.id.toolbar);
		MenuItem light = toolbar.getMenu().findItem(R.id.item_light);
		assertTrue(light.isVisible());
		menu(R.id.item_light);
		assertEquals(Arrays.asList("0=true"), switched);
		// The item is looked up again after switching, so the icon is read from the current menu.
		light = toolbar.getMenu().findItem(R.id.item_light);
		assertEquals(R.drawable.ic_flash_off, shadowOf(light.getIcon()).getCreatedFromResId());
		menu(R.id.item_light);
		assertEquals(Arrays.asList("0=true", "0=false"), switched);

		// Exit finishes the activity with RESULT_OK.
		menu(R.id.item_exit);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
