/*
 * Tests the collection services of the base that NewDocBase returns: building a nested tree,
 * copying and moving subtrees, the creation modes and the arguments they refuse, collection locks,
 * permission inheritance, and documents following their collection. Refused runs a call that has
 * to fail and returns its error message, which the tests match by its ending, by containment or in
 * full. Each test builds its own tree in a base named "base" before it reads anything back.
 */
package com.rentano.usage;

import static com.rentano.usage.DocBaseAdminTest.Doc;
import static com.rentano.usage.DocBaseAdminTest.Get;
import static com.rentano.usage.DocBaseAdminTest.Text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentano.textmlserver.CollectionPermission;
import com.rentano.textmlserver.IxiaCollection;
import com.rentano.textmlserver.IxiaCollectionServices;
import com.rentano.textmlserver.IxiaDocBaseServices;
import com.rentano.textmlserver.IxiaDocument;

import org.junit.Test;

/** Collections (job 7): the tree, its creation modes, locks and permissions. */
public class CollectionsTest extends StandInTestBase
{
	@Test
	public void CollectionsWork() throws Exception
	{
		// Mode 1 needs the parent to exist, so the levels are created from the top down; creating
		// "/a/b" first is refused, as the next test shows.
		IxiaCollectionServices cs = NewDocBase("base").CollectionServices();
		cs.CreateCollection("/a", 1);
		cs.CreateCollection("/a/b", 1);
		cs.CreateCollection("/a/b/c", 1);
		IxiaCollection a = cs.GetCollection("/a");
		assertEquals("a", a.GetName());
		assertEquals("/a/", a.GetPath());
		assertEquals("base", a.GetDocBaseName());
		// The counts cover direct members only: /a has one subcollection, /a/b, and /a/b/c is not
		// counted.
		assertEquals("<?xml version='1.0' encoding='UTF-16' ?><collection name=\"a\" path=\"/a/\" documents=\"0\" subcollections=\"1\"/>",
				a.GetProperties());
		// The first flag turns on recursion: false lists only /a/b, while true adds /a/b/c. The
		// returned paths end in a slash.
		assertArrayEquals(new String[] { "/a/b/" }, a.GetChildCollections(false, false));
		assertArrayEquals(new String[] { "/a/b/", "/a/b/c/" }, a.GetChildCollections(true, false));

		// Copying /a/b to /x puts b's own child directly under /x, so /x/c appears. Moving /a to
		// /x/y then gives /x/y/b/c, and the recursive listing from the root comes back as five
		// paths in sorted order.
		cs.CopyCollection("/a/b", "/x");
		cs.MoveCollection("/a", "/x/y");
		assertArrayEquals(new String[] { "/x/", "/x/c/", "/x/y/", "/x/y/b/", "/x/y/b/c/" },
				cs.GetCollection("/").GetChildCollections(true, false));
	}

	@Test
	public void CreationModesAndRefusedArguments() throws Exception
	{
		IxiaCollectionServices cs = NewDocBase("base").CollectionServices();
		// As checked here, mode 1 creates but fails if the path exists or its parent is missing,
		// mode 2 creates or returns what already exists, and mode 3 only returns an existing
		// collection. Mode 3 on a missing path gives the same message as mode 1 with a missing
		// parent.
		assertTrue(Refused(() -> cs.CreateCollection("/a", 3)).endsWith("Collection does not exist."));
		assertTrue(Refused(() -> cs.CreateCollection("/a/b", 1)).endsWith("Collection does not exist."));
		assertEquals("/a/", cs.CreateCollection("/a", 2).GetPath());
		assertEquals("/a/", cs.CreateCollection("/a/", 2).GetPath());
		// A path without its leading slash names the same collection, so "a" clashes with "/a/".
		assertTrue(Refused(() -> cs.CreateCollection("a", 1)).contains("already exists"));
		assertEquals("/a/", cs.CreateCollection("a", 3).GetPath());
		// These two refusals are compared as whole strings, so any change to their wording breaks
		// the test.
		assertEquals("path is empty", Refused(() -> cs.CreateCollection("", 2)));
		assertEquals("creationMode = 4 is invalid", Refused(() -> cs.CreateCollection("/a", 4)));
		// A collection cannot be moved into its own subtree, and the root cannot be removed.
		assertTrue(Refused(() -> cs.MoveCollection("/a", "/a/in")).contains("cannot go into itself"));
		assertTrue(Refused(() -> cs.RemoveCollection("/")).contains("root"));
	}

	@Test
	public void LockedCollectionRefusesChangesUntilUnlocked() throws Exception
	{
		IxiaCollectionServices cs = NewDocBase("base").CollectionServices();
		cs.CreateCollection("/a/", 1);
		cs.CreateCollection("/a/b/", 1);
		// The lock on /a/b blocks creating inside it, and also blocks removing or moving /a, which
		// contains it.
		cs.LockCollection("/a/b");
		assertTrue(Refused(() -> cs.CreateCollection("/a/b/c", 1)).contains("Collection /a/b/ is locked by admin."));
		assertTrue(Refused(() -> cs.RemoveCollection("/a")).contains("locked"));
		assertTrue(Refused(() -> cs.MoveCollection("/a", "/z")).contains("locked"));
		// Copying a locked subtree is allowed, and the copy /z/b is not locked, so a child can be
		// created in it.
		cs.CopyCollection("/a", "/z");
		cs.CreateCollection("/z/b/c", 1);
		cs.UnlockCollection("/a/b");
		// A second unlock is refused. Once the first unlock has gone through, /a can be removed,
		// which leaves /z as the root's only child.
		assertTrue(Refused(() -> cs.UnlockCollection("/a/b")).contains("not locked"));
		cs.RemoveCollection("/a");
		assertArrayEquals(new String[] { "/z/" }, cs.GetCollection("/").GetChildCollections(false, false));
	}

	static CollectionPermission Permission(String account, long level)
	{
		CollectionPermission permission = new CollectionPermission();
		permission.SetAccount(account);
		permission.SetPermissionLevel(level);
		return permission;
	}

	/**
	 * Each entry is written as "account=level" followed by a space, so an empty array gives an
	 * empty string.
	 */
	static String Listed(CollectionPermission[] permissions)
	{
		StringBuilder text = new StringBuilder();
		for (CollectionPermission permission : permissions)
		{
			text.append(permission.GetAccount()).append('=').append(permission.GetPermissionLevel()).append(' ');
		}
		return text.toString();
	}

	@Test
	public void PermissionsInheritUntilSetAndPropagate() throws Exception
	{
		IxiaCollectionServices cs = NewDocBase("base").CollectionServices();
		IxiaCollection a = cs.CreateCollection("/a", 1);
		IxiaCollection b = cs.CreateCollection("/a/b", 1);
		IxiaCollection c = cs.CreateCollection("/a/b/c", 1);
		// With false, only a gets its own list. c has none, so it reports that it inherits and
		// sees a's entries through b.
		a.SetPermissions(new CollectionPermission[] { Permission("bob", 2), Permission("staff", 5) }, false);
		assertFalse(a.IsPermissionsInherited());
		assertTrue(c.IsPermissionsInherited());
		assertEquals("bob=2 staff=5 ", Listed(c.GetPermissions()));

		// b now has its own list, and it is the nearest one above c, so c sees eve and no longer
		// sees a's entries.
		b.SetPermissions(new CollectionPermission[] { Permission("eve", 1) }, false);
		assertEquals("eve=1 ", Listed(c.GetPermissions()));
		// With true, the list is pushed down: b and c both show ann=3, and c no longer reports
		// that it inherits.
		a.SetPermissions(new CollectionPermission[] { Permission("ann", 3) }, true);
		assertFalse(c.IsPermissionsInherited());
		assertEquals("ann=3 ", Listed(b.GetPermissions()));
		assertEquals("ann=3 ", Listed(c.GetPermissions()));
	}

	/** Mode bits as the stand-in reads them: l1 recursive, l2 full paths. */
	@Test
	public void DocumentsGoWithTheirCollection() throws Exception
	{
		IxiaDocBaseServices base = NewDocBase("base");
		IxiaCollectionServices cs = base.CollectionServices();
		cs.CreateCollection("/a", 1);
		cs.CreateCollection("/a/b", 1);
		base.DocumentServices().SetDocuments(new IxiaDocument[] { Doc("/a/", "d1.xml", "<a/>"),
				Doc("/a/b/", "d2.xml", "<b/>") }, 0, 1);
		IxiaCollection a = cs.GetCollection("/a");
		// Without recursion only d1.xml is listed. With recursion, names are relative to /a, so d2
		// becomes "b/d2.xml" and sorts before "d1.xml".
		assertArrayEquals(new String[] { "d1.xml" }, a.GetDocuments(false, false));
		assertArrayEquals(new String[] { "b/d2.xml", "d1.xml" }, a.GetDocuments(true, false));
		assertArrayEquals(new String[] { "/a/d1.xml" }, a.GetDocuments(false, true));

		// Documents travel with their collection: /c gets copies of both, d2 moves to /m, and
		// removing /a takes d1 away with it.
		cs.CopyCollection("/a", "/c");
		cs.MoveCollection("/a/b", "/m");
		cs.RemoveCollection("/a");
		assertArrayEquals(new String[] { "/c/b/d2.xml", "/c/d1.xml", "/m/d2.xml" }, cs.GetCollection("/").GetDocuments(true, true));
		assertEquals("<b/>", Text(Get(base, "/m/d2.xml")));
		// /c counts only its direct document d1.xml and its one subcollection b.
		assertTrue(cs.GetCollection("/c").GetProperties().endsWith("documents=\"1\" subcollections=\"1\"/>"));
	}
}
