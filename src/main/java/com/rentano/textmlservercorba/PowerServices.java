/*
 * Wraps a TEXTML Server object for the power operations Start, Stop, Pause, Continue and Status,
 * turning any negative return code into an ErrorImp labelled with the operation's name. Release
 * drops the reference, after which any operation throws NullPointerException.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.Server;
import com.rentano.textmlserver.IxiaPowerServices;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

class PowerServices implements IxiaPowerServices
{
	private Server m_server = null;
	
	public PowerServices(ClientServicesImp clientServices, Server server)
	{
		m_server = server;
	}
	
	public void Start()
	{		
		int result = m_server.Start();
		if (result < 0)
			throw new ErrorImp(result, "Start");
	}

	public void Stop()
	{
		int result = m_server.Stop();
		if (result < 0)
			throw new ErrorImp(result, "Stop");
	}

	public void Pause()
	{
		int result = m_server.Pause();
		if (result < 0)
			throw new ErrorImp(result, "Pause");
	}

	public void Continue()
	{
		int result = m_server.Continue();
		if (result < 0)
			throw new ErrorImp(result, "Continue");
	}

	public long Status()
	{
		int result = m_server.Status();
		if (result < 0)
			throw new ErrorImp(result, "Status");
		// A non-negative status code is returned widened to long.
		return result;
	}
	
	
	public void Release()
	{
		m_server = null;
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		Release();
		super.finalize();
	}

}
