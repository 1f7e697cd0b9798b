/*
 * Festival payload holding lists of people and places and an int advances array, all created empty
 * rather than null.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

import java.util.ArrayList;

public class DataFestivalBean extends DataBaseBean{
    public ArrayList<PeopleItem> peoples = new ArrayList<>();
    public ArrayList<PlaceItem> place = new ArrayList<>();
    public int[] advances = new int[0];

}
