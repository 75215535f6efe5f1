/*
 * Draws a circular ring whose coloured arc grows clockwise from twelve o'clock in proportion to
 * elapsed time over the timer's duration. A Runnable on a Handler reposts itself every interval
 * ms, recomputing elapsed from the uptime clock, redrawing, and calling the listener until the
 * duration has passed, then reports completion once. start, resume, pause and reset each remove
 * pending posts first, so only one chain of ticks runs. setProgress sets the arc directly without
 * the timer.
 */
package se.cylanex.miniapps.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import se.cylanex.miniapps.R;

public class PieTimer extends View {

	/**
	 * Uptime in ms at which elapsed is zero; may lie in the future while a start delay runs.
	 */
	protected long 	startTime;		
	protected float sweepAngle  = 0;
	/**
	 * Timer duration in ms; elapsed and progress are measured against it.
	 */
	protected long  time 		= 5000;
	protected long 	interval 	= 33; //33ms gives us 30Hz
	protected long  elapsed;
	private TimerListener listener;
	private int ringBgColor 	= 0xffcc0000;
	private int ringColor 		= 0xff77cc00;
	private int alpha			= 0xff;
	private int bgColor;

	private Paint paint         = new Paint();
	private Paint bgPaint;
	private Handler updateHandler = new Handler();
	private int outlineColor 	= Color.BLACK;
	private int outlineWidth 	= 0;
	private Canvas bgCanvas;
	private RectF oval 			= new RectF();
	private Rect clipS			= new Rect();
	private Rect clip 			= new Rect();

	private float angleStep = (float)interval/(float)time * 360;

	private Runnable updateTimeTask = new Runnable() {
		@Override
		public void run() {
			// The check uses elapsed from the previous tick, so one last tick can exceed the
			// duration (e.g. 5010 of 5000 ms gives progress 1.002) and completion fires one
			// interval later.
			if( elapsed <= time  ) {				
				elapsed = SystemClock.uptimeMillis() - startTime;
				float progress =  (float)elapsed / (float)time;
				sweepAngle = progress*360;
				invalidate();
				if( listener != null ) 
					listener.onTimerUpdate( elapsed, progress );
				boolean ok = updateHandler.postDelayed( this, interval );
				assert( ok == true ); 
			}
			else if( listener != null )
				listener.onTimerComplete( elapsed );
		}
	};


	public PieTimer(Context context) {
		this( context, null );
	}

	public PieTimer(Context context, AttributeSet attrs ) {
		super(context, attrs );
		// Background colour defaults to fully transparent, which skips the backdrop disc.
		TypedArray a = context.getTheme().obtainStyledAttributes( attrs, R.styleable.PieTimer, 0, 0); 
		try {
			bgColor      = a.getColor(R.styleable.PieTimer_backgroundColor, 0);
			outlineColor = a.getColor(R.styleable.PieTimer_outlineColor, Color.BLACK);
			outlineWidth = a.getDimensionPixelSize(R.styleable.PieTimer_outlineWidth, 0 );
		} finally {
			a.recycle();
		}
		bgPaint = new Paint();
		bgPaint.setAntiAlias(true);
		bgPaint.setColor(bgColor);
	}
	
	public void setProgress( float progress ) {
		this.sweepAngle = 360f * progress;		
		invalidate();
	}


	@Override
	public void onDraw(Canvas canvas) {					
		canvas.getClipBounds( clipS );
		int width   = getWidth();
		int height  = getHeight();		
		int minSize = Math.min( width, height );
		// Fits a square of the smaller side centred in the view, e.g. a 200x300 view gives a 200
		// square at top 50; inset then removes padding from both sides.
		clipS.set( 0, 0, minSize, minSize );
		clipS.offset( (width - clipS.width()) / 2, (height - clipS.height()) / 2 );
		clipS.inset(  getPaddingLeft(), getPaddingTop() );
		// Ring stroke is 12% of the square; the oval is pulled in by half a stroke so the stroke
		// stays inside the square.
		float sw = clipS.width()  * 0.12f;
		float hsw = sw * 0.5f;
		oval.set( clipS.left+hsw, clipS.top+hsw, clipS.right-hsw, clipS.bottom-hsw );
		
		// Tests the alpha byte of the background colour.
		if( ( ( bgColor >> 24 ) & 0xff ) > 0 ) {
			RectF bgORect = new RectF( clipS );
			// The backdrop disc grows back out by the padding so it fills the area around the
			// ring.
			bgORect.inset( -getPaddingLeft(), -getPaddingTop() );	
			canvas.drawOval( bgORect, bgPaint);
		}

		paint.setStyle( Paint.Style.STROKE );		
		paint.setAntiAlias( true );

		if( outlineWidth > 0 ) {
			//draw ring outline
			paint.setColor( outlineColor );
			// Drawn wider by outlineWidth on each side before the ring, so it shows as a border
			// around it.
			paint.setStrokeWidth( sw + outlineWidth*2  );
			canvas.drawOval( oval, paint );
		}

		//draw ring background
		paint.setColor( ringBgColor );
		// One pixel thinner than the progress arc so the arc covers the ring's edges.
		paint.setStrokeWidth( sw - 1 );
		canvas.drawOval( oval, paint );  

		paint.setStrokeWidth( sw );
		paint.setColor( ringColor );
		// -90 degrees starts at the top; positive sweep runs clockwise.
		canvas.drawArc( oval, -90, sweepAngle, false, paint );  
	}


	public void setColor(int color, int bgColor) {
		ringBgColor = bgColor;
		ringColor   = color;
		// Top byte of the ring colour, e.g. 0x80ff0000 gives 0x80.
		alpha       = ( color & 0xff000000 ) >>> 24;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * First tick runs after delay, when startTime is reached, so elapsed starts near zero.
	 */
	public void start( long delay ) {
		elapsed      = 0;
		updateHandler.removeCallbacks( updateTimeTask );
		startTime = SystemClock.uptimeMillis() + delay;
		boolean ok = updateHandler.postDelayed( updateTimeTask, delay );
		assert( ok == true ); 
	}

	public void resume( long startAt, long delay ) {
		updateHandler.removeCallbacks( updateTimeTask );
		// Back-dates the start by startAt so counting continues from there, e.g. startAt 2000 with
		// no delay puts startTime 2000 ms in the past.
		startTime    = SystemClock.uptimeMillis() + delay -startAt;
		elapsed      = startAt;
		float progress=  (float)elapsed / (float)time;
		sweepAngle   = progress * 360;
		invalidate();
		boolean ok = updateHandler.postDelayed( updateTimeTask, delay );
		assert( ok == true ); 
	}

	/**
	 * Continues from elapsed as of the last tick, so up to one interval can be lost after a pause.
	 */
	public void resume() {
		resume( elapsed, 0 );
	}

	/**
	 * Keeps elapsed so resume() can continue from it.
	 */
	public void pause() {
		updateHandler.removeCallbacks( updateTimeTask );
	}

	public void reset() {	
		updateHandler.removeCallbacks( updateTimeTask );
		elapsed = 0;
		sweepAngle = 0;
		invalidate();		
	}

	public void setTimerListener( TimerListener listener ) {
		this.listener = listener;
	}

	public static interface TimerListener {
		public void onTimerComplete( long elapsed );
		public void onTimerUpdate( long elapsed, float progress );		
	}	

	/**
	 * No-op listener so callers can override just one callback.
	 */
	public static class TimerListenerAdapter implements TimerListener {
		@Override
		public void onTimerComplete(long elapsed) {
		}
		@Override
		public void onTimerUpdate(long elapsed, float progress) {
		}
	}

	/**
	 * Default sizing; onDraw fits the ring to whichever side is smaller.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec );		
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout( changed, left, top, right, bottom ); 
	}
}
