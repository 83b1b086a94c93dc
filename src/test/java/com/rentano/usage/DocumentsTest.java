/*
 * Tests the document services by name: batch set and get of text and byte content, system
 * documents kept apart from ordinary ones, argument checks, locks per user, versions, copies and
 * moves, document data looked up by time, read-only refusals, updates, a byte reader fed from a
 * slow stream, and XSLT transforms. ExtraOptions gives tests named Old... a server that reports
 * version 4.12, so SetAndGet runs on both kinds of server, and the old one must also refuse the
 * newer calls. The batch calls return one error slot per input, in input order, with null meaning
 * success. Argument faults are thrown instead.
 */
package com.rentano.usage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentano.textmlserver.IxiaDocBaseServices;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaDocumentImp;
import com.rentano.textmlserver.IxiaDocumentServices;
import com.rentano.textmlserver.IxiaDocumentServices.Result;
import com.rentano.textmlserver.IxiaDocumentServices.ResultData;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.ByteReader;
import com.rentano.textmlservercorba.ClientServicesImp;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

/** Job 8: documents by name. */
public class DocumentsTest extends StandInTestBase
{
	/**
	 * TEXT holds non-ASCII characters, so a text round trip that got its encoding wrong would
	 * fail. BYTES checks that byte content comes back unchanged.
	 */
	private static final String TEXT = "<r><n>h\u00e9llo \u2603</n></r>";
	private static final byte[] BYTES = { 0, -1, 5, -2, 65 };

	@Rule
	public TestName m_test = new TestName();

	/** Tests named Old... run against a server reporting version 4.12. */
	@Override
	protected List<String> ExtraOptions() throws Exception
	{
		// Tests whose name starts with "Old" get the options "--version" and "412"; every other
		// test keeps the base class options.
		return m_test.getMethodName().startsWith("Old") ? Arrays.asList("--version", "412") : super.ExtraOptions();
	}

	/**
	 * The properties are derived from the name so that reads can check them. A String becomes
	 * StringContent, and any other content has to be a byte[], or the cast throws.
	 */
	private static IxiaDocument Doc(String collection, String name, Object content)
	{
		IxiaDocumentImp doc = (IxiaDocumentImp) IxiaDocument.getInstance();
		doc.SetCollection(collection);
		doc.SetName(name);
		doc.SetProperties("<p>" + name + "</p>");
		if (content instanceof String)
		{
			IxiaDocument.StringContent text = IxiaDocument.MakeStringContent();
			text.AttachContent((String) content);
			doc.AttachContent(text);
		}
		else
		{
			doc.AttachContent(IxiaDocument.MakeContent((byte[]) content));
		}
		return doc;
	}

	private IxiaDocumentServices Docs() throws Exception
	{
		return NewDocBase("base").DocumentServices();
	}

	private static void Set(IxiaDocumentServices docs, IxiaDocument... set)
	{
		// An array of set.length nulls, so every document in the batch has to succeed.
		assertArrayEquals(new TextmlserverError[set.length], docs.SetDocuments(set, 0, 1));
	}

	private static void AssertFailed(TextmlserverError error, String description)
	{
		assertNotNull("no error", error);
		assertTrue(error.getMessage(), error.getMessage().contains(description));
	}

	/**
	 * Only TextmlserverError is caught; any other exception escapes and fails the test, and a call
	 * that returns normally fails with "accepted".
	 */
	private static void AssertThrows(Runnable call, String message)
	{
		try
		{
			call.run();
			fail("accepted");
		}
		catch (TextmlserverError e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	/** Sets a text and a binary document (the text one twice) and reads them with a missing one between. */
	private static void SetAndGet(IxiaDocumentServices docs)
	{
		// b.bin is given the empty collection "" and is read back as /b.bin. Setting a.xml a
		// second time makes it version 2.
		Set(docs, Doc("/", "a.xml", "<old/>"), Doc("", "b.bin", BYTES));
		Set(docs, Doc("/", "a.xml", TEXT));
		// The missing document in the middle gives an error and a null document without stopping
		// the batch, and the results stay in request order.
		Result[] got = docs.GetDocuments(new String[] { "/a.xml", "/missing.xml", "/b.bin" }, 0x13, 1);
		assertEquals(TEXT, ((IxiaDocument.StringContent) got[0].document.GetContent()).GetContent());
		assertEquals(2, got[0].document.GetVersion());
		assertArrayEquals(new int[] { 1 }, got[0].document.GetPreviousVersionList());
		// The properties come back with an XML declaration in front of what Doc set.
		assertEquals("<?xml version='1.0' encoding='UTF-16' ?><p>a.xml</p>", got[0].document.GetProperties());
		assertEquals("/", got[0].document.GetCollection());
		AssertFailed(got[1].error, "Document does not exist.");
		assertNull(got[1].document);
		assertArrayEquals(BYTES, ((IxiaDocument.BinaryContent) got[2].document.GetContent()).GetContent());
		assertEquals(1, got[2].document.GetVersion());
		assertNull(got[2].error);
	}

	@Test
	public void SetsAndGetsDocumentsInOneBatch() throws Exception
	{
		SetAndGet(Docs());
	}

	@Test
	public void OldServerGetsOneByOneAndRefusesNewerCalls() throws Exception
	{
		IxiaDocumentServices docs = Docs();
		SetAndGet(docs);
		// On the old server these calls throw the "does not support" error instead of returning
		// per-item errors.
		AssertThrows(() -> docs.GetDocumentsData(new String[] { "/a.xml" }, new String[] { "x" }, ""), "Java API does not support");
		AssertThrows(() -> docs.TransformDocuments(new String[] { "/a.xml" }, Doc("/", "m.xsl", "<x/>"), 0), "Java API does not support");
	}

	@Test
	public void SystemDocumentsAreKeptApartAndArgumentsChecked() throws Exception
	{
		IxiaDocumentServices docs = Docs();
		// A type 2 document is stored under a name with no leading slash. Reading "/index.xml" as
		// type 1 finds nothing, so the two types are kept apart.
		assertNull(docs.SetDocuments(new IxiaDocument[] { Doc("", "index.xml", TEXT) }, 0, 2)[0]);
		Result[] got = docs.GetDocuments(new String[] { "index.xml" }, 2, 2);
		assertEquals(TEXT, ((IxiaDocument.StringContent) got[0].document.GetContent()).GetContent());
		AssertFailed(docs.GetDocuments(new String[] { "/index.xml" }, 2, 1)[0].error, "Document does not exist.");
		assertNull(docs.RemoveDocuments(new String[] { "index.xml" }, 2)[0]);
		AssertFailed(docs.GetDocuments(new String[] { "index.xml" }, 2, 2)[0].error, "Document does not exist.");

		try
		{
			// An invalid type throws InvalidParameterException with an exact message, while a null
			// name or a null path throws IllegalArgumentException that starts with "Invalid".
			docs.SetDocuments(new IxiaDocument[] { Doc("", "x", TEXT) }, 0, 3);
			fail("type 3 accepted");
		}
		catch (InvalidParameterException e)
		{
			assertEquals("documentType = 3 is invalid", e.getMessage());
		}
		for (Runnable refused : new Runnable[] { () -> docs.SetDocuments(new IxiaDocument[] { Doc("", null, TEXT) }, 0, 1),
				() -> docs.GetDocuments(new String[] { "/a.xml", null }, 0, 1) })
		{
			try
			{
				refused.run();
				fail("accepted");
			}
			catch (IllegalArgumentException e)
			{
				assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid"));
			}
		}
		// The first document succeeds; only index 1 fails, because /nope does not exist.
		AssertFailed(docs.SetDocuments(new IxiaDocument[] { Doc("/", "ok", TEXT), Doc("/nope", "x", TEXT) }, 0, 1)[1], "Collection does not exist.");
	}

	@Test
	public void LocksBelongToTheUserWhoTookThem() throws Exception
	{
		IxiaDocumentServices docs = Docs();
		Set(docs, Doc("/", "a.xml", TEXT), Doc("/", "b.xml", TEXT));
		assertNull(docs.SetDocuments(new IxiaDocument[] { Doc("", "sys.xml", TEXT) }, 0, 2)[0]);
		// The admin locks a.xml with a key and also locks sys.xml. Setting a.xml again as the lock
		// holder still succeeds and makes version 2.
		assertNull(docs.LockDocuments(new String[] { "/a.xml" }, 1, "key1")[0]);
		assertNull(docs.LockDocuments(new String[] { "sys.xml" }, 2)[0]);
		Set(docs, Doc("/", "a.xml", TEXT));

		// bob logs in through his own ClientServicesImp, and the finally block logs him out even
		// when an assertion fails.
		ClientServicesImp bob = new ClientServicesImp();
		bob.Login("", "bob", "bobpw");
		try
		{
			IxiaDocumentServices bobs = bob.ConnectServer(ServerName(), false).ConnectDocBase("base").DocumentServices();
			// bob can write the unlocked b.xml, but every change to a.xml reports the admin's
			// lock. Reading the document data still works and shows version 2 and
			// lockedby="admin".
			TextmlserverError[] set = bobs.SetDocuments(new IxiaDocument[] { Doc("/", "b.xml", "<b/>"), Doc("/", "a.xml", "<b/>") }, 0, 1);
			assertNull(set[0]);
			AssertFailed(set[1], "Document is locked by admin.");
			// Index 0 of this batch lets bob lock b.xml, which is why the admin's unlock of b.xml
			// further down is refused.
			AssertFailed(bobs.LockDocuments(new String[] { "/b.xml", "/a.xml" }, 1)[1], "Document is locked by admin.");
			AssertFailed(bobs.RemoveDocuments(new String[] { "/a.xml" }, 1)[0], "Document is locked by admin.");
			AssertFailed(bobs.UnlockDocuments(new String[] { "/a.xml" }, 1)[0], "Document is locked by admin.");
			AssertFailed(bobs.LockDocuments(new String[] { "sys.xml" }, 2)[0], "Document is locked by admin.");
			assertTrue(bobs.GetDocumentsData(new String[] { "/a.xml" }, "")[0].data.contains("version=\"2\""));
			assertTrue(bobs.GetDocumentsData(new String[] { "/a.xml" }, "")[0].data.contains("lockedby=\"admin\""));

			// The admin's unlock of a.xml at index 0 succeeds, so bob can then lock a.xml.
			AssertFailed(docs.UnlockDocuments(new String[] { "/a.xml", "/b.xml" }, 1)[1], "Document is locked by bob.");
			assertNull(bobs.LockDocuments(new String[] { "/a.xml" }, 1)[0]);
		}
		finally
		{
			bob.Logout();
		}
	}

	@Test
	public void RemovesVersionsCopiesAndMoves() throws Exception
	{
		IxiaDocumentServices docs = Docs();
		for (int i = 0; i < 3; i++)
		{
			Set(docs, Doc("/", "a.xml", "<v" + i + "/>"));
		}
		// Versions are named as "path;n". Old version 1 can be removed, but version 3 is current
		// and is refused, which leaves 2 as the only previous version.
		TextmlserverError[] removed = docs.RemoveVersions(new String[] { "/a.xml;1", "/a.xml;3" }, 1);
		assertNull(removed[0]);
		AssertFailed(removed[1], "Version 3 is the current version.");
		assertArrayEquals(new int[] { 2 }, docs.GetDocuments(new String[] { "/a.xml" }, 0x10, 1)[0].document.GetPreviousVersionList());

		// Without overwrite, copying onto an existing target fails; with overwrite it succeeds. A
		// move into a missing collection fails.
		assertNull(docs.CopyDocument("/a.xml", "/c.xml", false));
		AssertFailed(docs.CopyDocument("/a.xml", "/c.xml", false), "Document already exists.");
		assertNull(docs.CopyDocument("/a.xml", "/c.xml", true));
		assertNull(docs.MoveDocument("/c.xml", "/d.xml", false));
		AssertFailed(docs.MoveDocument("/a.xml", "/nope/d.xml", true), "Collection does not exist.");
		// The overwriting copy gave c.xml a second version, so after the move d.xml holds a's
		// content "<v2/>" with version 1 as its previous version.
		Result[] got = docs.GetDocuments(new String[] { "/d.xml", "/c.xml" }, 0x12, 1);
		assertEquals("<v2/>", ((IxiaDocument.StringContent) got[0].document.GetContent()).GetContent());
		assertArrayEquals(new int[] { 1 }, got[0].document.GetPreviousVersionList());
		AssertFailed(got[1].error, "Document does not exist.");
		// c.xml no longer exists after the move, so index 0 fails while d.xml is removed.
		removed = docs.RemoveDocuments(new String[] { "/c.xml", "/d.xml" }, 1);
		AssertFailed(removed[0], "Document does not exist.");
		assertNull(removed[1]);
	}

	@Test
	public void DocumentDataGivesEachVersionByItsTime() throws Exception
	{
		IxiaDocumentServices docs = Docs();
		Set(docs, Doc("/", "a.xml", "<one/>"));
		ResultData[] data = docs.GetDocumentsData(new String[] { "/missing.xml", "/a.xml" }, "");
		AssertFailed(data[0].error, "Document does not exist.");
		Matcher time = Pattern.compile("time=\"([^\"]+)\"").matcher(data[1].data);
		// The size of twelve is two bytes for each of the six characters of "<one/>". The time of
		// version 1 is captured for the lookup below.
		assertTrue(data[1].data, time.find() && data[1].data.contains("version=\"1\" ") && data[1].data.contains("size=\"12\""));

		Set(docs, Doc("/", "a.xml", "<second/>"));
		// After version 2 is saved, the captured time still selects version 1, and a time that no
		// version has gives a per-item error.
		data = docs.GetDocumentsData(new String[] { "/a.xml", "/a.xml" }, new String[] { time.group(1), "1999-01-01T00:00:00Z" }, "");
		assertTrue(data[0].data, data[0].data.contains("version=\"1\" ") && data[0].data.contains("size=\"12\""));
		AssertFailed(data[1].error, "No version of the document has the time");
	}

	@Test
	public void ReadOnlyBaseRefusesChangesOnly() throws Exception
	{
		IxiaDocBaseServices base = NewDocBase("base");
		Set(base.DocumentServices(), Doc("/", "a.xml", TEXT));
		base.AdminServices().LockDocBase();
		// In read-only mode, removing and transforming throw, while reading still returns no
		// error.
		AssertThrows(() -> base.DocumentServices().RemoveDocuments(new String[] { "/a.xml" }, 1), "read-only mode");
		AssertThrows(() -> base.DocumentServices().TransformDocuments(new String[] { "/a.xml" }, Doc("/", "m.xsl", "<x/>"), 0), "read-only mode");
		assertNull(base.DocumentServices().GetDocuments(new String[] { "/a.xml" }, 2, 1)[0].error);
	}

	@Test
	public void UpdateFailuresAreDispatchedByName() throws Exception
	{
		IxiaDocumentServices docs = Docs();
		Set(docs, Doc("/", "a.xml", TEXT), Doc("/", "b.xml", TEXT));
		// As checked here, the existing a.xml is updated without a new version and its properties
		// come back empty. b.xml, given with collection "", gets the new mime type. The two
		// documents that were never stored fail.
		IxiaDocument[] update = { Doc("/", "a.xml", "<new/>"), Doc("/", "missing.xml", TEXT), Doc("", "b.xml", TEXT), Doc(null, "gone.xml", TEXT) };
		((IxiaDocumentImp) update[2]).SetMimeType("text/plain");
		TextmlserverError[] errors = docs.UpdateDocuments(update, 0);
		assertNull(errors[0]);
		AssertFailed(errors[1], "Document does not exist.");
		assertNull(errors[2]);
		AssertFailed(errors[3], "Document does not exist.");
		Result[] got = docs.GetDocuments(new String[] { "/a.xml", "/b.xml" }, 2, 1);
		assertEquals("<new/>", ((IxiaDocument.StringContent) got[0].document.GetContent()).GetContent());
		assertEquals(1, got[0].document.GetVersion());
		assertEquals("", got[0].document.GetProperties());
		assertEquals("text/plain", got[1].document.GetMimeType());
	}

	@Test
	public void TextIsReadInPairsFromAStreamThatGivesOneByteAtATime() throws Exception
	{
		// The stream hands out at most one byte per read, so ByteReader has to join the two bytes
		// of each UTF-16BE character across separate reads.
		ByteArrayInputStream trickle = new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_16BE))
		{
			@Override
			public synchronized int read(byte[] bytes, int offset, int length)
			{
				return super.read(bytes, offset, Math.min(length, 1));
			}
		};
		char[] chars = new char[64];
		// The buffer is larger than TEXT, and the test expects this single call to return all of
		// it.
		int count = new ByteReader(trickle).read(chars, 0, chars.length);
		assertEquals(TEXT, new String(chars, 0, count));
	}

	@Test
	public void TransformsWithTheModelAsStylesheet() throws Exception
	{
		IxiaDocumentServices docs = Docs();
		Set(docs, Doc("/", "a.xml", TEXT));
		IxiaDocument model = Doc("/", "m.xsl", "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:template match='/'><out><xsl:value-of select='r/n'/></out></xsl:template></xsl:stylesheet>");
		// The stylesheet's output replaces a.xml as version 2, and the missing path gets its own
		// error without stopping the rest.
		TextmlserverError[] errors = docs.TransformDocuments(new String[] { "/a.xml", "/missing.xml" }, model, 0);
		assertNull(errors[0]);
		AssertFailed(errors[1], "Document does not exist.");
		IxiaDocument got = docs.GetDocuments(new String[] { "/a.xml" }, 2, 1)[0].document;
		byte[] content = ((IxiaDocument.BinaryContent) got.GetContent()).GetContent();
		assertEquals(2, got.GetVersion());
		// The output starts with the bytes FF FE, the UTF-16 little-endian byte order mark, and
		// the UTF_16 charset reads that mark when decoding.
		assertArrayEquals(new byte[] { -1, -2 }, Arrays.copyOf(content, 2));
		assertTrue(new String(content, StandardCharsets.UTF_16).endsWith("<out>h\u00e9llo \u2603</out>"));
		// A model that is not a valid stylesheet gives a per-item error rather than an exception.
		AssertFailed(docs.TransformDocuments(new String[] { "/a.xml" }, Doc("/", "m.xsl", "<notxsl"), 0)[0], "The model is not a valid stylesheet");
	}
}
