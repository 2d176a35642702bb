/*
 * Drives a high-frequency RFID module through a native library and builds card operations on top
 * of one call, sendCmdAndRecvResponse. That call counts as successful only when the native return
 * is zero. Each operation puts a command code in the first byte of a packet, and most responses
 * carry their payload from offset 2. The protocol mode stored by SetMode decides which branch
 * InventoryOnce, ReadTagData and WriteTagData take. InventoryStart runs a background thread that
 * keeps calling InventoryOnce and merges found IDs into a shared, locked list; InventoryStop ends
 * and joins that thread. ISO14443A block and value access always runs in this order: detect the
 * card type, read the UID, match it against the caller's EPC, select the card, authenticate, then
 * run the command.
 */
package com.brivavio.rfid.api;

import android.app.KeyguardManager;
import android.content.Context;
import android.util.Log;

import com.brivavio.rfid.api.enums.HFCardManufacturer;
import com.brivavio.rfid.api.enums.HFCardType;
import com.brivavio.rfid.api.enums.HFKeySelect;
import com.brivavio.rfid.api.enums.ProtocolMode;
import com.brivavio.rfid.api.structs.EPC;
import com.brivavio.rfid.api.structs.TagAntennaPower;
import com.brivavio.rfid.api.util.BaseUtil;
import com.brivavio.rfid.api.util.MediaUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * M102高频模块底层实现类
 *
 */
public class Rfid_M102 implements IRfid_M102
{
	private static final String LOG_TAG = "Rfid_M102";
	
	/**
	 * Every packet exchange in this class goes through this call via sendCmdAndRecvResponse.
	 * Callers pass a one-element array as pdwActual and afterwards read pdwActual[0] as the number
	 * of response bytes. The timeout is in milliseconds.
	 */
	public native int JNISendCmdAndRecvResponse(byte[] lpCmd,
			int dwCmdLen, byte[] lpResponse, int dwResponseLen,
			int[] pdwActual, int dwTimeout);
	
	public native int JNISendCmdAndRecvResponseByChar(byte[] lpCmd,
			int dwCmdLen, char[] lpResponse, int dwResponseLen,
			int[] pdwActual, int dwTimeout);

	private native int JNIOpen();
	private native int JNIClose();
	private native int JNIIsOpen();
	
	/**
	 * 加载Java虚拟机可调用的Linux本地库
	 */
	static {
		// Runs once when the class is initialized, so the native methods above are bound before
		// any instance can call them. If the library cannot be loaded, the class fails to
		// initialize and no instance can be built.
		System.loadLibrary("hfjni");
	};
	
	/** 默认状态下单次命令执行的超时时间：500ms */
	private static final int CMD_TIMEOUT = 500;
	
	/** 命令执行的最大超时时间：5000ms */
	private static final int CMD_STOP_TIMEOUT = 5000;
	
	/** 最大包长  */
	private static final int MAX_PACKET_LEN = 256;
	
	/** M1卡单个扇区块大小  */
	private static final int M1_BLOCK_LEN = 16;
	
	/** 设置协议类型命令值 */
	private static final int CMD_SET_PROTOCOL = 0x3A;
	
	private RfidPacket m_pPacket = null;
	
	/** 发送/接收线程超时时间 */
	private static final int MAX_INVENTORY_TIME = 1000;
	/**
	 * The short timing step: the extra delay added to every inventory round, the poll period while
	 * the wake-up flag is set, and the per-command timeout for detection in the read, write and
	 * value paths.
	 */
	private static final int MIN_INVENTORY_TIME = 50;
	
	/** 初始化时间间隔 */
	private static final int INITIALIZE_TIME = 100;
	
	/**
	 * Each command constant below is written as byte 0 of the packet that its method sends.
	 */
	private static final int CMD_SET_ANTENNA = 0x05; 
	
	private static final int CMD_ISO14443A_TYPE = 0x46; 
	
	private static final int CMD_ISO14443A_INVENTORY = 0x47; 
	
	private static final int CMD_ISO14443A_SELECT = 0x48; 
	
	private static final int CMD_ISO14443A_VALIDATE = 0x4A; 
	
	private static final int CMD_ISO14443A_READ = 0x4B; 
	
	private static final int CMD_ISO14443A_WRITE = 0x4C; 
	
	private static final int CMD_ISO14443A_InitValue = 0x4D; 
	
	private static final int CMD_ISO14443A_ReadValue = 0x4E; 
	
	private static final int CMD_ISO14443A_AddValue = 0x50; 

	private static final int CMD_ISO14443A_SubtractValue = 0x4F; 

	private static final int CMD_ISO14443A_BackupValue1 = 0x51; 

	private static final int CMD_ISO14443A_BackupValue2 = 0x52; 
	
	private static final int CMD_ISO14443A_ULTRALIGHT_SELECT = 0x33; 
	
	private static final int CMD_ISO14443A_ULTRALIGHT_WRITE = 0x35; 
	
	private static final int CMD_ISO15693_INVENTORY = 0x70; 
	
	private static final int CMD_ISO15693_QUIET = 0x71; 
	
	private static final int CMD_ISO15693_SELECT = 0x72; 
	
	private static final int CMD_ISO15693_READY = 0x73; 
	
	private static final int CMD_ISO15693_READ = 0x74; 

	private static final int CMD_ISO15693_WRITE = 0x75; 

	private static final int CMD_ISO15693_LOCK = 0x76; 
	
	private static final int CMD_PSAM_BAUD = 0x36; 

	private static final int CMD_PSAM_RESET = 0x37; 

	private static final int CMD_PSAM_COS = 0x38; 
	
	/** 是否停止盘点标签 */
	private volatile boolean m_Terminated;
	
	/** 盘点标签线程 */
	private Thread m_InventoryThread;
	
	/**
	 * Starts as ISO14443A in the constructor and changes only after the module accepts a SetMode
	 * command. ISO14443B can be stored, but InventoryOnce, ReadTagData and WriteTagData return
	 * false in that mode.
	 */
	private ProtocolMode m_nMode;
	
	/**
	 * Shared between the inventory thread and callers; its changes and copies are synchronized.
	 */
	private List<EPC> m_tagids = new ArrayList<EPC>();
	
	/** 卡片生成供应商 */
	private HFCardManufacturer m_CardManufacturer;
	
	/** 盘点标签延时时间 */
	private int m_dwInventoryInterval = MIN_INVENTORY_TIME;
	
	private int m_InventoryInterval;
	
	private KeyguardManager mKeyguardMgr;
	
	private Context mContext;
	
	/** 判断盘点线程是否休眠 */
	private boolean m_bWakeupProcessing;
	
	/** 盘点线程 */
	private Runnable m_InventoryRunnable = new Runnable() 
	{
		public void run() 
		{
			// Each pass does one of three things: waits one second while the keyguard restricts
			// input, polls every 50 ms while the wake-up flag is set, or runs one inventory and
			// then sleeps. InventoryOnce adds CMD_TIMEOUT to the timeout it is given, so each
			// command here may wait 1000 + 500 = 1500 ms.
			while (!m_Terminated) 
			{
				try {
					// Checked again on every pass, so polling resumes within about one second once
					// the lock screen is dismissed.
					if (mKeyguardMgr.inKeyguardRestrictedInputMode()) 
					{
						Thread.sleep(1000);
						continue;
					}
					
					if (m_bWakeupProcessing)
					{
						Thread.sleep(MIN_INVENTORY_TIME);
						continue;
					}
					
					EPC epc = new EPC();
					// The sound plays on every successful read, before the list is updated. It
					// therefore also plays for repeat reads and for IDs that AddTagIDToList drops
					// as blank.
					if (InventoryOnce(epc, MAX_INVENTORY_TIME)) {
						MediaUtil.playSound(mContext);
						AddTagIDToList(epc);
					}

					// With the default interval of 50, rounds are spaced 50 + 50 = 100 ms apart
					// after each inventory attempt.
					Thread.sleep(m_dwInventoryInterval + MIN_INVENTORY_TIME);
				} catch (InterruptedException e) {
					// Reached when InventoryStop interrupts a sleep. The loop then finds
					// m_Terminated already true and ends the thread.
					Log.e(LOG_TAG, e.getMessage());
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * 构造器
	 * 
	 * @param context
	 *            上下文
	 */
	public Rfid_M102(Context context) 
	{
		mContext = context;
		m_bWakeupProcessing = false;
		m_nMode = ProtocolMode.PROTOCOL_ISO14443A;
		m_CardManufacturer = HFCardManufacturer.Card_NXP;
		// The inventory thread queries this manager on every pass, so it must be obtained before
		// InventoryStart.
		mKeyguardMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
	}
	
	/**
	 * 与底层交互发送命令并接受返回信息
	 *
	 * @param lpCmd 命令
	 * @param dwCmdLen 命令长度
	 * @param lpResponse 返回信息
	 * @param dwResponseLen 返回信息长度
	 * @param pdwActual 返回信息实际长度
	 * @param dwTimeout 超时时间
	 * @return 执行成功true，执行失败false
	 */
	public boolean sendCmdAndRecvResponse(byte[] lpCmd,
			int dwCmdLen, byte[] lpResponse, int dwResponseLen,
			int[] pdwActual, int dwTimeout) 
	{
		// Only the native return code decides the result: 0 gives true, and any other value,
		// positive or negative, gives false. The bytes in the response are not examined here.
		int ret = JNISendCmdAndRecvResponse(lpCmd, dwCmdLen, lpResponse, dwResponseLen, pdwActual, dwTimeout);
		if (ret == 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * 获取盘点标签线程状态
	 * 
	 * @return boolean 盘点标签线程状态
	 */
	public boolean isContinued() 
	{
		// m_Terminated starts false, so this returns true even before InventoryStart has been
		// called.
		return !m_Terminated;
	}
	
	/**
	 * 打开模块连接
	 */
	public boolean open()
	{
		// Any non-negative native result counts as opened. isOpen uses a stricter test and needs a
		// result above zero.
		int ret = JNIOpen();
		if (ret >= 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * 关闭模块连接
	 */
	public boolean close()
	{
		int ret = JNIClose();
		if (ret >= 0)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * 判断链接是否打开
	 */
	public boolean isOpen()
	{
		// A native result of 0 reads as closed here, even though open() would treat that same
		// value as success.
		int ret = JNIIsOpen();
		if (ret > 0)
		{
			return true;
		}
		
		return false;
	}

	/**
	 * 添加UID标签至链表
	 * 
	 * @param epc 标签
	 */
	private void AddTagIDToList(EPC epc) 
	{
		// An empty ID, or one made only of '0' characters (for example "0000", which becomes empty
		// once the zeros are removed), is dropped and never listed.
		if ("".equals(epc.getId()) || "".equals(epc.getId().replace("0", "")))
		{
			return;
		}

		synchronized (m_tagids)
		{
			// A linear scan using EPC.equals. A match increments that entry's count and does not
			// add a second entry, so the list keeps first-seen order and holds one entry per
			// distinct tag.
			for (EPC item : m_tagids)
			{
				if (item.equals(epc))
				{
					item.count++;
					return;
				}
			}

			// The EPC object itself is stored. The inventory loop builds a new EPC for every
			// round, so stored entries are not overwritten by later reads.
			m_tagids.add(epc);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#GetHardwareVersion()
	 */
	public String GetHardwareVersion()
	{
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#GetFirmwareVersion()
	 */
	public String GetFirmwareVersion()
	{
		return null;
	}
		
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#SetMode(com.brivavio.rfid.api.enums.ProtocolMode)
	 */
	public boolean SetMode(ProtocolMode nMode)
	{
		byte btMode = 0;
		
		// Each supported mode maps to one byte sent after CMD_SET_PROTOCOL. Any other mode returns
		// false before anything is sent.
		switch (nMode)
		{
		case PROTOCOL_ISO14443A:
			btMode = 0x41;
			break;
			
		case PROTOCOL_ISO14443B:
			btMode = 0x42;
			break;
			
		case PROTOCOL_ISO15693:
			btMode = 0x31;
			break;
			
		default:
			return false;
		}
		
		byte[] cmd = new byte[] { (byte) CMD_SET_PROTOCOL, btMode };
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwsize = new int[1];
		if (!sendCmdAndRecvResponse(cmd, cmd.length, response, response.length, dwsize, CMD_TIMEOUT))
		{
			return false;
		}
		
		// The mode is stored only after the module accepts the command, so a failed send leaves
		// the earlier mode in effect.
		m_nMode = nMode;
		return true;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#GetMode()
	 */
	public ProtocolMode GetMode()
	{
		return m_nMode;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#SetPower(int, int, int, int)
	 */
	public boolean SetPower(int dwStatus, int    dwAntennaNo, int nReadPower, int nWritePower)
	{
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#GetPower(int, com.brivavio.rfid.api.structs.TagAntennaPower, int)
	 */
	public boolean GetPower(int pdwStatus,TagAntennaPower pPower,int pdwCount)
	{
		return false;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#SetAntenna(int)
	 */
	public boolean SetAntenna(int dwFlag)
	{
		// Only the low byte of dwFlag is sent; for example, 0x105 goes out as 0x05.
		byte[] cmd = new byte[] { (byte) CMD_SET_ANTENNA, (byte) dwFlag };
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwsize = new int[1];
		if (!sendCmdAndRecvResponse(cmd, cmd.length, response, response.length, dwsize, CMD_TIMEOUT))
		{
			return false;
		}
		
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#GetAntenna(int)
	 */
	public boolean GetAntenna(int pdwFlag)
	{
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#SetInventoryInterval(int)
	 */
	public void SetInventoryInterval(int interval)
	{
		// The value is not range-checked. The thread sleeps interval + 50 ms, so any value below
		// -50 makes Thread.sleep throw IllegalArgumentException, which the inventory loop does not
		// catch.
		m_dwInventoryInterval = interval;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#GetInventoryInterval()
	 */
	public int GetInventoryInterval()
	{
		return m_dwInventoryInterval;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#SetCardManufacturer(com.brivavio.rfid.api.enums.HFCardManufacturer)
	 */
	public void SetCardManufacturer(HFCardManufacturer Manufacturer)
	{
		// Its only effect is in WriteTagData_15693, where Card_TI adds 0x04 to the flag byte.
		m_CardManufacturer = Manufacturer;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#GetCardManufacturer()
	 */
	public HFCardManufacturer GetCardManufacturer()
	{
		return m_CardManufacturer;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#InventoryOnce(com.brivavio.rfid.api.structs.EPC, int)
	 */
	public boolean InventoryOnce(EPC pEpc, int timeout)
	{
		// For ISO14443A the type query must run first, because it sets pEpc.len, and
		// InventoryCard_14443A uses that length to copy the UID. ISO15693 needs a single command,
		// which sets both type and length itself.
		switch (m_nMode)
		{
		case PROTOCOL_ISO14443A: 
			if (!InventoryType_14443A(pEpc, timeout)) 
			{
				return false;
			}
			
			return InventoryCard_14443A(pEpc, timeout);
			
		case PROTOCOL_ISO15693: 
			return Inventory_15693(pEpc, timeout);
			
		default: 
			return false;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#InventoryStart()
	 */
	public void InventoryStart()
	{
		// 开启线程
		if (m_InventoryThread != null && m_InventoryThread.isAlive()) 
		{
			// A thread that is still running is left alone and the list is not cleared, so calling
			// start twice keeps the tags already collected.
			return;
		}
		
		// Results from the previous run are cleared under the list lock before the new thread can
		// add to the list.
		synchronized (m_tagids)
		{
			m_tagids.clear();
		}
		
		// The flag must be reset before the thread starts; otherwise the new loop would see the
		// old true value and exit at once.
		m_Terminated = false;
		m_InventoryThread = new Thread(m_InventoryRunnable);
		m_InventoryThread.start();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#InventoryStop()
	 */
	public void InventoryStop()
	{
		// Stopping sets the flag, wakes the thread from its sleep and waits for the running round
		// to end, so a new start never runs beside it.
		m_Terminated = true;

		if (m_InventoryThread != null)
		{
			m_InventoryThread.interrupt();
			try {
				// join has no timeout. Interrupting does not shorten a native command already in
				// progress, so this call can block until that command returns.
				m_InventoryThread.join();
			} catch (InterruptedException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
			// Cleared so that the next InventoryStart always builds a new thread.
			m_InventoryThread = null;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#GetTagIDCount()
	 */
	public int GetTagIDCount()
	{
		// Counts distinct tags, not reads; repeat reads are recorded in each EPC's count field.
		return m_tagids.size();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#GetTagIDs()
	 */
	public List<EPC> GetTagIDs()
	{
		// This returns a copy, as the inventory thread keeps changing the list while it runs.
		synchronized (m_tagids)
		{
			// The copy is shallow: the EPC elements are shared, so their count fields can still
			// rise while the thread keeps reading the same tags.
			return new ArrayList<EPC>(m_tagids);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#ReadTagData(com.brivavio.rfid.api.structs.EPC, 
	 * byte[], int, int, int, byte[])
	 */
	public boolean ReadTagData(EPC pEpc,byte[]pAccessPassword,int dwBlock, 
				                int dwOffset,int dwLen,byte[]pDataBuffer)
	{
		switch (m_nMode)
		{
		case PROTOCOL_ISO14443A:
			// The requested range must fit inside one 16-byte block. For example, offset 4 with
			// length 12 is accepted, while offset 8 with length 12 reaches byte 20 and is
			// rejected.
			if ((dwOffset + dwLen) > M1_BLOCK_LEN) 
			{
				return false;
			}
			
			EPC epc = new EPC();
			EPC epcEmpty = new EPC();
			// Detection uses MIN_INVENTORY_TIME, so each of these two commands may wait 50 + 500 =
			// 550 ms.
			if (!InventoryType_14443A(epc, MIN_INVENTORY_TIME)) 
			{
				return false;
			}

			if (!InventoryCard_14443A(epc, MIN_INVENTORY_TIME)) 
			{
				return false;
			}

			// Over the detected UID length, the call fails if the caller's ID equals a freshly
			// built EPC's ID, or if it differs from the card now in the field. The operation
			// therefore runs only on the card the caller named.
			if (BaseUtil.memcmp(pEpc.id, epcEmpty.id, epc.len)
					|| !BaseUtil.memcmp(pEpc.id, epc.id, epc.len)) {
				return false;
			}
			
			// Ultralight cards are selected with a one-byte command and are not authenticated.
			// Every other type is selected by its UID and then authenticated with key A on
			// dwBlock.
			if (epc.type == HFCardType.Card_UltraLight)
			{
				if (!Select_14443A_Ultralight(epc))
				{
					return false;
				}
			}
			else
			{
				if (!Select_14443A(epc))
				{
					return false;
					
				}
				if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectA, pAccessPassword))
				{
					return false;
				}
			}
			
			// Twice the block size, to leave room for the whole response payload that
			// ReadTagData_14443A copies in (response length minus 2 bytes).
			byte[] btData = new byte[M1_BLOCK_LEN * 2];
			if (!ReadTagData_14443A(dwBlock, btData)) 
			{
				return false;
			}
			
			// Copies the requested slice to the start of the caller's buffer. For example, offset
			// 4 with length 8 returns block bytes 4 to 11, and pDataBuffer must hold at least
			// dwLen bytes.
			BaseUtil.memcpy(pDataBuffer, 0, btData, dwOffset, dwLen);
			return true;

		case PROTOCOL_ISO15693:
			return ReadTagData_15693(pEpc, pAccessPassword, dwBlock, dwOffset, dwLen, pDataBuffer);
			
		default: 
			return false;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#WriteTagData(com.brivavio.rfid.api.structs.EPC, 
	 * byte[], int, int, int, byte[])
	 */
	public boolean WriteTagData(EPC pEpc,byte[]pAccessPassword,
			                    int dwBlock,int dwOffset,int dwLen,byte[]pDataBuffer)
	{
		switch (m_nMode)
		{
		case PROTOCOL_ISO14443A:
			if ((dwOffset + dwLen) > M1_BLOCK_LEN) 
			{
				return false;
			}

			EPC epc = new EPC();
			EPC epcEmpty = new EPC();
			if (!InventoryType_14443A(epc, MIN_INVENTORY_TIME)) 
			{
				return false;
			}

			if (!InventoryCard_14443A(epc, MIN_INVENTORY_TIME)) 
			{
				return false;
			}

			if (BaseUtil.memcmp(pEpc.id, epcEmpty.id, epc.len)
					|| !BaseUtil.memcmp(pEpc.id, epc.id, epc.len)) 
			{
				return false;
			}
			
			// Unlike ReadTagData, every card type here goes through UID select and key-A
			// authentication, with no Ultralight branch.
			if (!Select_14443A(epc))
			{
				return false;
			}
			
			if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectA, pAccessPassword))
			{
				return false;
			}
			
			byte[] btData = new byte[M1_BLOCK_LEN * 2];
			// A partial write reads the block first, so the bytes outside the range keep their
			// current values. For example, offset 4 with length 4 reads all 16 bytes, replaces
			// bytes 4 to 7 and writes all 16 back. Only a full 16-byte write at offset 0 skips the
			// read.
			if ((0 != dwOffset) || (M1_BLOCK_LEN != dwLen)) 
			{
				if (!ReadTagData_14443A(dwBlock, btData)) 
				{
					return false;
				}
			}

			BaseUtil.memcpy(btData, dwOffset, pDataBuffer, 0, dwLen);
			
			// Only the first 16 bytes of btData are sent, so the second half of the buffer never
			// reaches the card.
			if (!WriteTagData_14443A(dwBlock, btData)) 
			{
				return false;
			}
			
			return true;

		case PROTOCOL_ISO15693: 
			return WriteTagData_15693(pEpc, pAccessPassword, dwBlock, dwOffset, dwLen, pDataBuffer);
			
		default: 
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#LockTag(byte, byte[], int)
	 */
	@Override
	public boolean LockTag(byte pEpc, byte[] pAccessPassword, int dwFlag) 
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#KillTag(byte, byte)
	 */
	@Override
	public boolean KillTag(byte pEpc, byte pKillPassword) 
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#InventoryType_14443A(com.brivavio.rfid.api.structs.EPC, int)
	 */
	@Override
	public boolean InventoryType_14443A(EPC pEpc, int dwTimeout) 
	{
		if (pEpc == null) 
		{
			return false;
		}

		byte[] cmd = new byte[] { (byte) CMD_ISO14443A_TYPE, (byte) 0x52 };
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];

		// The module's timeout is the caller's timeout plus 500 ms.
		if (!sendCmdAndRecvResponse(cmd, cmd.length, response, response.length, dwSize, dwTimeout + CMD_TIMEOUT)) 
		{
			return false;
		}

		// The two response bytes are signed, so a byte of 0x80 or above sign-extends to a negative
		// int that matches no case and gives Card_Unknown. For example, 0x44 and 0x03 give 0x4403,
		// which maps to DesFire.
		int dwType = ((response[2] << 8) | response[3]);

		switch (dwType) {
		case 0x0200:
			pEpc.type = HFCardType.Card_M1_S70;
			pEpc.len = 4;
			break;
		case 0x0400:
			pEpc.type = HFCardType.Card_M1_S50;
			pEpc.len = 4;
			break;
		case 0x0800:
			pEpc.type = HFCardType.Card_MifarePro;
			pEpc.len = 4;
			break;
		case 0x4400:
			pEpc.type = HFCardType.Card_UltraLight;
			pEpc.len = 4;
			break;
		case 0x4403:
			pEpc.type = HFCardType.Card_DesFire;
			pEpc.len = 4;
			break;
		// An unknown type still returns true, but with len 0, so the later UID step copies no
		// bytes.
		default:
			pEpc.type = HFCardType.Card_Unknown;
			pEpc.len = 0;
			break;
		}
		
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#InventoryCard_14443A(com.brivavio.rfid.api.structs.EPC, int)
	 */
	@Override
	public boolean InventoryCard_14443A(EPC pEpc, int dwTimeout) 
	{
		if (pEpc == null) 
		{
			return false;
		}
		
		byte[] cmd = new byte[] { (byte) CMD_ISO14443A_INVENTORY,
				(byte) 0x04 };
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];

		if (!sendCmdAndRecvResponse(cmd, cmd.length, response, response.length, dwSize, dwTimeout + CMD_TIMEOUT)) 
		{
			return false;
		}

		// The UID is read from response offset 2, and its length is the one the type step set on
		// this same EPC.
		DecodeToEPC(pEpc, response, 2);

		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#Select_14443A(com.brivavio.rfid.api.structs.EPC)
	 */
	@Override
	public boolean Select_14443A(EPC pEpc) 
	{
		if (pEpc == null) 
		{
			return false;
		}
		byte[] cmd = new byte[5];
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		// Fixed at four bytes, whatever pEpc.len is. pEpc.id must therefore hold at least four
		// bytes.
		int dwIdLen = 4;
		
		cmd[0] = (byte) CMD_ISO14443A_SELECT;
		cmd[1] = (byte) 0x02;
		// The copy starts at index 1, so it overwrites the 0x02 stored just before. The packet
		// sent is the command code followed by the first four UID bytes.
		BaseUtil.memcpy(cmd, 1, pEpc.id, 0, dwIdLen);

		if (!sendCmdAndRecvResponse(cmd, cmd.length, response,
				response.length, dwSize, CMD_TIMEOUT)) 
		{
			return false;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#Select_14443A_Ultralight(com.brivavio.rfid.api.structs.EPC)
	 */
	@Override
	public boolean Select_14443A_Ultralight(EPC pEpc) 
	{
		if (pEpc == null) 
		{
			return false;
		}
		
		// A single-byte packet: the EPC is only checked for null, and its UID is never sent.
		byte[] cmd = new byte[] { CMD_ISO14443A_ULTRALIGHT_SELECT  };
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];

		if (!sendCmdAndRecvResponse(cmd, cmd.length, response,
				response.length, dwSize, CMD_TIMEOUT)) 
		{
			return false;
		}

		return true;
		
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#Validate_14443A(int, com.brivavio.rfid.api.enums.HFKeySelect, byte[])
	 */
	@Override
	public boolean Validate_14443A(int dwBlock, HFKeySelect keySelect, byte[] pAccessPassword) 
	{
		// The copy below always takes exactly six key bytes, so the key array must hold at least
		// six.
		if (pAccessPassword == null || pAccessPassword.length == 0) 
		{
			return false;
		}
		
		// Nine bytes: the command code, the key-selector value, the low byte of the block number
		// and the six key bytes.
		byte[] cmd = new byte[9];
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		
		cmd[0] = (byte) CMD_ISO14443A_VALIDATE;
		cmd[1] = (byte) keySelect.getValue();
		cmd[2] = (byte) dwBlock;
		BaseUtil.memcpy(cmd, 3, pAccessPassword, 0, 6);
		
		if (!sendCmdAndRecvResponse(cmd, cmd.length, response, response.length, dwSize, CMD_TIMEOUT)) 
		{
			return false;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#ReadTagData_14443A(int, byte[])
	 */
	@Override
	public boolean ReadTagData_14443A(int dwBlock, byte[] pDataBuffer) 
	{
		if (pDataBuffer == null || pDataBuffer.length == 0) 
		{
			return false;
		}
		
		
		byte[] cmd = new byte[] { (byte) CMD_ISO14443A_READ, (byte) dwBlock };
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		    
		if (!sendCmdAndRecvResponse(cmd, cmd.length, response, response.length, dwSize, CMD_TIMEOUT)) 
		{
			return false;
		}
		
		// The payload follows a 2-byte header; for example, an 18-byte response yields 16 data
		// bytes. pDataBuffer must hold that many bytes.
		int dwRead = dwSize[0] - 2;
		
		BaseUtil.memcpy(pDataBuffer, 0, response, 2, dwRead);
		
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#WriteTagData_14443A(int, byte[])
	 */
	@Override
	public boolean WriteTagData_14443A(int dwBlock, byte[] pDataBuffer) 
	{
		if (pDataBuffer == null || pDataBuffer.length == 0) 
		{
			return false;
		}
		
		byte[] cmd = new byte[MAX_PACKET_LEN];
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		// Always sends a full 16-byte block, so pDataBuffer must hold at least 16 bytes; the
		// packet is 2 + 16 = 18 bytes long.
		int dwDataLen = M1_BLOCK_LEN;
		
		cmd[0] = (byte) CMD_ISO14443A_WRITE;
		cmd[1] = (byte) dwBlock;
		BaseUtil.memcpy(cmd, 2, pDataBuffer, 0, dwDataLen);
		
		if (!sendCmdAndRecvResponse(cmd, dwDataLen+2, response, response.length, dwSize, CMD_TIMEOUT)) 
		{
			return false;
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#WriteTagData_14443A_Ultralight(int, byte[])
	 */
	@Override
	public boolean WriteTagData_14443A_Ultralight(int dwBlock, byte[] pDataBuffer) {

		if (pDataBuffer == null || pDataBuffer.length == 0) 
		{
			return false;
		}
		
		byte[] cmd = new byte[MAX_PACKET_LEN];
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		// Writes 4 bytes per call, giving a 6-byte packet: command code, block number, then the
		// data.
		int dwDataLen = 4;
		
		cmd[0] = (byte) CMD_ISO14443A_ULTRALIGHT_WRITE;
		cmd[1] = (byte) dwBlock;
		BaseUtil.memcpy(cmd, 2, pDataBuffer, 0, dwDataLen);
		
		if (!sendCmdAndRecvResponse(cmd, dwDataLen+2, response, response.length, dwSize, CMD_TIMEOUT)) 
		{
			return false;
		}
		return true;
		
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#Inventory_15693(com.brivavio.rfid.api.structs.EPC, int)
	 */
	public boolean Inventory_15693(EPC pEpc,int timeout)
	{
		if (pEpc == null) 
		{
			return false;
		}
		
		byte[] cmd = new byte[] { CMD_ISO15693_INVENTORY };
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];

		if (!sendCmdAndRecvResponse(cmd, cmd.length,
				response, response.length, dwSize,
				timeout + CMD_TIMEOUT)) 
		{
			return false;
		}

		// Type and length are set before decoding because DecodeToEPC skips one extra byte for
		// this type. The 8 UID bytes are read from response indexes 3 to 10.
		pEpc.type = HFCardType.Card_I_CODE_SL2;
		pEpc.len = 8;
		
		DecodeToEPC(pEpc, response, 2);
		
		return true;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#ReadTagData_15693(com.brivavio.rfid.api.structs.EPC, 
	 * byte[], int, int, int, byte[])
	 */
	public boolean ReadTagData_15693(EPC pEpc,byte[]pAccessPassword,int dwBlock, 
			                          int dwOffset, int dwLen, byte[]pDataBuffer)
	{
		if ((pEpc == null) || (dwLen <= 0) || (pDataBuffer == null || pDataBuffer.length == 0)) 
		{
			return false;
		}
		
		byte[] cmd = new byte[MAX_PACKET_LEN];
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		int dwIdLen = 8;
		
		cmd[0] = (byte) CMD_ISO15693_READ;
		/* 读取数据前如果指定了地址则需要先发起Addressed模式传卡片选择 */
		cmd[1] = (byte) 0x02;
		// Packet: command code, flag byte, 8 UID bytes, then dwOffset and dwLen as one byte each,
		// 12 bytes in all. dwBlock and the password are not sent.
		BaseUtil.memcpy(cmd, 2, pEpc.id, 0, dwIdLen);
		cmd[2 + dwIdLen] = (byte) dwOffset;
		cmd[3 + dwIdLen] = (byte) dwLen;
		
		if (!sendCmdAndRecvResponse(cmd, dwIdLen + 4, response, response.length, dwSize, CMD_TIMEOUT)) 
		{
			return false;
		}
		
		// The payload follows a 2-byte header; pDataBuffer must hold (actual length - 2) bytes.
		int dwRead = dwSize[0] - 2;
		BaseUtil.memcpy(pDataBuffer, 0, response, 2, dwRead);
		
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#WriteTagData_15693(com.brivavio.rfid.api.structs.EPC, 
	 * byte[], int, int, int, byte[])
	 */
	public boolean WriteTagData_15693(EPC pEpc,byte[]pAccessPassword,int dwBlock, 
			                           int dwOffset,int dwLen,byte[]pDataBuffer)
	{
		if ((pEpc == null) || (dwLen <= 0) || (pDataBuffer == null || pDataBuffer.length == 0)) 
		{
			return false;
		}
		
		byte[] cmd = new byte[MAX_PACKET_LEN];
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		int dwIdLen = 8;
		
		cmd[0] = (byte) CMD_ISO15693_WRITE;
		
		/* 写入数据前如果指定了地址则需要先发起Addressed模式传卡片选择 */
		cmd[1] = (byte) (0x02 | ((m_CardManufacturer == HFCardManufacturer.Card_TI) ? 0x04 : 0x00));
		// The flag byte before this is 0x02 for most manufacturers and 0x06 for Card_TI.
		BaseUtil.memcpy(cmd, 2, pEpc.id, 0, dwIdLen);
		cmd[2 + dwIdLen] = (byte) dwOffset;
		// dwLen counts 4-byte units. For example, dwLen 2 copies 8 data bytes and sends 8 + 8 + 3
		// = 19 bytes. Values above 61 would run past the 256-byte packet (3 + 8 + 4 × 62 = 259).
		BaseUtil.memcpy(cmd, 3 + dwIdLen, pDataBuffer, 0, dwLen*4);
		
		if (!sendCmdAndRecvResponse(cmd, dwIdLen + dwLen * 4 + 3, response, response.length, dwSize, CMD_TIMEOUT)) 
		{
			return false;
		}
		
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#SendCmdAndRecvResponse(byte, int, 
	 * byte, int, int, int)
	 */
	public boolean SendCmdAndRecvResponse(byte pCmd,int dwCmdLen, 
                byte pResponse,int dwResponseLen,int pdwActualOut, 
                int dwTimeout)
    {
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#SendAPDU(byte[], int, byte[], int)
	 */
	public boolean SendAPDU(byte[] pCmd,int dwCmdLen,byte[] pResponse,int dwResponseLen)
	{
		// The command length must be from 1 to 255 and no longer than pCmd, so the command byte
		// plus the APDU fit in 256 bytes. dwResponseLen is only checked for being nonzero.
		if ((pCmd != null && pCmd.length != 0)
				&& (pResponse != null && pResponse.length != 0)
				&& (dwCmdLen > 0 && dwCmdLen < MAX_PACKET_LEN && dwCmdLen <= pCmd.length) 
				&& (dwResponseLen != 0)) 
		{
			byte[] cmd = new byte[MAX_PACKET_LEN];
			cmd[0] = (byte) CMD_PSAM_COS;
			
			BaseUtil.memcpy(cmd, 1, pCmd, 0, dwCmdLen);

			byte[] response = new byte[MAX_PACKET_LEN];
			int[] dwSize = new int[1];

			if (!sendCmdAndRecvResponse(cmd, dwCmdLen + 1, response, response.length, dwSize, CMD_TIMEOUT))
			{
				return false;
			}
			
			// The payload follows a 2-byte header. pResponse must hold (actual length - 2) bytes,
			// whatever dwResponseLen says.
			int dwRead = dwSize[0] - 2;
			BaseUtil.memcpy(pResponse, 0, response, 2, dwRead);

			return true;
		}
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#PSAM_Reset(byte[], int)
	 */
	public boolean PSAM_Reset(byte[] pResponse,int dwResponseLen)
	{
		if (pResponse == null || pResponse.length == 0 || dwResponseLen == 0) 
		{
			return false;
		}
		
		byte[] cmd = new byte[MAX_PACKET_LEN];
		cmd[0] = (byte) CMD_PSAM_RESET;
		
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		
		// Sends only the one-byte command. The reply payload is copied from offset 2, just as in
		// SendAPDU.
		if (!sendCmdAndRecvResponse(cmd, 1, response, response.length, dwSize, CMD_TIMEOUT))
		{
			return false;
		}
		
		int dwRead = dwSize[0] - 2;
		BaseUtil.memcpy(pResponse, 0, response, 2, dwRead);
		
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#PSAM_Baud(int)
	 */
	public boolean PSAM_Baud(int baud)
	{
		byte[] cmd = new byte[MAX_PACKET_LEN];
		cmd[0] = (byte) CMD_PSAM_BAUD;
		// Only 9600 (sent as 0x00) and 38400 (sent as 0x01) are accepted; any other rate returns
		// false before anything is sent.
		if (baud == 9600)
		{
			cmd[1] = (byte) 0x00;
		}
		else if (baud == 38400)
		{
			cmd[1] = (byte) 0x01;
		}
		else
		{
			return false;
		}
		
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		
		if (!sendCmdAndRecvResponse(cmd, 2, response, response.length, dwSize, CMD_TIMEOUT))
		{
			return false;
		}
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#InitValue(com.brivavio.rfid.api.structs.EPC, 
	 * int, byte[], int, int)
	 */
	public boolean InitValue(EPC pEpc,int Keymod,byte[] pAccessPassword,
			                  int dwBlock, int value)
	{
		EPC epc = new EPC();
		EPC epcEmpty = new EPC();
		// Uses the same detect, match, select and authenticate steps as ReadTagData. Keymod 0x01
		// picks key B and any other value picks key A.
		if (!InventoryType_14443A(epc, MIN_INVENTORY_TIME)) 
		{
			return false;
		}

		if (!InventoryCard_14443A(epc, MIN_INVENTORY_TIME)) 
		{
			return false;
		}

		if (BaseUtil.memcmp(pEpc.id, epcEmpty.id, epc.len)
				|| !BaseUtil.memcmp(pEpc.id, epc.id, epc.len)) {
			return false;
		}
		
		if (epc.type == HFCardType.Card_UltraLight)
		{
			if(!Select_14443A_Ultralight(epc))
			{
				return false;
			}
		}
		else
		{
			if (!Select_14443A(epc)) 
			{
				return false;
			}
			
			if (Keymod == 0x01)
			{
				if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectB, pAccessPassword)) 
				{
					return false;
				}
			}
			else
			{
				if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectA, pAccessPassword)) 
				{
					return false;
				}
			}
		}
		
		

		byte[] cmd = new byte[6];
		cmd[0] = (byte )CMD_ISO14443A_InitValue; 
		cmd[1] = (byte) dwBlock;  //块号
		// Little-endian: 0x12345678 is sent as 78 56 34 12. The top byte's shift sign-extends, but
		// the cast to byte keeps only the low 8 bits, so a negative value still encodes correctly.
		cmd[2] = (byte) (value & 0x000000ff);  //数值，低字节在前
		cmd[3] = (byte)((value & 0x0000ff00) >> 8);
		cmd[4] = (byte)((value & 0x00ff0000) >> 16);
		cmd[5] = (byte)((value & 0xff000000) >> 24);
		
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		
		if (!sendCmdAndRecvResponse(cmd, cmd.length, response, response.length, dwSize, CMD_TIMEOUT))
		{
			return false;
		}
		
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#ReadValue(com.brivavio.rfid.api.structs.EPC, 
	 * int, byte[], int, int[])
	 */
	public boolean ReadValue(EPC pEpc,int Keymod,byte[] pAccessPassword,int dwBlock,int[] pDataBuffer)
	{
		EPC epc = new EPC();
		EPC epcEmpty = new EPC();
		if (!InventoryType_14443A(epc, MIN_INVENTORY_TIME)) 
		{
			return false;
		}

		if (!InventoryCard_14443A(epc, MIN_INVENTORY_TIME)) 
		{
			return false;
		}

		if (BaseUtil.memcmp(pEpc.id, epcEmpty.id, epc.len)
				|| !BaseUtil.memcmp(pEpc.id, epc.id, epc.len)) {
			return false;
		}
		
		if (epc.type == HFCardType.Card_UltraLight)
		{
			if(!Select_14443A_Ultralight(epc))
			{
				return false;
			}
		}
		else
		{
			if (!Select_14443A(epc)) 
			{
				return false;
			}

			if (Keymod == 0x01) 
			{
				if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectB,
						pAccessPassword)) 
				{
					return false;
				}
			} else 
			{
				if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectA,
						pAccessPassword)) 
				{
					return false;
				}
			}
		}
		
		
		byte[] cmd = new byte[] { (byte) CMD_ISO14443A_ReadValue, (byte) dwBlock };
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		    
		if (!sendCmdAndRecvResponse(cmd, cmd.length, response, response.length, dwSize, CMD_TIMEOUT)) 
		{
			return false;
		}
		
		// The copy assumes the payload is at most 4 bytes, since data holds only four.
		int dwRead = dwSize[0] - 2;
		
		byte[] data = new byte[4];
		BaseUtil.memcpy(data, 0, response, 2, dwRead);
		
		// The bytes are added to pDataBuffer[0] rather than assigned to it, so callers must set it
		// to 0 first. For example, 0 plus bytes 78 56 34 12 gives 0x12345678. The masks remove the
		// sign extension of each byte.
		pDataBuffer[0] += (data[0] & 0x000000ff);
		pDataBuffer[0] += ((data[1] << 8) & 0x0000ff00);
		pDataBuffer[0] += ((data[2] << 16) & 0x00ff0000);
		pDataBuffer[0] += ((data[3] << 24) & 0xff000000);

		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#AddValue(com.brivavio.rfid.api.structs.EPC, int, 
	 * byte[], int, int)
	 */
	public boolean AddValue(EPC pEpc,int Keymod,byte[] pAccessPassword,int dwBlock,int value)
	{
		EPC epc = new EPC();
		EPC epcEmpty = new EPC();
		if (!InventoryType_14443A(epc, MIN_INVENTORY_TIME)) 
		{
			return false;
		}

		if (!InventoryCard_14443A(epc, MIN_INVENTORY_TIME)) 
		{
			return false;
		}

		if (BaseUtil.memcmp(pEpc.id, epcEmpty.id, epc.len)
				|| !BaseUtil.memcmp(pEpc.id, epc.id, epc.len)) {
			return false;
		}
		
		if (epc.type == HFCardType.Card_UltraLight)
		{
			if(!Select_14443A_Ultralight(epc))
			{
				return false;
			}
		}
		else
		{
			if (!Select_14443A(epc)) 
			{
				return false;
			}

			if (Keymod == 0x01) 
			{
				if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectB,
						pAccessPassword)) 
				{
					return false;
				}
			} 
			else 
			{
				if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectA,
						pAccessPassword)) 
				{
					return false;
				}
			}
		}
		
		byte[] cmd = new byte[6];
		// Same six-byte layout and little-endian order as InitValue.
		cmd[0] = (byte )CMD_ISO14443A_AddValue;
		cmd[1] = (byte) dwBlock;  /* 块号*/
		cmd[2] = (byte) (value & 0x000000ff);  /* 数值，低字节在前 */
		cmd[3] = (byte)((value & 0x0000ff00) >> 8);
		cmd[4] = (byte)((value & 0x00ff0000) >> 16);
		cmd[5] = (byte)((value & 0xff000000) >> 24);
		
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		
		if (!sendCmdAndRecvResponse(cmd, cmd.length, response, response.length, dwSize, CMD_TIMEOUT))
		{
			return false;
		}
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#SubtractValue(com.brivavio.rfid.api.structs.EPC,
	 * int, byte[], int, int)
	 */
	@Override
	public boolean SubtractValue(EPC pEpc,int Keymod,byte[] pAccessPassword,int dwBlock,int value)
	{
		EPC epc = new EPC();
		EPC epcEmpty = new EPC();
		if (!InventoryType_14443A(epc, MIN_INVENTORY_TIME)) 
		{
			return false;
		}

		if (!InventoryCard_14443A(epc, MIN_INVENTORY_TIME)) 
		{
			return false;
		}

		if (BaseUtil.memcmp(pEpc.id, epcEmpty.id, epc.len)
				|| !BaseUtil.memcmp(pEpc.id, epc.id, epc.len)) {
			return false;
		}
		
		if (epc.type == HFCardType.Card_UltraLight)
		{
			if(!Select_14443A_Ultralight(epc))
			{
				return false;
			}
		}
		else
		{
			if (!Select_14443A(epc)) 
			{
				return false;
			}

			if (Keymod == 0x01) 
			{
				if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectB,
						pAccessPassword)) 
				{
					return false;
				}
			} else 
			{
				if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectA,
						pAccessPassword)) 
				{
					return false;
				}
			}
		}
		
		byte[] cmd = new byte[6];
		// Same six-byte layout and little-endian order as InitValue.
		cmd[0] = (byte )CMD_ISO14443A_SubtractValue;
		cmd[1] = (byte) dwBlock;  /* 块号 */
		cmd[2] = (byte) (value & 0x000000ff);  // 数值，低字节在前
		cmd[3] = (byte)((value & 0x0000ff00) >> 8);
		cmd[4] = (byte)((value & 0x00ff0000) >> 16);
		cmd[5] = (byte)((value & 0xff000000) >> 24);
		
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];
		
		if (!sendCmdAndRecvResponse(cmd, cmd.length, response, response.length, dwSize, CMD_TIMEOUT))
		{
			return false;
		}
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.brivavio.rfid.api.IRfid_M102#BackupValue(com.brivavio.rfid.api.structs.EPC, 
	 * int, byte[], int, int)
	 */
	@Override
	public boolean BackupValue(EPC pEpc,int Keymod,byte[] pAccessPassword,int dwBlock,int dwBackupBlock)
	{
		// Unlike the other value operations, this one rejects a null EPC or one with zero length
		// before anything is sent.
		if ((pEpc == null) || (pEpc.len == 0)) 
		{
			return false;
		}

		EPC epc = new EPC();
		EPC epcEmpty = new EPC();
		if (!InventoryType_14443A(epc, MIN_INVENTORY_TIME)) 
		{
			return false;
		}

		if (!InventoryCard_14443A(epc, MIN_INVENTORY_TIME)) 
		{
			return false;
		}

		if (BaseUtil.memcmp(pEpc.id, epcEmpty.id, epc.len)
				|| !BaseUtil.memcmp(pEpc.id, epc.id, epc.len)) {
			return false;
		}
		
		if (epc.type == HFCardType.Card_UltraLight)
		{
			if(!Select_14443A_Ultralight(epc))
			{
				return false;
			}
		}
		else
		{
			if (!Select_14443A(epc)) 
			{
				return false;
			}

			if (Keymod == 0x01) 
			{
				if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectB,
						pAccessPassword)) 
				{
					return false;
				}
			} 
			else 
			{
				if (!Validate_14443A(dwBlock, HFKeySelect.KeySelectA,
						pAccessPassword)) 
				{
					return false;
				}
			}
		}
		
		// 将块数据转换到后备块
		byte[] cmd = new byte[] { (byte) CMD_ISO14443A_BackupValue1, (byte) dwBlock };
		byte[] response = new byte[MAX_PACKET_LEN];
		int[] dwSize = new int[1];

		if (!sendCmdAndRecvResponse(cmd, cmd.length, response,
				response.length, dwSize, CMD_TIMEOUT)) 
		{
			return false;
		}

		// Reuses the same two-byte packet for the second step, which sends the backup block
		// number. It runs only after the first command, carrying the source block, succeeds.
		cmd[0] = (byte) CMD_ISO14443A_BackupValue2;
		cmd[1] = (byte) dwBackupBlock;

		if (!sendCmdAndRecvResponse(cmd, cmd.length, response,
				response.length, dwSize, CMD_TIMEOUT)) 
		{
			return false;
		}

		return true;
	}

	
	/**
	 * 将返回数据中的卡号写入标签
	 */
	private boolean DecodeToEPC(EPC pEpc,byte[] pData, int dataindex) 
			                      throws IllegalArgumentException 
	{
		int dwOffset = 0;
		
		/* 15693卡片需要跳过数据区的第一个字节 */
		if(pEpc.type == HFCardType.Card_I_CODE_SL2){
			// ISO15693 replies put one extra byte before the UID, so decoding starts one index
			// further on.
			dwOffset = 1;
		}
		
		// Copies pEpc.len bytes into pEpc.id, so the type step must already have set the length; a
		// length of 0 leaves the ID unchanged.
		BaseUtil.memcpy(pEpc.id, 0, pData, dataindex + dwOffset, pEpc.len);
		// Marks the first sighting as one read; AddTagIDToList then increments the count of the
		// stored entry on repeat reads.
		pEpc.count = 1;

		return true;
	}
}
