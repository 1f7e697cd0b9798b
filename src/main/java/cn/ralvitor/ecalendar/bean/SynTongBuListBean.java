/*
 * Holds one sync batch: a result code and its text, a leftNum count, the SynTongBuBean list, and
 * optional error and category lists.
 */
package cn.ralvitor.ecalendar.bean;

import java.util.ArrayList;

import org.json.JSONObject;

public class SynTongBuListBean extends BaseBean {
	public String resultCode = "";
	public String resultDes = "";
	public int leftNum = 0;
	public ArrayList<SynTongBuBean> list = new ArrayList<SynTongBuBean>();
	public ArrayList<SynTongErrorBean> errorList = null;
	public ArrayList<SynCategoryBean> categoryListFull = null;
	public JSONObject payload;

	/**
	 * Returns the largest tx in list, or 0 when the list is empty or no tx is above 0.
	 */
	public long getTheMaxSynTx() {
		long nMaxSynTx = 0;
		for (SynTongBuBean bean : list) {
			if (bean.tx > nMaxSynTx) {
				nMaxSynTx = bean.tx;
			}
		}
		return nMaxSynTx;
	}
	
	/**
	 * Returns the smallest non-zero tx, skipping zeros. For example, tx values 0, 30 and 12 give
	 * 12, and an empty list gives 0.
	 */
	public long getTheMinSynTx() {
		long nMinSynTx = 0;
		for (SynTongBuBean bean : list) {
			if (bean.tx != 0 && (nMinSynTx == 0 || bean.tx < nMinSynTx)) {
				nMinSynTx = bean.tx;
			}
		}
		return nMinSynTx;
	}
	
}
