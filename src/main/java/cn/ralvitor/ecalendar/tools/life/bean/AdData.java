package cn.ralvitor.ecalendar.tools.life.bean;
public class AdData {
    /** How many times the feed has shown this ad; AdExposureTracker serves it again while under 2. */
    public int showCount;
}
