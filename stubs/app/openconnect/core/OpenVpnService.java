// Stand-in for the OpenConnect library's VPN service. The tunnel is a device and is not rebuilt:
// the service keeps the state (6 disconnected, 5 connected with a profile) and tells its bound connectors.
package app.openconnect.core;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.VpnProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OpenVpnService extends VpnService {
    public VpnProfile profile;
    private int mConnectionState = 6;
    final List<VPNConnector> mConnectors = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile started = ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (started != null) {
            profile = started;
            setConnectionState(5);
        }
        return START_NOT_STICKY;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    public void stopVPN() {
        profile = null;
        setConnectionState(6);
    }

    private void setConnectionState(int state) {
        mConnectionState = state;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VPNConnector conn : mConnectors) {
                    conn.onUpdate(OpenVpnService.this);
                }
            }
        });
    }

    public void startActiveDialog(Activity activity) {
        // the tunnel stand-in has no prompt to show
    }

    public static String humanReadableByteCount(long count, boolean bitsPerSecond) {
        double value = bitsPerSecond ? count * 8 : count;
        int unit = bitsPerSecond ? 1000 : 1024;
        int exp = 0;
        while (value >= unit && exp < 4) {
            value /= unit;
            exp++;
        }
        String prefix = exp == 0 ? "" : String.valueOf("kMGT".charAt(exp - 1));
        return String.format(Locale.US, exp == 0 ? "%.0f %s" : "%.1f %s", value,
                prefix + (bitsPerSecond ? "bit/s" : "B"));
    }
}
