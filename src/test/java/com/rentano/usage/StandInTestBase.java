package com.rentano.usage;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentano.standin.StandInServer;
import com.rentano.textmlserver.IxiaDocBaseServices;
import com.rentano.textmlserver.IxiaServerServices;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.ClientServicesImp;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the stand-in server in-process on free ports before each test, with the users
 * admin/secret and bob/bobpw, and gives the test a client logged in as admin.
 */
public abstract class StandInTestBase
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	protected StandInServer m_server;
	protected int m_port;
	protected int m_metaPort;
	protected ClientServicesImp m_client = new ClientServicesImp();

	/** Options added to the stand-in's command line. */
	protected List<String> ExtraOptions() throws Exception
	{
		return new ArrayList<String>();
	}

	@Before
	public void StartStandIn() throws Exception
	{
		m_port = FreePort();
		m_metaPort = FreePort();
		List<String> args = new ArrayList<String>(Arrays.asList("--port", "" + m_port, "--meta-port", "" + m_metaPort,
				"--user", "admin:secret", "--user", "bob:bobpw"));
		args.addAll(ExtraOptions());
		m_server = new StandInServer(args.toArray(new String[0]));
		m_server.Start();
	}

	@After
	public void StopStandIn()
	{
		m_client.Logout();
		m_server.Stop();
	}

	/** Runs call and returns the message of the error (or the library's argument check) it must throw. */
	protected static String Refused(Runnable call)
	{
		try
		{
			call.run();
		}
		catch (TextmlserverError | InvalidParameterException e)
		{
			return e.getMessage();
		}
		fail("no error");
		return null;
	}

	/** The client ORBs alive now: JacORB runs one such thread for each ORB that has connected. */
	protected static int OrbThreads()
	{
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread.getName().startsWith("ClientMessageReceptor"))
				count++;
		}
		return count;
	}

	/** Asserts that the client ORBs come back to at most before within 5 s: a destroyed ORB's thread ends soon after. */
	protected static void AssertOrbsBackTo(int before) throws InterruptedException
	{
		int now = OrbThreads();
		for (int tries = 0; now > before && tries < 50; tries++)
		{
			Thread.sleep(100);
			now = OrbThreads();
		}
		assertTrue(now + " client ORBs, " + before + " before", now <= before);
	}

	/** Ports FreePort has handed out in this run. */
	private static final Set<Integer> s_givenPorts = new HashSet<Integer>();

	/** A free port not handed out before in this run, so that two picked in a row never coincide. */
	protected static int FreePort() throws IOException
	{
		while (true)
		{
			try (ServerSocket socket = new ServerSocket(0))
			{
				if (s_givenPorts.add(socket.getLocalPort()))
					return socket.getLocalPort();
			}
		}
	}

	protected String ServerName()
	{
		return "localhost:" + m_port;
	}

	protected IxiaServerServices Connect()
	{
		m_client.Login("", "admin", "secret");
		return m_client.ConnectServer(ServerName(), false);
	}

	/** Creates a document base whose file lies in the test's folder. */
	protected IxiaDocBaseServices NewDocBase(String name) throws IOException
	{
		File file = new File(m_folder.getRoot(), name + ".docbase");
		return Connect().AdminServices().InstallDocBase(name, file.getPath(), "pw", 1);
	}
}
