/*
 * STAND-IN, not the server: the document server's Kerberos login object of the stand-in.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.ByteArrayHolder;
import com.Ixiasoft.Textml4.GSSAPIPOA;
import com.Ixiasoft.Textml4.ServerHolder;

/** Accepts the client's GSS-API tokens; with Kerberos off every exchange fails. */
class GSSAPIImpl extends GSSAPIPOA
{
	private final StandInServer m_server;
	private final StandInKdc.Exchange m_exchange;

	GSSAPIImpl(StandInServer server)
	{
		m_server = server;
		m_exchange = new StandInKdc.Exchange(server.m_kdc);
	}

	public int Transfer(byte[] token, ByteArrayHolder reply)
	{
		return m_exchange.Transfer(token, reply);
	}

	/** The session of the user that the exchange authenticated. */
	public int GetServer(ServerHolder session)
	{
		session.value = null;
		if (m_exchange.m_user == null)
		{
			return -1;
		}
		session.value = new ServerImpl(m_server, m_server.NewSession(m_exchange.m_user))._this(m_server.m_orb);
		return 0;
	}
}
