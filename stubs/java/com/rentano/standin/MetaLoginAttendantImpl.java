/*
 * STAND-IN, not the server: the meta-search server's login object, on the stand-in server.
 */
package com.rentano.standin;

import com.Ixiasoft.MetaServices4.*;
import com.Ixiasoft.Textml4.*;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

class MetaLoginAttendantImpl extends MetaSLoginAttendantPOA
{
	private final StandInServer m_server;

	MetaLoginAttendantImpl(StandInServer server)
	{
		m_server = server;
	}

	public int ExchangeProxyVersion(int clientVersion, IntHolder serverVersion)
	{
		return -1;
	}

	public int GetGSSAPI(MetaSGSSAPIHolder authenticator)
	{
		return -1;
	}

	public int Login(String user, String password, MetaServicesHolder session)
	{
		return -1;
	}

	public int Logout(MetaServices session)
	{
		return -1;
	}
}
