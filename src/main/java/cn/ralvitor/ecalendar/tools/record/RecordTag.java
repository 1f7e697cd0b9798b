package cn.ralvitor.ecalendar.tools.record;

/**
 * 记录标签实体类。
 */
public class RecordTag {

    /** 标签级别 */
    public int level = 1;
    /** 标签种类 */
    public int kind = -1;
    /** 标签文本内容 */
    public String label = "";

    /**
     * 构造标签实例。
     *
     * @param kind  标签种类
     * @param level 标签级别
     * @param label 标签的显示文本
     */
    public RecordTag(int kind, int level, String label) {
        // This is the only constructor, so every field default is overwritten.
        this.kind = kind;
        this.label = label;
        this.level = level;
    }
}
