/*
 * STAND-IN, not the server: the Kerberos side of the stand-in, an in-process KDC (Apache Kerby) and
 * the service keys with which its GSSAPI objects accept the library's tokens.
 */
package com.rentano.standin;

import java.io.File;
import java.net.InetAddress;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import com.Ixiasoft.Textml4.ByteArrayHolder;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Starts a KDC of realm EXAMPLE.TEST with a principal per user (same password) and the service
 * principals the library asks for, TextmlServer/HOST:PORT and MetaServices/HOST:METAPORT (HOST the
 * local host name in lower case). Writes krb5.conf and standin.keytab (the service keys) into its
 * folder; Kerby also points this JVM's java.security.krb5.conf at that krb5.conf.
 */
class StandInKdc
{
	static final String REALM = "EXAMPLE.TEST";

	private final SimpleKdcServer m_kdc;
	private final Map<String, String> m_users;
	private final Subject m_service = new Subject();
	final File m_krb5Conf;
	final File m_keytab;

	StandInKdc(File dir, Map<String, String> users, int port, int metaPort) throws Exception
	{
		m_users = users;
		dir.mkdirs();
		m_krb5Conf = new File(dir, "krb5.conf");
		m_keytab = new File(dir, "standin.keytab");
		m_keytab.delete();
		String host = InetAddress.getLocalHost().getHostName().toLowerCase();
		List<String> services = Arrays.asList("TextmlServer/" + host + ":" + port + "@" + REALM,
				"MetaServices/" + host + ":" + metaPort + "@" + REALM);

		m_kdc = new SimpleKdcServer();
		m_kdc.setWorkDir(dir);
		m_kdc.setKdcRealm(REALM);
		m_kdc.setAllowUdp(false);
		m_kdc.init();
		for (Map.Entry<String, String> user : users.entrySet())
		{
			m_kdc.createPrincipal(user.getKey() + "@" + REALM, user.getValue());
		}
		for (String service : services)
		{
			m_kdc.createPrincipal(service);
		}
		m_kdc.getKadmin().exportKeytab(m_keytab, services);
		m_kdc.start();

		// The service keys, read from the keytab; refreshKrb5Config makes this JVM read the new krb5.conf.
		Map<String, String> options = new HashMap<String, String>();
		options.put("useKeyTab", "true");
		options.put("keyTab", m_keytab.getPath());
		options.put("storeKey", "true");
		options.put("isInitiator", "false");
		options.put("principal", "*");
		options.put("doNotPrompt", "true");
		options.put("refreshKrb5Config", "true");
		final AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
		Configuration config = new Configuration()
		{
			public AppConfigurationEntry[] getAppConfigurationEntry(String name)
			{
				return new AppConfigurationEntry[] { entry };
			}
		};
		new LoginContext("StandInService", m_service, null, config).login();
	}

	void Stop() throws Exception
	{
		m_kdc.stop();
	}

	/** One login's exchange, as the GSSAPI objects run it. */
	static class Exchange
	{
		private final StandInKdc m_kdc;
		private GSSContext m_context;
		/** The authenticated stand-in user, once the context is established. */
		String m_user;

		Exchange(StandInKdc kdc)
		{
			m_kdc = kdc;
		}

		/** Accepts one token (reply: the token to send back); -1 when it fails or names no stand-in user. */
		int Transfer(byte[] token, ByteArrayHolder reply)
		{
			reply.value = new byte[0];
			if (m_kdc == null)
			{
				return -1;
			}
			try
			{
				if (m_context == null)
				{
					m_context = m_kdc.NewContext();
				}
				reply.value = m_kdc.Accept(m_context, token);
				if (m_context.isEstablished())
				{
					m_user = m_kdc.User(m_context);
					return m_user == null ? -1 : 0;
				}
				return 0;
			}
			catch (Exception e)
			{
				return -1;
			}
		}
	}

	/** A context that accepts tokens for either service principal. */
	GSSContext NewContext() throws Exception
	{
		return Subject.doAs(m_service, (PrivilegedExceptionAction<GSSContext>) () ->
		{
			GSSManager manager = GSSManager.getInstance();
			Oid krb5 = new Oid("1.2.840.113554.1.2.2");
			return manager.createContext(manager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, krb5,
					GSSCredential.ACCEPT_ONLY));
		});
	}

	/** Takes the client's token into the context; the reply token, empty when there is none. */
	byte[] Accept(final GSSContext context, final byte[] token) throws Exception
	{
		byte[] reply = Subject.doAs(m_service,
				(PrivilegedExceptionAction<byte[]>) () -> context.acceptSecContext(token, 0, token.length));
		return reply == null ? new byte[0] : reply;
	}

	/** The stand-in user that an established context authenticated; null for another principal. */
	String User(GSSContext context) throws Exception
	{
		String principal = context.getSrcName().toString();
		int at = principal.lastIndexOf('@');
		String user = principal.substring(0, at < 0 ? principal.length() : at);
		boolean known = at >= 0 && principal.substring(at + 1).equals(REALM) && m_users.containsKey(user);
		return known ? user : null;
	}
}
