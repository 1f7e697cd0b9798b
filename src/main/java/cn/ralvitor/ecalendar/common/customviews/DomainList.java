/*
 * Holds a fixed public array of eight domain name strings, which any code can read or replace.
 */
package cn.ralvitor.ecalendar.common.customviews;

public class DomainList {
	public static String[] domains = {"vendor-a.example","vendor-b.example","vendor-c.example","vendor-d.example","vendor-e.example","vendor-f.example","vendor-g.example","vendor-h.example"};
}
