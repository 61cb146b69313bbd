/*
 * Feedback entry screen. It focuses the text field, opens the soft keyboard shortly after
 * creation, and on "完成" returns the trimmed text to its caller as the "response" extra with
 * RESULT_OK. The back image closes the screen without setting a result.
 */
package com.norbelia.boc.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norbelia.boc.R;
import com.norbelia.boc.util.MyUiUtils;

import java.util.Timer;
import java.util.TimerTask;

public class MemberResponseActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editText;
    private ImageView goBack;
    private TextView title;
    private TextView sy_finish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_response);
        goBack = findViewById(R.id.sy_goback_image);
        goBack.setOnClickListener(this);
        MyUiUtils.setupButtonTouchEffect(goBack,0,0xFFBA2622);
        title = findViewById(R.id.sy_top_title);
        title.setText("请填写反馈内容");
        editText = findViewById(R.id.responseedittext);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        // Focus is requested here so that the delayed showSoftInput call has a focused field to
        // attach the keyboard to.
        editText.requestFocus();
        // 延迟弹出软键盘
        Timer timer = new Timer();
        // Runs once, 498 ms after creation, on the Timer's own thread rather than the UI thread;
        // the timer is then cancelled so that its thread ends.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                // The short delay lets the window attach and take focus first; a showSoftInput
                // call made directly in onCreate usually has no visible effect.
                inputManager.showSoftInput(editText, 0);
                timer.cancel();
            }

        }, 498);
        sy_finish = findViewById(R.id.sy_finish);
        sy_finish.setText("完成");
        sy_finish.setOnClickListener(this);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so this screen shows no options menu entries.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sy_goback_image:
                // finish() without setResult delivers RESULT_CANCELED to the caller.
                finish();
                break;
            case R.id.sy_finish:
                String response = editText.getText().toString().trim();
                // Text that is empty after trimming, for example only spaces, shows a toast and
                // keeps the screen open.
                if(response.length()>0) {
                    // The intent only carries the result extra back to the caller; setResult does
                    // not start the named class.
                    Intent intent = new Intent(this, BrowserActivity.class);
                    intent.putExtra("response", response);
                    setResult(RESULT_OK, intent);
                    finish();
                }else {
                    Toast.makeText(this, "反馈内容不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }
}
