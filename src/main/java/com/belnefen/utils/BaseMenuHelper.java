/*
 * Drawable painted straight onto the canvas: the middle bar stays fixed while the top and bottom
 * bars are interpolated by a progress value that setProgress sets and redraws. Its intrinsic size
 * is 24dp square and its colour follows the theme.
 */
package com.belnefen.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The drawer indicator in the action bar's home slot: three bars that turn into a back arrow as
 * the drawer opens. Progress 0 is closed, 1 is open.
 */
public class BaseMenuHelper extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int size;
	private float progress = 0f;

	public BaseMenuHelper(Context context) {
		// 24dp in pixels, truncated; at density 2.625 that is 63.
		this.size = (int) (24 * context.getResources().getDisplayMetrics().density);
		// Drawn in the theme's primary text colour, so it shows on light and dark action bars.
		TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		this.paint.setColor(attrs.getColor(0, Color.GRAY));
		attrs.recycle();
		this.paint.setStyle(Paint.Style.STROKE);
	}

	final void setProgress(float progress) {
		this.progress = progress;
		invalidateSelf();
	}

	/**
	 * Linear blend: t=0 gives from, t=1 gives to, 0.5 the midpoint.
	 */
	private static float lerp(float from, float to, float t) {
		return from + (to - from) * t;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();
		// Geometry scales with the bounds: in a 24x24 box cx and cy are 12, half is 8.4, gap is 6
		// and the stroke is 2 pixels.
		float half = bounds.width() * 0.35f;
		float gap = bounds.height() * 0.25f;
		this.paint.setStrokeWidth(bounds.height() / 12f);
		canvas.drawLine(cx - half, cy, cx + half, cy, this.paint);
		// The top and bottom bars swing from the sides to the arrow head at the left end.
		for (int sign = -1; sign <= 1; sign += 2) {
			// Each bar keeps its left end at cx-half and moves its right end; in the 24x24 box the
			// top bar runs from (3.6,6) to (20.4,6) at progress 0 and from (3.6,12) to (12,3.6) at
			// progress 1.
			canvas.drawLine(cx - half, lerp(cy + sign * gap, cy, this.progress),
					lerp(cx + half, cx, this.progress), lerp(cy + sign * gap, cy + sign * half, this.progress), this.paint);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		return this.size;
	}

	@Override
	public int getIntrinsicHeight() {
		return this.size;
	}

	@Override
	public void setAlpha(int alpha) {
		this.paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		this.paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Translucent because only the strokes are painted and their anti-aliased edges are partly
		// transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
