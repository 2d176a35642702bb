/*
 * Declares the application-level reader contract: opening and closing the reader, reading its
 * versions, choosing protocol mode and power, polling tags once or continuously and fetching the
 * collected IDs, block-addressed tag reads and writes, ISO 14443A select, key validation and block
 * access, and value-block purse operations. Most operations that act on the reader or a tag report
 * success as a boolean, and RfidAPI implements them by delegating to Rfid_M102.
 */
package com.brivavio.rfid.api;

import com.brivavio.rfid.api.enums.HFKeySelect;
import com.brivavio.rfid.api.enums.ProtocolMode;
import com.brivavio.rfid.api.structs.EPC;

import java.util.List;

public interface IRfidAPI {	

	boolean rfidOpen();

	boolean rfidClose();

	String rfidGetHardwareVersion();

	String rfidGetFirmwareVersion();

	String rfidGetVersion();

	boolean rfidSetMode(ProtocolMode nMode);

	ProtocolMode rfidGetMode();

	boolean rfidSetPower(int dwReadPower, int dwWritePower);

	boolean rfidGetPower(int pdwReadPower, int pdwWritePower);

	void rfidSetInventoryInterval(short interval);

	int rfidGetInventoryInterval();

	boolean rfidInventoryOnce(EPC epc, int dwTimeout);

	void rfidInventoryStart();

	void rfidInventoryStop();

	int rfidGetTagIDCount();

	List<EPC> rfidGetTagIDs();

	/**
	 * In RfidAPI, ISO15693 mode treats dwOffset and dwLen as byte counts and copies only the dwLen
	 * requested bytes into pDataBuffer from index 0; other modes pass every argument unchanged to
	 * the device.
	 */
	boolean rfidReadTagData(EPC pEpc, byte[] pAccessPassword, int dwBlock, int dwOffset, int dwLen, byte[] pDataBuffer);

	boolean rfidWriteTagData(EPC pEpc, byte[] pAccessPassword, int dwBlock, int dwOffset, int dwLen, byte[] pDataBuffer);

	boolean rfidLockTag();

	boolean rfidKillTag();
	
	boolean rfidDownloadFirmware();
	
	boolean rfidIOControl();

	boolean rfid14443ASelect(EPC epc);

	boolean rfid14443AValidate(int dwBlock, HFKeySelect nKeySelect, byte[] pAccessPassword);

	boolean rfid14443AReadTagData(int dwBlock, byte[] pDataBuffer);

	boolean rfid14443AWriteTagData(int dwBlock, byte[] pDataBuffer);

	boolean sendCommand();

	boolean rfidPSAMCMD();

	boolean rfidPSAMReset();

	boolean rfidPSAMBaud();

	boolean rfidInitValue(EPC epc, int Keymod, byte[] pAccessPassword, int dwBlock, int value);

	boolean rfidReadValue(EPC epc, int Keymod, byte[] pAccessPassword, int dwBlock, int[] out);

	boolean rfidAddValue(EPC epc, int Keymod, byte[] pAccessPassword, int dwBlock, int value);

	boolean rfidSubtractValue(EPC epc, int Keymod, byte[] pAccessPassword, int dwBlock, int value);

	boolean rfidBackupValue(EPC epc, int Keymod, byte[] pAccessPassword, int dwBlock, int dwBackupBlock);
}
