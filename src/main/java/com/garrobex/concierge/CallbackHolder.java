/*
 * Pairs a permission callback with a flag for whether a rationale should be shown; both are fixed
 * at construction.
 */
package com.garrobex.concierge;

class CallbackHolder {
    private PermissionCallback callback;
    private boolean showRationale;

    public CallbackHolder(PermissionCallback callback, boolean showRationale){
        this.callback = callback;
        this.showRationale = showRationale;
    }

    public PermissionCallback getCallback() {
        return callback;
    }

    public boolean isShowRationale() {
        return showRationale;
    }

}
