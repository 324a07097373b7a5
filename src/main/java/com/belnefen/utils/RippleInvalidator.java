/*
 * Runnable that asks its RippleView to redraw by calling invalidate each time it runs.
 */
package com.belnefen.utils;

final class RippleInvalidator implements Runnable
{

    final RippleView rippleView;

    RippleInvalidator(RippleView rippleview)
    {
        super();
        rippleView = rippleview;
    }

    public final void run()
    {
        rippleView.invalidate();
    }
}
