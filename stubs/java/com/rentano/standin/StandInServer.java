/*
 * STAND-IN, not the server: a small program that stands in for the document server, its meta-search
 * server and its replication servers, so that the library can be run and tested. It keeps its state
 * in memory and writes each document base to the file it was installed with.
 */
package com.rentano.standin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

/**
 * Serves the object keys of the document server (the instance name, QueryAnalyzer,
 * PrimaryReplicationServer, SecondaryReplicationServer) on one port and MetaServices on another.
 * Options: --port N (2500), --meta-port N (2600), --version N (433), --instance NAME (TextmlServer),
 * --user NAME:PASSWORD (repeatable), --kerberos 2|3 --kerberos-dir DIR, --ssl-port N
 * --meta-ssl-port N --keystore FILE --keystore-password PASSWORD.
 */
public class StandInServer
{
	/** Service-control states answered by Status. */
	public static final int STOPPED = 1;
	public static final int RUNNING = 4;
	public static final int PAUSED = 7;

	int m_port = 2500;
	int m_metaPort = 2600;
	int m_version = 433;
	String m_instance = "TextmlServer";
	final Map<String, String> m_users = new LinkedHashMap<String, String>();
	int m_kerberos = 0;
	String m_kerberosDir = "target/kerberos";
	int m_sslPort = 0;
	int m_metaSslPort = 0;
	String m_keystore = null;
	String m_keystorePassword = null;
	StandInKdc m_kdc;

	// server-wide state, guarded by this object
	final Map<String, LoadedDocBase> m_docBases = new LinkedHashMap<String, LoadedDocBase>();
	final List<Session> m_sessions = new ArrayList<Session>();
	int m_state = RUNNING;
	boolean m_locked = false;
	String m_properties = "";
	final Map<Integer, String[]> m_roles = new HashMap<Integer, String[]>();
	/** What the replication servers hold. */
	final Replication m_replication = new Replication();

	ORB m_orb;
	ORB m_metaOrb;
	POA m_poa;
	POA m_metaPoa;

	/** A document base in use, with the file it is written to. */
	static class LoadedDocBase
	{
		DocBase m_base;
		File m_file;

		LoadedDocBase(DocBase base, File file)
		{
			m_base = base;
			m_file = file;
		}
	}

	/** One logged-in user. */
	static class Session
	{
		String m_user;

		Session(String user)
		{
			m_user = user;
		}
	}

	public StandInServer(String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			String option = args[i];
			String value = (i + 1 < args.length) ? args[++i] : "";
			switch (option)
			{
			case "--port": m_port = Integer.parseInt(value); break;
			case "--meta-port": m_metaPort = Integer.parseInt(value); break;
			case "--version": m_version = Integer.parseInt(value); break;
			case "--instance": m_instance = value; break;
			case "--user":
				int colon = value.indexOf(':');
				m_users.put(value.substring(0, colon), value.substring(colon + 1));
				break;
			case "--kerberos": m_kerberos = Integer.parseInt(value); break;
			case "--kerberos-dir": m_kerberosDir = value; break;
			case "--ssl-port": m_sslPort = Integer.parseInt(value); break;
			case "--meta-ssl-port": m_metaSslPort = Integer.parseInt(value); break;
			case "--keystore": m_keystore = value; break;
			case "--keystore-password": m_keystorePassword = value; break;
			default: throw new IllegalArgumentException("Unknown option " + option);
			}
		}
	}

	public static void main(String[] args) throws Exception
	{
		StandInServer server = new StandInServer(args);
		server.Start();
		System.out.println("Stand-in server: document server on localhost:" + server.m_port + " (key " + server.m_instance
				+ "), meta server on localhost:" + server.m_metaPort);
		server.m_orb.run();
	}

	/** Starts both ORBs on loopback and registers every object key. */
	public void Start() throws Exception
	{
		if (m_kerberos != 0)
		{
			m_kdc = new StandInKdc(new File(m_kerberosDir), m_users, m_port, m_metaPort);
			System.out.println("Stand-in KDC (realm " + StandInKdc.REALM + "): krb5.conf " + m_kdc.m_krb5Conf.getAbsolutePath()
					+ ", keytab " + m_kdc.m_keytab.getAbsolutePath());
		}
		m_orb = NewOrb(m_port, m_sslPort);
		m_poa = POAHelper.narrow(m_orb.resolve_initial_references("RootPOA"));
		m_poa.the_POAManager().activate();
		AddKey(m_orb, m_instance, new LoginAttendantImpl(this)._this(m_orb));
		AddKey(m_orb, "QueryAnalyzer", new QueryAnalyzerImpl(this)._this(m_orb));
		AddKey(m_orb, "PrimaryReplicationServer", new PrimaryReplicationImpl(this)._this(m_orb));
		AddKey(m_orb, "SecondaryReplicationServer", new SecondaryReplicationImpl(this)._this(m_orb));

		m_metaOrb = NewOrb(m_metaPort, m_metaSslPort);
		m_metaPoa = POAHelper.narrow(m_metaOrb.resolve_initial_references("RootPOA"));
		m_metaPoa.the_POAManager().activate();
		AddKey(m_metaOrb, "MetaServices", new MetaLoginAttendantImpl(this)._this(m_metaOrb));
	}

	/** Shuts both ORBs down. */
	public void Stop()
	{
		for (ORB orb : new ORB[] { m_orb, m_metaOrb })
		{
			if (orb != null)
			{
				orb.shutdown(true);
				orb.destroy();
			}
		}
		m_orb = null;
		m_metaOrb = null;
		if (m_kdc != null)
		{
			try
			{
				m_kdc.Stop();
			}
			catch (Exception e)
			{
				// the KDC's folder may be gone already
			}
			m_kdc = null;
		}
	}

	private ORB NewOrb(int port, int sslPort)
	{
		Properties props = new Properties();
		props.put("org.omg.CORBA.ORBClass", "org.jacorb.orb.ORB");
		props.put("org.omg.CORBA.ORBSingletonClass", "org.jacorb.orb.ORBSingleton");
		props.put("OAIAddr", "127.0.0.1");
		props.put("OAPort", Integer.toString(port));
		props.put("jacorb.log.default.verbosity", "0");
		if (sslPort != 0)
		{
			props.put("jacorb.security.support_ssl", "true");
			props.put("OASSLPort", Integer.toString(sslPort));
			props.put("jacorb.security.ssl.server.supported_options", "20");
			props.put("jacorb.security.ssl.server.required_options", "0");
			props.put("jacorb.ssl.server_socket_factory", "org.jacorb.security.ssl.sun_jsse.SSLServerSocketFactory");
			props.put("jacorb.ssl.socket_factory", "org.jacorb.security.ssl.sun_jsse.SSLSocketFactory");
			props.put("jacorb.security.keystore", m_keystore);
			props.put("jacorb.security.keystore_password", m_keystorePassword);
			// SSL is served beside plain IIOP (required options 0); in-process callers go through real
			// sockets, as JacORB's loopback would skip SSL
			props.put("jacorb.iiop.enable_loopback", "off");
		}
		return ORB.init(new String[0], props);
	}

	static void AddKey(ORB orb, String key, org.omg.CORBA.Object reference)
	{
		((org.jacorb.orb.ORB) orb).addObjectKey(key, orb.object_to_string(reference));
	}

	/** The registered user for a login name; "user@domain" is looked up as "user". */
	String UserName(String login)
	{
		int at = login.indexOf('@');
		return at < 0 ? login : login.substring(0, at);
	}

	/** Checks a password login; null when it is refused. */
	synchronized Session Login(String login, String password)
	{
		String user = UserName(login);
		String expected = m_users.get(user);
		if (expected == null || !expected.equals(password))
		{
			return null;
		}
		return NewSession(user);
	}

	synchronized Session NewSession(String user)
	{
		Session session = new Session(user);
		m_sessions.add(session);
		return session;
	}

	synchronized void EndSession(Session session)
	{
		m_sessions.remove(session);
	}
}
