// Stand-in for the platform's permission service: a user holds a permission item when the table of
// granted items (t_perm_userperm, see WfPermUtils) has it; the app and entity are not told apart.
package kd.bos.servicehelper.permission;

import kd.bos.workflow.engine.WfPermUtils;

public class PermissionServiceHelper {

    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        return WfPermUtils.hasPerm(userId, permItemId);
    }
}
