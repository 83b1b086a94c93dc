package com.rentano.usage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaDocumentServices;
import com.rentano.textmlserver.IxiaMetaResultSpace;
import com.rentano.textmlserver.IxiaMetaServices;
import com.rentano.textmlserver.TextmlserverError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Meta search (job 12): one search over several document bases of the stand-in. */
public class MetaSearchTest extends StandInTestBase
{
	private static final String APPLE = SearchTest.Query("apple");
	private static final String INDEX = "<query INDEX=\"d\"/>";

	/** A base holding the documents name, text, name, text, ... and an index "d". */
	private void Base(String name, String... nameAndText) throws Exception
	{
		IxiaDocument[] docs = new IxiaDocument[nameAndText.length / 2];
		for (int i = 0; i < docs.length; i++)
		{
			docs[i] = SearchTest.Doc(nameAndText[2 * i], "<d>" + nameAndText[2 * i + 1] + "</d>");
		}
		IxiaDocumentServices ds = NewDocBase(name).DocumentServices();
		assertArrayEquals(new TextmlserverError[docs.length], ds.SetDocuments(docs, 0, 1));
		ds.SetDocuments(new IxiaDocument[] { SearchTest.Doc("index.xml", "<indexdefinition><index NAME=\"d\"/></indexdefinition>") }, 0, 2);
	}

	/** The bases books and papers, registered with a meta session of admin. */
	private IxiaMetaServices Meta() throws Exception
	{
		Base("books", "a.xml", "apple", "b.xml", "pear", "d.xml", "apple pie");
		Base("papers", "c.xml", "apple", "e.xml", "plum");
		IxiaMetaServices meta = m_client.GetMetaServices("localhost:" + m_metaPort, false);
		meta.AddDocumentBase(ServerName(), "books");
		meta.AddDocumentBase(ServerName(), "papers");
		return meta;
	}

	@Test
	public void SearchesEveryBaseAndWorksOnASubList() throws Exception
	{
		IxiaMetaServices meta = Meta();
		IxiaMetaResultSpace space = meta.SearchDocuments(APPLE);
		assertEquals(Arrays.asList("a.xml", "d.xml", "c.xml"), SearchTest.Names(space));
		IxiaDocument c = space.Item(0, "papers");
		assertEquals("c.xml papers " + ServerName(), c.GetName() + " " + c.GetDocbaseName() + " " + c.GetServerName());
		space.Sort("<sort ORDER=\"descending\"/>");
		assertEquals(Arrays.asList("d.xml", "c.xml", "a.xml"), SearchTest.Names(space));
		assertEquals(SearchTest.DECLARATION + "<sort ORDER=\"descending\"/>", space.TextmlSort());
		assertEquals(SearchTest.DECLARATION + APPLE, space.TextmlQuery());

		// c.xml and a.xml, locked by admin: bob's changes fail at their positions in the list
		List<IxiaDocument> sub = space.subList(1, 3);
		assertArrayEquals(new TextmlserverError[2], meta.LockDocuments(sub, 0, "review"));
		IxiaDocumentServices.ResultData[] data = meta.GetDocumentsData(sub, "");
		assertTrue(data[0].data.contains("name=\"c.xml\"") && data[1].data.contains("name=\"a.xml\" collection=\"/\""));
		assertTrue(data[1].data.contains("lockedby=\"admin\""));
		meta.SetUser("bob");
		TextmlserverError[] removed = meta.RemoveDocuments(space, 0);
		assertNull(removed[0]);
		assertTrue(removed[1].getMessage().contains("c.xml") && removed[2].getMessage().contains("locked by admin"));
		IxiaDocumentServices.Result[] got = meta.GetDocuments(space, 0, 0);
		assertTrue(got[0].error.getMessage().contains("d.xml"));
		assertEquals(Arrays.asList("c.xml", "a.xml"), Arrays.asList(got[1].document.GetName(), got[2].document.GetName()));
		meta.SetUser("admin");
		assertArrayEquals(new TextmlserverError[2], meta.UnlockDocuments(sub, 0));
		space.Release();
		meta.Release();
	}

	@Test
	public void IndexValuesComeFromEveryBase() throws Exception
	{
		IxiaMetaServices meta = Meta();
		assertTrue(meta.SearchIndexes(INDEX).endsWith("?><index NAME=\"d\"><value>apple</value><value>apple pie</value>"
				+ "<value>pear</value><value>plum</value></index>"));
		assertTrue(meta.GetIndexedValues(INDEX, meta.SearchDocuments(APPLE).subList(1, 3)).endsWith("?><indexedvalues INDEX=\"d\">"
				+ "<document DOCBASE=\"books\" NAME=\"/d.xml\"><value>apple pie</value></document>"
				+ "<document DOCBASE=\"papers\" NAME=\"/c.xml\"><value>apple</value></document></indexedvalues>"));
	}

	@Test
	public void RefusesWhatIsNotThere() throws Exception
	{
		IxiaMetaServices meta = Meta();
		IxiaMetaServices bare = m_client.GetMetaServices("localhost:" + m_metaPort, false);
		assertTrue(Refused(() -> bare.SearchDocuments(APPLE)).contains("No document bases specified"));
		assertTrue(Refused(() -> bare.AddDocumentBase(ServerName(), "nope")).contains("Unable to add documentbase nope"));
		bare.AddDocumentBase(ServerName(), "books");
		bare.RemoveDocumentBase(ServerName(), "books");
		assertTrue(Refused(() -> bare.SearchDocuments(APPLE)).contains("No document bases specified"));

		// only a meta result space or a sub-list of one is taken
		List<IxiaDocument> plain = Connect().ConnectDocBase("books").SearchServices().SearchDocuments(APPLE);
		assertTrue(Refused(() -> meta.GetDocuments(plain, 0, 0)).contains("Invalid MetaResultSpace"));
		IxiaMetaResultSpace space = meta.SearchDocuments(APPLE);
		List<IxiaDocument> copy = new ArrayList<IxiaDocument>(space);
		assertTrue(Refused(() -> meta.LockDocuments(copy, 0)).contains("Invalid MetaResultSpace"));

		// logging out releases the session's spaces
		meta.Release();
		assertTrue(Refused(() -> space.Count()).contains("The MetaResultSpace has expired."));
		m_client.Logout();
		assertTrue(Refused(() -> m_client.GetMetaServices("localhost:" + m_metaPort, false)).contains("User must login"));
		int orbs = OrbThreads();
		m_client.Login("", "admin", "wrong");
		assertTrue(Refused(() -> m_client.GetMetaServices("localhost:" + m_metaPort, false)).contains("Unable to logon"));
		AssertOrbsBackTo(orbs);
	}
}
