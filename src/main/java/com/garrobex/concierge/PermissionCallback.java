/*
 * Single-method callback that receives a DependencyResult, as the permission listener fragment
 * does.
 */
package com.garrobex.concierge;

public interface PermissionCallback {
    void onResult(DependencyResult result);
}
