/*
 * Holds one permission's name, grant result and rationale flag.
 */
package cn.ralvitor.ecalendar.common.permission;

public class PermissionInfo {
    public String name;
    public boolean granted;
    public boolean shouldShowRationale;
}
