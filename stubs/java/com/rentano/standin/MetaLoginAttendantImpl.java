/*
 * STAND-IN, not the server: the meta-search server's login object, on the stand-in server.
 */
package com.rentano.standin;

import com.Ixiasoft.MetaServices4.MetaSGSSAPIHolder;
import com.Ixiasoft.MetaServices4.MetaSLoginAttendantPOA;
import com.Ixiasoft.MetaServices4.MetaServices;
import com.Ixiasoft.MetaServices4.MetaServicesHolder;

import org.omg.CORBA.IntHolder;

/** Version exchange, password login (the users of the document server) and logout of meta sessions. */
class MetaLoginAttendantImpl extends MetaSLoginAttendantPOA
{
	/** The version of the stand-in's meta-search interfaces. */
	static final int META_VERSION = 412;

	private final StandInServer m_server;

	MetaLoginAttendantImpl(StandInServer server)
	{
		m_server = server;
	}

	/** Reports the meta version; a client of another major version gets -7. */
	public int ExchangeProxyVersion(int clientVersion, IntHolder serverVersion)
	{
		serverVersion.value = META_VERSION;
		return (clientVersion / 100 != META_VERSION / 100) ? -7 : 0;
	}

	/** The authentication mode: 0 password, 2 Kerberos required, 3 Kerberos with password fallback. */
	public int GetGSSAPI(MetaSGSSAPIHolder authenticator)
	{
		authenticator.value = new MetaSGSSAPIImpl(m_server)._this(m_server.m_metaOrb);
		return m_server.m_kerberos;
	}

	public int Login(String user, String password, MetaServicesHolder session)
	{
		StandInServer.Session s = m_server.Login(user, password);
		if (s == null)
		{
			return -2;
		}
		session.value = new MetaServicesImpl(m_server, s)._this(m_server.m_metaOrb);
		return 0;
	}

	/** Ends the session, releases its meta result spaces and deactivates it. */
	public int Logout(MetaServices session)
	{
		try
		{
			MetaServicesImpl servant = (MetaServicesImpl) m_server.m_metaPoa.reference_to_servant(session);
			servant.End();
			m_server.m_metaPoa.deactivate_object(m_server.m_metaPoa.reference_to_id(session));
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
