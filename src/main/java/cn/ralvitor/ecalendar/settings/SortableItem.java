/*
 * Orders items by name, ignoring case, and places every item of type 6 before items of any other
 * type.
 */
package cn.ralvitor.ecalendar.settings;

public class SortableItem implements Comparable{
    public String name;
    public String secondaryName;
    public String summary;
    public int compareName(SortableItem another) {
        // Type 6 against any other type returns -1 or 1 without reading names; when neither item
        // is type 6, this item's name must not be null.
        if (type != 6 && another.type != 6) {
            if (name == null) throw new IllegalArgumentException();
        }else {
            if (type == 6 && another.type == 6) {
            }else {
                if (type == 6) {
                    return -1;
                }else {
                    return 1;
                }
            }
        }
        return name.toLowerCase().compareTo(another.name.toLowerCase());
    }
    @Override
    public int compareTo(Object another) {
        // The cast throws ClassCastException for any argument that is not a SortableItem.
        return (this.compareName((SortableItem)another));
    }
    public int type;
    public SortableItem(){
        name = "";
        secondaryName = "";
        summary = "";
        type = 0;
    }
}
