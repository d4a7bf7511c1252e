// Stand-in for the client library of the cross-profile agent app, which is not available here.
package com.garrobex.hybridagentclient;

import android.content.Intent;

/**
 * Receives the result of an activity started in another profile through the agent.
 */
public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
