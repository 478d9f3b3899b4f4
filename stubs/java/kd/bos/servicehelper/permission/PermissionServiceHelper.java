// Stand-in of the host platform (kd.bos): permissions, answered from the grants held here (none by default).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    private static final List<Object[]> GRANTS = new ArrayList<>();

    /** Grants the user the permission item on the entity in the org. */
    public static synchronized void grant(long userId, long orgId, String entityId, String permItemId) {
        GRANTS.add(new Object[]{userId, orgId, entityId, permItemId});
    }

    public static synchronized void clearGrants() {
        GRANTS.clear();
    }

    public static synchronized int checkPermission(long userId, long orgId, String appId, String entityId, String permItemId) {
        return grantedOrgs(userId, entityId, permItemId).contains(orgId) ? 1 : 0;
    }

    public static synchronized HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        return new HasPermOrgResult(false, grantedOrgs(userId, entityId, permItemId));
    }

    private static List<Long> grantedOrgs(long userId, String entityId, String permItemId) {
        return GRANTS.stream().filter(g -> g[0].equals(userId) && g[2].equals(entityId) && g[3].equals(permItemId))
                .map(g -> (Long) g[1]).distinct().collect(Collectors.toList());
    }
}
