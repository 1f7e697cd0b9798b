package cn.ralvitor.ecalendar.bean;

/**
 * One place of a map search: its name, address and coordinates.
 */
public class MapPoiBean {
	public String PoiName = "";
	public String poiAddress = "";
	public double lat = 0;
	public double lon = 0;

	@Override
	public String toString() {
		return "MapPoiBean{" + "PoiName='" + PoiName + '\'' + ", poiAddress='" + poiAddress + '\'' + ", lat=" + lat + ", lon=" + lon + '}';
	}
}
