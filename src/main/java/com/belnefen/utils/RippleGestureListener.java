/*
 * Gesture callbacks for a RippleView. A long press starts the ripple from the event and dispatches
 * an item click with true, while single taps are reported as handled and do nothing else.
 */
package com.belnefen.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class RippleGestureListener extends GestureDetector.SimpleOnGestureListener
{

    final RippleView rippleView;

    RippleGestureListener(RippleView rippleview)
    {
        super();
        rippleView = rippleview;
    }

    public final void onLongPress(MotionEvent event)
    {
        super.onLongPress(event);
        rippleView.startRipple(event);
        rippleView.dispatchItemClick(true);
    }

    public final boolean onSingleTapConfirmed(MotionEvent event)
    {
        return true;
    }

    public final boolean onSingleTapUp(MotionEvent motionevent)
    {
        return true;
    }
}
