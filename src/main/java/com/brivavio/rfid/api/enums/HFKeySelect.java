/*
 * Each constant overrides getValue, returning 0x60 for KeySelectA and 0x61 for KeySelectB.
 */
package com.brivavio.rfid.api.enums;

/**
 * 密码类型
 */
public enum HFKeySelect {
	KeySelectA {
		@Override
		public int getValue() {
			return 0x60;
		}
	},
	KeySelectB {
		@Override
		public int getValue() {
			return 0x61;
		}
	};
	
	public abstract int getValue();
}
