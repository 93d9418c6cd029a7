package cn.jalsavel.lockprotocol;

import android.content.Context;

/**
 * Talks to a gateway over BLE the same way BleLockConnector talks to a lock (same service and
 * frames); gateway commands need no session token.
 */
public class GateWayConnector extends BleLockConnector {
    /**
     * Everything comes from BleLockConnector. Gateway commands report needSessionToken false, so
     * no token is fetched.
     */
    private GateWayConnector(Context context, String address) {
        super(context, address);
    }

    /** Makes the connector; it connects when the first command is sent. */
    public static GateWayConnector create(Context context, String mac) {
        return new GateWayConnector(context, mac);
    }
}
