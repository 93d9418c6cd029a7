/*
 * Builds the IoT profile command, 0x32, which places the key string in KLV entry 1 and the UUID
 * string in entry 2.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSetProfileForIoT extends LockCommBase {

	public LockCommSetProfileForIoT(String key, String uuid) {
		this.mKLVList.add((byte) 1, key);
		this.mKLVList.add((byte) 2, uuid);
	}

	@Override
	public short getCmdId() {
		return (short) 0x32;
	}

	@Override
	public boolean needSessionToken() {
		return false;
	}

	@Override
	public String getCmdName() {
		return "SetProfileForIoT";
	}
}
