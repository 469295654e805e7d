/*
 * Responds to InstanceID token refresh callbacks by starting MoEPushWorker with the
 * MOE_REG_REFRESH action, and does no token work here.
 */
package com.moengage.receiver;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.moengage.core.Logger;
import com.moengage.pushbase.push.MoEPushWorker;

public class MoEInstanceIDListener extends InstanceIDListenerService {

    public MoEInstanceIDListener() {
    }

    /**
     * Token refresh method
     */
    @Override
    public void onTokenRefresh() {
        Logger.v("MoEInstanceIDListener inside onTokenRefresh");
        Intent tokenRefreshIntent = new Intent(getApplicationContext(), MoEPushWorker.class);
        tokenRefreshIntent.setAction("MOE_REG_REFRESH");
        startService(tokenRefreshIntent);
    }
}
