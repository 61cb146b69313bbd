/*
 * Holds one root view and shows, hides, or collapses it; if the root is null, every method does
 * nothing and isVisible returns false.
 */
package com.norbelia.boc.view;

import android.view.View;

import com.norbelia.boc.util.L;

public class BaseViewContainer {

    protected final String TAG = this.getClass().getSimpleName();

    protected View mRootView;

    public BaseViewContainer(View rootView) {
        if (rootView != null) {
            this.mRootView = rootView;
        } else {
            L.w(TAG, "error: init failed: mRootView is null");
        }
    }

    public View getRootContainer() {
        return mRootView;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // INVISIBLE keeps the view's layout space; gone() uses GONE, which frees it.
        setVisibility(View.INVISIBLE);
    }

    public void gone() {
        setVisibility(View.GONE);
    }

    public boolean isVisible() {
        return (mRootView != null && mRootView.getVisibility() == View.VISIBLE);
    }

    public void setVisibility(int visibility) {
        if (mRootView != null) {
            mRootView.setVisibility(visibility);
        }
    }
}
