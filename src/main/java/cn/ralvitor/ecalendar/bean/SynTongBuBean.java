package cn.ralvitor.ecalendar.bean;

/**
 * One record of the server's sync answer ("synced" list): its server id, transaction number,
 * action (A add, U update, D delete), type (NOTE, FESTIVAL, EVENT, TODO, ALERT, REC), category id,
 * content (JSON text) and action time. uuid names the local row it came from, or is empty.
 */
public class SynTongBuBean extends BaseBean {
	public String id = "";
	public long tx = 0;
	public String act = "";
	public String type = "";
	public String catId = "";
	public String content = "";
	public String actTime = "";
	public String uuid = "";
}
