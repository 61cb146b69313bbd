/*
 * Main screen that requires two back presses to close the app: the first shows a toast and records
 * the time, and a second press within CfgMgr.TIME_DELAYED_EXIT_MS posts MSG_CLOSE_APP.
 */
package com.norbelia.boc.view;

import com.norbelia.boc.R;
import com.norbelia.boc.app.CfgMgr;
import com.norbelia.boc.model.MsgEvent;
import com.norbelia.boc.util.MyToastUtils;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends BrowserActivity {
    /**
     * 上次按返回键的时间值
     */
    private long mFirstPressedTime = 0;

    @Override
    public void onBackPressed() {
        final long curTime = System.currentTimeMillis();
        // Because mFirstPressedTime starts at 0 and is reset to 0 after closing, the first press
        // always yields a large difference and takes the toast branch.
        final long diffTime = (curTime - mFirstPressedTime);

        if (diffTime > CfgMgr.TIME_DELAYED_EXIT_MS) {
            MyToastUtils.show(this, getString(R.string.abc_press_twice_to_exit));
            mFirstPressedTime = System.currentTimeMillis();
        } else if ((diffTime > 50) && (diffTime < CfgMgr.TIME_DELAYED_EXIT_MS)) {
            mFirstPressedTime = 0;
            EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_CLOSE_APP));
        }
    }
}
