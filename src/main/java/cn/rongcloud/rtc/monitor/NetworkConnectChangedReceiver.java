/*
 * Listens for connectivity broadcasts, classifies the active network as WiFi or mobile and
 * forwards that state to the RTC pub/sub client. Nothing is forwarded while no network is
 * available and connected.
 */
package cn.rongcloud.rtc.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.rongcloud.rtc.media.NetState;
import cn.rongcloud.rtc.stream.RongRTCPubSubClient;
import cn.rongcloud.rtc.utils.FinLog;

import io.rong.common.RLog;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {

    private String TAG = "NetworkConnectChangedReceiver";

    /**
     * Keeps the last reported network type across broadcasts; it starts as NONE.
     */
    private NetState state;

    public NetworkConnectChangedReceiver() {
        this.state = NetState.NONE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null)
            return;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = null;
        try {
            RLog.d(TAG, "intent : " + intent.toString());
            // If this lookup throws, the exception is only logged and activeInfo stays null, so
            // the broadcast is treated as having no network.
            activeInfo = connectivityManager.getActiveNetworkInfo();
            RLog.d(TAG, "network : " + (activeInfo != null ? activeInfo.isAvailable() + " " + activeInfo.isConnected() : "null"));
        } catch (Exception e) {
            RLog.e(TAG, "getActiveNetworkInfo Exception", e);
        }
        boolean networkAvailable = activeInfo != null && activeInfo.isAvailable() && activeInfo.isConnected();
        // When the network drops, the stored state keeps its previous value and the client is not
        // told.
        if (!networkAvailable) {
            FinLog.i(TAG, "network unAvailable");
        } else {
            FinLog.i(TAG, "networkInfo = " + activeInfo);
            if (activeInfo == null) {
                state = NetState.NONE;
            } else if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                state = NetState.WIFI;
            } else if (activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                state = NetState.MOBILE;
            }
            // Sent on every broadcast that finds an available network, even when the state has not
            // changed.
            RongRTCPubSubClient.getInstance().onNetStateChanged(state);
        }

    }

}
