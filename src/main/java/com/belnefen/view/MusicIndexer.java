/*
 * Builds one TextView per index character and maps touches on them to list positions. On down and
 * move, the letter under the finger is looked up in sectionIndex and the position goes to the
 * IndexerListener. On up or cancel, the strip fades out and onIndexReleased fires. In the Korea
 * locale, a toggle entry at the end or start of the list rebuilds the strip with the other
 * character list.
 */
package com.belnefen.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xtz.player.R;

import java.util.Locale;

/**
 * Vertical letter strip for jumping through a list. sectionIndex maps initial characters to row
 * positions; it is empty until IndexTask replaces it with a filled one.
 */
public class MusicIndexer extends LinearLayout {
	private Rect hitRect = new Rect();
	private Locale locale;
	private char currentChar;
	private String indexChars;
	private boolean consonantMode;
	/**
	 * It is volatile because IndexTask assigns a new map from a background thread while touches
	 * read it on the UI thread.
	 */
	volatile SparseIntArray sectionIndex = new SparseIntArray();
	/**
	 * Set on down and cleared on the first up or cancel, so onIndexReleased and the fade-out
	 * happen once per touch.
	 */
	boolean touching;
	private IndexerListener listener;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;

	public MusicIndexer(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);

		locale = Locale.getDefault();
		fadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.fadein);
		fadeOutAnimation = AnimationUtils
				.loadAnimation(context, R.anim.fadeout);
		fadeInAnimation.setAnimationListener(new FadeInListener(this));
		fadeOutAnimation.setAnimationListener(new FadeOutListener(this));
		setOrientation(VERTICAL);
		setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		buildLetters();
	}

	private void buildLetters() {
		removeAllViews();
		// Outside the Korea locale, the list never contains a toggle entry, so the strip is never
		// rebuilt.
		indexChars = locale.equals(Locale.KOREA) ? (consonantMode ? "\u3131ABCDEFGHIJKLMNOPQRSTUVWXYZ#"
				: "\u3131\u3134\u3137\u3139\u3141\u3142\u3145\u3147\u3148\u314a\u314b\u314c\u314d\u314eZ")
				: "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
		Resources res = getResources();
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				(int) res.getDimension(R.dimen.section_indexer_width),
				ViewGroup.LayoutParams.MATCH_PARENT, 1);
		TextView textView;
		int i = 0;

		// Each letter gets weight 1 in the shared params, so the letters split the strip's height
		// equally. The tag carries the character back to the hit test.
		for (int max = indexChars.length(); i < max; i++) {
			char c = this.indexChars.charAt(i);
			textView = new TextView(this.getContext());
			textView.setTag(Character.valueOf(c));
			textView.setGravity(Gravity.CENTER);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.text_medium));
			textView.setText("" + c);
			textView.setTextColor(getResources().getColor(R.color.white));
			addView(textView, layoutParams);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		final int x = (int) event.getX();
		final int y = (int) event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			// Cancels a running fade so the strip shows at once while touched.
			clearAnimation();
			setVisibility(View.VISIBLE);
			// fall through to handle the touched letter
		case MotionEvent.ACTION_MOVE:
			int i = 0;
			int count = getChildCount();
			Object tag = null;
			View child;

			// Finds the first child whose bounds contain the touch. A touch between or outside the
			// letters leaves tag null and sectionPosition -1.
			while (i < count) {
				child = getChildAt(i);
				child.getHitRect(hitRect);
				if (hitRect.contains(x, y)) {
					tag = child.getTag();
					break;
				}
				i++;
			}

			int sectionPosition = -1;
			if (tag != null) {
				currentChar = (Character) tag;
				// The last entry of the consonant list switches to the Latin list and vice versa
				if (indexChars == "\u3131\u3134\u3137\u3139\u3141\u3142\u3145\u3147\u3148\u314a\u314b\u314c\u314d\u314eZ"
						&& currentChar == 'Z') {
					// -1000 and -1001 mark the two toggle entries. They are negative, so they are
					// never reported as positions.
					sectionPosition = -1000;
				} else if (indexChars == "\u3131ABCDEFGHIJKLMNOPQRSTUVWXYZ#"
						&& currentChar == '\u3131'){
					sectionPosition = -1001;
				} else {
					// Characters with no entry in sectionIndex (including every character before
					// IndexTask finishes) give -1 and no callback.
					int keyIndex = sectionIndex.indexOfKey(currentChar);
					if (keyIndex < 0) {
						sectionPosition = -1;
					} else {
						sectionPosition = sectionIndex.valueAt(keyIndex);
					}
				}
			}

			// Toggles only once per switch. Sliding over the toggle again finds the new list,
			// whose entry at that spot is a normal letter.
			if (sectionPosition == -1000 && !consonantMode) {
				consonantMode = true;
				buildLetters();
			} else if (sectionPosition == -1001 && consonantMode) {
				consonantMode = false;
				buildLetters();
            }else {
				// Called on every move over a known letter, not only when the letter changes.
				if (listener != null && sectionPosition >= 0)
					listener.onIndexSelected(sectionPosition, currentChar);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if (touching) {
				touching = false;
				setShown(false);
				if (listener != null)
					listener.onIndexReleased();
			}
			break;
		}

		return true;
	}

	public void setOnIndexerListener(IndexerListener indexerListener) {
		listener = indexerListener;
    }

	public final void buildIndex(int column, Cursor cursor) {
		// Each call starts a new thread. The old map stays in use until IndexTask hands over the
		// new one. IndexTask reads the cursor from that thread and closes it when done.
		new Thread(new IndexTask(this, column, cursor)).start();
    }

	public void setShown(boolean b){
		if(b)
			startAnimation(fadeInAnimation);
		else
			startAnimation(fadeOutAnimation);
	}
}
