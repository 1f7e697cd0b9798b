package cn.ralvitor.ecalendar.sign;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;

import cn.ralvitor.ecalendar.MainActivity;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

public abstract class EWrapper extends EFragmentActivity {
    public void enableBackButton(boolean visible) {
        // With false nothing is attached; the button is not hidden here.
        if (visible) {
            findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    closeActivity();
                }
            });
        }
    }

    @Override
    protected void onBeforeFinish() {
        super.onBeforeFinish();
        Uri data = getIntent().getData();
        // Checks the raw link text, so only data starting with exactly this prefix qualifies.
        if (data != null && data.toString().startsWith("zhwnl://")) {
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {  //拦截掉返回键
            closeActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
