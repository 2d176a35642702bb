package com.brivavio.rfid.api.enums;

/**
 * 卡类型
 */
public enum HFCardType {
	/** S50(1K) mifare 卡 */
	Card_M1_S50,
	/** S70(4K) mifare 卡 */
	Card_M1_S70,
	/**
	 * These constants carry no fixed code either, so only their names and order identify them.
	 */
	Card_UltraLight,
	Card_DesFire,
	Card_MifarePro,
	Card_I_CODE_SL2,
	Card_Unknown
}
