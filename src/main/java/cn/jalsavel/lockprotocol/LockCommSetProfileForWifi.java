/*
 * Builds the Wi-Fi profile command, 0x31, sent without a session token: the SSID goes in KLV entry
 * 1, the password in entry 2 and the sysKey byte in entry 3.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSetProfileForWifi extends LockCommBase {

	public LockCommSetProfileForWifi(String Ssid,String Pwd,byte sysKey) {
		this.mKLVList.add((byte) 1, Ssid);
		this.mKLVList.add((byte)2, Pwd);
		this.mKLVList.add((byte)3,sysKey);
	}

	@Override
	public short getCmdId() {
		return (short) 0x31;
	}

	@Override
	public boolean needSessionToken() {
		return false;
	}

	@Override
	public String getCmdName() {
		return "SetProfileForWifi";
	}
}
