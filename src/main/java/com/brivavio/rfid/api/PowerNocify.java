/*
 * Holds a flags value and two thread slots, both null after construction; start returns at once
 * while m_hTerminate is alive.
 */
package com.brivavio.rfid.api;

public class PowerNocify {

	private int	m_Flags;
	private Thread		m_hTerminate;
	private Thread		m_hThread;
	
	public PowerNocify(int flags)
	{
		m_Flags = flags;

		m_hTerminate = null;
		m_hThread = null;
	}
	
	public void start()
	{
		if (m_hTerminate!=null 
			&& m_hTerminate.isAlive())
			return;
	}
	
	public void stop()
	{
	}
	
}
