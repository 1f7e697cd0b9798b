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

    public void setPosition(int x, int y, int size) {

        this.x = x;
        this.y = y;
        this.size = size;
    }

}
