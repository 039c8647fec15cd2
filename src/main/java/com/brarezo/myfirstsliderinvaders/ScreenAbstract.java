/*
 * Base for screens that keeps the owning switcher and sends a back press to an open popup first,
 * otherwise to the navigation listener.
 */
package com.brarezo.myfirstsliderinvaders;

public abstract class ScreenAbstract implements Screen {

    protected NavigationListener mListener;

    protected Screen mPopup;

    protected final ScreenSwitcher mParent;

    public ScreenAbstract(ScreenSwitcher parent) {
        mParent = parent;
    }

    public void setListener(NavigationListener listener) {
        mListener = listener;
    }

    public void back() {
        // With neither a popup nor a listener set, a back press does nothing.
        if (mPopup != null) {
            mPopup.back();
        } else if (mListener != null) {
            mListener.onBack();
        }
    }

}
