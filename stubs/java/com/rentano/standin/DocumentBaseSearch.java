/*
 * STAND-IN, not the server: result-space forms of the document calls, search services and indexes of one document base, on the stand-in document server.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.*;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.StringHolder;

abstract class DocumentBaseSearch extends DocumentBaseDocuments
{
	DocumentBaseSearch(StandInServer server, StandInServer.Session session, String name)
	{
		super(server, session, name);
	}

	public int UndoLockDocumentsResSpace(String resSpaceId, SubListData[] subLists, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int GetDocumentResSpace(String resSpaceId, SubListData[] subLists, int flags, String fields, DocumentArrayHolder docs, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int LockDocumentsResSpace(String resSpaceId, SubListData[] subLists, String lockKey, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int UnlockDocumentsResSpace(String resSpaceId, SubListData[] subLists, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int RemoveDocumentsResSpace(String resSpaceId, SubListData[] subLists, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int GetDocumentDataResSpace(String resSpaceId, SubListData[] subLists, byte[] wfState, StringArrayHolder data, StringHolder errorLog)
	{
		data.value = new String[0];
		errorLog.value = "";
		return -1;
	}

	public int TransformDocumentsResSpace(String resSpaceId, SubListData[] subLists, Document model, int flags, StringHolder errorLog)
	{
		errorLog.value = "";
		return -1;
	}

	public int GetSearchServices(SearchServicesHolder services)
	{
		return -1;
	}

	public int RebuildIndex(String indexNameAndMode, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int GetIndexList(StringArrayHolder indexes)
	{
		indexes.value = new String[0];
		return -1;
	}
}
