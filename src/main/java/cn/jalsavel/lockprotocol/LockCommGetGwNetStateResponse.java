package cn.jalsavel.lockprotocol;

/**
 * A gateway's network state; a gateway advertises it (BLEAdGwData) as the enum's ordinal.
 */
public class LockCommGetGwNetStateResponse extends LockCommResponse {
    public enum WifiStatusEnum {
        /**
         * Order matters: the advertised byte is the ordinal, 0 to 3.
         */
        WIFI_NOT_SET, WIFI_CONNECT_FAIL, SERVER_CONNECT_FAIL, SERVER_CONNECT_SUCC
    }
}
