/*
 * Draws meter readings on a SurfaceView as a line chart of readings with a smoothed trend, a bar
 * chart of usage per period, or a twelve-month table, and turns touch gestures into scrolling,
 * zooming and meter switching. loadData parses a Cursor into parallel arrays of values, dates,
 * colours and comments. computeLayout turns these and the view size into a cached background
 * bitmap, a value range and msPerPixel, and drawFrame copies that bitmap and adds the parts that
 * depend on position and zoom. All drawing runs on a RenderThread started in surfaceCreated, which
 * takes numbered commands through postState and draws only when needsRedraw sees a changed
 * position or scale. setFlags must be called before loadData or any layout, because both read the
 * flags without a null check.
 */
package at.mivelin.ecas;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class GraphView extends SurfaceView implements GestureDetector.OnGestureListener, SurfaceHolder.Callback
{
	/**
	 * Mutable index passed to valueAt as a search hint. valueAt reads it as the starting bucket
	 * and writes back the bucket it settles on, so lookups at times close to the last one resume
	 * near the previous match instead of scanning from the start.
	 */
	class IndexCursor
	{
		private int index;
		
		IndexCursor(int initialIndex)
		{
			index=initialIndex;
		}
		
		public void advance()
		{
			index++;
		}
		
		public void setIndex(int setTo)
		{
			index=setTo;
		}
		
		public int getIndex()
		{
			return index;
		}
	}
	
	/*
	 * Threading
	 */
	private boolean running;
	/**
	 * Created in surfaceCreated and told to stop in surfaceDestroyed. postState does nothing while
	 * this is null, so commands sent before the first surface exists are dropped.
	 */
	private RenderThread renderThread;
	/**
	 * Single worker that owns all drawing to the surface. It sleeps on lock until a command
	 * arrives: 0 does nothing, 1 recomputes layout and then draws, 2 draws once, 3 animates a
	 * fling, 4 slides the chart out of view, and 9 ends the loop. Only the latest command is kept,
	 * so a burst of redraw requests collapses into one frame.
	 */
	class RenderThread extends Thread
	{
		/**
		 * Monitor for the command slot. run holds it while a command executes, so sendCommand
		 * blocks until the current command returns, including a whole fling or slide animation.
		 */
		private final Integer lock=0;
		private int command=0;
		/**
		 * Set by command 1 so that the next renderOnce that gets a canvas recomputes the layout
		 * first, because the surface size may have changed.
		 */
		private boolean needsInit=true;
		private final SurfaceHolder holder;
		private GraphView view;

		public RenderThread(SurfaceHolder holder,GraphView view)
		{
			this.holder=holder;
			this.view=view;
		}
		
		/**
		 * Draws one frame if the view is running and needsRedraw reports a change. It holds the
		 * holder lock for the whole frame, and surfaceDestroyed takes the same lock before
		 * clearing running, so no frame starts after that point. Returns the running flag as read
		 * on entry; the animation loops stop when it is false.
		 */
		private boolean renderOnce()
		{
			Canvas canvas=null;
			synchronized (holder)
			{
				boolean running=GraphView.this.running;
				if (GraphView.this.running && view.needsRedraw())
				{
					try
					{
						// lockCanvas can return null while the surface is not ready; then nothing
						// is drawn and nothing has to be unlocked.
						canvas=holder.lockCanvas(null);
						if (canvas!=null)
						{
							if (needsInit)
							{
								view.computeLayout();
								needsInit=false;
							}
							view.drawFrame(canvas);
						}
					}
					finally
					{
						if (canvas!=null)
							holder.unlockCanvasAndPost(canvas);
					}
				}
				return running;
			}
		}

		/**
		 * Stores the command in the single pending slot, replacing any command not yet handled,
		 * and wakes the run loop.
		 */
		public void sendCommand(int command)
		{
			synchronized (lock)
			{
				this.command=command;
				try
				{
					lock.notify();
				}
				catch (IllegalMonitorStateException ex)
				{
				}
			}
		}
		
		@Override
		public void run()
		{
			synchronized (lock)
			{
				// Drops any command left over from before the thread started.
				command=0;
			}
			setPriority(Thread.MAX_PRIORITY);
			synchronized (lock)
			{
				// Initial layout; computeLayout returns early while data or the view size are
				// still missing.
				view.computeLayout();
			}
			// Acts as if command 1 had arrived, so the first pass skips the wait and draws a full
			// frame.
			command=1;
			boolean isRunning=true;
			while (isRunning)
			{
				synchronized (lock)
				{
					int command;
					try
					{
						// Waits only when nothing is pending, so a command sent while a frame was
						// being drawn is handled at once.
						if (this.command==0)
							lock.wait();
						command=this.command;
						this.command=0;
					}
					catch (InterruptedException ex)
					{
						// An interrupt ends the thread.
						return;
					}
					catch(IllegalMonitorStateException e)
					{
						return;
					}

					switch (command)
					{
					// Command 1 forces a full redraw: positionForLastRedraw 0 makes needsRedraw
					// report a change, and needsInit makes renderOnce recompute the layout. With
					// no break it then continues into the plain draw of command 2.
					case 1:
						positionForLastRedraw=0;
						needsInit=true;
					case 2:
						renderOnce();
						break;

					case 3:
						// The Scroller simulates the fling starting at 0, and each new offset
						// moves position back from its start time by offset times msPerPixel.
						// Example: 50 px at 864,000 ms per pixel moves position 43,200,000 ms,
						// half a day, earlier.
						long ts=position.getTime();
						int lastpos=0,currpos;
						Scroller fling=new Scroller(getContext());
						if (mode==MODE_TABLE)
						{
							// The table scrolls vertically, so it uses the Y velocity with a limit
							// of plus or minus 10000 pixels.
							fling.fling(0,0,0,(int)flingVelocity,0,0,-10000,10000);
							// onDown sets flingVelocity to 0, which stops the animation at its
							// next step.
							while (flingVelocity!=0 && fling.computeScrollOffset())
							{
								currpos=fling.getCurrY();
								if (currpos!=lastpos)
								{
									long pos=(long)(ts-(currpos*msPerPixel));
									// Position is clamped at 0 ms and the fling ends there.
									if (pos<0)
									{
										pos=0;
										flingVelocity=0;
									}
									position.setTime(pos);
									lastpos=currpos;
									// Leaves the animation once the surface is no longer running.
									if (!renderOnce())
										break;
								}
								// Gives other threads, such as the touch handling, a turn between
								// frames.
								yield();
							}
						}
						else
						{
							fling.fling(0,0,(int)flingVelocity,0,-10000,10000,0,0);
							while (flingVelocity!=0 && fling.computeScrollOffset())
							{
								currpos=fling.getCurrX();
								if (currpos!=lastpos)
								{
									long pos=(long)(ts-(currpos*msPerPixel));
									if (pos<0)
									{
										pos=0;
										flingVelocity=0;
									}
									position.setTime(pos);
									lastpos=currpos;
									if (!renderOnce())
										break;
								}
								yield();
							}
							
						}
						// Marks the fling as finished for the next onFling and for postState.
						flingVelocity=0;
						break;

					case 4: // Slide the chart out of the view
						// The table slides sideways and the charts slide vertically, across the
						// axis that onFling uses for scrolling; the sign of flingVelocity picks
						// the direction.
						if (mode==MODE_TABLE)
						{
							float offset=0;
							while (offset<=viewWidth)
							{
								// Each step moves by a tenth of the view, so about eleven frames
								// cover the whole size, with sleep(1) spacing them slightly.
								offset+=viewWidth/10;
								scrollMatrix.reset();
								scrollMatrix.preTranslate((flingVelocity<0)?-offset:offset,0);
								// Zeroing the last drawn position makes needsRedraw accept each
								// step, although position itself does not change.
								positionForLastRedraw=0;
								if (!renderOnce())
									break;
								try
								{
									sleep(1);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						}
						else
						{
							float offset=0;
							while (offset<=viewHeight)
							{
								offset+=viewHeight/10;
								scrollMatrix.reset();
								scrollMatrix.preTranslate(0,(flingVelocity<0)?-offset:offset);
								positionForLastRedraw=0;
								if (!renderOnce())
									break;
								try
								{
									sleep(1);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						}
 						// Restores the identity matrix and forces the next frame to draw in place.
 						// Clearing flingVelocity releases postState, which blocks until it becomes
 						// 0.
 						scrollMatrix.reset();
 						positionForLastRedraw=0;
						flingVelocity=0;
						break;
						
					// Leaves the loop; run then returns and the thread ends.
					case 9:
						isRunning=false;
						break;
					}
				}
			}
		}
	}
	
	/* Units to plot against and subtitle */
	private String units;
	
	/* Our data */
	private int valueCount;
	/**
	 * Arrays indexed by reading, oldest first. Only the first valueCount entries are valid;
	 * loadData sizes the arrays with spare slots.
	 */
	private float values[];
	/**
	 * In the connection chart, the smoothed trend per reading; in the usage chart, a copy of the
	 * values. Sized with ten spare slots.
	 */
	private float trendValues[];
	/**
	 * Colour code per reading; drawFrame maps 0 to 4 onto point colours.
	 */
	private int colors[];
	private Date dates[];
	private String comments[];
	/**
	 * Meter properties such as costs, sensor, production, virtual, bidirectional and inverted,
	 * which steer parsing, range and colouring.
	 */
	private ChartFlags flags;
	
	/* Display parameters */
	private float zoom;							// PPD = (view width/zoom) pixels per days
	private long positionForLastRedraw;			// Position in ms since 1970 for last drawn frame
	/**
	 * msPerPixel of the last drawn frame. needsRedraw compares against it, and in the table it is
	 * reused as the current scale.
	 */
	private double lastMsPerPixel;
	/**
	 * Time covered by one pixel, horizontal in the charts and vertical in the table. 0 means the
	 * scale is unknown and drawFrame recomputes the layout.
	 */
	private double msPerPixel;
	
	/* Cached contents etc. */
	private float maxValue,minValue;
	/**
	 * Background bitmap holding axes, grid, value labels, legend or table headers, rebuilt by
	 * computeLayout. While it is null, drawFrame shows the no-data text.
	 */
	private Bitmap buffer;
	/**
	 * Translation applied to the whole frame during the slide animation; identity otherwise.
	 */
	private Matrix scrollMatrix;
	/**
	 * Spacing between value-axis labels, rounded by niceNumber.
	 */
	private float valueStep;
	/**
	 * Pixel height of one valueStep once layout is done.
	 */
	private float pixelsPerValue;
	private float tickLength;
	private int viewWidth,viewHeight;
	private float plotLeft,plotTop,plotRight,plotHeight,plotWidth,plotBottom;
	private float labelWidth;
	private float digitWidth;
	/**
	 * Tick period for which the zoom chart last scanned its value range; -1 forces a new scan.
	 */
	private int lastBucket;

	/* For exponential smoothing of data */
	private float alpha,beta;
	
	/* To add fixed costs per day */
	private float fixedCosts;

	/* Current period for scale */
	private int period;
	/**
	 * Tick period of the last frame; a change makes the zoom chart recompute its layout.
	 */
	private int lastPeriod;
	
	/* Are we in connection chart, zoom (bar) chart or month table? */
	private int mode;

	/**
	 * Mode numbers set through setMode and returned by getMode.
	 */
	private static final int MODE_CONNECTIONS=0;
	private static final int MODE_ZOOM=1;
	private static final int MODE_TABLE=2;
	
	/* Drawing tools and layout */
	private Path linePath;
	private Paint bgPaint, axisPaint,gridPaint,pointPaint,labelPaint,rightLabelPaint,leftLabelPaint,barPaint;
	private Paint lineStyleThick,singlePointStyle,monthPaint,tickStyle;
	private Paint.FontMetrics rightFontMetrics,monthFontMetrics;
	/**
	 * Index of the first reading drawn in the connection chart, kept between frames so that the
	 * search starts near the last one.
	 */
	private int visibleStart;
	/**
	 * Baseline y of the totals row in the table.
	 */
	private float tableTotalY;
	private float rowHeight;
	/**
	 * Baseline y of the first month row in the table.
	 */
	private float tableRowY;
	/**
	 * Width of each of the five table columns; columnX holds their left edges.
	 */
	private float[] columnWidths;
	private float[] columnX;
	/**
	 * Finger distance at the start of a pinch or after the last applied zoom step; 0 when no pinch
	 * is active.
	 */
	private float pinchStart;
	private PointF pinchCenter;
	private Resources resources;
	private float density;
	/**
	 * Set once a scroll has moved more than 40 pixels from the touch-down point; a later fling
	 * then scrolls instead of switching meters.
	 */
	private boolean scrolledFar;
	private float downX;
	private float downY;
	/**
	 * Search hints for two independent valueAt walks, such as this year and last year in the
	 * table, or bar edges and average edges in the zoom chart.
	 */
	private IndexCursor leftIndex,rightIndex;

	/* Labels */
	private NumberFormat valueFormat,percentFormat;
	/**
	 * Text such as per day appended to the units in the connection chart; empty for meters without
	 * costs.
	 */
	private String perUnitText;
	
	/* Scrolling */
	private float flingVelocity;
	/**
	 * pinching blocks scrolling and flings during a two-finger gesture; flinging lets onDown stop
	 * a running fling.
	 */
	private boolean pinching,flinging;
	
	/**
	 * Milliseconds per day, used to convert between zoom in days and time in ms.
	 */
	private static final float MS_DAY=86400000;

	/* Time shown at the right edge of the chart */
	private Date position;
	
	/**
	 * Reports taps, scrolls and flings; pinch zoom is handled directly in onTouchEvent.
	 */
	private final GestureDetector gestureDetector;
	/**
	 * Listener told about position changes, zoom changes and meter switching; may be null.
	 */
	private GraphListener posCallback;
	
	private final SimpleDateFormat isoParser=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);// timestamps are stored in ISO format
	private final DateFormat timeFormat;
	private final DateFormat dateFormat;
	private final SimpleDateFormat dayFormat;
	private final SimpleDateFormat monthFormat;
	private final SimpleDateFormat yearFormat;
	private final SimpleDateFormat monthYearFormat;
	private final DecimalFormat axisFormat;
	
	public GraphView(Context context,AttributeSet attrs)
	{
		super(context,attrs);
		
		/*
		 * Constants (for tweaking)
		 */
		lastBucket=-1;
		valueCount=0;
		visibleStart=0;
		alpha=0.16f;
		beta=0.03f;
		fixedCosts=0;
		columnWidths=new float[5];
		columnX=new float[5];
		period=4;	// months
		lastPeriod=-1;
		mode=MODE_CONNECTIONS;
		scrollMatrix=new Matrix();
		running=false;
		leftIndex=new IndexCursor(0);
		rightIndex=new IndexCursor(0);
		pinchStart=0;
		pinchCenter=new PointF();
		flingVelocity=0;
		flinging=false;
		pinching=false;
		scrolledFar=false;
		// One decimal place for table values; percentFormat puts a plus sign before positive
		// percentages, and its % multiplies by 100, so 0.123 prints as +12.3%.
		valueFormat=new DecimalFormat("#######0.0");
		percentFormat=new DecimalFormat("'+'###.#%;-###.#%");
		linePath=new Path();
		resources=getResources();
		zoom=7f;
		msPerPixel=0;
		maxValue=0;
		minValue=0;
		perUnitText=resources.getString(R.string.per_day);
		density=resources.getDisplayMetrics().density;
		// Reads the locale's short date pattern to choose the order in month labels: if M comes
		// after y, labels read year then month.
		String selectedFormat=((SimpleDateFormat)SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT)).toPattern();
		String monthFormatStr=((selectedFormat.indexOf("M") > selectedFormat.indexOf("y"))?"yyyy MMM":"MMM yyyy");
		
		// In the layout editor a plain Java time format is used; otherwise the format follows the
		// device's 12 or 24 hour setting.
		if (isInEditMode())
			timeFormat=DateFormat.getTimeInstance();
		else
			timeFormat=android.text.format.DateFormat.getTimeFormat(context);
		
		dateFormat=DateFormat.getDateInstance();
		dayFormat=new SimpleDateFormat("d",Locale.getDefault());
		monthFormat=new SimpleDateFormat("M",Locale.getDefault());
		monthYearFormat=new SimpleDateFormat(monthFormatStr,Locale.getDefault());
		yearFormat=new SimpleDateFormat("yyyy",Locale.getDefault());
		axisFormat=new DecimalFormat("##.#");
		
		/*
		 * Callback for touch/gestures and surface
		 */
		gestureDetector=new GestureDetector(this);
		// The surface callbacks start and stop the render thread.
		getHolder().addCallback(this);
		
		/*
		 * Drawing bits 'n pieces
		 */
		bgPaint=new Paint();
		bgPaint.setColor(resources.getColor(R.color.pagebg));
		
		axisPaint=new Paint();
		axisPaint.setColor(resources.getColor(R.color.axis));
		axisPaint.setStrokeWidth(2);
		axisPaint.setStyle(Paint.Style.STROKE);

		tickStyle=new Paint();
		tickStyle.setColor(resources.getColor(R.color.axis));
		tickStyle.setStrokeWidth(1);
		tickStyle.setStyle(Paint.Style.STROKE);

		gridPaint=new Paint();
		gridPaint.setColor(resources.getColor(R.color.grid));
		gridPaint.setStrokeWidth(1);
		gridPaint.setStyle(Paint.Style.STROKE);

		pointPaint=new Paint();
		// Stroke widths scale with density so points and lines keep their size on any screen.
		pointPaint.setStrokeWidth(3*density);
		pointPaint.setStyle(Paint.Style.STROKE);
		pointPaint.setStrokeCap(Paint.Cap.ROUND);
		pointPaint.setAntiAlias(true);

		singlePointStyle=new Paint();
		singlePointStyle.setStrokeWidth(8*density);
		singlePointStyle.setStyle(Paint.Style.STROKE);
		singlePointStyle.setStrokeCap(Paint.Cap.ROUND);
		
		lineStyleThick=new Paint();
		lineStyleThick.setColor(resources.getColor(R.color.graph));
		lineStyleThick.setStrokeWidth(2f*density);
		lineStyleThick.setStyle(Paint.Style.STROKE);
		lineStyleThick.setStrokeCap(Paint.Cap.ROUND);
		lineStyleThick.setAntiAlias(true);

		barPaint=new Paint();
		barPaint.setColor(resources.getColor(R.color.bar_main));
		barPaint.setStrokeWidth(1f);
		barPaint.setStyle(Paint.Style.FILL);
		barPaint.setStrokeCap(Paint.Cap.ROUND);

		labelPaint=new Paint();
		labelPaint.setColor(resources.getColor(R.color.labels));
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setTextSize(resources.getDimension(R.dimen.label_small));
		labelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL));
		labelPaint.setAntiAlias(true);

		rightLabelPaint=new Paint();
		rightLabelPaint.setColor(resources.getColor(R.color.labels));
		rightLabelPaint.setTextAlign(Paint.Align.RIGHT);
		rightLabelPaint.setStyle(Paint.Style.FILL);
		rightLabelPaint.setTextSize(resources.getDimension(R.dimen.label_small));
		rightLabelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL));
		rightLabelPaint.setAntiAlias(true);
		// These metrics give the label line height used throughout layout; the table layout
		// replaces them with the metrics of the left label paint.
		rightFontMetrics=rightLabelPaint.getFontMetrics();

		leftLabelPaint=new Paint();
		leftLabelPaint.setColor(resources.getColor(R.color.labels));
		leftLabelPaint.setTextAlign(Paint.Align.LEFT);
		leftLabelPaint.setStyle(Paint.Style.FILL);
		leftLabelPaint.setTextSize(resources.getDimension(R.dimen.label_small));
		leftLabelPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL));
		leftLabelPaint.setAntiAlias(true);

		monthPaint=new Paint();
		monthPaint.setColor(resources.getColor(R.color.month));
		monthPaint.setTextAlign(Paint.Align.CENTER);
		monthPaint.setStyle(Paint.Style.FILL);
		monthPaint.setTextSize(resources.getDimension(R.dimen.label_big));
		monthPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF,Typeface.NORMAL));
		monthPaint.setAntiAlias(true);
		monthFontMetrics=monthPaint.getFontMetrics();
		
		/*
		 * For initialization we need a current date
		 */
		Calendar cal=Calendar.getInstance();
		// Until data is loaded the right edge of the chart is the current time.
		position=cal.getTime();

		/*
		 * Create a couple of example readings
		 */ 
		if (isInEditMode())
		{
			// Sample data for the layout editor: 20 daily readings around 5 with random spread,
			// with the range rounded outwards to whole units and not below 0.
			units="kWh";
			valueCount=20;
			values=new float[valueCount];
			trendValues=new float[valueCount+10];
			dates=new Date[valueCount];
			comments=new String[valueCount];
			minValue=1000;
			maxValue=-1000;
			Random rnd=new Random();
			for (int i=0;i<valueCount;i++)
			{
				dates[i]=cal.getTime();
				values[i]=(float)(5+3*rnd.nextGaussian());
				trendValues[i]=values[i];
				
				if (values[i]<minValue)
					minValue=values[i];
				if (values[i]>maxValue)
					maxValue=values[i];
				cal.add(Calendar.DAY_OF_YEAR,1);
			}
			if (minValue<0)
				minValue=0;
			else
				minValue=(float)Math.floor(minValue);
			maxValue=(float)Math.ceil(maxValue);
			// Half a day past the last reading keeps that reading inside the right edge.
			position.setTime((long)(dates[valueCount-1].getTime()+MS_DAY/2));
		}
		else
			setZOrderOnTop(true);
		
		/*
		 * Initialize for first drawing without window dimensions
		 */
		positionForLastRedraw=0;
		// Zero scale and position make the first needsRedraw report a change.
		lastMsPerPixel=0;
	}

	/**
	 * Nice numbers for axis scaling
	 */
	private double niceNumber(double value)
	{
		// Rounds up to 1, 2, 5 or 10 times a power of ten. Example: 0.37 has exponent -1 and
		// fraction 3.7, giving 5 times 0.1, which is 0.5; 12 gives 2 times 10, which is 20. Needs
		// a positive value, since log10 of zero or less is not finite.
		double exponent=Math.floor(Math.log10(value));
		double fraction=value/Math.pow(10,exponent);
		double nice=10;
		if (fraction<=1)
			nice=1;
		else if (fraction<=2)
			nice=2;
		else if (fraction<=5)
			nice=5;
		return nice*Math.pow(10,exponent);
	}

	private float maxTextWidth(Paint paint,String texts[])
	{
		// Width of the widest string when drawn with paint; 0 for an empty array.
		float result=0;
		for (int i=0;i<texts.length;i++)
		{
			float len=paint.measureText(texts[i]);
			if (len>result)
				result=len;
		}
		return result;
	}
	
	private float pointerSpacing(MotionEvent event)
	{
		// Distance in pixels between the first two pointers; the event must contain at least two.
		final float x=event.getX(0)-event.getX(1);
		final float y=event.getY(0)-event.getY(1);
		return (float)Math.sqrt(x*x+y*y);
	}

	/**
	 * Interpolate for this timestamp
	 */
	private float valueAt(Date now,IndexCursor positionHint)
	{
		// Searches only when there are at least two readings, the time and the hint are given, and
		// the time is not before the first reading. Anything else falls through to values[0].
		if (valueCount>1 && now!=null && positionHint!=null && dates[0]!=null && !dates[0].after(now))
		{
			int bucket;
			int last=valueCount-1;
			// Skips null dates at the end to find the last real reading.
			while (dates[last]==null)
				last--;					
			if (!dates[last].before(now))
			{
				// Starts at the hint, clamped to the last reading, and steps back while that
				// reading has no date or lies after now.
				bucket=positionHint.getIndex();
				if (bucket>last)
					bucket=last;
				while (bucket>0 && (dates[bucket]==null || dates[bucket].after(now)))
					bucket--;
				
				// Then steps forward to the first reading after now and backs off by one. Example:
				// with dates 0, 100 and 200 and now at 150, it stops at index 2 and backs off to
				// index 1.
				while (bucket<=last)
				{
					if (dates[bucket]!=null && dates[bucket].after(now))
					{
						if (bucket>0)
							bucket--;
						break;
					}
					bucket++;
				}
				// At or past the last reading there is nothing to interpolate with, so the last
				// value is returned.
				if (bucket>=last)
				{
					positionHint.setIndex(last);

					// Last value? 
					return values[last];
				}
				

				// Interpolate
				positionHint.setIndex(bucket);
				Date bsd=dates[bucket];
				// Linear interpolation between the bucket and the next reading; an exact match
				// returns the bucket value. Example: 10 at t=0 and 20 at t=100 give 12.5 at t=25.
				if (bsd!=null && !bsd.equals(now))		// Do we actually have values, values matching exactly?
				{
					Date bed=dates[bucket+1];
					if (bed!=null)
					{
						final float v1=values[bucket];
						final float v2=values[bucket+1];
						final long t1=bed.getTime()-bsd.getTime();
						return (float)(v1+(((v2-v1)*(now.getTime()-bsd.getTime()))/t1));
					}
				}
				return values[bucket];
			}

			// After our last value
			positionHint.setIndex(last);
			return values[last];
		}
		
		// Edge cases
		if (positionHint!=null)
			positionHint.setIndex(0);
		return values[0];
	}

	/**
	 * Send a command to the render thread
	 */
	private void postState(int command)
	{
		// Does nothing until the render thread exists.
		if (renderThread!=null)
		{
			renderThread.sendCommand(command);
			if (command==4)	// Scrolling, wait till finished
			{
				// Blocks the calling thread in 10 ms steps until the slide animation clears
				// flingVelocity.
				while (flingVelocity!=0)
				{
					try
					{
						Thread.sleep(10,0);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}

	private void midpoint(PointF point,MotionEvent event)
	{
		// Writes the centre between the first two pointers into point.
		final float x=event.getX(0)+event.getX(1);
		final float y=event.getY(0)+event.getY(1);
		point.set(x/2,y/2);
	}

	private int periodForScale(double pixelsPerPeriod)
	{
		// Maps the number of days spanned by a three-character label to a tick period: 0 hour, 1
		// six hours, 2 day, 3 week, 4 month, 5 quarter. Example: 0.3 days lies in the range above
		// 0.18 up to 1 and gives 2, one tick per day.
		if (pixelsPerPeriod<=0.05)
			return 0;	// hour
		if (pixelsPerPeriod<=0.18)
			return 1;	// six hours
		if (pixelsPerPeriod<=1)
			return 2;	// day
		if (pixelsPerPeriod<=7)
			return 3;	// week
		if (pixelsPerPeriod<=32)
			return 4;	// month
		return 5;		// quarter
	}
	
	private void computeLayout()
	{
		// Dropping the bitmap first means any early return below leaves drawFrame showing the
		// no-data text.
		buffer=null;
		
		// Layout needs at least two readings, a first date and a known view size.
		if (valueCount<2 || dates==null || dates[0]==null || viewWidth==0 || viewHeight==0)
			return;
		
		// Width of a three-character sample, used to choose the tick period from the scale.
		digitWidth=rightLabelPaint.measureText("888");

		// Only the connection chart appends the per-period text to the units.
		String unit=(mode==MODE_CONNECTIONS)?(" "+perUnitText):"";
		float unitLength=rightLabelPaint.measureText(units+unit);
		
		// Prepare tick in next part
		tickLength=8f*density;

	// Month table
		if (mode==MODE_TABLE)
		{
			// The table uses the larger table text sizes; each value column is as wide as the
			// wider of its header and a sample value.
			monthPaint.setTextSize(resources.getDimension(R.dimen.table_big));
			monthPaint.setTextAlign(Paint.Align.RIGHT);
			leftLabelPaint.setTextSize(resources.getDimension(R.dimen.table_big));
			leftLabelPaint.setTextAlign(Paint.Align.LEFT);
			
			String hdr3;
			if (flags.isSensor())
				hdr3=resources.getString(R.string.hdr_average);
			else if (flags.isProduction())
				hdr3=resources.getString(R.string.hdr_production);
			else
				hdr3=resources.getString(R.string.hdr_consumption);
			// The column 1 header depends on the meter kind: average for sensors, production, or
			// otherwise consumption.
			columnWidths[1]=Math.max(maxTextWidth(leftLabelPaint,new String[]{hdr3}),maxTextWidth(monthPaint,new String[]{"888888.0 "+units}));

			monthPaint.setTextSize(resources.getDimension(R.dimen.table_small));
			columnWidths[2]=Math.max(maxTextWidth(leftLabelPaint,new String[]{resources.getString(R.string.hdr_last_year)}),maxTextWidth(monthPaint,new String[]{"888888.0 "+units}));
			columnWidths[3]=Math.max(maxTextWidth(leftLabelPaint,new String[]{resources.getString(R.string.hdr_change)}),maxTextWidth(monthPaint,new String[]{"+8888.0"}));
			columnWidths[4]=maxTextWidth(monthPaint,new String[]{"+888.,8%"});

			// Column 0 must fit the month header and each of twelve consecutive month labels.
			String[] colm1=new String[13];
			colm1[0]=resources.getString(R.string.btn_month);
			Calendar cal=Calendar.getInstance();
			cal.set(Calendar.DATE,1);
			for (int i=1;i<13;i++)
			{
				cal.set(Calendar.MONTH,i);
				colm1[i]=monthYearFormat.format(cal.getTime());
			}
			columnWidths[0]=maxTextWidth(leftLabelPaint,colm1);
			
			period=4;	// months
			columnX[0]=1*density;
			columnX[1]=columnX[0]+columnWidths[0];
			columnX[2]=columnX[1]+columnWidths[1];
			columnX[3]=columnX[2]+columnWidths[2];
			columnX[4]=columnX[3]+columnWidths[3];
			// Spare width after packing the columns. Spare space is split in thirds among the gaps
			// before columns 1, 2 and 3, and column 4 moves with column 3. Example: 90 px spare
			// shifts columns 1, 2 and 3 by 30, 60 and 90. A shortfall is taken in halves: column 1
			// moves left by half of it, columns 2 to 4 by all of it.
			final float emptyX=viewWidth-(2*density)-(columnX[4]+columnWidths[4]);
			if (emptyX>0)
			{
				final float part=emptyX/3;
				columnX[1]+=part;
				columnX[2]+=part*2;
				columnX[3]+=part*3;
				columnX[4]+=part*3;
			}
			else
			{
				final float part=emptyX/2;
				columnX[1]+=part;
				columnX[2]+=part*2;
				columnX[3]+=part*2;
				columnX[4]+=part*2;
			}

			// Headers, separator lines and the total label go into the bitmap; drawFrame adds the
			// rows.
			buffer=Bitmap.createBitmap(viewWidth,viewHeight,Bitmap.Config.ARGB_8888);
			Canvas canvas=new Canvas(buffer);
			canvas.drawColor(resources.getColor(R.color.pagebg));
			// From here on, the label line height is the line height of the large table text.
			rightFontMetrics=leftLabelPaint.getFontMetrics();
			float y=(2*density)-rightFontMetrics.ascent;
			canvas.drawText(colm1[0],columnX[0],y,leftLabelPaint);
			leftLabelPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(hdr3,columnX[1]+columnWidths[1],y,leftLabelPaint);
			canvas.drawText(resources.getString(R.string.hdr_last_year),columnX[2]+columnWidths[2],y,leftLabelPaint);
			canvas.drawText(resources.getString(R.string.hdr_change),columnX[4]+columnWidths[4],y,leftLabelPaint);
			leftLabelPaint.setTextAlign(Paint.Align.LEFT);
			y+=(2*density)+rightFontMetrics.descent;
			canvas.drawLine(0,y,viewWidth,y,axisPaint);
			boolean tooBig=false;
			
			// If the header plus 13 rows, twelve months and a total, would not fit, the 2 dp row
			// spacing is dropped and tooBig shifts the baselines to match.
			rowHeight=(2*density)+(rightFontMetrics.descent-rightFontMetrics.ascent);
			if ((y+(rowHeight*13))>=viewHeight)
			{
				rowHeight-=2*density;
				tooBig=true;
				tableRowY=y+rowHeight;
			}
			else
				tableRowY=y+rowHeight-(2*density);

			// One row per month
			msPerPixel=(MS_DAY*30)/rowHeight;
			// The msPerPixel set just above treats one row as 30 days, so vertical scrolling moves
			// one month per row height. Example: 40 px rows give 64,800,000 ms, 0.75 day, per
			// pixel. The total row follows the twelve rows and a separator line.
			tableTotalY=y+(rowHeight*12)+rightFontMetrics.descent;
			if (tooBig)
				tableTotalY+=(2*density);
			
			canvas.drawLine(0,tableTotalY+(2*density),viewWidth,tableTotalY+(2*density),axisPaint);
			tableTotalY+=rowHeight;
			if (tooBig)
				tableTotalY+=2*density;
			canvas.drawText(resources.getString(R.string.hdr_total),columnX[0],tableTotalY,leftLabelPaint);
			return;
		}
		
	// Charts
		monthPaint.setTextSize(resources.getDimension(R.dimen.label_big));
		// Restores the chart settings that the table branch changed on the shared paint.
		monthPaint.setTextAlign(Paint.Align.CENTER);

		if (mode==MODE_ZOOM)
		{
			// Before the first full layout, the plot width is estimated from a five-character
			// label so that msPerPixel can be derived.
			if (plotWidth==0)
			{
				plotLeft=tickLength+rightLabelPaint.measureText("88888")+4*density;
				plotRight=viewWidth-1;
				plotWidth=plotRight-plotLeft+1;
			}
			if (plotWidth==0)
				return;				
			
			/*
			 * Find out which bucket (month,day,6h) etc to use and compute all other positions/label data.
			 */
			msPerPixel=zoom*MS_DAY/plotWidth;
			// The days covered by the label sample pick the bar period. Example: zoom 7 over 700
			// px gives 864,000 ms per pixel; a 30 px sample then spans 0.3 days, so each bar is
			// one day.
			double daysPerDigit=(digitWidth*msPerPixel)/MS_DAY;
			int bucket=periodForScale(daysPerDigit);
			
			/*
			 * Find smallest and largest value for our period
			 */
			Date now=floorDate(dates[0],bucket);
			Date lastDate=dates[valueCount-1];
			if (lastDate==null)
				return;
			
			// The range scan walks every period of the data, so it runs only when the period
			// differs from the one scanned last; loadData resets lastBucket to -1.
			if (bucket!=lastBucket)
			{
				lastBucket=bucket;
				// The range starts at 0, so the scanned range includes zero.
				maxValue=0;
				minValue=0;
				
				// Walks period by period from the floored first date to the last reading,
				// comparing interpolated values at each pair of period edges.
				if (now.before(lastDate))
				{
					float lastValue=valueAt(now,leftIndex);
					do
					{
						now=addPeriods(now,bucket,1);
						float nextValue=valueAt(now,rightIndex);

						// With costs the range covers per-bucket differences. Otherwise it covers
						// interpolated values and every reading between the two hints.
						if (flags.hasCosts())
						{
							float diff=nextValue-lastValue;
							
							if (diff>maxValue)
								maxValue=diff;
							if (diff<minValue)
								minValue=diff;
						}
						else
						{
							maxValue=Math.max(maxValue,Math.max(lastValue,nextValue));
							minValue=Math.min(minValue,Math.min(lastValue,nextValue));
							// leftIndex trails rightIndex; moving it forward takes in every
							// reading between two period edges, so peaks between edges count too.
							while (leftIndex.getIndex()<rightIndex.getIndex())
							{
								leftIndex.advance();
								float val=values[leftIndex.getIndex()];
								if (val<minValue)
									minValue=val;
								if (val>maxValue)
									maxValue=val;
							}
						}
						lastValue=nextValue;
					}
					while (now.before(lastDate));
				}
				// Pads and rounds the range and sets the decimal places of the axis labels.
				adjustRange();
			}
		}
			
		// A flat range would give a zero label step; layout stops here and the no-data text is
		// shown.
		if ((maxValue-minValue)<0.001)
			return;
		
		/*
		 * Compute label areas
		 */
		plotBottom=viewHeight-(rightFontMetrics.descent-rightFontMetrics.ascent+(monthFontMetrics.descent-monthFontMetrics.ascent)+(4*density)+tickLength);
		// The bottom margin leaves room for a tick, one small label line, one big label line and 4
		// dp; the top leaves 25 dp for the title or legend.
		plotTop=25*density;
		plotHeight=plotBottom-plotTop;
		
		/*
		 * Find ticks for left axis
		 */
		pixelsPerValue=plotHeight/(rightFontMetrics.descent-rightFontMetrics.ascent);
		// pixelsPerValue briefly holds how many label lines fit in the plot height, so labels are
		// at least one line apart. Example: 400 px over 20 px lines gives 20 slots; a range from 0
		// to 37 needs 1.85 per slot, rounded up to 2.
		valueStep=(float)niceNumber((maxValue-minValue)/pixelsPerValue);
		if (valueStep<0.0005)
			valueStep=0.0005f;

		// Snaps the minimum down to a multiple of the step and extends the maximum to a whole
		// number of steps; the local valueCount counts steps, not readings. Example continued: 0
		// to 38 in 19 steps of about 21 px.
		minValue=(float)Math.floor(minValue/valueStep)*valueStep;
		float valueCount=(float)Math.ceil((maxValue-minValue)/valueStep);
		pixelsPerValue=plotHeight/valueCount;
		maxValue=valueCount*valueStep+minValue;

		// Axis labels are right-aligned at labelWidth, so the widest label sets the left margin.
		labelWidth=0;
		for (float val=minValue;val<=maxValue;val+=valueStep)
			labelWidth=Math.max(labelWidth,rightLabelPaint.measureText(axisFormat.format(val)));

		/*
		 * Now we can compute the plotting area
		 */
		plotLeft=labelWidth+tickLength+(4*density);
		// The plot starts right of the widest value label, the tick and 4 dp padding, and reaches
		// the last pixel column.
		plotRight=viewWidth-1;
		plotWidth=plotRight-plotLeft+1;
		
		/*
		 * Draw everything to buffer
		 */
		buffer=Bitmap.createBitmap(viewWidth,viewHeight,Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(buffer);
		canvas.drawColor(resources.getColor(R.color.pagebg));
		Rect bounds=new Rect();
		// Half the height of a digit centres each label on its tick.
		rightLabelPaint.getTextBounds("8",0,1,bounds);
		float tickCenterDelta=(float)(bounds.height()/2);

		/*
		 * Draw value axis ticks, grid and labels
		 */
		float y=plotBottom;
		// The extra half step in the bound absorbs float rounding, so the top label is still
		// drawn.
		for (float val=minValue;val<maxValue+valueStep/2;val+=valueStep)
		{
			canvas.drawLine(plotLeft-tickLength,y,plotLeft,y,tickStyle);
			canvas.drawLine(plotLeft,y,plotRight,y,gridPaint);
			canvas.drawText(axisFormat.format(val),labelWidth,y+tickCenterDelta,rightLabelPaint);
			y-=pixelsPerValue;
		}
		// The unit text is right-aligned, so passing its own width as x places it flush with the
		// left edge.
		canvas.drawText(units+unit,unitLength,15*density,rightLabelPaint);

		/*
		 * Draw left and bottom axis
		 */
		canvas.drawLine(plotLeft,plotTop,plotLeft,plotBottom,axisPaint);
		canvas.drawLine(plotLeft,plotBottom,plotRight,plotBottom,axisPaint);

		// Title or legend
		if (mode==MODE_CONNECTIONS && flags.hasCosts())
		{
			// Connection charts with costs get a centred title instead of a legend.
			String label=resources.getString(R.string.title_graph);
			canvas.drawText(label,(plotLeft+plotRight)/2-leftLabelPaint.measureText(label)/2,15*density,leftLabelPaint);
		}
		else if (mode==MODE_ZOOM)
		{
			// Legend: the main bar swatch, with a range part only without costs, the current text,
			// the good and bad average swatches, then the average text.
			String current=resources.getString(R.string.lab_current);
			String average=resources.getString(R.string.lab_average);
			// The legend starts left of the centre by the width of the current text and 42 dp.
			float x=(plotLeft+plotRight)/2-leftLabelPaint.measureText(current)-(42*density);
			barPaint.setColor(resources.getColor(R.color.bar_main));
			if (flags.hasCosts())	// Need less space when it's the only one
				canvas.drawRect(x,2*density,x+(32*density),(20*density),barPaint);
			else
			{
				canvas.drawRect(x,2*density,x+(24*density),(20*density),barPaint);
				barPaint.setColor(resources.getColor(R.color.bar_range));
				canvas.drawRect(x+(24*density),2*density,x+(32*density),(20*density),barPaint);
			}

			x+=36*density;
			canvas.drawText(current,x,15*density,leftLabelPaint);
			x+=leftLabelPaint.measureText(current)+(12*density);

			barPaint.setColor(resources.getColor(R.color.bar_good));
			canvas.drawRect(x,8*density,x+(16*density),(12*density),barPaint);
			x+=16*density;

			barPaint.setColor(resources.getColor(R.color.bar_bad));
			canvas.drawRect(x,8*density,x+(16*density),(12*density),barPaint);

			barPaint.setColor(resources.getColor(R.color.bar_main));
			canvas.drawText(average,x+(20*density),15*density,leftLabelPaint);
		}
	}

	private void adjustRange()
	{
		double scale;
		
		// Add some space above and below the values (1/16 of the range for connections, 1/32 otherwise)
		final float padding=(maxValue-minValue)/((mode==MODE_CONNECTIONS)?16:32);

		// Don't allow chart to be too flat
		float p1;
		// Example: 10 to 26 in the connection chart pads by 1, giving 9 to 27; the 0.01 floor
		// keeps very flat data from collapsing.
		p1=padding;
		if (p1<0.01)
			p1=0.01f;
		
		// The low end is padded only when it is negative or above the padding, so a minimum just
		// above zero is not pushed below zero.
		if (minValue<0f || minValue>p1)
			minValue-=p1;

		maxValue+=p1;

		// Round to the magnitude of the range
		double scaleFor=-2;
		// scale sets the rounding step: ranges below 1 round to their leading decimal place,
		// larger ranges to whole units, and a near-zero range to hundredths. Example: 0.11 to 0.16
		// has log10 about -1.3, floor -2 and scale 100.
		if (Math.abs(maxValue-minValue)>0.001)
		{
			scaleFor=Math.floor(Math.log10(maxValue-minValue));
			if (scaleFor<0)
				scale=Math.pow(10,-scaleFor);
			else
				scale=1;
		}
		else
			scale=100;
		
		// Data with costs, neither virtual nor bidirectional, never gets a negative axis.
		if (flags.hasCosts() && !flags.isVirtual() && !flags.isBidirectional() && minValue<0f)
			minValue=0;
		else
		{
			minValue=(float)(Math.floor(minValue*scale)/scale);
			if (Math.abs(minValue)<0.001)
				minValue=0;	// Floor value can be -0.001                                                                                                               
		}

		// The maximum rounds up and the minimum down, so rounding never cuts off data.
		maxValue=(float)(Math.ceil(maxValue*scale)/scale);
		
		// Show decimal places for axis labels
		if (scaleFor<0)
		{
			// Labels show one decimal more than the rounding step; a floor of -2 gives 3 decimal
			// places.
			axisFormat.setMinimumFractionDigits((int)(1-scaleFor));
			axisFormat.setMaximumFractionDigits((int)(1-scaleFor));
		}
		else
		{
			axisFormat.setMinimumFractionDigits(0);
			axisFormat.setMaximumFractionDigits(1);
		}
	}

	public Date floorDate(Date date,int toPeriod)
	{
		// Truncates the date to the start of its period in the default calendar. Period numbers
		// follow periodForScale, plus 6 for year; minutes and seconds are always zeroed.
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(date);

		calendar.set(Calendar.MINUTE,0);
		calendar.set(Calendar.SECOND,0);

		switch (toPeriod)
		{
		case 0:	// hour
			break;
		case 1:	// six hours
			int hour=calendar.get(Calendar.HOUR_OF_DAY);
			// Example: 14 h becomes 12 h.
			hour=hour-(hour%6);
			calendar.set(Calendar.HOUR_OF_DAY,hour);
			break;
		case 2:	// day
			calendar.set(Calendar.HOUR_OF_DAY,0);
			break;
		case 3:	// week
			calendar.set(Calendar.DAY_OF_WEEK,calendar.getFirstDayOfWeek());	// not really elegant, but enough
			calendar.set(Calendar.HOUR_OF_DAY,0);
			break;
		case 4:	// month
			calendar.set(Calendar.DATE,1);
			calendar.set(Calendar.HOUR_OF_DAY,0);
			break;
		case 5:	// quarter
			// Months count from 0, so May is month 4, quarter 1, and floors to April, month 3.
			int quarter=calendar.get(Calendar.MONTH);
			quarter/=3;
			calendar.set(Calendar.MONTH,quarter*3);
			calendar.set(Calendar.DATE,1);
			calendar.set(Calendar.HOUR_OF_DAY,0);
			break;
		case 6:	// year
			calendar.set(Calendar.MONTH,0);
			calendar.set(Calendar.DATE,1);
			calendar.set(Calendar.HOUR_OF_DAY,0);
			break;
		}
		return calendar.getTime();
	}
	
	public Date addPeriods(Date date,int period,int incr)
	{
		// Moves the date by incr periods in the default calendar; a negative incr steps back and
		// an unknown period leaves the date unchanged.
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(date);
		switch (period)
		{
		case 0:	// hour
			calendar.add(Calendar.HOUR_OF_DAY,incr);
			break;
		case 1:	// six hours
			calendar.add(Calendar.HOUR_OF_DAY,incr*6);
			break;
		case 2:	// day
			calendar.add(Calendar.DATE,incr);
			break;
		case 3:	// week
			calendar.add(Calendar.WEEK_OF_YEAR,incr);
			break;
		case 4:	// month
			calendar.add(Calendar.MONTH,incr);
			break;
		case 5:	// quarter
			calendar.add(Calendar.MONTH,incr*3);
			break;
		case 6:	// year
			calendar.add(Calendar.YEAR,incr);
			break;
		}
		return calendar.getTime();
	}
	
	public void setSmoothing(int alpha,int beta)
	{
		// Higher settings give smaller factors, so more smoothing: alpha runs from 0.001 at 100 to
		// about 1.0 at 0, and beta from 0.0001 at 100 to about 0.2 at 0. Example: 84 gives alpha
		// 0.161.
		this.alpha=0.001f+((100-alpha)*0.01f);
		this.beta=0.0001f+((100-beta)*0.002f);
	}
	
	/**
	 * Load or reload data, otherwise just redraw
	 */
	public void loadData(Cursor cursor,long newPosition,float newZoom,int period)
	{
		// Command 0 only wakes the render thread. Cached layout is then cleared so nothing stale
		// is drawn; every path below ends with postState(1), a full relayout and redraw.
		postState(0);
		buffer=null;
		positionForLastRedraw=0;
		lastBucket=-1;

		/*
		 * Parse data and prepare cursor
		 */
		valueCount=0;

		// Start at end
		if (!cursor.moveToLast())
			postState(1);
		else
		{
			// Rows are read from the cursor's last row backwards into the arrays from index 0, and
			// valueAt expects dates to rise with the index.
			valueCount=cursor.getCount();
			if (valueCount<2)
			{
				valueCount=0;
				postState(1);
			}
			else
			{
				// One extra slot, because the connection chart stores its first value twice.
				valueCount++;
				
				perUnitText="";

				// Meters with costs label the axis per period; period is in seconds, and only
				// these five lengths get a text.
				if (flags.hasCosts())
					switch (period)
					{
					case 24*60*60:
						perUnitText=resources.getString(R.string.per_day);
						break;
					case 7*24*60*60:
						perUnitText=resources.getString(R.string.per_week);
						break;
					case 30*24*60*60:
						perUnitText=resources.getString(R.string.per_month);
						break;
					case 365*24*60*60:
						perUnitText=resources.getString(R.string.per_year);
						break;
					case 60*60:
						perUnitText=resources.getString(R.string.per_hour);
						break;
					}

				values=new float[valueCount+2];
				trendValues=new float[valueCount+10];
				colors=new int[valueCount+2];
				dates=new Date[valueCount+2];
				comments=new String[valueCount+2];

				// Prepare reading cursor
				int svalueCol=cursor.getColumnIndexOrThrow("svalue");
				// All five columns must exist; getColumnIndexOrThrow throws
				// IllegalArgumentException for a missing one.
				int colorCol=cursor.getColumnIndexOrThrow("color");
				int dateCol=cursor.getColumnIndexOrThrow("date");
				int commentCol=cursor.getColumnIndexOrThrow("comment");
				int firstCol=cursor.getColumnIndexOrThrow("first");
				
				// Connection chart: one point per reading, plus a smoothed trend line.
				if (mode==MODE_CONNECTIONS)
				{
					/*
					 * Connection chart
					 */
					Date lastDate=null;
					float lastValue=0;
					// With costs, the first row read only serves as a baseline: its value and date
					// are kept and reading starts at the row before it. Without a second row there
					// is no data.
					if (flags.hasCosts())
					{
						lastValue=cursor.getFloat(svalueCol);
						try
						{
							lastDate=isoParser.parse(cursor.getString(dateCol));
						}
						catch (Exception e)
						{
							e.printStackTrace();
							valueCount=0;
							postState(1);
							return;
						}
						if (!cursor.moveToPrevious() || lastDate==null)
						{
							valueCount=0;
							postState(1);
							return;
						}
					}
					
					// Level and trend of the smoothing for each slot.
					float smoothedLevel[]=new float[valueCount];
					float smoothedTrend[]=new float[valueCount];
					int valueIndex=0;
					do
					{
						// Prepare values and timestamps
						float sv=cursor.getFloat(svalueCol);
						Date thisDate;
						try
						{
							thisDate=isoParser.parse(cursor.getString(dateCol));
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// A date that cannot be parsed stops reading; the values gathered so
							// far are kept.
							break;
						}
						
						// Turn into usage per period
						if (flags.hasCosts())
						{
							long lastTime=(lastDate!=null)?lastDate.getTime():0;
							long timeDelta=thisDate.getTime()-lastTime;
							double valueDelta=flags.wrappedDelta(lastValue,sv);
							boolean resetDetected=(cursor.getInt(firstCol)>0);
							// An entry with no elapsed time, a reset flag, or a negative or NaN
							// delta (unless virtual or bidirectional) yields no value. It still becomes the
							// baseline for the next entry.
							if (timeDelta<=0 || resetDetected || (!(valueDelta>=0) && !flags.isVirtual() && !flags.isBidirectional()))
							{
								// No usage can be computed from this entry, skip it
								lastDate=thisDate;
								lastValue=sv;
								continue;
							}
							// Usage is the change divided by the elapsed whole seconds, times the
							// period in seconds. Example: 12 units over two days, 172,800 s, with
							// a period of 86,400 give 6 per day.
							values[valueIndex]=(float)(valueDelta/(timeDelta/1000)*period);
						}
						else
							values[valueIndex]=sv;
						
						// The first usable value fills two slots: slot 0 at the baseline date and
						// slot 1 at this date, both with the same value. The usage then shows as
						// flat over the interval it was measured in. Without costs both slots
						// share one date.
						if (valueIndex==0)
						{		// Set up smoothing
							// Smoothing starts with the level equal to the first value and no
							// trend.
							trendValues[0]=smoothedLevel[0]=values[0]; 
							smoothedTrend[0]=0;
							maxValue=minValue=values[0];
							if (!flags.hasCosts())
								lastDate=thisDate;
							dates[0]=lastDate;
							values[1]=values[0];
							valueIndex++;
						}

						// Double exponential smoothing
						smoothedLevel[valueIndex]=alpha*values[valueIndex-1]+(1-alpha)*(smoothedLevel[valueIndex-1]+smoothedTrend[valueIndex-1]);
						// The new level mixes the previous reading, weighted by alpha, with the
						// previous level plus trend. The new trend mixes the previous reading's
						// distance from the previous level, weighted by beta, with the old trend.
						// The previous reading's trend value becomes level plus trend, and the
						// current one extrapolates one more trend step.
						smoothedTrend[valueIndex]=beta*(values[valueIndex-1]-smoothedLevel[valueIndex-1])+(1-beta)*smoothedTrend[valueIndex-1];
						trendValues[valueIndex-1]= smoothedLevel[valueIndex]+smoothedTrend[valueIndex];
						
						// Compute missing value and trendline
						trendValues[valueIndex]=trendValues[valueIndex-1]+smoothedTrend[valueIndex];

						// Did we find a new min./max.?
						if (values[valueIndex]<minValue)
							minValue=values[valueIndex];
						if (values[valueIndex]>maxValue)
							maxValue=values[valueIndex];

						// Remember timestamp, color and comment
						dates[valueIndex]=thisDate;
						// The comment is read for each stored slot.
						comments[valueIndex]=cursor.getString(commentCol);
						colors[valueIndex]=cursor.getInt(colorCol);
						
						// Next value
						valueIndex++;
						lastDate=thisDate;
						lastValue=sv;
					}
					while (cursor.moveToPrevious());

					// Discard trailing entries with no data
					while (valueIndex>0 && dates[valueIndex-1]==null)
						valueIndex--;
					
					// valueCount now counts stored slots, which can be fewer than the rows because
					// skipped entries take none.
					valueCount=valueIndex;
					
					// Our trendline always ends in middle of last point
					if (valueIndex>0)
						trendValues[valueIndex-1]=(values[valueIndex-1]+trendValues[valueIndex-1])/2;
				}
				else
				{
					/*
					 * Usage chart
					 */
					int valueIndex=0;
					// offset is added to every later reading, so a meter that restarts keeps a
					// rising running total; it also collects the fixed costs.
					float offset=0;
					// lastTime 0 marks the first row, which has nothing to compare with.
					long lastTime=0;
					do
					{
						values[valueIndex]=cursor.getFloat(svalueCol);
						// Inverted meters are negated before any other step.
						if (flags.isInverted())
							values[valueIndex]*=-1;
						
						trendValues[valueIndex]=values[valueIndex];
						try
						{
							dates[valueIndex]=isoParser.parse(cursor.getString(dateCol));
						}
						catch (Exception e)
						{
							e.printStackTrace();
							valueCount=0;
							postState(1);
							return;
						}

						if (flags.hasCosts())
						{
							long ts=dates[valueIndex].getTime();
							if (lastTime>0)
							{
								boolean isFirst=(cursor.getInt(firstCol)>0);
								double delta=values[valueIndex]-values[valueIndex-1];
								if (Math.abs(delta)>90000 && flags.isBidirectional())
								{
									// Wrap-around for bidirectional meters: a jump over 90000 is undone by the
									// next power of ten above the larger value. Example: 99990
									// then 5 gives delta -99985, and adding 10^5 makes it 100005.
									values[valueIndex]-=Math.signum(delta)*Math.pow(10,Math.ceil(Math.log10(Math.max(values[valueIndex],values[valueIndex-1]))));
									trendValues[valueIndex]=values[valueIndex];
								}
								
								// A row flagged as first, or a drop below the previous raw reading
								// (unless virtual or bidirectional), resets the offset. The new offset
								// makes this reading equal the previous running total, so the
								// total keeps rising. values[valueIndex-1] already includes the
								// old offset.
								if (isFirst || (values[valueIndex]<values[valueIndex-1]-offset && !(flags.isVirtual() || flags.isBidirectional())))
									offset=values[valueIndex-1]-values[valueIndex];	// Total rises again

								// Fixed costs accrue per elapsed day. Example: setFixedCosts(365)
								// gives 1 per day, so half a day between readings adds 0.5.
								if ((ts-lastTime)>0 && fixedCosts!=0)
									offset+=((ts-lastTime)*fixedCosts)/MS_DAY;
							}
							values[valueIndex]+=offset;
							lastTime=ts;
						}
						
						// Get and save remaining data
						comments[valueIndex]=cursor.getString(commentCol);
						colors[valueIndex]=cursor.getInt(colorCol);
						
						valueIndex++;
					}
					while (cursor.moveToPrevious());
					
					// Discard trailing entries with no data
					while (valueIndex>0 && dates[valueIndex-1]==null)
						valueIndex--;
					
					valueCount=valueIndex;
					// The usage chart leaves the range at zero here; adjustRange pads it, and the
					// zoom layout scans its own range for each bar period.
					maxValue=minValue=0;
				}
				
				if (valueCount<2)
				{
					valueCount=0;
					postState(1);
				}
				else
				{
					// The connection chart searches for its first visible reading from the start
					// again.
					visibleStart=0;
					adjustRange();
					// A zero position means none was saved, so the latest reading is shown.
					if (newPosition!=0)
						position.setTime(newPosition);
					else
						position.setTime((long)(dates[valueCount-1].getTime()+MS_DAY/2));	// Add half a day so the last reading is on screen
					// Zoom is the number of days across the plot; 0 means the default of 7.
					zoom=(newZoom==0)?7:newZoom;
					postState(1);
				}
			}
		}
	}

	/**
	 * Draw everything to canvas
	 */
	void drawFrame(Canvas canvas)
	{
		// Draws the cached background, then the parts that depend on position; called from
		// renderOnce on the render thread.
		long pos=position.getTime();
		if (canvas==null)
			return;

		// In case we need to fix something up
		if (msPerPixel==0)
			computeLayout();
		// msPerPixel 0 means no data, no plot width, or a mode change; if layout still fails, the
		// no-data text is drawn centred on black.
		if (msPerPixel==0 || buffer==null)
		{
			String nodata=getResources().getString(R.string.no_data);
			canvas.drawColor(Color.BLACK);
			canvas.drawText(nodata,viewWidth/2,viewHeight/2,monthPaint);
			return;
		}
		
		int newPeriod=period;
		
		if (mode!=MODE_TABLE)
		{
			// Charts pick the tick period from the current scale; the zoom chart relayouts when it
			// changes, because its value range depends on the period.
			newPeriod=periodForScale(digitWidth*msPerPixel/MS_DAY);
			if (newPeriod!=lastPeriod && mode==MODE_ZOOM)
			{
				computeLayout();
				if (msPerPixel==0 || buffer==null)
				{
					String nodata=getResources().getString(R.string.no_data);
					canvas.drawColor(Color.BLACK);
					canvas.drawText(nodata,viewWidth/2,viewHeight/2,monthPaint);
					return;
				}
			}
		}
		// needsRedraw compares against these values to skip frames that would look the same.
		lastPeriod=newPeriod;
		lastMsPerPixel=msPerPixel;
		positionForLastRedraw=pos;
		
		// Draw buffer
		if (!scrollMatrix.isIdentity())
			canvas.drawColor(Color.BLACK);
		// During a slide, black fills the area the translated bitmap has moved away from.
		canvas.setMatrix(scrollMatrix);
		canvas.drawBitmap(buffer,0,0,null);

	// Month table
		if (mode==MODE_TABLE)
		{
 			// Rows are clipped below the header so vertical slides do not draw over it.
 			canvas.clipRect(0,tableRowY-rowHeight,viewWidth,viewHeight);

			// First row is five months before the position
			Calendar cal=Calendar.getInstance();
			// First row: half a day per zoom unit before position, then five months and one day
			// back, floored to the month. Example: 15 June with zoom 7 goes 3.5 days back, then to
			// 10 January, so the rows run from January to December.
			cal.setTimeInMillis(pos-(long)(zoom*24f*60f*30000f));
			cal.add(Calendar.MONTH,-5);
			cal.add(Calendar.DAY_OF_YEAR,-1);
			Date month=floorDate(cal.getTime(),4);
			float rowY=tableRowY;
			// Last year's rows start exactly one year earlier.
			Date lastYear=addPeriods(month,6,-1);
			float firstValue=valueAt(month,leftIndex);
			float lastYearFirstValue=valueAt(lastYear,rightIndex);
			// The first indices are kept for the totals row.
			int firstIndex=leftIndex.getIndex();
			int lastYearFirstIndex=rightIndex.getIndex();
			float lastYearStart=lastYearFirstValue;
			float monthStart=firstValue;
			float current,previous;
			for (int row=1;row<=12;row++)
			{
				String monthText=monthYearFormat.format(month);
				month=addPeriods(month,4,1);
				lastYear=addPeriods(lastYear,4,1);
				// Indices at the month start, saved before valueAt moves the hints to the month
				// end.
				int monthIndex=leftIndex.getIndex();
				int lastYearIndex=rightIndex.getIndex();
				float monthEnd=valueAt(month,leftIndex);
				float lastYearEnd=valueAt(lastYear,rightIndex);
				if (flags.isSensor())
				{
					// Middle between smallest and largest value of the month
					float min=Math.min(monthStart,monthEnd);
					float max=Math.max(monthStart,monthEnd);
					// leftIndex now sits at the month end, so every reading between the two
					// indices is counted.
					for (int index=leftIndex.getIndex();index>monthIndex;index--)
					{
						min=Math.min(min,values[index]);
						max=Math.max(max,values[index]);
					}
					current=(max+min)/2;
					min=Math.min(lastYearStart,lastYearEnd);
					max=Math.max(lastYearStart,lastYearEnd);
					for (int index=rightIndex.getIndex();index>lastYearIndex;index--)
					{
						min=Math.min(min,values[index]);
						max=Math.max(max,values[index]);
					}
					previous=(max+min)/2;
				}
				else
				{
					// Counter meters: the usage is the difference of the interpolated readings at
					// the two month edges.
					current=monthEnd-monthStart;
					previous=lastYearEnd-lastYearStart;
				}
				canvas.drawText(monthText,columnX[0],rowY,leftLabelPaint);
				monthPaint.setTextSize(resources.getDimension(R.dimen.table_big));
				canvas.drawText(valueFormat.format(current)+" "+units,columnX[1]+columnWidths[1],rowY,monthPaint);
				monthPaint.setTextSize(resources.getDimension(R.dimen.table_small));
				canvas.drawText(valueFormat.format(previous)+" "+units,columnX[2]+columnWidths[2],rowY,monthPaint);
				// The change is shown only when last year's value is larger than 0.1 in size,
				// which also avoids dividing by zero. Example: 120 now and 100 before give +20.0
				// and +20%.
				if (Math.abs(previous)>0.1)
				{
					float change=current-previous;
					float relative=change/Math.abs(previous);
					// A production meter swaps which direction counts as bad.
					boolean bad=(relative>0)?!flags.isProduction():flags.isProduction();
					String changeText=(change>0?"+":"")+valueFormat.format(change);
					monthPaint.setColor(resources.getColor(bad?R.color.txt_bad:R.color.txt_good));
					canvas.drawText(changeText,columnX[3]+columnWidths[3],rowY,monthPaint);
					canvas.drawText(percentFormat.format(relative),columnX[4]+columnWidths[4],rowY,monthPaint);
					monthPaint.setColor(resources.getColor(R.color.month));
				}
				// Each month's end value becomes the next month's start.
				rowY+=rowHeight;
				lastYearStart=lastYearEnd;
				monthStart=monthEnd;
			}

			// Totals for all twelve months
			if (flags.isSensor())
			{
				// Totals span all twelve rows: sensors take the mid-range of every reading since
				// the first row, counters the difference between the final end value and the first
				// start value.
				float min=Math.min(firstValue,monthStart);
				float max=Math.max(firstValue,monthStart);
				for (int index=leftIndex.getIndex();index>firstIndex;index--)
				{
					min=Math.min(min,values[index]);
					max=Math.max(max,values[index]);
				}
				current=(max+min)/2;
				min=Math.min(lastYearFirstValue,lastYearStart);
				max=Math.max(lastYearFirstValue,lastYearStart);
				for (int index=rightIndex.getIndex();index>lastYearFirstIndex;index--)
				{
					min=Math.min(min,values[index]);
					max=Math.max(max,values[index]);
				}
				previous=(max+min)/2;
			}
			else
			{
				current=monthStart-firstValue;
				previous=lastYearStart-lastYearFirstValue;
			}
			// The totals use the same text sizes, colours and change rule as the rows.
			monthPaint.setTextSize(resources.getDimension(R.dimen.table_big));
			canvas.drawText(valueFormat.format(current)+" "+units,columnX[1]+columnWidths[1],tableTotalY,monthPaint);
			monthPaint.setTextSize(resources.getDimension(R.dimen.table_small));
			canvas.drawText(valueFormat.format(previous)+" "+units,columnX[2]+columnWidths[2],tableTotalY,monthPaint);
			if (Math.abs(previous)>0.1)
			{
				float change=current-previous;
				float relative=change/Math.abs(previous);
				boolean bad=(relative>0)?!flags.isProduction():flags.isProduction();
				String changeText=(change>0?"+":"")+valueFormat.format(change);
				monthPaint.setColor(resources.getColor(bad?R.color.txt_bad:R.color.txt_good));
				canvas.drawText(changeText,columnX[3]+columnWidths[3],tableTotalY,monthPaint);
				canvas.drawText(percentFormat.format(relative),columnX[4]+columnWidths[4],tableTotalY,monthPaint);
				monthPaint.setColor(resources.getColor(R.color.month));
			}
		}
		else
		{
			// Get current date aligned to the bucket size and move back
			Date now=floorDate(position,newPeriod);
			// x of the period start at or before position; ticks then walk leftwards one period at
			// a time, using x = plotRight minus the ms before position divided by msPerPixel.
			float x=(float)(plotRight-(pos-now.getTime())/msPerPixel);
			// Baseline of the tick labels, one label line below the ticks.
			float y=plotBottom+tickLength+(rightFontMetrics.descent-rightFontMetrics.ascent);
			float rightX=plotRight;		// Right end of the space for the current major label
			float centerX=(plotLeft+plotRight)/2;
			Calendar cal=Calendar.getInstance();

			/*
			 * Draw bottom ticks and labels
			 */
			int lastMajor=100;
			// lastMajor starts at 100, above any hour, day or month number, so the first tick
			// never counts as a boundary.
			String lastMajorText="";
			int hourLabelEvery=0;
			float lastX=0; // X-pos of the previous tick
			if (newPeriod==0 || newPeriod==1)
			{
				// Only label every n-th hour when the time labels don't fit
				cal.setTime(floorDate(position,2));
				// Measures a noon time label against the pixel width of one period to choose a
				// label interval. Example: a 60 px label with 25 px per hour fits within three
				// steps, so every third hour is labelled.
				cal.set(Calendar.HOUR_OF_DAY,12);
				Date noon=cal.getTime();
				String text=timeFormat.format(noon);
				float textWidth=labelPaint.measureText(text)+(4*density);
				float stepWidth=(float)((noon.getTime()-addPeriods(noon,newPeriod,-1).getTime())/msPerPixel);
				if (textWidth<=stepWidth)
					;	// Every tick gets a label
				else if (newPeriod==1)
					hourLabelEvery=12;	// No room for extra labels in 6 hour period
				else if (textWidth<=2*stepWidth)
					hourLabelEvery=2;
				else if (textWidth<=3*stepWidth)
					hourLabelEvery=3;
				else if (textWidth<=6*stepWidth)
					hourLabelEvery=6;
				else
					hourLabelEvery=12;	
			}

			// Runs until the next tick would be left of the plot.
			while (true)
			{
				// Draw tick above and grid line in background
				canvas.drawLine(x,plotBottom,x,plotBottom+tickLength,tickStyle);
				canvas.drawLine(x,plotTop,x,plotBottom,gridPaint);

				// Draw the major label when we cross into the previous day/month/year, then the label for current tick
				cal.setTime(now);
				float majorEdge;
				float textWidth;
				switch (newPeriod)
				{
				case 0:
				case 1:
					// Walking back, the hour rises when a tick crosses into the previous day, for
					// example from 0 to 23. The day just left is then labelled near the centre,
					// pushed right of the boundary midpoint or left of rightX if it would overlap
					// them.
					if (cal.get(Calendar.HOUR_OF_DAY)>lastMajor)
					{
						majorEdge=(lastX+x)/2;
						textWidth=monthPaint.measureText(lastMajorText)+(10*density);
						float mx=centerX;
						if (centerX-textWidth/2<majorEdge)
							mx=textWidth/2+majorEdge;
						else if (textWidth/2+centerX>rightX) 
							mx=rightX-textWidth/2;
						canvas.drawText(lastMajorText,mx,viewHeight-6*density,monthPaint);
					}
					else
						majorEdge=rightX;
					lastMajor=cal.get(Calendar.HOUR_OF_DAY);
					lastMajorText=dateFormat.format(now);
					// With an interval set, only hours divisible by it get a time label.
					if (hourLabelEvery==0 || lastMajor%hourLabelEvery==0)
						canvas.drawText(timeFormat.format(now),x,y,labelPaint);	// Plain time values
					now=addPeriods(now,newPeriod,-1);
					break;
				
				case 2:
				case 3:
					// Day and week ticks: the day of month rises when a tick crosses into the
					// previous month, which then gets its month and year label.
					if (cal.get(Calendar.DAY_OF_MONTH)>lastMajor)
					{
						majorEdge=(lastX+x)/2;
						textWidth=monthPaint.measureText(lastMajorText)+(10*density);
						float mx=centerX;
						if (centerX-textWidth/2<majorEdge)
							mx=textWidth/2+majorEdge;
						else if (textWidth/2+centerX>rightX) 
							mx=rightX-textWidth/2;
						canvas.drawText(lastMajorText,mx,viewHeight-6*density,monthPaint);
					}
					else
						majorEdge=rightX;
					lastMajor=cal.get(Calendar.DAY_OF_MONTH);
					lastMajorText=monthYearFormat.format(now);
					canvas.drawText(dayFormat.format(now),x,y,labelPaint);	// Day of month
					now=addPeriods(now,newPeriod,-1);
					break;
				
				case 4:
				case 5:
					// Month and quarter ticks: the month rises when a tick crosses into the
					// previous year; here only the left limit moves the year label.
					if (cal.get(Calendar.MONTH)>lastMajor)
					{
						majorEdge=(lastX+x)/2;
						textWidth=monthPaint.measureText(lastMajorText)+(10*density);
						float mx=centerX;
						if (centerX-textWidth/2<majorEdge)
							mx=textWidth/2+majorEdge;
						canvas.drawText(lastMajorText,mx,viewHeight-6*density,monthPaint);
					}
					else
						majorEdge=rightX;
					lastMajor=cal.get(Calendar.MONTH);
					lastMajorText=yearFormat.format(now);
					canvas.drawText(monthFormat.format(now),x,y,labelPaint);	// Month
					now=addPeriods(now,newPeriod,-1);
					break;

				default:
					majorEdge=rightX;
					break;
				}

				/*
				 * Ready for next tick
				 */
				float nextX=(float)(plotRight-(pos-now.getTime())/msPerPixel);
				
				// Out of visible area?
				if (!(nextX>plotLeft))
				{
					// The leftmost major label is centred, or placed to end at the last boundary
					// if centring would cross it.
					textWidth=monthPaint.measureText(lastMajorText)+(10*density);
					canvas.drawText(lastMajorText,(textWidth/2+centerX>majorEdge)?majorEdge-textWidth/2:centerX,viewHeight-6*density,monthPaint);
					break;
				}
				// The boundary just found becomes the right limit for the next major label.
				rightX=majorEdge;
				lastX=x;
				x=nextX;
			}
			
	// Draw connection chart
			if (mode==MODE_CONNECTIONS)
			{
				// Draw loaded values
				final int whiteColor=resources.getColor(R.color.pt_white);
				final int redColor=resources.getColor(R.color.pt_red);
				final int greenColor=resources.getColor(R.color.pt_green);
				final int yellowColor=resources.getColor(R.color.pt_yellow);
				final int blueColor=resources.getColor(R.color.pt_blue);

				// Find first visible entry, in case we don't show all the data
				while (visibleStart<valueCount)
				{
					// Moves visibleStart forward to the first reading inside the plot, then back
					// to the previous dated reading left of it, so the line enters from the left
					// edge.
					if (dates[visibleStart]!=null)
					{
						x=(float)(plotRight-(pos-dates[visibleStart].getTime())/msPerPixel);
						if (x>plotLeft)
							break;
					}
					visibleStart++;
				}
				
				while (visibleStart>0)
				{
					visibleStart--;
					if (dates[visibleStart]!=null)
					{
						x=(float)(plotRight-(pos-dates[visibleStart].getTime())/msPerPixel);
						if (x<=plotLeft)
							break;
					}
				}

				float lastValueX=0;
				float lastValueY=0;
				// Pixels per value unit; the range is nonzero because computeLayout stops on a
				// flat range.
				float scale=plotHeight/(maxValue-minValue);
				boolean past=false;
				
				linePath.reset();
				// The clip keeps points and the curve from spilling onto the axes.
				canvas.clipRect(plotLeft+1,plotTop,plotRight,plotBottom-1);
				for (int valueIndex=visibleStart;valueIndex<valueCount;valueIndex++)
				{
					if (dates[valueIndex]!=null)
					{							
						x=(float)(plotRight-(pos-dates[valueIndex].getTime())/msPerPixel);
						y=plotBottom-((trendValues[valueIndex]-minValue)*scale);
						
						// Readings left of the plot only supply the start point of the line.
						if (x<=plotLeft)
						{
							lastValueY=y;
							lastValueX=x;
						}
						else
						{
							// The curve passes through midpoints between trend values and uses
							// each trend value as the control point, which rounds the corners.
							if (valueIndex>0)
							{
								// We have a line from last point, split the difference
								float middleX=(lastValueX+x)/2;
								float middleY=(lastValueY+y)/2;
								if (linePath.isEmpty())
								{
									linePath.moveTo(lastValueX,lastValueY);
									linePath.lineTo(middleX,middleY);
								}
								else
									linePath.quadTo(lastValueX,lastValueY,middleX,middleY);
							}
						
							if (x>plotRight)
							{
								// We are done when there's one point after the drawing area edge
								past=true;
								if (valueIndex+1<valueCount)
								{
									lastValueX=x;
									lastValueY=y;
									continue;
								}
							}

							// Plot the reading itself
							float pointY=plotBottom-((values[valueIndex]-minValue)*scale);
							// Codes 0 to 4 pick a point colour; any other code keeps the colour of
							// the previous point.
							switch (colors[valueIndex])
							{
							case 0:
								pointPaint.setColor(whiteColor);
								break;
							case 1:
								pointPaint.setColor(redColor);
								break;
							case 2:
								pointPaint.setColor(greenColor);
								break;
							case 3:
								pointPaint.setColor(yellowColor);
								break;
							case 4:
								pointPaint.setColor(blueColor);
								break;
							}
							canvas.drawPoint(x,pointY,pointPaint);
							// The path ends exactly at the last drawn trend value.
							if (past || (valueIndex+1==valueCount))
							{
								linePath.lineTo(x,y);
								break;
							}
							lastValueX=x;
							lastValueY=y;
						}
					}
				}
				
				// Draw our trend-line, after points this looks nicer for short series
				canvas.drawPath(linePath,lineStyleThick);
			}
			// Draw zoom/per-period chart
			else if (mode==MODE_ZOOM)
			{
				canvas.clipRect(plotLeft+1,plotTop,plotRight,plotBottom-1);
				// Points are not drawn in this mode; pointPaint is only reset to red here.
				pointPaint.setColor(resources.getColor(R.color.pt_red));

				// Find first slot right of the visible area
				Date center=floorDate(position,newPeriod);
				do
				{
					// Advances from the period that contains position to the first period start
					// right of the plot edge, the right side of the first bar.
					center=addPeriods(center,newPeriod,1);
					x=(float)(plotRight-(pos-center.getTime())/msPerPixel);
				}
				while (x<=plotRight);
				
				// Number of periods to compare each bar with
				int width=0;
				// Example: daily bars compare with the previous 7 days, monthly bars with the
				// previous 3 months.
				switch (newPeriod)
				{
				case 0:
					width=24;
					break;
				case 1:
					width=4;
					break;
				case 2:
					width=7;
					break;
				case 3:
					width=4;
					break;
				case 4:
					width=3;
					break;
				case 5:
					width=4;
					break;
				}
				// The start of the comparison window, width periods before the bar; it moves left
				// with the bar.
				Date last=addPeriods(center,newPeriod,-width);
				
				// Value units per pixel, used as a tolerance when colouring the average marker.
				float valuesPerPixel=(maxValue-minValue)/plotHeight;
				float scale=plotHeight/(maxValue-minValue);
				// Bars grow from the bottom, or with costs from the zero line, capped at the
				// bottom when zero lies below the plot.
				float barY=plotBottom;
				if (flags.hasCosts())
					barY=plotBottom+(minValue*scale);	// Positive Y down 

				// Draw loaded values
				final int mainColor=resources.getColor(R.color.bar_main);
				final int rangeColor=resources.getColor(R.color.bar_range);
				final int goodColor=resources.getColor(R.color.bar_good);
				final int badColor=resources.getColor(R.color.bar_bad);

				// Discard end-of-chart with no data
				while (valueCount>0 && dates[valueCount-1]==null)
					valueCount--;

				// At least two dated readings are needed for bars.
				if (valueCount>=2)
				{
					boolean outRange=false;
					if (barY>plotBottom)
						barY=plotBottom;
					
					float x1;
					do
					{
						// Each pass draws one bar between x1, the period start, and x2, the period
						// end, walking left.
						float x2=(float)(plotRight-(pos-center.getTime())/msPerPixel);
						float v2=valueAt(center,leftIndex);
						int indexFor2=leftIndex.getIndex();
						center=addPeriods(center,newPeriod,-1);
						last=addPeriods(last,newPeriod,-1);

						x1=(float)(plotRight-(pos-center.getTime())/msPerPixel);
						// Periods after the last reading are skipped, but the walk still moves
						// left.
						if (dates[valueCount-1].before(center))
							continue;
						// The bar that contains the first reading ends the walk.
						if (dates[0].after(center))
							outRange=true;	// Reached our first value, this is the last bar

						float v1=valueAt(center,leftIndex);
						float v3=valueAt(last,rightIndex);
						int indexFor1=leftIndex.getIndex();
						float dailyMin,dailyRange,dailyAvg;
						
						// With costs the bar is usage in this period, and the average is usage over
						// the preceding width periods divided by width. Otherwise the bar spans
						// the period's min to max, and the average is the mid-range of the
						// preceding periods.
						if (flags.hasCosts())
						{
							dailyRange=0;
							// With costs, the average over the comparison window is per period.
							// Example: readings 500 at the bar start and 430 seven days earlier
							// give 10 per day.
							dailyAvg=(v1-v3)/width;
							dailyMin=v2-v1;
						}
						else
						{
							dailyMin=Math.min(v2,v1);
							float dailyMax=Math.max(v2,v1);
							// Without costs, the bar spans the smallest to largest of the edge
							// values and every reading inside the period.
							for (;indexFor2>indexFor1;indexFor2--)
							{
								dailyMin=Math.min(dailyMin,values[indexFor2]);
								dailyMax=Math.max(dailyMax,values[indexFor2]);
							}
							dailyRange=dailyMax-dailyMin;
							
							float avgMin=Math.min(v1,v3);
							float avgMax=Math.max(v1,v3);
							int rightIndexLimit=rightIndex.getIndex();
							for (;indexFor1>rightIndexLimit;indexFor1--)
							{
								avgMin=Math.min(avgMin,values[indexFor1]);
								avgMax=Math.max(avgMax,values[indexFor1]);
							}
							dailyAvg=(avgMax+avgMin)/2;
						}

						// In case of a gap we don't draw a value
						if ((minValue<0f && dailyMin!=0) || dailyMin>minValue)
						{
							// The bar is drawn from barY to its top, whichever side of the zero
							// line it lies on.
							barPaint.setColor(mainColor);
							float barTop=plotBottom-((dailyMin-minValue)*scale);
							if (barTop<barY)
								canvas.drawRect(x1+1,barTop,x2-1,barY,barPaint);
							else
								canvas.drawRect(x1+1,barY,x2-1,barTop,barPaint);
							
							// Range (if visible)
							if (dailyRange>0)
							{
								float rangeTop=plotBottom-((dailyMin+dailyRange-minValue)*scale);
								barPaint.setColor(rangeColor);
								canvas.drawRect(x1+1,rangeTop,x2-1,barTop,barPaint);
								// With a range shown, the average is compared with the middle of
								// the range.
								barTop=(barTop+rangeTop)/2;
							}
							
							// Average of the preceding periods
							if (dailyAvg>minValue)
							{
								float xm=(x1+x2)/2;
								float daySquare=(x2-x1)/9;
								float avgY=plotBottom-((dailyAvg-minValue)*scale);
								// An average marker at or above the bar's top, within one
								// valuesPerPixel, uses the good colour, otherwise the bad one.
								barPaint.setColor((avgY-valuesPerPixel<=barTop)?goodColor:badColor);
								if (avgY<barY)
									canvas.drawRect(xm-daySquare,avgY,xm+daySquare,barY,barPaint);
								else
									canvas.drawRect(xm-daySquare,barY,xm+daySquare,avgY,barPaint);
							}
						}
					}
					while (x1>=plotLeft && !outRange);
				}
			}
		}
	}

	boolean needsRedraw()
	{
		boolean result;
		
		// Also refreshes msPerPixel: with no data or no plot width it becomes 0 so that drawFrame
		// relayouts; otherwise it follows zoom, except that the table keeps its row-based scale. A
		// redraw is due when the scale or position changed since the last frame.
		if (valueCount<1 || (mode!=MODE_TABLE && plotWidth==0))
		{
			result=true;
			msPerPixel=0;
		}
		else
		{
			msPerPixel=(mode==MODE_TABLE)?lastMsPerPixel:(zoom*MS_DAY/plotWidth);
			result=(lastMsPerPixel!=msPerPixel || positionForLastRedraw!=position.getTime());
		}
		return result;
	}

	/**
	 * Get graph mode, shown value, ...
	 */
	public int getMode()
	{
		return mode;
	}

	public long getPos()
	{
		return position.getTime();
	}

	public float getZoom()
	{
		return zoom;
	}

	@Override
	public boolean onDown(MotionEvent event)
	{
		// Records the touch-down point for the 40 pixel scroll check and stops any running fling.
		downX=event.getX();
		downY=event.getY();
		scrolledFar=false;
		if (flinging)
		{
			flingVelocity=0;
			flinging=false;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Drawing happens on the render thread; this only asks for a frame when something changed.
		super.onDraw(canvas);
		if (needsRedraw())
			postState(2);
	}

	@Override
	public boolean onFling(MotionEvent start,MotionEvent finish,float velocityX,float velocityY)
	{
		// Along the scroll axis, vertical for the table, a fling scrolls. A swipe more than twice
		// as fast across it, not preceded by a long scroll, switches meters and slides the chart
		// out instead. Example: in a chart, 100 px/s along X and 300 px/s along Y switch.
		float useVelocity=(mode==MODE_TABLE)?velocityY:velocityX;
		float switchVelocity=(mode==MODE_TABLE)?velocityX:velocityY;
		if (!scrolledFar && Math.abs(switchVelocity)>2*Math.abs(useVelocity))
		{
			// Only the sign matters for the slide direction.
			flingVelocity=(switchVelocity<0)?-1:1;
			// postState(4) waits until the slide has finished before the listener switches the
			// meter.
			postState(4);
			positionForLastRedraw=0;
			if (posCallback!=null)
				posCallback.shiftMeterSelection((switchVelocity<0)?-1:1);
			return false;
		}

		if (!pinching && useVelocity!=0)
		{
			flinging=true;
			flingVelocity=useVelocity;
			postState(3);
			return true;
		}
		return false;
	}

	@Override
	protected void onLayout(boolean changed,int left,int top,int right,int bottom)
	{
		// Size inclusive of both edges; surfaceChanged later sets the exact surface size.
		viewWidth=right-left+1;
		viewHeight=bottom-top+1;
	}

	@Override
	public void onLongPress(MotionEvent event)
	{
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
	{
		// Always takes the full size offered by the parent.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	public boolean onScroll(MotionEvent event1,MotionEvent event2,float distanceX,float distanceY)
	{
		// Scrolls are ignored during a pinch or a running fling.
		if (pinching || flinging)
			return false;
		if (mode==MODE_TABLE)
		{
			// Scroll distance in pixels times msPerPixel moves the position. Example: 10 px at
			// 864,000 ms per pixel moves 2.4 hours.
			setPos((long)(position.getTime()+(distanceY*msPerPixel)));
			if (Math.abs(event2.getY()-downY)>40.0)
				scrolledFar=true;
		}
		else
		{
			setPos((long)(position.getTime()+(distanceX*msPerPixel)));
			if (Math.abs(event2.getX()-downX)>40.0)
				scrolledFar=true;
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent event)
	{
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event)
	{
		// Taps in the bottom 40 dp strip zoom: near the left end to 1.5 times the days shown, near
		// the right end to 0.75 times.
		float x=event.getY();
		if (x>viewHeight-(40*density))
		{
			float tap=event.getX();
			if (tap<40*density)
				setZoom((float)(getZoom()*1.5));
			if (tap>viewWidth-(40*density))
				setZoom((float)(getZoom()*0.75));
		}
		return false;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		gestureDetector.onTouchEvent(event);	// Reports all gestures but zoom
		
		// The table has no pinch zoom.
		if (mode!=MODE_TABLE)
		{
			int action = event.getAction();
			switch (action)
			{
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				pinchStart=0;
				break;
			// Lifting a finger ends the pinch.
			case MotionEvent.ACTION_POINTER_2_UP:
			case MotionEvent.ACTION_POINTER_UP:
				pinchStart=0;
				pinching=false;
				break;
			case MotionEvent.ACTION_POINTER_2_DOWN:
				pinchStart=pointerSpacing(event);
				midpoint(pinchCenter,event);
				pinching=true;
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (pinchStart>10*density && pinchStart<viewWidth) // Below 10 pixels is just scrolling
				{
					float pinchEnd=pointerSpacing(event);
					// factor is the old spacing over the new, so spreading the fingers gives a
					// factor below 1 and fewer days. Position shifts by factor minus 1 times the
					// time between the pinch centre and the right edge, so the time under the
					// centre stays put. Example: zoom 10, spacing 100 to 200 px, centre 300 px
					// left of the edge at 1,000,000 ms per pixel: zoom 5, position 150,000,000 ms
					// earlier.
					double factor=(pinchStart/pinchEnd);
					double fixedpoint=((viewWidth-1)-pinchCenter.x)*msPerPixel;
					double newZoom=zoom*factor;
					
					if (newZoom<=800 && newZoom>=0.05)	// limit zoom to 0.05 to 800 days
					{
						zoom=(float)newZoom;
						// The zoom chart relayouts because its bar period may change.
						if (mode==MODE_ZOOM)
							postState(1);
						setPos((long)(position.getTime()+((factor-1)*fixedpoint)));
						if (posCallback!=null)
							posCallback.onZoomChanged(zoom);
						// Each applied step becomes the base for the next move event.
						pinchStart=pinchEnd;
					}
				}
				break;
			}
		}
		return true;
	}

	public void setFixedCosts(float totalFixedCosts)
	{
		// The yearly total becomes a cost per day.
		this.fixedCosts=totalFixedCosts/365;
	}
	
	public void setFlags(ChartFlags flags)
	{
		this.flags=flags;
	}

	/**
	 * Switch chart mode.
	 */
	public void setMode(int newMode)
	{
		if (newMode!=mode)
		{
			// Clearing msPerPixel marks the scale as unknown for the new mode; this does not
			// request a frame.
			mode=newMode;
			msPerPixel=0;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder,int format,int width,int height)
	{
		// A new size triggers command 1, a full relayout and redraw.
		viewWidth=width;
		viewHeight=height;
		renderThread.sendCommand(1);
	}

	/**
	 * Set the position for our next readings.
	 */
	public void setPos(long ts)
	{
		long oldPos=getPos();
		// Negative times are clamped to 0; the listener hears the clamped time when the request
		// differs from the old position.
		position.setTime((ts>0)?ts:0);
		if (posCallback!=null && ts!=oldPos)
			posCallback.onPosChanged(position.getTime());
		postState(2);
	}
	
	public void setPos(Date newPosition)
	{
		setPos(newPosition.getTime());
	}
	
	/**
	 * Set/change activity that wants to know when view changed (zoom, scroll).
	 */
	public void setPosCb(GraphListener home)
	{
		posCallback=home;
	}

	/**
	 * Update units of measure
	 */
	public void setUnits(String units)
	{
		this.units=units;
	}

	/**
	 * Set zoom factor
	 */
	public void setZoom(float newZoom)
	{
		float zoomDelta=zoom-newZoom;
		zoom=newZoom;
		// Moves the position by half a day per zoom unit of change. Example: zoom 7 to 10.5 moves
		// the position 1.75 days later.
		long newPos=(long)(position.getTime()-(zoomDelta*(MS_DAY/2)));
		position.setTime(newPos);
		if (posCallback!=null && zoomDelta!=0)
			posCallback.onZoomChanged(newZoom);
		// The zoom chart and the table relayout, because the period or row scale may change; the
		// connection chart only redraws.
		if (mode==MODE_ZOOM || mode==MODE_TABLE)
			postState(1);
		else
			postState(2);
	}

	@Override
	public void surfaceCreated(SurfaceHolder arg0)
	{
		// A new thread for each surface; running is set first so that its frames are not skipped.
		running=true;
		renderThread=new RenderThread(arg0,this);
		renderThread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0)
	{
		boolean unlocked=false;
		// Clearing running under the holder lock waits for any frame in progress, after which
		// renderOnce draws nothing more.
		synchronized (renderThread.holder)
		{
			running=false;
		}
		while (!unlocked)
		{
			// join waits up to 250 ms; the loop repeats only if that wait is interrupted.
			renderThread.sendCommand(9);
			try
			{
				renderThread.join(250);
				unlocked=true;
			}
			catch (InterruptedException e)
			{
				// Try again until the render thread has ended
			}
		}
	}
}
