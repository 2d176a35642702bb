/*
 * Lists the two card manufacturers, NXP and TI, as enum constants.
 */
package com.brivavio.rfid.api.enums;

/**
 * 卡生产厂商
 */
public enum HFCardManufacturer {
	Card_NXP,
	Card_TI
}
