/*
 * Drives a bottom bar of up to four tab buttons, each a LinearLayout holding a label and an icon.
 * The constructor finds the buttons and their children, shows all four, and highlights the first.
 * A click highlights the tapped tab by resetting all four styles and then restyling that one, and
 * only afterwards forwards the click to the listener set by setOnClickListener. The
 * enable*ButtonMode methods choose how many tabs are visible and optionally relabel them; any
 * button missing from the layout is skipped throughout.
 */
package com.norbelia.boc.view;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbelia.boc.R;

public class MainToolbar extends BaseViewContainer implements View.OnClickListener {

    public LinearLayout mBtn1;
    public TextView mLbl1;
    public ImageView mIv1;

    public LinearLayout mBtn2;
    public TextView mLbl2;
    public ImageView mIv2;

    public LinearLayout mBtn3;
    public TextView mLbl3;
    public ImageView mIv3;

    public LinearLayout mBtn4;
    public TextView mLbl4;
    public ImageView mIv4;

    private View.OnClickListener mOnClickListener;

    public MainToolbar(View rootView) {
        super(rootView);

        if (rootView != null) {
            // The buttons are looked up in the root view, but each label and icon is looked up
            // inside its own button, so those ids only need to be unique within that button.
            mBtn1 = rootView.findViewById(R.id.id_btn1);
            mBtn2 = rootView.findViewById(R.id.id_btn2);
            mBtn3 = rootView.findViewById(R.id.id_btn3);
            mBtn4 = rootView.findViewById(R.id.id_btn4);

            if (mBtn1 != null) {
                mBtn1.setOnClickListener(this);
                mLbl1 = mBtn1.findViewById(R.id.id_lbl1);
                mIv1 = mBtn1.findViewById(R.id.id_iv1);
            }
            if (mBtn2 != null) {
                mBtn2.setOnClickListener(this);
                mLbl2 = mBtn2.findViewById(R.id.id_lbl2);
                mIv2 = mBtn2.findViewById(R.id.id_iv2);
            }
            if (mBtn3 != null) {
                mBtn3.setOnClickListener(this);
                mLbl3 = mBtn3.findViewById(R.id.id_lbl3);
                mIv3 = mBtn3.findViewById(R.id.id_iv3);
            }
            if (mBtn4 != null) {
                mBtn4.setOnClickListener(this);
                mLbl4 = mBtn4.findViewById(R.id.id_lbl4);
                mIv4 = mBtn4.findViewById(R.id.id_iv4);
            }

            // Runs only when rootView is non-null, so a null root leaves every field null and
            // every later call a no-op.
            initView();
        }

    }

    /**
     * Shows tabs 1 and 2 and collapses 3 and 4 with GONE, which frees their space. A null or empty
     * label keeps the text already on that tab, so passing null for both changes visibility only.
     */
    public void enableTwoButtonMode(String btnLable1, String btnLable2) {

        if (mBtn1 != null) {
            if (!TextUtils.isEmpty(btnLable1) && (mLbl1 != null)) {
                mLbl1.setText(btnLable1);
            }
            mBtn1.setVisibility(View.VISIBLE);
        }
        if (mBtn2 != null) {
            if (!TextUtils.isEmpty(btnLable2) && (mLbl2 != null)) {
                mLbl2.setText(btnLable2);
            }
            mBtn2.setVisibility(View.VISIBLE);
        }
        if (mBtn3 != null) {
            mBtn3.setVisibility(View.GONE);
        }
        if (mBtn4 != null) {
            mBtn4.setVisibility(View.GONE);
        }
    }

    /**
     * Like the two-button mode, but shows tab 3 with its optional label and collapses only tab 4.
     */
    public void enableThreeButtonMode(String btnLable1, String btnLable2, String btnLable3) {
        if (mBtn1 != null) {
            if (!TextUtils.isEmpty(btnLable1) && (mLbl1 != null)) {
                mLbl1.setText(btnLable1);
            }
            mBtn1.setVisibility(View.VISIBLE);
        }
        if (mBtn2 != null) {
            if (!TextUtils.isEmpty(btnLable2) && (mLbl2 != null)) {
                mLbl2.setText(btnLable2);
            }
            mBtn2.setVisibility(View.VISIBLE);
        }
        if (mBtn3 != null) {
            if (!TextUtils.isEmpty(btnLable3) && (mLbl3 != null)) {
                mLbl3.setText(btnLable3);
            }
            mBtn3.setVisibility(View.VISIBLE);
        }
        if (mBtn4 != null) {
            mBtn4.setVisibility(View.GONE);
        }
    }

    /**
     * Shows all four tabs; unlike the other modes, it hides none.
     */
    public void enable4ButtonMode(String btnLable1, String btnLable2, String btnLable3, String btnLable4) {
        if (mBtn1 != null) {
            if (!TextUtils.isEmpty(btnLable1) && (mLbl1 != null)) {
                mLbl1.setText(btnLable1);
            }
            mBtn1.setVisibility(View.VISIBLE);
        }
        if (mBtn2 != null) {
            if (!TextUtils.isEmpty(btnLable2) && (mLbl2 != null)) {
                mLbl2.setText(btnLable2);
            }
            mBtn2.setVisibility(View.VISIBLE);
        }
        if (mBtn3 != null) {
            if (!TextUtils.isEmpty(btnLable3) && (mLbl3 != null)) {
                mLbl3.setText(btnLable3);
            }
            mBtn3.setVisibility(View.VISIBLE);
        }
        if (mBtn4 != null) {
            if (!TextUtils.isEmpty(btnLable4) && (mLbl4 != null)) {
                mLbl4.setText(btnLable4);
            }
            mBtn4.setVisibility(View.VISIBLE);
        }
    }

    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener = l;
    }

    @Override
    public void onClick(View v) {
        // The highlight is applied before the external listener runs, so the listener already sees
        // the new selection. A view with any other id leaves the highlight unchanged but is still
        // forwarded.
        switch (v.getId()) {
            case R.id.id_btn1: {
                hlItem1();
                break;
            }
            case R.id.id_btn2: {
                hlItem2();
                break;
            }
            case R.id.id_btn3: {
                hlItem3();
                break;
            }
            case R.id.id_btn4: {
                hlItem4();
                break;
            }
            default: {
                break;
            }
        }

        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
    }

    /**
     * Resets visibility and selection to the starting state: all four tabs visible and tab 1
     * highlighted.
     */
    public void initView() {
        if (mBtn1 != null) {
            mBtn1.setVisibility(View.VISIBLE);
        }

        if (mBtn2 != null) {
            mBtn2.setVisibility(View.VISIBLE);
        }

        if (mBtn3 != null) {
            mBtn3.setVisibility(View.VISIBLE);
        }

        if (mBtn4 != null) {
            mBtn4.setVisibility(View.VISIBLE);
        }

        hlItem1();
    }

    public void resetStyle() {
        // Restores the normal icon and label colour for all four tabs; each hlItem method calls
        // this first, so only one tab is ever highlighted.
        int defaultColor = Color.parseColor("#333333");

        if (mIv1 != null) {
            mIv1.setImageResource(R.drawable.ap1_m);
        }
        if (mLbl1 != null) {
            mLbl1.setTextColor(defaultColor);
        }

        if (mIv2 != null) {
            mIv2.setImageResource(R.drawable.ap2_m);
        }
        if (mLbl2 != null) {
            mLbl2.setTextColor(defaultColor);
        }

        if (mIv3 != null) {
            mIv3.setImageResource(R.drawable.ap3_m);
        }
        if (mLbl3 != null) {
            mLbl3.setTextColor(defaultColor);
        }

        if (mIv4 != null) {
            mIv4.setImageResource(R.drawable.ap4_m);
        }
        if (mLbl4 != null) {
            mLbl4.setTextColor(defaultColor);
        }
    }

    /**
     * Each hlItem method swaps in its tab's highlighted icon and highlight colour. hlItem2 through
     * hlItem4 work the same way for their own tabs.
     */
    public void hlItem1() {
        resetStyle();

        if (mIv1 != null) {
            mIv1.setImageResource(R.drawable.ap5_m);
        }
        if (mLbl1 != null) {
            mLbl1.setTextColor(Color.parseColor("#f31e37"));
        }
    }

    public void hlItem2() {
        resetStyle();

        if (mIv2 != null) {
            mIv2.setImageResource(R.drawable.ap6_m);
        }
        if (mLbl2 != null) {
            mLbl2.setTextColor(Color.parseColor("#f31e37"));
        }
    }

    public void hlItem3() {
        resetStyle();

        if (mIv3 != null) {
            mIv3.setImageResource(R.drawable.ap7_m);
        }
        if (mLbl3 != null) {
            mLbl3.setTextColor(Color.parseColor("#f31e37"));
        }
    }

    public void hlItem4() {
        resetStyle();

        if (mIv4 != null) {
            mIv4.setImageResource(R.drawable.ap8_m);
        }
        if (mLbl4 != null) {
            mLbl4.setTextColor(Color.parseColor("#f31e37"));
        }
    }
}
