/*
 * Runs the client API end to end against one server. main logs in, connects, and gets or installs
 * the "example" base through OpenDocBase. It stores two notes built by Note in the /notes/
 * collection, reads them back by path and prints them. It then runs a text search for "apples" and
 * lists the hits. Login comes before ConnectServer, and the finally block logs out even when a
 * call throws.
 */
package com.rentano.example;

import com.rentano.textmlserver.IxiaDocBaseServices;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaDocumentImp;
import com.rentano.textmlserver.IxiaDocumentServices;
import com.rentano.textmlserver.IxiaResultSpace;
import com.rentano.textmlserver.IxiaServerServices;
import com.rentano.textmlservercorba.ClientServicesImp;

import java.io.File;
import java.util.Iterator;

/**
 * The README's example: logs in, opens a document base, stores two documents, reads them back and
 * searches them. Arguments: server name (host:port), user, password.
 */
public class Example
{
	public static void main(String[] args)
	{
		ClientServicesImp client = new ClientServicesImp();
		// The domain is left empty. args[1] and args[2] are the user and password, so with fewer
		// than three arguments this line throws ArrayIndexOutOfBoundsException before any
		// connection is made.
		client.Login("", args[1], args[2]);
		try
		{
			IxiaServerServices server = client.ConnectServer(args[0], false);
			IxiaDocBaseServices docBase = OpenDocBase(server, "example");
			// Creates /notes/, the collection each Note sets, before the documents are stored into
			// it.
			docBase.CollectionServices().CreateCollection("/notes/", 2);

			IxiaDocumentServices documents = docBase.DocumentServices();
			documents.SetDocuments(new IxiaDocument[] { Note("a.xml", "<note>red apples</note>"), Note("b.xml", "<note>green pears</note>") }, 0, 1);
			// Documents are read back by full path, collection plus name, such as "/notes/" +
			// "a.xml". Each Result carries a document or an error.
			for (IxiaDocumentServices.Result result : documents.GetDocuments(new String[] { "/notes/a.xml", "/notes/b.xml" }, 2, 1))
			{
				// The cast to StringContent matches how Note built the content, as text.
				System.out.println("stored " + result.document.GetName() + ": " + ((IxiaDocument.StringContent) result.document.GetContent()).GetContent());
			}

			// The analyzer turns the plain word into the XML query that SearchDocuments takes. The
			// sort string is empty.
			String query = docBase.SearchServices().GetQueryAnalyzer().GetXMLQueryString("apples", "");
			IxiaResultSpace found = docBase.SearchServices().SearchDocuments(query);
			System.out.println("search for apples found " + found.Count() + " document(s):");
			// IxiaResultSpace is a list, so this loop reads each hit through get, which is Item(i,
			// "").
			for (IxiaDocument document : found)
			{
				System.out.println("  " + document.GetCollection() + document.GetName());
			}
			found.Release();
		}
		finally
		{
			client.Logout();
		}
	}

	/** Installs the base when the server lacks it (loading its file if there), then connects to it. */
	private static IxiaDocBaseServices OpenDocBase(IxiaServerServices server, String name)
	{
		boolean installed = false;
		// installed becomes true once any listed name equals the one asked for. The |= keeps
		// scanning the rest of the names but cannot reset the flag.
		for (Iterator<String> names = server.GetDocBaseNamesEnum(); names.hasNext();)
		{
			installed |= names.next().equals(name);
		}
		if (!installed)
		{
			// The file is the name plus ".docbase", resolved against the working directory, so
			// "example" gives the absolute path of example.docbase there.
			server.AdminServices().InstallDocBase(name, new File(name + ".docbase").getAbsolutePath(), 2);
		}
		return server.ConnectDocBase(name);
	}

	/**
	 * Builds an unsaved document in /notes/ whose text content is the given string. The cast holds
	 * because getInstance returns an IxiaDocumentImp.
	 */
	private static IxiaDocument Note(String name, String text)
	{
		IxiaDocumentImp document = (IxiaDocumentImp) IxiaDocument.getInstance();
		document.SetName(name);
		document.SetCollection("/notes/");
		IxiaDocument.StringContent content = IxiaDocument.MakeStringContent();
		content.AttachContent(text);
		document.AttachContent(content);
		return document;
	}
}
