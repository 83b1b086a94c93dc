package com.rentano.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentano.textmlserver.IxiaServerServices;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.SecondaryReplicationServicesImp;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Job 2: connecting over SSL to the stand-in's SSL ports, trusting its certificate through JacORB's settings. */
public class SslTest extends StandInTestBase
{
	/**
	 * Both ports are set in ExtraOptions, which runs inside StartStandIn before each test, so they
	 * are ready when the test body reads them.
	 */
	private int m_sslPort;
	private int m_metaSslPort;

	/** Makes a keystore with the stand-in's key, serves SSL with it, and has callers trust it. */
	@Override
	protected List<String> ExtraOptions() throws Exception
	{
		File keystore = new File(m_folder.getRoot(), "standin.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-keystore", keystore.getPath(), "-storepass", "storepw",
				"-keypass", "storepw").inheritIO().start();
		// A nonzero exit stops setup here, before a server is started with a keystore that was
		// never written.
		assertEquals(0, keytool.waitFor());
		System.setProperty("jacorb.security.keystore", keystore.getPath());
		System.setProperty("jacorb.security.keystore_password", "storepw");
		// With this on, the client trusts the certificates in the keystore that the server also
		// serves, so the self-signed key is accepted.
		System.setProperty("jacorb.security.jsse.trustees_from_ks", "on");
		// FreePort never hands out a port twice in a run, so these cannot clash with the plain
		// ports.
		m_sslPort = FreePort();
		m_metaSslPort = FreePort();
		return Arrays.asList("--ssl-port", "" + m_sslPort, "--meta-ssl-port", "" + m_metaSslPort, "--keystore", keystore.getPath(),
				"--keystore-password", "storepw");
	}

	@Test
	public void ConnectsOverSsl() throws Exception
	{
		m_client.Login("", "admin", "secret");
		// True asks for SSL; the same call with false is refused at the end.
		IxiaServerServices server = m_client.ConnectServer("localhost:" + m_sslPort, true);
		server.AdminServices().InstallDocBase("base", new File(m_folder.getRoot(), "base.docbase").getPath(), "pw", 1);
		assertEquals("base", server.GetDocBaseNamesEnum().next());

		com.rentano.textmlserver.IxiaMetaServices meta = m_client.GetMetaServices("localhost:" + m_metaSslPort, true);
		meta.AddDocumentBase("localhost:" + m_sslPort, "base");
		// The new base holds no documents, so the count is zero.
		assertEquals(0, meta.SearchDocuments("<query>apples</query>").Count());
		meta.Release();

		SecondaryReplicationServicesImp secondary = new SecondaryReplicationServicesImp();
		secondary.setServer("localhost:" + m_sslPort, true);
		assertTrue(secondary.GetStatistics().length() > 0);

		// plain IIOP to the SSL port does not get through
		try
		{
			m_client.GetMetaServices("localhost:" + m_metaSslPort, false);
			fail("plain IIOP reached the SSL port");
		}
		catch (TextmlserverError e)
		{
			assertTrue(e.getCause() instanceof org.omg.CORBA.COMM_FAILURE);
		}
		TextmlserverError error = assertThrows(TextmlserverError.class, () -> m_client.ConnectServer("localhost:" + m_sslPort, false));
		assertTrue(error.getCause() instanceof org.omg.CORBA.COMM_FAILURE);
	}
}
