/*
 * STAND-IN, not the server: the document server's login object of the stand-in.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.GSSAPIHolder;
import com.Ixiasoft.Textml4.LoginAttendantPOA;
import com.Ixiasoft.Textml4.Server;
import com.Ixiasoft.Textml4.ServerHolder;

import java.nio.charset.StandardCharsets;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

/** Version exchange, password login, logout, and the statistics of what the server holds. */
class LoginAttendantImpl extends LoginAttendantPOA
{
	private final StandInServer m_server;

	LoginAttendantImpl(StandInServer server)
	{
		m_server = server;
	}

	/** Reports the configured version; a client of another major version gets -7. */
	public int ExchangeProxyVersion(int clientVersion, IntHolder serverVersion)
	{
		serverVersion.value = m_server.m_version;
		return (clientVersion / 100 != m_server.m_version / 100) ? -7 : 0;
	}

	/** The authentication mode: 0 password, 2 Kerberos required, 3 Kerberos with password fallback. */
	public int GetGSSAPI(GSSAPIHolder authenticator)
	{
		authenticator.value = new GSSAPIImpl(m_server)._this(m_server.m_orb);
		return m_server.m_kerberos;
	}

	public int Login(String user, String password, byte[] clientId, ServerHolder session)
	{
		StandInServer.Session s = m_server.Login(user, password);
		if (s == null)
		{
			return -2;
		}
		session.value = new ServerImpl(m_server, s)._this(m_server.m_orb);
		return 0;
	}

	public int Logout(Server session)
	{
		try
		{
			ServerImpl servant = (ServerImpl) m_server.m_poa.reference_to_servant(session);
			m_server.EndSession(servant.m_session);
			m_server.m_poa.deactivate_object(m_server.m_poa.reference_to_id(session));
			return 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	/** Counts the document bases, sessions and documents that the server holds now. */
	public int GetStatistics(byte[] parameters, StringHolder statistics)
	{
		synchronized (m_server)
		{
			StringBuilder xml = new StringBuilder("<statistics>");
			xml.append("<sessions count=\"").append(m_server.m_sessions.size()).append("\"/>");
			xml.append("<docbases count=\"").append(m_server.m_docBases.size()).append("\">");
			for (String name : m_server.m_docBases.keySet())
			{
				DocBase base = m_server.m_docBases.get(name).m_base;
				xml.append("<docbase name=\"").append(TransactionLog.Escape(name)).append("\" documents=\"")
					.append(base.m_documents.size()).append("\" collections=\"").append(base.m_collections.size()).append("\"/>");
			}
			xml.append("</docbases></statistics>");
			statistics.value = xml.toString();
		}
		return 0;
	}

	static String Utf16(byte[] bytes)
	{
		return new String(bytes, StandardCharsets.UTF_16LE);
	}
}
