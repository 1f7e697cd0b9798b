/*
 * Wraps one int kind, starting at Values.DEFAULT; Values holds the int constants 0 through 3.
 */
package cn.ralvitor.ecalendar.model;

//类型
public class Kind {

    public static class Values {

        // 默认类型
        public static int DEFAULT = 0;

        public static int FIRST = 1;

        public static int SECOND = 2;

        public static int THIRD = 3;

    }

    // 当前状态
    public int kind = Values.DEFAULT;

    public Kind() {
        super();
    }

    public Kind(int kind) {
        super();
        this.kind = kind;
    }
}
