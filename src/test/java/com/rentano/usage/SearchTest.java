/*
 * Tests searching a document base and using the result spaces that searches return as ordered
 * document lists. Each test fills a base named "base" through Base, which stores the documents on
 * a newly installed base and then opens it over a new connection. The tests check how the query
 * and sort are echoed back, the messages for malformed XML and for a position outside the space,
 * and that subList ranges of a result space drive fetch, lock, unlock, transform and remove calls
 * by position.
 */
package com.rentano.usage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentano.textmlserver.IxiaDocBaseServices;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaDocumentImp;
import com.rentano.textmlserver.IxiaDocumentServices;
import com.rentano.textmlserver.IxiaResultSpace;
import com.rentano.textmlserver.IxiaSearchServices;
import com.rentano.textmlserver.QueryAnalyzerDefaultOperator;
import com.rentano.textmlserver.TextmlserverError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Search and result lists (job 9): result spaces and the document calls on them. */
public class SearchTest extends StandInTestBase
{
	static final String DECLARATION = "<?xml version='1.0' encoding='UTF-16' ?>";

	/**
	 * Places the document in the root collection "/" and attaches its text as string content,
	 * filling the content before attaching it.
	 */
	static IxiaDocument Doc(String name, String text)
	{
		IxiaDocumentImp doc = new IxiaDocumentImp();
		doc.SetName(name);
		doc.SetCollection("/");
		IxiaDocument.StringContent content = IxiaDocument.MakeStringContent();
		content.AttachContent(text);
		doc.AttachContent(content);
		return doc;
	}

	/** A base named "base" holding the documents name, text, name, text, ..., connected by name. */
	static IxiaDocBaseServices Base(StandInTestBase test, String... nameAndText) throws Exception
	{
		// Takes the arguments in pairs, so six arguments give three documents and an odd last name
		// is dropped.
		IxiaDocument[] docs = new IxiaDocument[nameAndText.length / 2];
		for (int i = 0; i < docs.length; i++)
		{
			docs[i] = Doc(nameAndText[2 * i], nameAndText[2 * i + 1]);
		}
		// SetDocuments returns one error slot per document, so an all-null array of that length
		// means every document was stored.
		assertArrayEquals(new TextmlserverError[docs.length], test.NewDocBase("base").DocumentServices().SetDocuments(docs, 0, 1));
		// Connect logs in as admin again, so the search services come from a fresh connection to
		// the stored base.
		return test.Connect().ConnectDocBase("base");
	}

	/**
	 * Also takes a result space, which is a list of documents, so the names keep the space's
	 * order.
	 */
	static List<String> Names(List<IxiaDocument> docs)
	{
		List<String> names = new ArrayList<String>();
		for (IxiaDocument doc : docs)
		{
			names.add(doc.GetName());
		}
		return names;
	}

	static String Query(String word)
	{
		return "<query><word>" + word + "</word></query>";
	}

	@Test
	public void SearchGivesASortableResultSpace() throws Exception
	{
		IxiaSearchServices ss = Base(this, "c.xml", "<d>beta alpha</d>", "a.xml", "<d>alpha</d>", "b.xml", "<d>alpha beta</d>").SearchServices();
		String query = "<query><word>alpha</word> <word>beta</word></query>";
		IxiaResultSpace rs = ss.SearchDocuments("<?xml version='1.0'?>" + query);
		// a.xml lacks "beta", so both words must match, and b.xml comes before c.xml even though
		// c.xml was stored first.
		assertEquals(Arrays.asList("b.xml", "c.xml"), Names(rs));
		// The plain declaration sent with the query comes back replaced by the UTF-16 one.
		assertEquals(DECLARATION + query, rs.TextmlQuery());
		String id = rs.SpaceId();
		assertEquals("base/" + id, rs.SpaceName());
		rs.Sort("<sort ORDER=\"descending\"/>");
		assertEquals(Arrays.asList("c.xml", "b.xml"), Names(rs));
		// Sorting gives the space a new id but keeps its query.
		assertNotEquals(id, rs.SpaceId());
		assertEquals(DECLARATION + "<sort ORDER=\"descending\"/>", rs.TextmlSort());
		assertEquals(DECLARATION + query, rs.TextmlQuery());
		rs.Release();
	}

	@Test
	public void OperatorWarningsAndUnreadableQueries() throws Exception
	{
		IxiaSearchServices ss = Base(this, "a.xml", "alpha", "b.xml", "beta", "c.xml", "gamma").SearchServices();
		String any = ss.GetQueryAnalyzer().GetXMLQueryString("gamma alpha", "", QueryAnalyzerDefaultOperator.QA_OR_OPERATOR);
		// The OR operator lets either word match, so a.xml and c.xml are found and b.xml is not.
		assertEquals(Arrays.asList("a.xml", "c.xml"), Names(ss.SearchDocuments(any)));
		// A word of only a blank finds nothing instead of being refused.
		assertEquals(0, ss.SearchDocuments("<query><word> </word></query>").Count());
		String error = Refused(() -> ss.SearchDocuments("<query><word>alpha</query>"));
		assertTrue(error, error.contains("SEVERITY = \"3\"") && error.contains("not well-formed"));
		IxiaResultSpace rs = ss.SearchDocuments(any);
		assertTrue(Refused(() -> rs.Sort("<sort")).contains("SEVERITY = \"3\""));
		// The space holds two documents at positions 0 and 1, so position 2 is refused.
		assertTrue(Refused(() -> rs.Item(2, "")).contains("Position 2 lies outside"));
	}

	@Test
	public void SubListsSelectTheirRange() throws Exception
	{
		IxiaDocBaseServices base = Base(this, "a.xml", "x", "b.xml", "x", "c.xml", "x");
		IxiaDocumentServices ds = base.DocumentServices();
		IxiaResultSpace rs = base.SearchServices().SearchDocuments(Query("x"));
		// subList(1, 3) covers positions 1 and 2 of a, b, c, that is b.xml and c.xml.
		IxiaDocumentServices.Result[] got = ds.GetDocuments(rs.subList(1, 3), 0, 1);
		assertEquals(Arrays.asList("b.xml", "c.xml"), Arrays.asList(got[0].document.GetName(), got[1].document.GetName()));
		assertTrue(ds.GetDocumentsData(rs.subList(2, 3), "")[0].data.contains("name=\"c.xml\""));

		assertArrayEquals(new TextmlserverError[2], ds.LockDocuments(rs.subList(0, 2), 0));
		// Undoes the lock on b.xml from the admin side, so only a.xml stays locked.
		base.AdminServices().UndoLockDocuments(rs.subList(1, 2), 0);
		// a.xml unlocks cleanly; b.xml, whose lock was undone, and c.xml, never locked, are both
		// reported as not locked.
		TextmlserverError[] unlocked = ds.UnlockDocuments(rs, 0);
		assertNull(unlocked[0]);
		assertTrue(unlocked[1].getMessage().contains("not locked"));
		assertTrue(unlocked[2].getMessage().contains("not locked"));
	}

	@Test
	public void ChangesThroughAResultSpaceReportTheCallersPositions() throws Exception
	{
		IxiaDocBaseServices base = Base(this, "a.xml", "<d>kiwi</d>", "b.xml", "<d>kiwi</d>", "c.xml", "<d>kiwi</d>");
		IxiaDocumentServices ds = base.DocumentServices();
		IxiaSearchServices ss = base.SearchServices();
		IxiaResultSpace rs = ss.SearchDocuments(Query("kiwi"));
		// The stylesheet replaces any document with <d>omega</d>.
		IxiaDocument model = Doc("model.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><d>omega</d></xsl:template></xsl:stylesheet>");
		assertArrayEquals(new TextmlserverError[1], ds.TransformDocuments(rs.subList(2, 3), model, 0));
		assertEquals(Arrays.asList("c.xml"), Names(ss.SearchDocuments(Query("omega"))));

		assertArrayEquals(new TextmlserverError[1], ds.RemoveDocuments(rs.subList(1, 2), 0));
		// rs still lists b.xml at position 1 after its removal, so fetching it gives an error
		// naming b.xml while c.xml still loads.
		IxiaDocumentServices.Result[] got = ds.GetDocuments(rs.subList(1, 3), 0, 1);
		assertTrue(got[0].error.getMessage().contains("b.xml"));
		assertEquals("c.xml", got[1].document.GetName());

		// an empty list and a list that is not a result space are left alone
		assertEquals(0, ds.GetDocuments(new ArrayList<IxiaDocument>(), 0, 1).length);
		assertEquals(0, ds.RemoveDocuments(Arrays.asList(Doc("a.xml", "")), 0).length);
		// b.xml was removed and c.xml transformed, so a.xml alone still holds "kiwi", which shows
		// the plain list removed nothing.
		assertEquals(Arrays.asList("a.xml"), Names(ss.SearchDocuments(Query("kiwi"))));
	}
}
