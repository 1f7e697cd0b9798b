/*
 * Plain holder for one birthday entry, with getters and setters and no serialization. A new entry
 * starts selected because isSelect defaults to true. Its string fields start empty rather than
 * null, although the setters accept null.
 */
package cn.ralvitor.ecalendar.bean;

public class BirthdayBean {
    private String birthday = "";
    private String name = "";
    private boolean isSelect = true;
    private int birthdayType = 0;
    private String phone = "";

    public String getBirthday() {
        return birthday;
    }

    public int getBirthdayType() {
        return birthdayType;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setBirthdayType(int birthdayType) {
        this.birthdayType = birthdayType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

}
