package com.belnefen.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.xtz.player.R;

/**
 * This Layout will show a short animation (ripple) on Touching it...
 */
public class RippleView extends RelativeLayout {
	private int frameDelay = 10;
	private int maxDuration = 400;
	private int rippleAlpha = 90;
	private int ripplePadding;
	private float maxRadius = 0;
	private boolean rippling = false;
	private int frameCount = 0;
	private int drawnFrames = 0;
	/**
	 * -1 means unset; it is fixed on the first type-1 frame past 40% progress and reset with the
	 * other counters.
	 */
	private int totalFrames = -1;

	private Paint ripplePaint;

	private float centerX = -1;
	private float centerY = -1;

	private Bitmap sourceBitmap;

	private Handler handler;
	private final Runnable frameRunnable = new RippleInvalidator(this);

	private int viewWidth;
	private int viewHeight;

	private GestureDetector gestureDetector;

	private Boolean animateScale;
	private Boolean centerOnView;
	private float scaleFactor;
	private ScaleAnimation rippleAnimation;


	private Integer rippleType;
	private int rippleColor;
	private int animationDuration;

	public RippleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public RippleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	/**
	 * With no attributes given, initAttributes takes every default value.
	 */
	public RippleView(Context context) {
		super(context);
		initAttributes(context, null);
	}

	/**
	 * initialize properties from the styled attributes, falling back to default values..
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		if (!isInEditMode()) {
			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RippleView);

			rippleColor = ta.getColor(R.styleable.RippleView_rippleColor, getResources().getColor(R.color.rippelColor));
			rippleType = ta.getInt(R.styleable.RippleView_rippleType, 0);

			animateScale = ta.getBoolean(R.styleable.RippleView_animateScale, false);
			centerOnView = ta.getBoolean(R.styleable.RippleView_centerOnView, false);

			maxDuration = ta.getInteger(R.styleable.RippleView_maxDuration, maxDuration);
			frameDelay = ta.getInteger(R.styleable.RippleView_frameDelay, frameDelay);
			rippleAlpha = ta.getInteger(R.styleable.RippleView_rippleAlpha, rippleAlpha);

			ripplePadding = ta.getDimensionPixelSize(R.styleable.RippleView_ripplePadding, 0);
			handler = new Handler();

			scaleFactor = ta.getFloat(R.styleable.RippleView_scaleFactor, (float) 1.03);
			animationDuration = ta.getInt(R.styleable.RippleView_animationDuration, 200);

			ta.recycle();

			ripplePaint = new Paint();
			ripplePaint.setAntiAlias(true);
			ripplePaint.setStyle(Paint.Style.FILL);
			ripplePaint.setColor(rippleColor);
			ripplePaint.setAlpha(rippleAlpha);

			setWillNotDraw(false);
			gestureDetector = new GestureDetector(context, new RippleGestureListener(this));
			setDrawingCacheEnabled(true);

			// make sure that content of parent cannot be clicked....
			setClickable(true);
		}

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;

		// Pivots at the view centre; REVERSE with one repeat grows then shrinks, taking 2 x
		// animationDuration in all.
		rippleAnimation = new ScaleAnimation(1.0f, scaleFactor, 1.0f, scaleFactor, w / 2, h / 2);
		rippleAnimation.setDuration(animationDuration);
		rippleAnimation.setRepeatMode(Animation.REVERSE);
		rippleAnimation.setRepeatCount(1);

	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Progress is frameCount * frameDelay / maxDuration; with the defaults of 10 and 400 a
		// ripple lasts 40 frames.
		if (rippling) {
			// check if animation is running max time is reached or animation
			// should start.
			if (maxDuration <= frameCount * frameDelay) {
				// if finished animation should be displayed
				// reset all paramerter to start without ripple..
				rippling = false;
				frameCount = 0;
				totalFrames = -1;
				drawnFrames = 0;

				// One more redraw, now without a circle, clears the last ripple frame.
				invalidate();
			}

			else {

				// if should be drawn schedule next update..
				handler.postDelayed(frameRunnable, frameDelay);

				// save view so ripple is only on it parent; restored below in this same pass, as
				// each pass may draw on a fresh canvas
				canvas.save();

				// draw filled circle on view canvas
				canvas.drawCircle(centerX, centerY, maxRadius * (((float) frameCount * frameDelay) / maxDuration), ripplePaint);
				// This colour is in effect only for the bitmap draw below; the configured colour
				// is put back right after it.
				ripplePaint.setColor(Color.parseColor("#ffff4444"));


				if (this.rippleType == 1 && sourceBitmap != null && ((((float) frameCount * frameDelay) / maxDuration) > 0.4f)) {
					// Holds the milliseconds left, not a frame count: with the defaults progress
					// first passes 0.4 at frame 17, giving 400 - 170 = 230.
					if (totalFrames == -1) {
						// set total frames first time that we have the exact
						// number generated..
						totalFrames = (maxDuration - frameCount * frameDelay);
					}
					drawnFrames++;
					// Grows from zero to maxRadius as drawnFrames * frameDelay reaches
					// totalFrames, so the reveal ends with the ripple.
					int rad = (int) (maxRadius * (((float) drawnFrames * frameDelay) / totalFrames));

					// Masks sourceBitmap to a circle: the circle is drawn on a cleared bitmap,
					// then SRC_IN keeps source pixels only inside it. A bitmap is allocated and
					// recycled on every frame.
					Bitmap targetBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas maskCanvas = new Canvas(targetBitmap);
					Paint paint = new Paint();
					Rect dest = new Rect((int) (centerX - rad), (int) (centerY - rad), (int) (centerX + rad), (int) (centerY + rad));
					paint.setAntiAlias(true);
					maskCanvas.drawARGB(0, 0, 0, 0);
					maskCanvas.drawCircle(centerX, centerY, rad, paint);
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
					maskCanvas.drawBitmap(sourceBitmap, dest, dest, paint);
					canvas.drawBitmap(targetBitmap, 0, 0, ripplePaint);

					targetBitmap.recycle();

				}
				canvas.restore();
				
				ripplePaint.setColor(rippleColor);

				// after certain time ripple should desappear...
				if (rippleType == 1) {
					// if type is solid than ripple should desappear rapidly.
					if ((((float) frameCount * frameDelay) / maxDuration) > 0.6f) {

						// Type 1 keeps full alpha until 60% progress, then fades by the same
						// drawnFrames ratio that drives the reveal radius.
						ripplePaint.setAlpha((int) (rippleAlpha - rippleAlpha * (((float) drawnFrames * frameDelay) / totalFrames)));
					}

					// otherwise ripple may be there a little longer...
					else {
						ripplePaint.setAlpha(rippleAlpha);
					}
				}

				else {
					// Other types fade linearly from rippleAlpha to zero over maxDuration.
					ripplePaint.setAlpha((int) (rippleAlpha - rippleAlpha * (((float) frameCount * frameDelay) / maxDuration)));
				}

				frameCount++;

			}
		}

	}

	/**
	 * start ripple Animation on View
	 * 
	 * @param event
	 *            the touch event that triggers the ripple
	 */
	public final void startRipple(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// only start if ripple is finished...
		if (!rippling) {
			// if animateScale property is set start animation...
			if (animateScale) {
				startAnimation(rippleAnimation);
			}

			// check what should be the size dependig on the Ripple type
			maxRadius = Math.max(viewWidth, viewHeight);

			// Type 2 uses the whole longer side as radius, other types half of it; the padding is
			// then subtracted.
			if (rippleType != 2) {
				maxRadius = maxRadius / 2;
			}

			// reduce the radius if a padding is set
			maxRadius = maxRadius - ripplePadding;

			// if ripple is restricted on view then set center to view.
			if (centerOnView || rippleType == 1) {

				// Type 1 is always centred, whatever centerOnView says.
				centerX = getMeasuredWidth() / 2;
				centerY = getMeasuredHeight() / 2;
			}

			else {
				centerX = x;
				centerY = y;
			}

			rippling = true;
			
			if (rippleType == 1 && sourceBitmap == null) {
				// The drawing cache is captured on the first type-1 ripple only and reused, so
				// later content changes do not show in the reveal.
				sourceBitmap = getDrawingCache(true);
			}
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Ripple and item click fire only when the detector reports a handled gesture; the event
		// reaches the superclass either way.
		if (gestureDetector.onTouchEvent(event)) {
			startRipple(event);
			dispatchItemClick(false);
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Feeding intercepted events here lets touches on child views start the ripple too, while
		// the superclass result still decides interception.
		onTouchEvent(event);
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * helper method to dispatch Click to Listview that contains the Layout...
	 * 
	 * @param longClickEnabled
	 *            whether a long click should be dispatched instead of a click
	 */
	void dispatchItemClick(Boolean longClickEnabled) {
		// Only a ListView parent gets the click; any other parent is ignored.
		if (getParent() instanceof ListView) {
			int clickedPos = ((ListView) getParent()).getPositionForView(this);
			long id = ((ListView) getParent()).getItemIdAtPosition(clickedPos);

			if (longClickEnabled) {
				if (((ListView) getParent()).getOnItemLongClickListener() != null) {

					((ListView) getParent()).getOnItemLongClickListener().onItemLongClick((ListView) getParent(), this, clickedPos, id);

				}
			}

			else {
				if (((ListView) getParent()).getOnItemClickListener() != null) {

					((ListView) getParent()).getOnItemClickListener().onItemClick((ListView) getParent(), this, clickedPos, id);
				}
			}

		}

	}

	/**
	 * set the ripple color
	 * 
	 * @param rippleColor
	 *            the new ripple color
	 */
	public void setRippleColor(int rippleColor) {
		// The paint picks this up on the next drawn ripple frame.
		this.rippleColor = rippleColor;

	}

	/**
	 * get The rippleColor
	 * 
	 * @return the ripple color
	 */
	public int getRippleColor() {
		return rippleColor;
	}
}
