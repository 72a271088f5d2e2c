/*
 * A non-blocking flag lock: lock returns true only for the caller that turns it from free to held,
 * false otherwise, and unlock frees it whoever calls it.
 */
package jp.co.valvilio.appmarket.common.java;

public class LockObject {
	
	private boolean mIsLocked = false;
	
	/** ロック確認 */
	public boolean isLocked(){
		synchronized(this){
			return mIsLocked;
		}
	}
	
	/** ロック実行 */
	public boolean lock(){
		synchronized(this){
			if(mIsLocked){
				return false;
			}
			mIsLocked = true;
			return true;
		}
	}
	
	/** アンロック実行 */
	public void unlock(){
		synchronized(this){
			mIsLocked = false;
		}
	}
	
}
