package com.garrobex.device;

import android.content.RestrictionsManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRestrictionsManager;

/**
 * The device's restrictions service: like a device, it answers an empty Bundle while no managed
 * configuration is set (Robolectric's own answers null). Named in robolectric.properties.
 */
@Implements(RestrictionsManager.class)
public class DeviceRestrictions extends ShadowRestrictionsManager {
    @Implementation
    @Override
    protected Bundle getApplicationRestrictions() {
        Bundle restrictions = super.getApplicationRestrictions();
        return restrictions != null ? restrictions : new Bundle();
    }
}
