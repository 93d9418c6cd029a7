/*
 * Reads the password-info reply, command 0x09: capacity, password length and stored count come
 * from the first byte of KLV entries 1, 2 and 3, each of which must be present.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetPwdInfoResponse extends LockCommResponse {
	public static final short CMD_ID = 0x09;
	
	public int getReservedStoragePwdCount() {
		return readKlvByte(1);
	}
	
	public int getPerPwdLength(){
		return readKlvByte(2);
	}
	
	public int getCurrentAlreadyPwdCount(){
		return readKlvByte(3);
	}
	
	private int readKlvByte(int typeId) {
		KLV klv = this.mKLVList.get(typeId);
		return (int)klv.getValue()[0];
	}

	@Override
	public String getCmdName() {
		return "getPwdInfoResp";
	}

}
