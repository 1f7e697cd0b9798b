// Stand-in for the Peacock ad SDK's event record (the maker's own library, not served by any registry).
package cn.psea.sdk;

public class ADEventBean {
    public String e;
    public long time;
    public long c_id;
    public int md;
    public int rid;
    public String pos = "";
    public String args = "";
    public String c_m = "";
    public String tongji_url = "";
    public int tongji_type;
    public int store_type;

    public ADEventBean(String e, long time, long c_id, int md, int rid) {
        this.e = e;
        this.time = time;
        this.c_id = c_id;
        this.md = md;
        this.rid = rid;
    }
}
