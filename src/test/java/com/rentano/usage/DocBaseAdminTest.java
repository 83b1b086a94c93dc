/*
 * Tests the document base administration calls: properties and role members, start/stop pairing
 * for repair and update, the read-only lock and how its refusal reads in other services, a backup
 * installed under another name, purging earlier versions, and undoing locks held by another user.
 * Doc, Get and Text are package-visible helpers that CollectionsTest also imports. Doc builds a
 * document with UTF-8 byte content, Get reads one path and fails the test on an error, and Text
 * turns byte content back into a string.
 */
package com.rentano.usage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentano.textmlserver.IxiaDocBaseAdminServices;
import com.rentano.textmlserver.IxiaDocBaseServices;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaDocumentImp;
import com.rentano.textmlserver.IxiaDocumentServices;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Document base administration (job 6). */
public class DocBaseAdminTest extends StandInTestBase
{
	/**
	 * The refusals checked below end with this text whether the call went through the collection,
	 * document or admin services.
	 */
	private static final String READ_ONLY = "Operation refused. Document Base currently in read-only mode.";

	static IxiaDocument Doc(String collection, String name, String content)
	{
		IxiaDocumentImp doc = new IxiaDocumentImp();
		doc.SetCollection(collection);
		doc.SetName(name);
		// The content is attached as bytes, so a read returns BinaryContent, which is the only
		// kind Text can handle.
		doc.AttachContent(IxiaDocument.MakeContent(content.getBytes(StandardCharsets.UTF_8)));
		return doc;
	}

	static IxiaDocument Get(IxiaDocBaseServices base, String path)
	{
		// One path goes in and one result comes out; asserting that its error is null makes a
		// missing document fail the test here rather than later.
		IxiaDocumentServices.Result result = base.DocumentServices().GetDocuments(new String[] { path }, 0x12, 1)[0];
		assertNull(result.error);
		return result.document;
	}

	static String Text(IxiaDocument doc)
	{
		// The cast throws ClassCastException if the document's content comes back as text.
		return new String(((IxiaDocument.BinaryContent) doc.GetContent()).GetContent(), StandardCharsets.UTF_8);
	}

	@Test
	public void AdminServicesWork() throws Exception
	{
		IxiaDocBaseAdminServices admin = NewDocBase("base").AdminServices();
		admin.SetProperties("<properties owner=\"ann\"/>");
		assertEquals("<properties owner=\"ann\"/>", admin.GetProperties());
		// Roles 1 and 2 each take a list of names and return it in the same order. A name list for
		// role 3 is refused with the bare method name as the message.
		admin.SetNamesInRole(1, new String[] { "admin" });
		admin.SetNamesInRole(2, new String[] { "bob", "eve" });
		assertArrayEquals(new String[] { "admin" }, admin.GetNamesInRole(1));
		assertArrayEquals(new String[] { "bob", "eve" }, admin.GetNamesInRole(2));
		assertEquals("SetNamesInRole", Refused(() -> admin.SetNamesInRole(3, new String[] { "x" })));
	}

	@Test
	public void RepairAndUpdateRefuseStartingTwiceAndStoppingWhatDidNotStart() throws Exception
	{
		IxiaDocBaseAdminServices admin = NewDocBase("base").AdminServices();
		// Stopping something that was never started is refused, and so is starting it again while
		// it runs; update follows the same rule as repair.
		assertTrue(Refused(() -> admin.StopRepair()).contains("StopRepair"));
		admin.StartRepair(true);
		assertTrue(Refused(() -> admin.StartRepair(true)).contains("StartRepair"));
		admin.StopRepair();
		assertTrue(Refused(() -> admin.StopUpdate()).contains("StopUpdate"));
		admin.StartUpdate(1);
		assertTrue(Refused(() -> admin.StartUpdate(2)).contains("StartUpdate"));
		admin.StopUpdate();
	}

	@Test
	public void ReadOnlyBaseRefusesChangesWithMappedMessages() throws Exception
	{
		IxiaDocBaseServices base = NewDocBase("base");
		IxiaDocBaseAdminServices admin = base.AdminServices();
		admin.LockDocBase();
		assertTrue(Refused(() -> base.CollectionServices().CreateCollection("/a", 1)).endsWith(READ_ONLY));
		assertTrue(Refused(() -> base.DocumentServices().SetDocuments(new IxiaDocument[] { Doc("/", "d.xml", "<a/>") }, 0, 1))
				.endsWith(READ_ONLY));
		// Locking a base that is already locked is refused with the same read-only message. After
		// the unlock, a second unlock is refused with the matching read-write message.
		assertTrue(Refused(() -> admin.LockDocBase()).endsWith(READ_ONLY));
		admin.UnlockDocBase();
		base.CollectionServices().CreateCollection("/a", 1);
		assertTrue(Refused(() -> admin.UnlockDocBase()).endsWith("Operation refused. Document Base currently in read-write mode."));
	}

	@Test
	public void BackupInstalledAsAnotherBaseGivesTheSameDocuments() throws Exception
	{
		IxiaDocBaseServices base = NewDocBase("base");
		base.CollectionServices().CreateCollection("/a", 1);
		base.DocumentServices().SetDocuments(new IxiaDocument[] { Doc("/a/", "d.xml", "<a>one</a>") }, 0, 1);
		// The backup file goes into a subfolder under the root of m_folder.
		File backup = new File(m_folder.getRoot(), "backup/base.bak");
		base.AdminServices().Backup(backup.getPath(), 1);
		// Cancelling after Backup has returned still leaves a file that the install below can
		// read.
		base.AdminServices().CancelBackup();

		// The backup is installed through the admin services of a new server connection as a base
		// named "copy", and that base must hold the same collection and content.
		IxiaDocBaseServices copy = Connect().AdminServices().InstallDocBase("copy", backup.getPath(), 3);
		assertEquals("<a>one</a>", Text(Get(copy, "/a/d.xml")));
		assertArrayEquals(new String[] { "d.xml" }, copy.CollectionServices().GetCollection("/a").GetDocuments(false, false));
	}

	@Test
	public void PurgeDropsEarlierVersions() throws Exception
	{
		IxiaDocBaseServices base = NewDocBase("base");
		for (String content : new String[] { "<v>1</v>", "<v>2</v>", "<v>3</v>" })
		{
			base.DocumentServices().SetDocuments(new IxiaDocument[] { Doc("/", "d.xml", content) }, 0, 1);
		}
		// Three saves of the same path make version 3 current, with versions 1 and 2 listed as
		// previous.
		assertArrayEquals(new int[] { 1, 2 }, Get(base, "/d.xml").GetPreviousVersionList());
		// After the purge the previous-version list is empty, and the current content stays that
		// of version 3.
		base.AdminServices().StartPurge(1, 1, 1, 0);
		IxiaDocument purged = Get(base, "/d.xml");
		assertEquals(0, purged.GetPreviousVersionList().length);
		assertEquals("<v>3</v>", Text(purged));
	}

	@Test
	public void UndoLockOfNamedDocumentsThenAllWhoeverHoldsThem() throws Exception
	{
		IxiaDocBaseServices base = NewDocBase("base");
		IxiaDocumentServices docs = base.DocumentServices();
		docs.SetDocuments(new IxiaDocument[] { Doc("/", "d1.xml", "<a/>"), Doc("/", "d2.xml", "<a/>") }, 0, 1);
		// A second connection changes its user to bob, and bob locks both documents, so the
		// admin's own lock on d1.xml then fails with a non-null error.
		IxiaDocBaseServices asBob = m_client.ConnectServer(ServerName(), false).ConnectDocBase("base");
		asBob.AdminServices().SetUser("bob");
		assertArrayEquals(new Object[] { null, null }, asBob.DocumentServices().LockDocuments(new String[] { "/d1.xml", "/d2.xml" }, 1));
		assertNotNull(docs.LockDocuments(new String[] { "/d1.xml" }, 1)[0]);

		// After d1.xml alone is undone, the admin can lock it, and naming it twice in one call
		// gives no error for either entry. d2.xml is still held by bob.
		base.AdminServices().UndoLockDocuments(new String[] { "/d1.xml" }, 1);
		assertArrayEquals(new Object[] { null, null }, docs.LockDocuments(new String[] { "/d1.xml", "/d1.xml" }, 1));
		assertTrue(docs.LockDocuments(new String[] { "/d2.xml" }, 1)[0].getMessage().contains("locked by bob"));
		// Undoing a path that does not exist is refused with a message naming that path. A null
		// array undoes every lock, which frees d2.xml.
		assertTrue(Refused(() -> base.AdminServices().UndoLockDocuments(new String[] { "/none.xml" }, 1)).contains("none.xml"));
		base.AdminServices().UndoLockDocuments((String[]) null, 1);
		assertNull(docs.LockDocuments(new String[] { "/d2.xml" }, 1)[0]);
	}

	@Test
	public void UndoLockOfNamedCollectionsThenAll() throws Exception
	{
		IxiaDocBaseServices base = NewDocBase("base");
		base.CollectionServices().CreateCollection("/a", 1);
		base.CollectionServices().CreateCollection("/b", 1);
		IxiaDocBaseServices asBob = m_client.ConnectServer(ServerName(), false).ConnectDocBase("base");
		asBob.AdminServices().SetUser("bob");
		asBob.CollectionServices().LockCollection("/a");
		asBob.CollectionServices().LockCollection("/b");
		assertTrue(Refused(() -> base.CollectionServices().UnlockCollection("/a")).contains("locked by bob"));

		// Collections behave the same way: undoing /a lets the admin remove it while /b stays
		// locked by bob, and a null list then frees /b.
		base.AdminServices().UndoLockCollections(new String[] { "/a" }, 0);
		base.CollectionServices().RemoveCollection("/a");
		assertTrue(Refused(() -> base.CollectionServices().RemoveCollection("/b")).contains("locked by bob"));
		base.AdminServices().UndoLockCollections(null, 0);
		base.CollectionServices().RemoveCollection("/b");
	}
}
