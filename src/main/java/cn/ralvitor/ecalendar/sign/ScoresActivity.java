/*
 * Shows the user's credit total, read from the cached check-in state, and routes its three
 * buttons. The task and record buttons open their screens, and the exchange button hands off to
 * SignManager. The total is read again in onResume rather than once in onCreate, so it is
 * refreshed each time the screen comes back to the front.
 */
package cn.ralvitor.ecalendar.sign;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.weather.cool.R;

/**
 * 积分: the user's credits as the last check-in reported them, with the ways to earn them (the
 * check-in and tasks screen), their record and the exchange (SignManager.exchangeCredits).
 */
public class ScoresActivity extends EWrapper implements View.OnClickListener {
    private TextView creditsText;
    private Button taskButton, recordButton, exchangeButton;
    private SignManager signManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scores);
        enableBackButton(true);
        applyTheme((ViewGroup) findViewById(R.id.ll_root));
        creditsText = (TextView) findViewById(R.id.tv_sign_credits);
        taskButton = (Button) findViewById(R.id.btn_today_task);
        taskButton.setOnClickListener(this);
        recordButton = (Button) findViewById(R.id.btn_coins_record);
        recordButton.setOnClickListener(this);
        exchangeButton = (Button) findViewById(R.id.btn_credits_exchange);
        exchangeButton.setOnClickListener(this);
        // One SignManager, used by onResume for the cache and by the exchange button.
        signManager = SignManager.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the cache holds no check-in state that parses, the bean is null and the screen
        // shows 0 credits instead of failing.
        SignBean bean = SignBean.parse(signManager.getCache(SignBean.getBeanName(), ""));
        creditsText.setText(getString(R.string.sign_credits, bean == null ? 0 : bean.credits));
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by identity, using the views found in onCreate.
        if (v == taskButton) {
            startActivity(new Intent(this, TodayTaskActivity.class));
        } else if (v == recordButton) {
            startActivity(new Intent(this, CoinsRecordActivity.class));
        } else if (v == exchangeButton) {
            signManager.exchangeCredits();
        }
    }
}
