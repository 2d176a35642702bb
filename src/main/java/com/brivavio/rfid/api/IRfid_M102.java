/*
 * Declares the device-level operations that RfidAPI forwards to: version and mode queries,
 * per-protocol power and antenna settings, inventory control, generic and protocol-specific tag
 * reads and writes for ISO 14443A (including Ultralight) and ISO 15693, lock and kill, raw command
 * and APDU exchange, PSAM reset and baud, and purse-value operations. Most results are booleans,
 * with data passed through caller-supplied arrays and EPC or TagAntennaPower objects.
 */
package com.brivavio.rfid.api;

import com.brivavio.rfid.api.enums.HFCardManufacturer;
import com.brivavio.rfid.api.enums.HFKeySelect;
import com.brivavio.rfid.api.enums.ProtocolMode;
import com.brivavio.rfid.api.structs.EPC;
import com.brivavio.rfid.api.structs.TagAntennaPower;

import java.util.List;

public interface IRfid_M102 {
	String		GetHardwareVersion();

	String		GetFirmwareVersion();

	boolean		SetMode(ProtocolMode nMode);

	ProtocolMode GetMode();

	/**
	 * RfidAPI.rfidSetPower passes 0 for both nProtocol and dwCount.
	 */
	boolean		SetPower(int nProtocol, int dwCount, int dwReadPower, int dwWritePower);

	boolean		GetPower(int nProtocol, TagAntennaPower pPowers, int dwCount);

	/**
	 * RfidAPI.rfidSetMode calls SetAntenna(0), then SetMode, then SetAntenna(1), and repeats the
	 * whole sequence when any step returns false.
	 */
	boolean		SetAntenna(int nAntenna);

	boolean		GetAntenna(int nAntenna);

	void		SetInventoryInterval(int dwMillseconds);

	int			GetInventoryInterval();

	void		SetCardManufacturer(HFCardManufacturer manufactuer);

	HFCardManufacturer	GetCardManufacturer();

	boolean		InventoryOnce(EPC epc, int dwTimeout);

	void		InventoryStart();

	void		InventoryStop();

	int			GetTagIDCount();

	List<EPC>	GetTagIDs();

	/**
	 * In ISO15693 mode RfidAPI calls this method, not ReadTagData_15693, with dwOffset and dwLen
	 * counted in 4-byte blocks, at most 15 blocks per call, into a 256-byte buffer; WriteTagData
	 * is given one block at a time in the same way.
	 */
	boolean		ReadTagData(EPC pEpc, byte[] btAccessPassword, int dwBlock, int dwOffset, int dwLen, byte[] pDataBuffer);

	boolean		WriteTagData(EPC pEpc, byte[] btAccessPassword, int dwBlock, int dwOffset, int dwLen, byte[] pDataBuffer);

	boolean		LockTag(byte btSelect, byte[] btPassword, int nLockType);

	boolean		KillTag(byte btKillBank, byte btLockBit);

	boolean		InventoryType_14443A(EPC epc, int dwTimeout);
    
	boolean		InventoryCard_14443A(EPC epc, int dwTimeout);

	/**
	 * RfidAPI.rfid14443ASelect calls Select_14443A_Ultralight instead when epc.type is
	 * Card_UltraLight.
	 */
	boolean		Select_14443A(EPC epc);

	boolean		Select_14443A_Ultralight(EPC epc);

	boolean		Validate_14443A(int dwBlock, HFKeySelect nKeySelect, byte[] pAccessPassword);

	boolean		ReadTagData_14443A(int dwBlock, byte[] pDataBuffer);

	boolean		WriteTagData_14443A(int dwBlock, byte[] pDataBuffer);

	boolean		WriteTagData_14443A_Ultralight(int dwBlock, byte[] pDataBuffer);

	boolean		Inventory_15693(EPC epc, int dwTimeout);

	boolean		ReadTagData_15693(EPC pEpc, byte[] btAccessPassword, int dwBlock, int dwOffset, int dwLen, byte[] pDataBuffer);

	boolean		WriteTagData_15693(EPC pEpc, byte[] btAccessPassword, int dwBlock, int dwOffset, int dwLen, byte[] pDataBuffer);

	boolean		SendCmdAndRecvResponse(byte btCMD, int dwCmdLen, byte btFlag, int dwRecvMaxLen, int dwFlags, int dwTimeout);

	boolean		SendAPDU(byte[] pCmd, int dwCmdLen, byte[] pOut, int pdwWordOut);

	boolean		PSAM_Reset(byte[] pOut, int dwWordOut);

	boolean		PSAM_Baud(int psamBaud);

	boolean 	InitValue(EPC epc,int nKeyMod, byte[] pAccessPassword, int dwBlock, int nPurseValue);
	 
	boolean 	ReadValue(EPC epc,int nKeyMod, byte[] pAccessPassword, int dwBlock, int[] nPurseValue);

	boolean		AddValue(EPC epc,int nKeyMod, byte[] pAccessPassword, int dwBlock, int nAddValue);

	boolean		SubtractValue(EPC epc,int nKeyMod, byte[] pAccessPassword, int dwBlock, int nSubValue);

	boolean 	BackupValue(EPC epc,int nKeyMod, byte[] pAccessPassword, int dwBlock, int dwBackupBlock);
	
}
