/*
 * Adapts IRfidAPI onto an Rfid_M102 kept in a static field, so the device built by the latest
 * constructor call serves every instance. Most methods forward directly, while mode changes,
 * single inventories and tag reads and writes repeat a failed device call up to RETRY_TIMES times.
 * In ISO15693 mode, byte-addressed reads and writes become 4-byte-block requests split into
 * chunks, and writes put back the existing bytes that share the range's first and last blocks.
 */
package com.brivavio.rfid.api;

import android.content.Context;

import com.brivavio.rfid.api.enums.HFCardType;
import com.brivavio.rfid.api.enums.HFKeySelect;
import com.brivavio.rfid.api.enums.ProtocolMode;
import com.brivavio.rfid.api.structs.EPC;
import com.brivavio.rfid.api.structs.TagAntennaPower;
import com.brivavio.rfid.api.util.BaseUtil;

import java.util.List;

public class RfidAPI implements IRfidAPI {
	private static Rfid_M102 mDevice;

	/**
	 * Attempts per device call in each retry loop; a call fails only after three false results in
	 * a row.
	 */
	private static final int RETRY_TIMES = 3;
	/**
	 * Most blocks per ISO15693 read command: 15 blocks, 60 bytes, which fits in MAX_PACKET_LEN.
	 */
	private static final int READ_LIMIT = 15;
	private static final int WRITE_LIMIT = 1;
	private static final int MAX_PACKET_LEN = 256;

	int			m_dwWordsPerRead = READ_LIMIT;
	int			m_dwWordsPerWrite = WRITE_LIMIT;
	int			g_dwCmdTimeout = 500;
	String		m_szVersion = null;
	
	public RfidAPI(Context context){
		mDevice = new Rfid_M102(context);
	}
	
	public boolean isContinued(){
		return mDevice.isContinued();
	}

	@Override
	public boolean rfidOpen() {
		return mDevice.open();
	}

	@Override
	public boolean rfidClose() {
		return mDevice.close();
	}

	@Override
	public String rfidGetHardwareVersion() {
		return mDevice.GetHardwareVersion();   
	}

	@Override
	public String rfidGetFirmwareVersion() {
		return mDevice.GetFirmwareVersion();   
	}

	@Override
	public String rfidGetVersion() {
		String sHW = mDevice.GetHardwareVersion();
		String sFW = mDevice.GetFirmwareVersion();
		return "H3 HW:"+sHW+" FW:"+sFW;
	}

	@Override
	public boolean rfidSetMode(ProtocolMode nMode) {
		// Each attempt runs SetAntenna(0), SetMode and SetAntenna(1) in that order; && stops at
		// the first false step, and the next attempt starts over from SetAntenna(0).
		for (int nIdx=0; nIdx < RETRY_TIMES; nIdx++)	{
			if (mDevice.SetAntenna(0)
					&&mDevice.SetMode(nMode)
						&&mDevice.SetAntenna(1))	{	
				return true;
			}  
		}
		return false;
	}

	@Override
	public ProtocolMode rfidGetMode() {
		return mDevice.GetMode();  
	}

	@Override
	public boolean rfidSetPower(int dwReadPower, int dwWritePower) {
		return mDevice.SetPower(0, 0, dwReadPower, dwWritePower);  
	}

	@Override
	public boolean rfidGetPower(int pdwReadPower, int pdwWritePower) { 
		int dwCount = 1;
		int dwStatus = 0;
		TagAntennaPower pPowers = new TagAntennaPower();

		return mDevice.GetPower(dwStatus, pPowers, dwCount);
	}

	@Override
	public void rfidSetInventoryInterval(short interval) {
		mDevice.SetInventoryInterval(interval);
	}

	@Override
	public int rfidGetInventoryInterval(){ 
		return mDevice.GetInventoryInterval();
	}

	@Override
	public boolean rfidInventoryOnce(EPC epc, int dwTimeout)
	{
		for (int nIdx=0; nIdx < RETRY_TIMES; nIdx++){ 
			if (mDevice.InventoryOnce(epc, dwTimeout)){ 
				return true;
			}
		}
		return false;
	}

	@Override
	public void rfidInventoryStart() 
	{
		mDevice.InventoryStart();
	}

	@Override
	public void rfidInventoryStop() 
	{
		mDevice.InventoryStop();
	}

	@Override
	public int rfidGetTagIDCount() 
	{
		return mDevice.GetTagIDCount();
	}

	@Override
	public List<EPC> rfidGetTagIDs() 
	{
		return mDevice.GetTagIDs();
	}

	@Override
	public boolean rfidReadTagData(EPC pEpc, byte[] pAccessPassword, int dwBlock, int dwOffset, int dwLen,
			byte[] pDataBuffer) {
		ProtocolMode nMode = mDevice.GetMode();

		// Outside ISO15693 this loop returns true on a success or false after the third failure,
		// so the block code below runs only in ISO15693 mode.
		if (nMode != ProtocolMode.PROTOCOL_ISO15693)	{
			for (int nIdx=0; nIdx < RETRY_TIMES; nIdx++)	{
				if (mDevice.ReadTagData(pEpc, pAccessPassword, dwBlock, dwOffset, dwLen, pDataBuffer)){
					return true;
				} else if (nIdx == RETRY_TIMES-1)	{
					return false;
				}
			}
		}
		// ISO15693 tags are read in whole 4-byte blocks; unaligned head and tail bytes are cut off
		int dwBlockSize = 4;
		// Example: dwOffset 6, dwLen 7 gives 2 head bytes (4 and 5) and 3 trail bytes (13 to 15),
		// since (7+2)%4 is 1 and 4-1 is 3.
		int dwHeadBytes = (dwOffset % dwBlockSize); 
		int dwTrailBytes = (dwLen + dwHeadBytes) % dwBlockSize;
		if (dwTrailBytes != 0)
			dwTrailBytes = dwBlockSize - dwTrailBytes;

		// For the same example the range starts at block 1 and spans (7+3+2)/4 = 3 blocks,
		// covering bytes 4 to 15.
		int dwActualOffset = dwOffset / dwBlockSize;
		int dwActualLen = (dwLen + dwBlockSize - 1 + (dwOffset % dwBlockSize)) / dwBlockSize;
		int dwRead;
		int dwIndex = 0;


		while(dwActualLen > 0)	{	    
			// Subtracting the chunk size before the read lets dwActualLen == 0 mark the last chunk
			// in the copy below.
			dwRead = (dwActualLen > m_dwWordsPerRead ? m_dwWordsPerRead : dwActualLen);
			dwActualLen -= dwRead;
			byte[] data = new byte[MAX_PACKET_LEN];
			for (int i=0; i< RETRY_TIMES; i++)	{

				// Offset and length are counted in blocks here, not bytes.
				if (mDevice.ReadTagData(pEpc, pAccessPassword, dwBlock,
						dwActualOffset, dwRead, data))	{
					break;
				} else if(i == RETRY_TIMES-1)	{
					return false;  
				}
			}

			// First chunk: skip the head bytes and, when it is also the last chunk, drop the trail
			// bytes; for the example, 12-2-3 = 7 bytes land at pDataBuffer[0], and dwIndex records
			// how many bytes are already copied.
			if (dwActualOffset == (dwOffset / dwBlockSize))	{
				BaseUtil.memcpy(pDataBuffer, 0, data, dwHeadBytes,
						dwRead * dwBlockSize - dwHeadBytes - ((dwActualLen==0)?dwTrailBytes:0));
				dwIndex = dwRead * dwBlockSize - dwHeadBytes - ((dwActualLen==0)?dwTrailBytes:0);
			} else if(dwActualLen == 0)	{
				BaseUtil.memcpy(pDataBuffer, dwIndex, data, 0, dwRead * dwBlockSize - dwTrailBytes);
				dwIndex += dwRead * dwBlockSize - dwTrailBytes;
			} else	{
				BaseUtil.memcpy(pDataBuffer, dwIndex, data, 0, dwRead * dwBlockSize);
				dwIndex += dwRead * dwBlockSize;
			}
			dwActualOffset += dwRead;
		} 
		return true; 
	}

	@Override
	public boolean rfidWriteTagData(EPC pEpc, byte[] pAccessPassword, int dwBlock, int dwOffset, int dwLen,
			byte[] pDataBuffer) {
		ProtocolMode nMode = rfidGetMode();
		if (nMode != ProtocolMode.PROTOCOL_ISO15693) {

			for (int i=0; i< RETRY_TIMES; i++) {
					 
						if (mDevice.WriteTagData(pEpc, pAccessPassword, dwBlock,
										dwOffset, dwLen, pDataBuffer)) {
								break;
					} else
						if (i == RETRY_TIMES - 1) {
								return false;
					}
			}
			return true;
		}
		// ISO15693 tags are written in whole 4-byte blocks; the existing head and tail bytes are read first and kept
		final int c_dwBlockSize = 4;
		int dwHeadBytes = (dwOffset % c_dwBlockSize);
		int dwTrailBytes = (dwLen + dwHeadBytes) % c_dwBlockSize;
		if (dwTrailBytes != 0) dwTrailBytes = c_dwBlockSize - dwTrailBytes;

		// Head bytes first, then the trail bytes at btReserved[dwHeadBytes]
		byte[] btReserved = new byte[c_dwBlockSize * 2];

		// Reads the bytes before dwOffset in its block into btReserved; for dwOffset 6 these are
		// bytes 4 and 5. The mode is unchanged, so this call takes the ISO15693 path of
		// rfidReadTagData.
		if (dwHeadBytes > 0) {
			if (!rfidReadTagData(pEpc, pAccessPassword, dwBlock, 
									dwOffset - dwHeadBytes, dwHeadBytes, btReserved)) {
					return false;
					}
		}
		// Reads the bytes after the range in its last block; for dwOffset 6, dwLen 7 these are
		// bytes 13 to 15. A failed read returns false before anything is written.
		if (dwTrailBytes > 0) {
			byte[] btTrail = new byte[c_dwBlockSize];
			if (!rfidReadTagData(pEpc, pAccessPassword, dwBlock, 
							dwOffset + dwLen, dwTrailBytes, btTrail)) {
					return false;
			}
			BaseUtil.memcpy(btReserved, dwHeadBytes, btTrail, 0, dwTrailBytes);
		}

		int dwActualOffset = dwOffset / c_dwBlockSize;
		int dwActualLen = (dwLen + c_dwBlockSize - 1 +(dwOffset % c_dwBlockSize)) / c_dwBlockSize;
		int dwWord;
		int dwIndex = 0;

		while (dwActualLen > 0) {
			// With m_dwWordsPerWrite at 1, each pass builds and writes a single block.
			dwWord = dwActualLen > m_dwWordsPerWrite ? m_dwWordsPerWrite : dwActualLen;
			dwActualLen -= dwWord;
			byte[] data = new byte[MAX_PACKET_LEN];

			// First block: saved head bytes, then caller bytes, and, when it is also the last
			// block, saved trail bytes at its end; for dwOffset 5, dwLen 2 the one block holds
			// saved byte 4, two new bytes, then saved byte 7.
			if (dwActualOffset == (dwOffset / c_dwBlockSize)) {
				if (dwHeadBytes > 0){
					BaseUtil.memcpy(data, btReserved, dwHeadBytes);
					}
				BaseUtil.memcpy(data, dwHeadBytes, pDataBuffer, 0,
						dwWord * c_dwBlockSize - dwHeadBytes - ((dwActualLen == 0) ? dwTrailBytes : 0));
				dwIndex = dwWord * c_dwBlockSize - dwHeadBytes - ((dwActualLen == 0) ? dwTrailBytes : 0); 
				if ((dwActualLen == 0) && (dwTrailBytes > 0)){ 
					BaseUtil.memcpy(data, dwWord * c_dwBlockSize - dwTrailBytes, 
										btReserved, dwHeadBytes, dwTrailBytes);
					}
			} else if(dwActualLen == 0){
				BaseUtil.memcpy(data, 0, pDataBuffer, dwIndex, dwWord * c_dwBlockSize - dwTrailBytes);
				dwIndex += dwWord * c_dwBlockSize - dwTrailBytes;
				if (dwTrailBytes > 0) {
					BaseUtil.memcpy(data, dwWord * c_dwBlockSize - dwTrailBytes, 
										btReserved, dwHeadBytes, dwTrailBytes);}
			}else 
			{
				BaseUtil.memcpy(data, 0, pDataBuffer, dwIndex, dwWord * c_dwBlockSize);
				dwIndex += dwWord * c_dwBlockSize;
			}

			// A final failure returns false, and blocks written in earlier passes stay written.
			for (int i=0; i< RETRY_TIMES; i++) {
					if (mDevice.WriteTagData(pEpc, pAccessPassword, dwBlock, dwActualOffset, 
													dwWord, data)) {
								break;
					} else
						if (i == RETRY_TIMES - 1 ) { 
								return false;}
			}
			dwActualOffset += dwWord;
		} 
		return true;
	}

	@Override
	public boolean rfidLockTag() {

		return false;
	}

	@Override
	public boolean rfidKillTag() {

		return false;
	}

	@Override
	public boolean rfidDownloadFirmware() {

		return false;
	}

	@Override
	public boolean rfidIOControl() {

		return false;
	}

	@Override
	public boolean rfid14443ASelect(EPC epc) {
		// epc must not be null, since its type is read before any device call.
		if (epc.type == HFCardType.Card_UltraLight)
			return mDevice.Select_14443A_Ultralight(epc);
		return mDevice.Select_14443A(epc);
	}

	@Override
	public boolean rfid14443AValidate(int dwBlock, HFKeySelect nKeySelect, 
			byte[] pAccessPassword) {
		return mDevice.Validate_14443A(dwBlock, nKeySelect, pAccessPassword);
	}

	@Override
	public boolean rfid14443AReadTagData(int dwBlock, byte[] pDataBuffer) {
		return mDevice.ReadTagData_14443A(dwBlock, pDataBuffer);
	}

	@Override
	public boolean rfid14443AWriteTagData(int dwBlock, byte[] pDataBuffer) {
		return mDevice.WriteTagData_14443A(dwBlock, pDataBuffer);
	}

	@Override
	public boolean sendCommand() {

		return false;
	}

	@Override
	public boolean rfidPSAMCMD() {

		return false;
	}

	@Override
	public boolean rfidPSAMReset() {

		return false;
	}

	@Override
	public boolean rfidPSAMBaud() {

		return false;
	}

	@Override
	public boolean rfidInitValue(EPC epc, int Keymod,
			byte[] pAccessPassword, int dwBlock, int value) { 
		return mDevice.InitValue(epc, Keymod, pAccessPassword, dwBlock, value);
	}

	@Override
	public boolean rfidReadValue(EPC epc, int Keymod, byte[] pAccessPassword,
			int dwBlock, int[] pDataBuffer) {  

		return mDevice.ReadValue(epc, Keymod, pAccessPassword, dwBlock, pDataBuffer);
	}

	@Override
	public boolean rfidAddValue(EPC epc, int Keymod, byte[] pAccessPassword,
			int dwBlock, int value) { 
		return mDevice.AddValue(epc, Keymod, pAccessPassword, dwBlock, value);
	}

	@Override
	public boolean rfidSubtractValue(EPC epc, int Keymod,
			byte[] pAccessPassword, int dwBlock, int value) {  
		return mDevice.SubtractValue(epc, Keymod, pAccessPassword, dwBlock, value);
	}

	@Override
	public boolean rfidBackupValue(EPC epc, int Keymod,
			byte[] pAccessPassword, int dwBlock, int dwBackupBlock) { 
		return mDevice.BackupValue(epc, Keymod, pAccessPassword, dwBlock, dwBackupBlock);
	}


}
