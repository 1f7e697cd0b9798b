package cn.ralvitor.ecalendar.common.permission;

/**
 * 权限请求结果监听
 *
 */
public abstract class PermissionListener {

    /**
     * 权限请求结果
     *
     * @param grant true为回调权限授予成功<br />
     * false为回调权限授予失败
     */
    public void onResult(boolean grant) {

    }

    /**
     * 多个权限请求结果
     * @param permissions 请求权限结果列表
     */
    public void onResults(PermissionInfo... permissions) {

    }
}
