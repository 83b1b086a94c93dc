package com.rentano.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentano.standin.StandInServer;
import com.rentano.textmlserver.IxiaServerServices;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.ClientServicesImp;

import java.util.Collections;
import java.util.Iterator;

import org.junit.Test;

/** Job 1: log in and connect. */
public class LoginTest extends StandInTestBase
{
	@Test
	public void LogsInConnectsAndListsDocumentBases() throws Exception
	{
		NewDocBase("books");
		IxiaServerServices server = m_client.ConnectServer(ServerName(), new byte[] { 1, 2 }, false);
		Iterator<String> names = server.GetDocBaseNamesEnum();
		assertEquals("books", names.next());
		assertFalse(names.hasNext());
	}

	@Test
	public void ReachesAnotherInstanceNameAfterInit() throws Exception
	{
		int port = FreePort();
		StandInServer other = new StandInServer(new String[] { "--port", "" + port, "--meta-port", "" + FreePort(),
				"--instance", "Archive", "--user", "admin:secret" });
		other.Start();
		ClientServicesImp client = new ClientServicesImp();
		try
		{
			client.Init(Collections.singletonMap("instance", "Archive"));
			client.Login("", "admin", "secret");
			assertFalse(client.ConnectServer("localhost:" + port, false).GetDocBaseNamesEnum().hasNext());
		}
		finally
		{
			client.Logout();
			other.Stop();
		}
	}

	@Test
	public void ConnectsToLocalhost2500WithNoServerName() throws Exception
	{
		StandInServer local = new StandInServer(new String[] { "--port", "2500", "--meta-port", "" + FreePort(), "--user", "admin:secret" });
		local.Start();
		ClientServicesImp client = new ClientServicesImp();
		try
		{
			client.Login("", "admin", "secret");
			assertFalse(client.ConnectServer(null, false).GetDocBaseNamesEnum().hasNext());
		}
		finally
		{
			client.Logout();
			local.Stop();
		}
	}

	@Test
	public void RefusesConnectBeforeLoginAndWrongPassword() throws Exception
	{
		int orbs = OrbThreads();
		AssertRefused("User must login before connecting");
		m_client.Login("", "admin", "wrong");
		AssertRefused("Incorrect login information.");
		m_client.Login("", "nobody", "secret");
		AssertRefused("Incorrect login information.");
		m_client.Login("", "admin", "secret");
		m_client.Logout();
		AssertRefused("User must login before connecting");
		AssertOrbsBackTo(orbs);
	}

	@Test
	public void ConnectsAgainAfterLogoutFromAStoppedServer() throws Exception
	{
		int orbs = OrbThreads();
		Connect();
		m_server.Stop();
		try
		{
			m_client.Logout();
			fail("logged out of a stopped server");
		}
		catch (org.omg.CORBA.SystemException e)
		{
		}
		AssertOrbsBackTo(orbs);
		m_server = new StandInServer(new String[] { "--port", "" + m_port, "--meta-port", "" + m_metaPort, "--user", "admin:secret" });
		m_server.Start();
		assertFalse(Connect().GetDocBaseNamesEnum().hasNext());
	}

	@Test
	public void RefusesServersOfAnotherVersion() throws Exception
	{
		AssertVersionRefused("512", "TEXTML Server does not support this proxy version; TEXTML Server version = 5.12");
		AssertVersionRefused("400", "Java API does not support TEXTML Server version; TEXTML Server version = 4.00");
	}

	private void AssertRefused(String message)
	{
		try
		{
			m_client.ConnectServer(ServerName(), false);
			fail("connected");
		}
		catch (TextmlserverError e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	private void AssertVersionRefused(String version, String message) throws Exception
	{
		int port = FreePort();
		StandInServer other = new StandInServer(new String[] { "--port", "" + port, "--meta-port", "" + FreePort(),
				"--version", version, "--user", "admin:secret" });
		other.Start();
		try
		{
			ClientServicesImp client = new ClientServicesImp();
			client.Login("", "admin", "secret");
			client.ConnectServer("localhost:" + port, false);
			fail("connected");
		}
		catch (TextmlserverError e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
		finally
		{
			other.Stop();
		}
	}
}
