package com.brivavio.rfid.api.structs;

import com.brivavio.rfid.api.enums.HFCardType;
import com.brivavio.rfid.api.util.BaseUtil;

/**
 * 卡的信息
 */
public class EPC {
	/**
	 * 数组中的uid
	 */
	public byte[] id = new byte[64];
	/**
	 * 数组中uid的长度
	 */
	public int len;
	/**
	 * 卡的类型
	 */
	public HFCardType type;
	/**
	 * 卡被扫描的 次数
	 */
	public int count = 1;

	/**
	 * 获取 id的 string值
	 */
	public String getId() {
		// Only the first len bytes of the 64-byte buffer form the id.
		return BaseUtil.getHexString(id, len);
	}

	/**
	 * Two EPCs are equal, and hash alike, when their hex ids match. Type and count are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		EPC o1 = (EPC) o;

		if (o1.getId().equals(this.getId())) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

}
