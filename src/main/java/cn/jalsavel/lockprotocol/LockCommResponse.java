/*
 * Generic reply whose command ID is set after construction through the package-private setCmdId;
 * until then, getCmdId returns zero.
 */
package cn.jalsavel.lockprotocol;

public class LockCommResponse extends LockCommBase {
	private short cmdId;
	
	LockCommResponse(){
		
	}
	
	void setCmdId(short cmdId){
		this.cmdId = cmdId;
	}

	@Override
	public short getCmdId() {
		return this.cmdId;
	}

	@Override
	public boolean needSessionToken() {
		return false;
	}

	@Override
	public String getCmdName() {
		return "CommonResp";
	}
}
