// Stand-in for Paper's API: something that holds permissions.
package org.bukkit.permissions;

import java.util.Set;

public interface Permissible {
    boolean hasPermission(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
