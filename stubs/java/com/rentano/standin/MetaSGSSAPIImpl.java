/*
 * STAND-IN, not the server: the meta-search server's Kerberos login object, on the stand-in server.
 */
package com.rentano.standin;

import com.Ixiasoft.MetaServices4.*;
import com.Ixiasoft.Textml4.*;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

class MetaSGSSAPIImpl extends MetaSGSSAPIPOA
{
	private final StandInServer m_server;

	MetaSGSSAPIImpl(StandInServer server)
	{
		m_server = server;
	}

	public int Transfer(byte[] token, ByteArrayHolder reply)
	{
		return -1;
	}

	public int GetServer(MetaServicesHolder session)
	{
		return -1;
	}
}
