/*
 * Base activity that the app's screens extend. On creation it registers the activity with the
 * AppMgr application object and the default EventBus, reports app start to the push agent, and
 * sets the framework action bar's display options; onDestroy undoes these registrations. It builds
 * one set of menu items, shared by the options menu and by popup menus, and sends every selection
 * through onOptionsItemSelected, where most items post a MsgEvent instead of acting directly. In
 * engineering mode it adds more items, including a dialog that rewrites the server address in
 * CfgMgr and a test scan whose result returns through onActivityResult.
 */
package com.norbelia.boc.view;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.norbelia.boc.R;
import com.norbelia.boc.app.AppMgr;
import com.norbelia.boc.app.CfgMgr;
import com.norbelia.boc.model.MsgEvent;
import com.norbelia.boc.util.MyHttpUtils;
import com.norbelia.boc.util.MyPrefUtils;
import com.norbelia.boc.util.MyToastUtils;
import com.norbelia.boc.util.MyUMengUtils;
import com.norbelia.boc.util.MyUiUtils;
import com.umeng.message.PushAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BaseActivity extends AppCompatActivity {
    /**
     * Holds the runtime subclass's simple name, not "BaseActivity", so onResume and onPause report
     * each screen under its own name.
     */
    protected String TAG = getClass().getSimpleName();
    protected MainToolbar mToolbar;
    /**
     * These are the item ids that onOptionsItemSelected switches on. The third argument passed to
     * menu.add is a separate sort order, so an id and its position can differ: MENU_CLOSE has id
     * 102 but order 100.
     */
    private static final int MENU_LOGOUT = 51;
    private static final int MENU_EXIT = 101;
    private static final int MENU_CLOSE = 102;
    private static final int MENU_ABOUT = 103;
    private static final int MENU_CLEAR_SETTINGS = 108;
    private static final int MENU_SERVER_ADDRESS = 107;
    private static final int MENU_GENERATE_TEST_DEVICE_ID = 110;
    private static final int MENU_OPEN_IN_BROWSER = 111;
    private static final int MENU_SHARE_TO = 112;
    private static final int MENU_MEMBER_RESPONSE = 113;
    private static final int MENU_CHANNEL_STATUS = 114;
    private static final int MENU_SCAN_CODE = 115;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((AppMgr) getApplication()).addActivity(this);
        // EventBus throws if the same subscriber is registered twice, so registration is skipped
        // when the object is already subscribed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        PushAgent.getInstance(this).onAppStart();
        // 初始化ActionBar
        initActionBar();
    }
    /**
     * 初始化ActionBar
     */
    protected void initActionBar() {
        // getActionBar returns the framework action bar, which can be null in an AppCompat
        // activity; in that case the display options are simply left unset.
        final ActionBar actionBar = getActionBar();
        if (actionBar == null) return;

        // The main screen omits DISPLAY_HOME_AS_UP, so only secondary screens show the up
        // affordance.
        if (this instanceof MainActivity) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_SHOW_HOME);
        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
                    | ActionBar.DISPLAY_SHOW_TITLE
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_HOME);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items are appended to whatever the menu already holds, and super is still called so the
        // framework's own handling runs as well.
        addMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled id runs its action and then falls through to super below; ids not listed
        // here, including items inflated by showPopupMenu, go straight to super.
        switch (item.getItemId()) {
            case MENU_LOGOUT: {
                EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_USER_LOGOUT));
                break;
            }
            case MENU_EXIT: {
                exitApp();
                break;
            }
            case MENU_CLOSE: {
                closeApp();
                break;
            }
            case MENU_ABOUT: {
                EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_APP_ABOUT, null, this));
                break;
            }
            case MENU_CLEAR_SETTINGS: {
                // Clears every key in the app's preference file at once, not just the server
                // settings.
                MyPrefUtils.getPrefs(this).edit().clear().apply();
                break;
            }
            case MENU_SERVER_ADDRESS: {
                showServerAddressDialog();
                break;
            }
            case MENU_OPEN_IN_BROWSER: {
                EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_OPEN_IN_BROWSER, null, this));
                break;
            }
            case MENU_SHARE_TO: {
                EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_SHARE_TO, null, this));
                break;
            }
            case MENU_MEMBER_RESPONSE: {
                EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MEMBER_RESPONSE, null, this));
                break;
            }
            case MENU_CHANNEL_STATUS: {
                EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_CHANNEL_STATUS, null, this));
                break;
            }
            case MENU_SCAN_CODE: {
                // The scan result comes back to onActivityResult under REQ_SCAN_CODE_TEST.
                MyUiUtils.startScanCodeActivity(this, REQ_SCAN_CODE_TEST);
                break;
            }
            default:
                break;
        }

        // The value returned is always super's, even for ids handled above, and showPopupMenu
        // returns this same value to the popup.
        return super.onOptionsItemSelected(item);
    }

    protected void addMenu(Menu menu) {
        addCommonMenu(menu);

        // The common items are always added, and the engineering items only when the
        // CfgMgr.ENGINEERING_MODE flag is set. Their order values start at 101, above every common
        // item's 51–100, so they sort after the common items.
        if (CfgMgr.ENGINEERING_MODE) {
            addEngineeringMenu(menu);
        }
    }

    private void addCommonMenu(Menu menu) {
        if (menu != null) {
            menu.add(0, MENU_LOGOUT, 51, "切换账号");
            menu.add(0, MENU_SHARE_TO, 53, "分享给朋友");
            menu.add(0, MENU_MEMBER_RESPONSE, 54, "用户反馈");
            menu.add(0, MENU_ABOUT, 55, "关于");
            menu.add(0, MENU_CLOSE, 100, "关闭");
        }
    }

    private void addEngineeringMenu(Menu menu) {
        if (menu != null) {
            menu.add(0, MENU_CLEAR_SETTINGS, 101, "Clear Settings");
            menu.add(0, MENU_SERVER_ADDRESS, 102, "Set Server Address");
            menu.add(0, MENU_OPEN_IN_BROWSER, 104, "在浏览器中打开");
            menu.add(0, MENU_CHANNEL_STATUS, 105, "安装拍照统计");
            menu.add(0, MENU_SCAN_CODE, 106, "扫码");
        }
    }

    /**
     * Public request codes for startActivityForResult; only REQ_SCAN_CODE_TEST is handled in this
     * class.
     */
    public static final int REQ_PHOTO = 0x00001;
    public static final int REQ_PHOTO_ZOOM = 0x000002;
    public static final int REQ_PHOTO_RESULT = 0x000003;
    public static final int REQ_SCAN_CODE = 0x000004;
    public static final int REQ_SCAN_CODE_TEST = 0x000005;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results stop here before any extras are read.
        if (resultCode == RESULT_CANCELED) return;

        switch (requestCode) {
            case REQ_SCAN_CODE_TEST: {
                if (resultCode == RESULT_OK) {
                    // The scanner's text is read from the "result" extra of the returned intent.
                    Bundle bundle = data.getExtras();
                    final String scanResult = bundle.getString("result");
                    // A non-empty result opens a dialog whose positive button hands the text to
                    // the browser launcher; an empty or missing result shows a failure toast
                    // instead.
                    if(!TextUtils.isEmpty(scanResult)) {
                        MyUiUtils.showDialog(this, "扫码结果", scanResult, "打开链接", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                MyUiUtils.startBrowserActivity(BaseActivity.this, scanResult);
                            }
                        }, "取消", null);
                    } else {
                        MyToastUtils.show(this, "扫码失败");
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Subscribe
    public void onEvent(MsgEvent.Event event) {
    }

    @Subscribe
    public void onEventMainThread(MsgEvent.Event event) {
    }

    /**
     * Both this and exitApp delegate to the AppMgr application object; the menu reaches closeApp
     * through the MENU_CLOSE item.
     */
    protected void closeApp() {
        ((AppMgr) getApplication()).close();
    }

    protected void exitApp() {
        ((AppMgr) getApplication()).exit();
    }

    /**
     * Offers three ways to set the server: the typed host, the default server, or the backup
     * server. Each choice updates CfgMgr at once and then opens a confirmation dialog showing the
     * resulting SERVER_HOST.
     */
    private void showServerAddressDialog() {
        final EditText edit = new EditText(this);
        edit.setText(CfgMgr.getInst().SERVER_HOST);
        new AlertDialog.Builder(this)
                .setTitle("请输入")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(edit)
                .setPositiveButton(getString(R.string.abc_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed host is always paired with the plain "http:" scheme, whereas
                        // the other two buttons use the schemes stored in CfgMgr.
                        CfgMgr.setServer("http:", edit.getText().toString());
                        new AlertDialog.Builder(BaseActivity.this)
                                .setTitle("设置成功")
                                .setMessage(CfgMgr.getInst().SERVER_HOST)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // MSG_SERVER_ADDR_CHANGED is posted only when the
                                        // confirmation is acknowledged, not when the address is
                                        // set, so dismissing the confirmation some other way
                                        // leaves the new address in place without the event.
                                        EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_SERVER_ADDR_CHANGED));
                                    }
                                })
                                .show();
                    }
                })
                .setNeutralButton("主服务器", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The neutral button restores CfgMgr's default scheme and host, and the
                        // confirmation shows SERVER_HOST read after setServer.
                        CfgMgr.setServer(CfgMgr.getInst().DEFAULT_SERVER_SCHEME, CfgMgr.getInst().DEFAULT_SERVER_HOST);
                        new AlertDialog.Builder(BaseActivity.this)
                                .setTitle("设置成功")
                                .setMessage(CfgMgr.getInst().SERVER_HOST)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_SERVER_ADDR_CHANGED));
                                    }
                                })
                                .show();
                    }
                })
                .setNegativeButton("测试服务器", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button switches to CfgMgr's backup scheme and host, with
                        // the same confirmation-then-event sequence.
                        CfgMgr.setServer(CfgMgr.getInst().BACKUP_SERVER_SCHEME, CfgMgr.getInst().BACKUP_SERVER_HOST);
                        new AlertDialog.Builder(BaseActivity.this)
                                .setTitle("设置成功")
                                .setMessage(CfgMgr.getInst().SERVER_HOST)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        EventBus.getDefault().post(new MsgEvent.Event(MsgEvent.MSG_SERVER_ADDR_CHANGED));
                                    }
                                })
                                .show();
                    }
                })
                .show();
    }

    /**
     * Builds a popup from the given menu resource, then appends the same common and engineering
     * items as the options menu.
     */
    protected void showPopupMenu(int resPopupMenuId, View anchor) {
        //创建弹出式菜单对象
        PopupMenu popup = new PopupMenu(this, anchor);//第二个参数是绑定的那个view
        //获取菜单填充器
        MenuInflater inflater = popup.getMenuInflater();
        //填充菜单
        inflater.inflate(resPopupMenuId, popup.getMenu());
        addMenu(popup.getMenu());
        //绑定菜单项的点击事件
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Popup clicks reuse the options-menu dispatch, so a popup item with one of the
                // MENU_ ids behaves exactly like the matching options item.
                return onOptionsItemSelected(item);
            }
        });
        //显示
        popup.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause are paired so the analytics helper sees each screen's visible
        // period under TAG.
        MyUMengUtils.onResume(this, TAG);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MyUMengUtils.onPause(this, TAG);
    }

    @Override
    protected void onStop() {
        super.onStop();


    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy so no event is delivered to an activity that is being
        // torn down.
        EventBus.getDefault().unregister(this);

        MyHttpUtils.cancel(this);
        // After super, the activity is removed from AppMgr, matching the addActivity call in
        // onCreate.
        super.onDestroy();

        ((AppMgr) getApplication()).removeActivity(this);
    }
}
