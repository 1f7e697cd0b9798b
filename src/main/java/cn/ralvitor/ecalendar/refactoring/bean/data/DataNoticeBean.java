/*
 * Notice payload with a people list and one place, both created non-null.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import java.util.ArrayList;

public class DataNoticeBean extends DataBaseBean{

    public ArrayList<PeopleItem> peoples = new ArrayList<>();
    public PlaceItem place = new PlaceItem();

}
