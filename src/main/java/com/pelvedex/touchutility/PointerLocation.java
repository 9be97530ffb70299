/*
 * Draws a full-screen touch visualizer: each MotionEvent passed to addPointerEvent is recorded per
 * pointer id as a PointerState trace and current position, and onDraw repaints all of it over a
 * black or white background bitmap. Drawing and event handling each hold the mPointers lock, so a
 * frame never sees a half-applied event. What gets drawn depends on static settings read from
 * TouchPaintActivity: the mode picks trace lines or pressure rings, and other flags choose node
 * dots, coordinate text and where that text sits. Volume key presses are consumed, and their
 * releases swap the background and request a redraw.
 */
package com.pelvedex.touchutility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Simple view that shows the pointer location.
 */
public class PointerLocation extends View {
    /**
     * Both pressure_test fields start above 1.0, so the first pressure read replaces them; once a
     * value at or below 1.0 is stored the guard stops further updates. The first reading therefore
     * decides, for the rest of the view's life, whether every pointer gets fixed width 70 and
     * pressure 255 or values scaled from each reading. pressure_test serves historical samples and
     * pressure_test1 serves current samples.
     */
    static float pressure_test = 2.0f;
    static float pressure_test1 = 2.0f;
    /**
     * Indexed by pointer id, not by position within an event; addPointerEvent pads it so any id
     * seen in a down action has an entry. The constructor adds the first entry.
     */
    private final ArrayList<PointerState> mPointers = new ArrayList<PointerState>();
    /**
     * Scratch target for coordinates read while no gesture is down, so those samples are read but
     * stored in no pointer.
     */
    private final MotionEvent.PointerCoords mTempCoords = new MotionEvent.PointerCoords();

    private final Paint backPaint;
    private final Paint mTextPaint;
    private final Paint mPaintCross;
    private final Paint mPaint;
    private final Paint mPathPaint;
    private final Paint mNode;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; dots, crosshairs and text are drawn
     * only while this and the pointer's own flag are both set.
     */
    private boolean mCurDown;
    private int mCurNumPointers;
    /**
     * Peak of mCurNumPointers since the last ACTION_DOWN, where both are reset to zero.
     */
    private int mMaxNumPointers;
    private long init_time = System.currentTimeMillis();
    public PointerLocation(Context c) {
        super(c);
        setFocusableInTouchMode(true);
        backPaint = new Paint();

        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);

        mPaintCross = new Paint();
        mPaintCross.setAntiAlias(false);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);

        mPathPaint = new Paint();
        mPathPaint.setAntiAlias(false);

        mNode = new Paint();
        mNode.setStyle(Paint.Style.FILL);

        PointerState ps = new PointerState();
        mPointers.add(ps);

        DisplayMetrics dm = new DisplayMetrics();
        dm = getResources().getDisplayMetrics();
        Canvas mcanvas;
        // Both backgrounds are sized to the display's pixel dimensions at construction and use
        // RGB_565, which has no alpha, so drawing one at 0,0 fully covers whatever it overlaps.
        bitmapBlack = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.RGB_565);
        mcanvas = new Canvas(bitmapBlack);
        mcanvas.drawColor(Color.argb(255, 0, 0, 0)); // Set whole canvas with color            
        
        bitmapWhite = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.RGB_565);
        mcanvas = new Canvas(bitmapWhite);
        mcanvas.drawColor(Color.argb(255, 255, 255, 255)); // Set whole canvas with color  
        
    	// Starts on black; onKeyUp always flips bitmap and isBlack together.
    	bitmap = bitmapBlack;
    	isBlack = true;
    }
    
    Bitmap bitmap;
    Bitmap bitmapBlack;
    Bitmap bitmapWhite;
    boolean isBlack;
            
    
    
    @Override 
    protected void onDraw(Canvas canvas) {
        synchronized (mPointers) {
            // Painting the background first erases the previous frame, since every trace is
            // redrawn from stored points each time.
            canvas.drawBitmap(bitmap, 0, 0, backPaint);
            final int NP = mPointers.size();
            for (int p = 0; p < NP; p++) {
                final PointerState ps = mPointers.get(p);

                // Draw the trace
                final int N = ps.mTraceCount;
                // lastX and lastY hold the previous valid point, and haveLast says whether there
                // is one to join to.
                float lastX = 0, lastY = 0;                                
                boolean haveLast = false;
                boolean drawn = false;

                for (int i=0; i<N; i++) {
                    float x = ps.mTraceX[i];
                    float y = ps.mTraceY[i];
                    
                    // A NaN entry, appended when a secondary pointer lifts, marks a break:
                    // clearing haveLast keeps a line from joining the stroke before the break to
                    // the one after it.
                    if (Float.isNaN(x)) {
                        haveLast = false;
                        continue;
                    }

                    // Segments, and a node dot at each segment's start, are drawn only in
                    // POINTER_LOCATION mode; other modes walk the trace but draw nothing. For
                    // points A, B, C this draws lines A to B and B to C, with dots at A and B.
                    if (haveLast) {   
                    	if (TouchPaintActivity.mode == PELVEDEX.POINTER_LOCATION) {
	                        setColor(mPathPaint, p);
	                        mPathPaint.setStrokeWidth(TouchPaintActivity.iLineSize);
	                        canvas.drawLine(lastX, lastY, x, y, mPathPaint);
	                        drawn = true;
	                        
	                        if (!TouchPaintActivity.showType) {
		                        setColor(mNode, p);
		                        canvas.drawCircle(lastX, lastY, TouchPaintActivity.iLineSize+1, mNode);
	                        }
                    	}
                    }
                    lastX = x;
                    lastY = y;
                    haveLast = true;
                }

                // The last point starts no segment, so it gets a single point using the stroke
                // width and colour last set on mPathPaint.
                if (drawn) {
                    canvas.drawPoint(lastX, lastY, mPathPaint);
                }

                // Draw the pointer location.
                if (mCurDown && ps.mCurDown) {
                	// In CIRCLE_LOCATION mode the ring's colour and radius come from the pressure:
                	// exactly 26, 64 or 150 give blue with radius 150, green with 250 or red with
                	// 300, and any other value keeps the radius set in addPointerEvent and uses
                	// yellow. Other modes draw a filled dot of iPointSize instead.
                	if (TouchPaintActivity.mode == PELVEDEX.CIRCLE_LOCATION) {
                		if (ps.mCurPressure == 26) {
                			setColor(mPaint, 3);
                			ps.mCurWidth = 150;
                		}
                		else if (ps.mCurPressure == 64) {
                			setColor(mPaint, 1);
                			ps.mCurWidth = 250;
                		}
                		else if (ps.mCurPressure == 150) {
                			setColor(mPaint, 0);
                			ps.mCurWidth = 300;
                		}
                		else {
                			setColor(mPaint, 2);
                		}
                		mPaint.setStrokeWidth(8.0f);

	            		canvas.drawCircle(ps.mCoords.x, ps.mCoords.y, ps.mCurWidth, mPaint);
                    }
                	else {
	            		setColor(mNode, p);
	                    canvas.drawCircle(ps.mCoords.x, ps.mCoords.y, TouchPaintActivity.iPointSize, mNode);
                    }
                                                                                
                    
                    // The crosshair spans the whole view through the pointer's current position.
                    setColor(mPaintCross, p);                                                     
                    canvas.drawLine(0, ps.mCoords.y, getWidth(), ps.mCoords.y, mPaintCross);
                    canvas.drawLine(ps.mCoords.x, 0, ps.mCoords.x, getHeight(), mPaintCross);

                    mTextPaint.setTextSize(TouchPaintActivity.iFontSize);
                    setColor(mTextPaint, p);
                                        
                    if (TouchPaintActivity.info_flag) {
                    	// Each pointer gets three rows, X, Y and pressure, spaced by the font size
                    	// F. When infoPos is 22 the blocks stack down from the top: with F = 20,
                    	// pointer 0 uses baselines 20, 40, 60 and pointer 1 uses 80, 100, 120.
                    	// Otherwise they stack up from screenY with X lowest: pointer 0 puts X at
                    	// screenY, Y at screenY - 20 and Z at screenY - 40.
                    	if (TouchPaintActivity.infoPos == 22) {
	                        canvas.drawText("X" + (p + 1) + ":" + ps.mCoords.x, 0, (p+1)*3*TouchPaintActivity.iFontSize-TouchPaintActivity.iFontSize*2, mTextPaint);
	                        canvas.drawText("Y" + (p + 1) + ":" + ps.mCoords.y, 0, (p+1)*3*TouchPaintActivity.iFontSize-TouchPaintActivity.iFontSize, mTextPaint);
	                        canvas.drawText("Z" + (p + 1) + ":" + ps.mCurPressure, 0, (p+1)*3*TouchPaintActivity.iFontSize, mTextPaint);
                    	}
                    	else {   
	                        canvas.drawText("X" + (p + 1) + ":" + ps.mCoords.x, 0, TouchPaintActivity.screenY-(p+1)*3*TouchPaintActivity.iFontSize+TouchPaintActivity.iFontSize*3, mTextPaint);
	                        canvas.drawText("Y" + (p + 1) + ":" + ps.mCoords.y, 0, TouchPaintActivity.screenY-(p+1)*3*TouchPaintActivity.iFontSize+TouchPaintActivity.iFontSize*2, mTextPaint);
	                        canvas.drawText("Z" + (p + 1) + ":" + ps.mCurPressure, 0, TouchPaintActivity.screenY-(p+1)*3*TouchPaintActivity.iFontSize+TouchPaintActivity.iFontSize, mTextPaint);
                    	}
                    }
                }
            }
        }
    }


    /**
     * Steps run in a fixed order: mark the pointer that went down, append historical then current
     * samples to each tracked pointer, then mark the pointer that went up. It ends with
     * postInvalidate, which may be called off the UI thread, rather than invalidate.
     */
    public void addPointerEvent(MotionEvent event) {
        synchronized (mPointers) {
            final int action = event.getAction();
            // For pointer actions, the index of the pointer that changed is packed into the
            // action's upper bits; for ACTION_DOWN, ACTION_UP and ACTION_CANCEL it is zero.
            final int index = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
                    >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            int NP = mPointers.size();

            if (action == MotionEvent.ACTION_DOWN
                    || (action&MotionEvent.ACTION_MASK)
                            == MotionEvent.ACTION_POINTER_DOWN) {
                // A new gesture discards every earlier trace and clears all per-pointer down flags
                // before the first pointer is marked.
                if (action == MotionEvent.ACTION_DOWN) {
                    for (int p=0; p<NP; p++) {
                        final PointerState ps = mPointers.get(p);
                        ps.clearTrace();
                        ps.mCurDown = false;
                    }
                    mCurDown = true;
                    mCurNumPointers = 0;
                    mMaxNumPointers = 0;
                }

                mCurNumPointers++;
                if (mMaxNumPointers < mCurNumPointers) {
                    mMaxNumPointers = mCurNumPointers;
                }

                // The pointer that went down.
                final int id = event.getPointerId(index);

                // Make sure we have enough places for this pointer.
                while (NP <= id) {
                    PointerState ps = new PointerState();
                    mPointers.add(ps);
                    NP++;
                }

                final PointerState ps = mPointers.get(id);
                ps.mCurDown = true;
            }

            // Historical samples are batched positions older than the event's current one, so they
            // are appended first to keep each trace in time order.
            for (int historyPos = 0; historyPos < event.getHistorySize(); historyPos++) {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int id = event.getPointerId(i);
                    // With no gesture down, coordinates land in mTempCoords and nothing is stored
                    // or looked up in mPointers.
                    PointerState ps = mCurDown ? mPointers.get(id) : null;
                    final MotionEvent.PointerCoords coords = ps != null ? ps.mCoords : mTempCoords;
                    event.getHistoricalPointerCoords(i, historyPos, coords);
                    if (ps != null) {
                        ps.addTrace(coords.x, coords.y);
                        if (pressure_test > 1.0f ) pressure_test = event.getPressure(i);
                        if (pressure_test > 0.99f) {
                            ps.mCurWidth = 70;
                            ps.mCurPressure = 255;
                        } else {
                            // With a 1080-pixel-wide view the scale is 1080*2/5 = 432 in integer
                            // math, so pressure 0.5 gives width 216 and mCurPressure 127.
                            ps.mCurWidth = (int)(event.getPressure(i)*(getWidth()*2/5));
                            ps.mCurPressure = (int)(event.getPressure(i)*255);
                        }
                    }
                }
            }

            for (int i = 0; i < event.getPointerCount(); i++) {
                int id = event.getPointerId(i);
                PointerState ps = mCurDown ? mPointers.get(id) : null;
                final MotionEvent.PointerCoords coords = ps != null ? ps.mCoords : mTempCoords;
                event.getPointerCoords(i, coords);

                final long current_time = System.currentTimeMillis();
                long time = current_time - init_time;

                if (ps != null) {
                    ps.addTrace(coords.x, coords.y);
                    if (pressure_test1 > 1.0f ) pressure_test1 = event.getPressure(i);
                    if (pressure_test1 > 0.99f) {
                        ps.mCurWidth = 70;
                        ps.mCurPressure = 255;
                    } else {
                        float fea=event.getPressure(i);
                        ps.mCurWidth = (int)(getWidth()*2/5*fea);
                        ps.mCurPressure = (int)(event.getPressure(i)*255);
                    }
                }
            }

            // A secondary lift marks only that pointer up and adds a NaN break, so a later touch
            // with the same id starts a new stroke. ACTION_UP or ACTION_CANCEL ends the whole
            // gesture, but the traces stay visible until the next ACTION_DOWN.
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL
                    || (action&MotionEvent.ACTION_MASK)
                            == MotionEvent.ACTION_POINTER_UP) {
                final int id = event.getPointerId(index);
                final PointerState ps = mPointers.get(id);
                ps.mCurDown = false;
                if (action != MotionEvent.ACTION_UP
                        && action != MotionEvent.ACTION_CANCEL) {
                    mCurNumPointers -= 1;
                    ps.addTrace(Float.NaN, Float.NaN);
                } else {
                    mCurDown = false;
                    mCurNumPointers = 0;
                }
            }

            postInvalidate();
        }
    }

    /**
     * Every event is consumed so the view receives the rest of the gesture; the first touch also
     * takes focus so the key handlers below get volume key events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        addPointerEvent(event);

        if (event.getAction() == MotionEvent.ACTION_DOWN && !isFocused()) {
            requestFocus();
        }
        return true;
    }

    /**
     * Volume presses are consumed so the system does not act on them; the matching release toggles
     * the background in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_VOLUME_UP:
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
		          return true;
    	}
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The release swaps between the black and white backgrounds, and the key is still passed to
     * the superclass afterwards.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	    	case KeyEvent.KEYCODE_VOLUME_DOWN:
	    		if (isBlack) {
	    			bitmap = bitmapWhite;
	    			isBlack = false;
	    		}
	    		else {
	    			bitmap = bitmapBlack;
	    			isBlack = true;
	    		}
	    		
	    		postInvalidate();
	    			
	    		break;
    	}
    	
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Picks one of six colours by count % 6: 0 red, 1 green, 2 yellow, 3 blue, 4 magenta, 5 light
     * grey, so pointer 6 shares red with pointer 0.
     */
    public void setColor(Paint paint, int count) {
        switch ((count) % 6) {
        	case 0:
                paint.setColor(0XFFFF0000);
        		break;
        	case 1:
                paint.setColor(0XFF00FF00);
        		break;
        	case 2:
                paint.setColor(0XFFFFFF00);
        		break;
        	case 3:
                paint.setColor(0XFF0000FF);
        		break;
        	case 4:
                paint.setARGB(255, 255, 0, 255);
        		break;
        	default:
                paint.setColor(0XFFCCCCCC);
        }

    }
    
    /**
     * Per-pointer record kept by id in mPointers; its fields are private, but the enclosing view
     * reads them directly, as Java allows for nested classes.
     */
    static public class PointerState {
        // Trace of previous points.
        private float[] mTraceX = new float[32];
        private float[] mTraceY = new float[32];
        /**
         * Only the first mTraceCount entries of the two arrays are valid, and both arrays always
         * share the same length.
         */
        private int mTraceCount;

        // True if the pointer is down.
        private boolean mCurDown;

        // Most recent coordinates.
        private MotionEvent.PointerCoords mCoords = new MotionEvent.PointerCoords();

        private int mCurWidth;
        private int mCurPressure;

        public PointerState() {
        }

        /**
         * Resets only the count; old values stay in the arrays until later addTrace calls
         * overwrite them, and the arrays keep their grown size.
         */
        public void clearTrace() {
            mTraceCount = 0;
        }

        public void addTrace(float x, float y) {

            int traceCapacity = mTraceX.length;

            // When full, both arrays double, so capacity goes 32, 64, 128; the 33rd point triggers
            // the first copy.
            if (mTraceCount == traceCapacity) {
                traceCapacity *= 2;
                float[] newTraceX = new float[traceCapacity];
                System.arraycopy(mTraceX, 0, newTraceX, 0, mTraceCount);
                mTraceX = newTraceX;

                float[] newTraceY = new float[traceCapacity];
                System.arraycopy(mTraceY, 0, newTraceY, 0, mTraceCount);
                mTraceY = newTraceY;
            }

            mTraceX[mTraceCount] = x;
            mTraceY[mTraceCount] = y;
            mTraceCount += 1;
        }
    }
}
