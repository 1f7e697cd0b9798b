/*
 * Holds one ad source: the SDK type string and the ad id to request.
 */
package cn.ralvitor.ecalendar.common.advert.item;

public class AdSource {
    public String sdkType;
    public String adId;

    public AdSource(String type, String id) {
        sdkType = type;
        adId = id;
    }
}
