package cn.ralvitor.ecalendar.model;

/**
 * 基本数据结构
 */
public class ItemData {

    // 类型
    public int type = 0;

    // 文本
    public String text = "";

    /**
     * x, y and size stay 0 until setPosition sets all three together.
     */
    public int x;
    public int y;
    public int size;

    public ItemData(int type) {

        super();
        this.type = type;
    }

    /**
     * Unlike the one-argument constructor, this can leave text null.
     */
    public ItemData(int type, String text) {

        super();
        this.type = type;
        this.text = text;
    }

    /**
     * lineType of the record a notice event (type 0) is about; see setNoticeInfo.
     */
    public int lineType;

    /**
     * Describes the record a notice event (type 0) is about: x holds its flag (5 insert, 6 edit,
     * 7 delete), lineType its line type and size its sub_catid.
     */
    public void setNoticeInfo(int flag, int lineType, int subCatId) {
        this.x = flag;
        this.lineType = lineType;
        this.size = subCatId;
    }

    public void setPosition(int x, int y, int size) {

        this.x = x;
        this.y = y;
        this.size = size;
    }

}
