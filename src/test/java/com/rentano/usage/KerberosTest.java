package com.rentano.usage;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rentano.textmlserver.IxiaCollectionServices;
import com.rentano.textmlservercorba.ClientServicesImp;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/** Job 3: logging in through Kerberos; the stand-in runs a KDC and asks for Kerberos (2, or 3 in *Fallback* tests). */
public class KerberosTest extends StandInTestBase
{
	@Rule
	public TestName m_test = new TestName();

	private File m_kerberosDir;
	private ClientServicesImp m_bob = new ClientServicesImp();

	@Override
	protected List<String> ExtraOptions() throws Exception
	{
		m_kerberosDir = m_folder.newFolder("kerberos");
		String mode = m_test.getMethodName().contains("Fallback") ? "3" : "2";
		return Arrays.asList("--kerberos", mode, "--kerberos-dir", m_kerberosDir.getPath());
	}

	/** What a user of the library sets: the stand-in's krb5.conf and the library's JAAS file. */
	@Before
	public void PointJavaAtKerberos()
	{
		System.setProperty("java.security.krb5.conf", new File(m_kerberosDir, "krb5.conf").getPath());
		System.setProperty("java.security.auth.login.config", getClass().getResource("/client-jaas.conf").getPath());
		Configuration.setConfiguration(null);
	}

	@After
	public void LogOutBob()
	{
		m_bob.Logout();
		Configuration.setConfiguration(null);
	}

	/** Makes TextmlClientLogin log in with the meta service's key: a principal the KDC knows that is no user. */
	private void LogInAsService() throws Exception
	{
		Map<String, String> options = new HashMap<String, String>();
		options.put("useKeyTab", "true");
		options.put("keyTab", new File(m_kerberosDir, "standin.keytab").getPath());
		options.put("principal", "MetaServices/" + InetAddress.getLocalHost().getHostName().toLowerCase() + ":" + m_metaPort);
		options.put("doNotPrompt", "true");
		final AppConfigurationEntry entry = new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
				AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
		Configuration.setConfiguration(new Configuration()
		{
			public AppConfigurationEntry[] getAppConfigurationEntry(String name)
			{
				return name.equals("TextmlClientLogin") ? new AppConfigurationEntry[] { entry } : null;
			}
		});
	}

	@Test
	public void LogsInThroughKerberosAndRefusesOtherPrincipals() throws Exception
	{
		// admin (principal "admin", default realm) makes a base; bob ("bob@EXAMPLE.TEST") locks a collection of it
		IxiaCollectionServices admin = NewDocBase("base").CollectionServices();
		admin.CreateCollection("/a", 1);
		m_bob.Login("example.test", "bob", "bobpw");
		m_bob.ConnectServer(ServerName(), false).ConnectDocBase("base").CollectionServices().LockCollection("/a");
		assertTrue(Refused(() -> admin.CreateCollection("/a/b", 1)).contains("locked by bob."));
		assertNotNull(m_bob.GetMetaServices("localhost:" + m_metaPort, false));

		LogInAsService();
		ClientServicesImp other = new ClientServicesImp();
		other.Login("", "bob", "bobpw");
		assertTrue(Refused(() -> other.ConnectServer(ServerName(), false)).endsWith("Login failed."));
		assertTrue(Refused(() -> other.GetMetaServices("localhost:" + m_metaPort, false)).endsWith("Login failed."));
	}

	@Test
	public void PasswordFallbackForOtherPrincipals() throws Exception
	{
		LogInAsService();
		m_bob.Login("", "bob", "bobpw");
		m_bob.ConnectServer(ServerName(), false).AdminServices().GetServerStatistics();
		m_bob.GetMetaServices("localhost:" + m_metaPort, false).Release();
		m_bob.Login("", "bob", "wrong");
		assertTrue(Refused(() -> m_bob.GetMetaServices("localhost:" + m_metaPort, false)).contains("Unable to logon"));
	}
}
