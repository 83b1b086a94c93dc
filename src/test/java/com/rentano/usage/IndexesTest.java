package com.rentano.usage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.rentano.usage.SearchTest.DECLARATION;
import static com.rentano.usage.SearchTest.Doc;
import static com.rentano.usage.SearchTest.Query;

import com.rentano.standin.StandInServer;
import com.rentano.textmlserver.IxiaDocBaseServices;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaIndexManagerServices;
import com.rentano.textmlserver.IxiaSearchServices;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.ClientServicesImp;

import java.io.File;

import org.junit.Test;

/** Indexes (job 10): the index definition, the index list and the values the indexes hold. */
public class IndexesTest extends StandInTestBase
{
	static final String DEFINITION = "<indexdefinition><index NAME=\"title\" MODE=\"1\"/><index NAME=\"year\"/></indexdefinition>";

	/** Two books and the index definition. */
	IxiaDocBaseServices Books() throws Exception
	{
		IxiaDocBaseServices base = SearchTest.Base(this, "b.xml", "<book><title>Beta</title><year>1999</year></book>",
				"a.xml", "<book><title>Alpha</title><title>Beta</title></book>");
		IxiaDocument[] definition = { Doc("indexes.xml", DEFINITION) };
		assertArrayEquals(new TextmlserverError[1], base.DocumentServices().SetDocuments(definition, 0, 2));
		return base;
	}

	@Test
	public void IndexesAreListedRebuiltAndSearched() throws Exception
	{
		IxiaDocBaseServices base = Books();
		IxiaIndexManagerServices im = base.IndexManagerServices();
		IxiaIndexManagerServices.Index[] indexes = im.getIndexes();
		assertEquals("title 1 year 0", indexes[0].GetName() + " " + indexes[0].GetMode() + " " + indexes[1].GetName() + " " + indexes[1].GetMode());
		im.RebuildIndex("title", 2);
		assertTrue(Refused(() -> im.RebuildIndex("author", 1)).contains("\"author\" is not defined"));

		IxiaSearchServices ss = base.SearchServices();
		assertEquals(DECLARATION + "<index NAME=\"title\"><value>Alpha</value><value>Beta</value></index>",
				ss.SearchIndexes("<query INDEX=\"title\"/>"));
		assertEquals(DECLARATION + "<indexedvalues INDEX=\"year\"><document NAME=\"/b.xml\"><value>1999</value></document>"
				+ "<document NAME=\"/a.xml\"></document></indexedvalues>", ss.GetIndexedValues("<query INDEX=\"year\"/>", new String[] { "b.xml", "/a.xml" }));
	}

	@Test
	public void IndexedValuesOfAResultListAndTheirErrors() throws Exception
	{
		IxiaSearchServices ss = Books().SearchServices();
		assertEquals(DECLARATION + "<indexedvalues INDEX=\"title\"><document NAME=\"/b.xml\"><value>Beta</value></document></indexedvalues>",
				ss.GetIndexedValues("<query INDEX=\"title\"/>", ss.SearchDocuments(Query("Beta")).subList(1, 2)));
		assertTrue(Refused(() -> ss.SearchIndexes("<query INDEX=\"author\"/>")).contains("no defined index: author."));
		String missing = Refused(() -> ss.GetIndexedValues("<query INDEX=\"title\"/>", new String[] { "a.xml", "gone.xml" }));
		assertTrue(missing, missing.contains("INDEX=\"1\"") && missing.contains("gone.xml"));
	}

	@Test
	public void ServersBefore414AreRefused() throws Exception
	{
		int port = FreePort();
		StandInServer old = new StandInServer(new String[] { "--port", "" + port, "--meta-port", "" + FreePort(), "--version", "413", "--user", "admin:secret" });
		old.Start();
		try
		{
			ClientServicesImp client = new ClientServicesImp();
			client.Login("", "admin", "secret");
			String file = new File(m_folder.getRoot(), "old.docbase").getPath();
			IxiaIndexManagerServices im = client.ConnectServer("localhost:" + port, false).AdminServices().InstallDocBase("old", file, "pw", 1).IndexManagerServices();
			assertTrue(Refused(() -> im.getIndexes()).contains("TEXTML Server version = 4.13"));
			assertTrue(Refused(() -> im.RebuildIndex("title", 1)).contains("TEXTML Server version = 4.13"));
			client.serverVersion = 320;
			assertTrue(Refused(() -> im.getIndexes()).contains("TEXTML Server version = 3.20"));
			assertTrue(Refused(() -> im.RebuildIndex("title", 1)).contains("TEXTML Server version = 3.20"));
		}
		finally
		{
			old.Stop();
		}
	}
}
