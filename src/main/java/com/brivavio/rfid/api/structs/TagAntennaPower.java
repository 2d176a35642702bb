package com.brivavio.rfid.api.structs;

/**
 * 设置天线读写数据时的功率
 */
public class TagAntennaPower {
	
	/**
	 * 天线的序号
	 */
	int nAntennaNo;
	
	/**
	 * 读的时候的天线功率
	 */
	int nReadPower;
	
	/**
	 * 写的时候的天线功率
	 */
	int nWritePower;

}
