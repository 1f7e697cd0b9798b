/*
 * Fragment activity base that loads a guide id (default -1) from its intent in onCreate. When the
 * preloadData extra is true, it also takes preloaded guide data from the static PreloadHolder
 * field. It releases that field in onDestroy only in that case, leaving it untouched otherwise.
 */
package cn.ralvitor.ecalendar.common;

import android.os.Bundle;

import cn.ralvitor.ecalendar.refactoring.gson.bean.RecordGuideNetBean;

/**
 * 从推广配置网络数据的自定义Activity基类
 */
public class EGuideDataFragmentActivity extends EFragmentActivity {

	/** 是否有预加载好的数据 */
	public boolean hasPreloadData = false;
	/** 推广配置的id */
	public int guideId = -1;
	/** 推广配置预加载的数据 */
	public RecordGuideNetBean.PreloadData guidePreloadData;

	/**
	 * Takes the shared PreloadHolder data only when the preloadData extra is set.
	 */
	public void loadGuideData() {
		guideId = getIntent().getIntExtra("guide_id", -1);
		hasPreloadData = getIntent().getBooleanExtra("preloadData", false);
		guidePreloadData = hasPreloadData ? PreloadHolder.preloadData : null;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadGuideData();
	}

	@Override
	protected void onDestroy() {
		// Only an instance that consumed the shared data nulls it, so other launches keep theirs.
		if (hasPreloadData) {
			PreloadHolder.preloadData = null;
		}
		super.onDestroy();
	}
}
