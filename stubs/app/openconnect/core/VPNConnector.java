// Stand-in for the OpenConnect library's VPNConnector: binds OpenVpnService and hands each of its
// updates to onUpdate on the main thread.
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class VPNConnector {
    public OpenVpnService service;
    public final Stats newStats = new Stats();
    private final Context mContext;

    public static class Stats {
        public long txBytes, rxBytes;
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.mConnectors.add(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VPNConnector(Context context, boolean isActivity) {
        mContext = context;
        context.bindService(new Intent(context, OpenVpnService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void stopActiveDialog() {
        // the tunnel stand-in has no prompt to show
    }

    public void unbind() {
        if (service != null) {
            service.mConnectors.remove(this);
        }
        mContext.unbindService(mConnection);
    }
}
