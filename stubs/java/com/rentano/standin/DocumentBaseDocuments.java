/*
 * STAND-IN, not the server: the documents of one document base, by name, on the stand-in document server.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.*;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.StringHolder;

abstract class DocumentBaseDocuments extends DocumentBaseCollections
{
	DocumentBaseDocuments(StandInServer server, StandInServer.Session session, String name)
	{
		super(server, session, name);
	}

	public int SetDocuments(Document[] docs, int flags, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int SetIndexDefinition(Document doc, int flags, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int GetDocuments(String[] docNames, int flags, DocumentArrayHolder docs, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int GetDocument(String docName, int flags, DocumentHolder doc, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int GetSystemDocument(String docName, DocumentHolder doc, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int LockDocuments(String[] docNames, String lockKey, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int LockSystemDocument(String docName, String lockKey, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int UnlockDocuments(String[] docNames, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int RemoveDocuments(String[] docNames, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int RemoveSystemDocuments(String[] docNames, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int CopyDocument(String source, String destination, boolean move, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int MoveDocument(String source, String destination, boolean move, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int GetDocumentData(String[] docNames, byte[] wfState, StringArrayHolder data, StringHolder errorLog)
	{
		data.value = new String[0];
		errorLog.value = "";
		return -1;
	}

	public int GetDocumentDataTimeStamped(String[] docNames, String[] versionTimestamps, byte[] wfState, StringArrayHolder data, StringHolder errorLog)
	{
		data.value = new String[0];
		errorLog.value = "";
		return -1;
	}

	public int UpdateDocuments(Document[] docs, int wfState, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int TransformDocuments(String[] docNames, Document model, int flags, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}
}
