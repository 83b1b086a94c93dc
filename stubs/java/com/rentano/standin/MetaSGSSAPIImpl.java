/*
 * STAND-IN, not the server: the meta-search server's Kerberos login object, on the stand-in server.
 */
package com.rentano.standin;

import com.Ixiasoft.MetaServices4.MetaSGSSAPIPOA;
import com.Ixiasoft.MetaServices4.MetaServicesHolder;
import com.Ixiasoft.Textml4.ByteArrayHolder;

/** Accepts the client's GSS-API tokens; with Kerberos off every exchange fails. */
class MetaSGSSAPIImpl extends MetaSGSSAPIPOA
{
	private final StandInServer m_server;
	private final StandInKdc.Exchange m_exchange;

	MetaSGSSAPIImpl(StandInServer server)
	{
		m_server = server;
		m_exchange = new StandInKdc.Exchange(server.m_kdc);
	}

	public int Transfer(byte[] token, ByteArrayHolder reply)
	{
		return m_exchange.Transfer(token, reply);
	}

	/** The meta session of the user that the exchange authenticated. */
	public int GetServer(MetaServicesHolder session)
	{
		session.value = null;
		if (m_exchange.m_user == null)
		{
			return -1;
		}
		session.value = new MetaServicesImpl(m_server, m_exchange.m_user)._this(m_server.m_metaOrb);
		return 0;
	}
}
