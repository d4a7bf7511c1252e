/*
 * Reacts to a cross-profile state change broadcast by resetting ProfileManager's cross-profile
 * state and then querying it again with the received context. Every other action is ignored.
 */
package com.garrobex.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ProfileUnifiedChangeReceiver extends BroadcastReceiver{
    
    @Override
    public void onReceive(Context context, Intent intent) {
       
        if (intent.getAction().equals("com.garrobex.hybridagent.CROSS_PROFILE_STATE_CHANGED") ) {
            Log.i("ProfilePolicy" , "Cross-profile state changed");
            /*
             * Reset state of the cross-profile APIs
             */
            try{
                // The state is reset first and then queried. The query's return value is
                // discarded.
                ProfileManager.resetCrossProfileState();
                ProfileManager.isCrossProfileEnabled(context);
            } catch (Exception e){
                Log.w("ProfilePolicy", "onReceive: can't communicate with profile manager, signature mismatch? Caused by "+e.getMessage());
            }
        }
    }
}
