package cn.ralvitor.ecalendar.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.GamesBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.weather.cool.R;

import jallalor.mobi.market.download.DownloadMarketService;

/**
 * The page of one game or app from the game centre (extra "AppsGamesData", a GamesBean as JSON):
 * its title, size, version and description, and a button that downloads it.
 */
public class AppsGamesDetailActivity extends EFragmentActivity implements OnClickListener {
	private GamesBean game = new GamesBean();
	private Button backButton, downloadButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apps_games_detail);
		game.stringToBean(getIntent().getStringExtra("AppsGamesData"));
		applyTheme((LinearLayout) findViewById(R.id.linearLayout_root));
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText(game.title);
		((TextView) findViewById(R.id.tv_size)).setText(game.size);
		((TextView) findViewById(R.id.tv_version)).setText(game.vername);
		((TextView) findViewById(R.id.tv_desc)).setText(TextUtils.isEmpty(game.details) ? game.desc : game.details);
		downloadButton = (Button) findViewById(R.id.btn_download);
		downloadButton.setOnClickListener(this);
		downloadButton.setEnabled(!TextUtils.isEmpty(game.actionUrl));
	}

	@Override
	public void onClick(View v) {
		if (v == backButton) {
			finish();
		} else if (v == downloadButton) {
			// As in the game list: the download starts only with a network.
			if (HttpManager.isNetworkConnected(this)) {
				DownloadMarketService.enqueueSizedTask(this, game.id, game.vername, game.title, game.actionUrl.trim());
			} else {
				CommonUtils.showToast(this, R.string.checknet);
			}
		}
	}
}
