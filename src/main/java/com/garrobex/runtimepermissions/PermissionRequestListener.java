package com.garrobex.runtimepermissions;

/**
 * Receives the outcome of a {@link RuntimePermission} request passed to
 * {@link PermissionManager#request(RuntimePermission)}.
 */
public interface PermissionRequestListener {
    /**
     * All requested permissions are granted.
     */
    void onPermissionsGranted(RuntimePermission permission);

    /**
     * At least one required permission was not granted.
     *
     * @param deniedPermissions every item not granted, required and optional
     */
    void onRequiredPermissionsDenied(RuntimePermission permission, PermissionItem[] deniedPermissions);

    /**
     * Only optional permissions were not granted.
     *
     * @param deniedPermissions the optional items not granted
     */
    void onOptionalPermissionsDenied(RuntimePermission permission, PermissionItem[] deniedPermissions);
}
