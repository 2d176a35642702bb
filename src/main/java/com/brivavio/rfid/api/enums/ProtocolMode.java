/*
 * Each protocol constant overrides getValue with a numeric code and toString with a short label
 * such as "ISO6C" or "14443A". As a result, toString differs from name(), and code that needs the
 * constant name must call name().
 */
package com.brivavio.rfid.api.enums;

/**
 * 协议类型
 */
public enum ProtocolMode {
	PROTOCOL_ISO6C {
		@Override
		public int getValue() {
			return 0;
		}
		@Override
		public String toString() {
			return "ISO6C";
		}
	},
	PROTOCOL_ISO6B {
		@Override
		public int getValue() {
			return 1;
		}
		@Override
		public String toString() {
			return "ISO6B";
		}
	},
	PROTOCOL_ISO14443A {
		@Override
		public int getValue() {
			return 11;
		}
		@Override
		public String toString() {
			return "14443A";
		}
	},
	PROTOCOL_ISO14443B {
		@Override
		public int getValue() {
			return 12;
		}
		@Override
		public String toString() {
			return "14443B";
		}
	},
	PROTOCOL_ISO15693 {
		@Override
		public int getValue() {
			// Shares 0 with PROTOCOL_ISO6C, so a value of 0 alone does not identify the protocol.
			return 0;
		}
		@Override
		public String toString() {
			return "15693";
		}
	};
	
	public abstract int getValue();
}
