/*
 * Minimal VpnService that gives its binder only to binds carrying VpnService.SERVICE_INTERFACE and
 * stops itself on revocation. Its binder handles LAST_CALL_TRANSACTION as revocation and also
 * fires the engine's broken-connection callback when one is set.
 */
package com.velrolor.ntls.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class OpenVpnService extends VpnService {
    
    @Override
    public IBinder onBind(Intent intent) {
        // A null intent or any other action gets a null binder.
        if (intent != null && VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
            return new VpnBinder();
        } 
        return null;
    }
    
    @Override
    public void onRevoke() {
        stopSelf();
    }
    
    private class VpnBinder extends Binder {
        
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Stops the service first, then notifies the engine callback only if one is
            // registered.
            if (code == IBinder.LAST_CALL_TRANSACTION) {
                onRevoke();
                if(SecurityEngineCaller.getInstance().ntlsBrokenCallback != null){
                    SecurityEngineCaller.getInstance().ntlsBrokenCallback.ntlsBrokenCallBack();
                }
                return true;
            }
            // Other codes return false without calling super, so they are reported as not handled.
            return false;
        }
        
    }
    
}
