/*
 * Birthday-festival payload holding one person and an advances array, both non-null and empty by
 * default.
 */
package cn.ralvitor.ecalendar.refactoring.bean.data;

public class DataFestival4BirBean extends DataBaseBean{

    public PeopleItem peoples = new PeopleItem();

    public int[] advances = new int[0];

}
