/*
 * Reads the IoT profile reply, command 0x32, whose result code is the first byte of KLV entry 1,
 * which must be present.
 */
package cn.jalsavel.lockprotocol;

public class LockCommSetProfileForIotResponse extends LockCommResponse {
	public static final short CMD_ID = 0x32;

	public byte getResultCode() {
		return readKlvBytes(1)[0];
	}

	private byte[] readKlvBytes(int typeId) {
		KLV klv = this.mKLVList.get(typeId);
		return klv.getValue();
	}

	@Override
	public String getCmdName() {
		return "setProfileForIoT";
	}

}
