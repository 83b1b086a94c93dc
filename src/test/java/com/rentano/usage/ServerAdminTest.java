/*
 * Tests server administration through the admin services of a logged-in connection: installing,
 * renaming and uninstalling document bases, server properties, role membership, install types,
 * argument checks and the server lock. Base files are created in each test's own temporary folder
 * through File. Refusals are checked with AssertRefused, which needs a TextmlserverError whose
 * message contains the given text.
 */
package com.rentano.usage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentano.textmlserver.IxiaServerAdminServices;
import com.rentano.textmlserver.IxiaServerServices;
import com.rentano.textmlserver.TextmlserverError;

import java.io.File;
import java.util.Iterator;

import org.junit.Test;

/** Job 5: server administration. */
public class ServerAdminTest extends StandInTestBase
{
	/**
	 * Resolves a file name inside the test's temporary folder.
	 */
	private String File(String name)
	{
		return new File(m_folder.getRoot(), name).getPath();
	}

	@Test
	public void InstallsRenamesUninstallsAndKeepsSettings()
	{
		IxiaServerServices server = Connect();
		IxiaServerAdminServices admin = server.AdminServices();
		assertEquals("books", admin.InstallDocBase("books", File("books.db"), 1).GetName());
		admin.RenameDocBase("books", "library");
		// After the rename, the new name is the only base listed.
		Iterator<String> names = server.GetDocBaseNamesEnum();
		assertEquals("library", names.next());
		assertFalse(names.hasNext());
		assertTrue(admin.GetServerStatistics().contains("<docbases count=\"1\">"));

		admin.UninstallDocBase("library", false);
		assertFalse(server.GetDocBaseNamesEnum().hasNext());
		// Type 3 loads books.db, which is still there because the uninstall with false kept the
		// file.
		admin.InstallDocBase("library", File("books.db"), 3);
		admin.UninstallDocBase("library", true);
		// Uninstalling with true deletes the base's file.
		assertFalse(new File(File("books.db")).exists());

		admin.SetProperties("<properties><p>1</p></properties>");
		assertEquals("<properties><p>1</p></properties>", admin.GetProperties());
		for (int role = 1; role <= 4; role++)
		{
			admin.SetNamesInRole(role, new String[] { "user" + role });
		}
		// Each of roles 1 to 4 keeps its own list, so role 3 and role 1 are checked to differ.
		assertArrayEquals(new String[] { "user3" }, admin.GetNamesInRole(3));
		assertArrayEquals(new String[] { "user1" }, admin.GetNamesInRole(1));
	}

	@Test
	public void InstallTypesCreateLoadOrBoth()
	{
		IxiaServerAdminServices admin = Connect().AdminServices();
		// Type 3 only loads an existing file, so a file that is not there is refused; type 2
		// creates it, and type 1 later refuses the existing file.
		AssertRefused(() -> admin.InstallDocBase("a", File("a.db"), "pw", 3), "The Document Base is not available.");
		admin.InstallDocBase("a", File("a.db"), "pw", 2);
		AssertRefused(() -> admin.InstallDocBase("a", File("a.db"), "pw", 1), "A Document Base with this name already exists.");
		admin.UninstallDocBase("a", false);
		AssertRefused(() -> admin.InstallDocBase("b", File("a.db"), "pw", 1), "The server can't create the Document Base.");
		admin.InstallDocBase("a", File("a.db"), "pw", 2);
		AssertRefused(() -> Connect().ConnectDocBase("missing"), "The Document Base is not available.");
	}

	@Test
	public void RefusesInvalidRolesAndNames()
	{
		IxiaServerAdminServices admin = Connect().AdminServices();
		// Roles outside 1 to 4 are refused with a message naming the called method.
		AssertRefused(() -> admin.SetNamesInRole(5, new String[] { "x" }), "SetNamesInRole");
		AssertRefused(() -> admin.GetNamesInRole(0), "GetNamesInRole");
		try
		{
			admin.SetNamesInRole(1, new String[] { "x", null });
			fail("accepted");
		}
		catch (IllegalArgumentException e)
		{
			// A null user is caught as an IllegalArgumentException naming its index, not as a
			// server error.
			assertEquals("Invalid argument: users[1] can't be null", e.getMessage());
		}
	}

	@Test
	public void LockedServerRefusesInstallUninstallAndRename()
	{
		IxiaServerAdminServices admin = Connect().AdminServices();
		admin.InstallDocBase("a", File("a.db"), 1);
		admin.LockServer();
		AssertRefused(() -> admin.InstallDocBase("b", File("b.db"), 1), "The server is locked.");
		AssertRefused(() -> admin.RenameDocBase("a", "c"), "The server is locked.");
		// While locked, uninstall is refused too, with a message naming the call.
		AssertRefused(() -> admin.UninstallDocBase("a", true), "UninstallDocBase");
		admin.UnlockServer();
		admin.RenameDocBase("a", "c");
	}

	static void AssertRefused(Runnable call, String message)
	{
		try
		{
			call.run();
			// fail throws an AssertionError, which the catch below does not handle, so a call that
			// succeeds fails the test.
			fail("accepted");
		}
		catch (TextmlserverError e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}
}
