/*
 * STAND-IN, not the server: result-space forms of the document calls, search services and indexes of one document base, on the stand-in document server.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.StringHolder;

/**
 * A result-space call works on the documents at the positions its sub-lists select, in that order,
 * through the call by name; so a per-document failure's INDEX is the position in the caller's list.
 * An unknown result space or a position outside it fails with -1.
 */
abstract class DocumentBaseSearch extends DocumentBaseDocuments
{
	DocumentBaseSearch(StandInServer server, StandInServer.Session session, String name)
	{
		super(server, session, name);
	}

	static String NoSpace(String resSpaceId)
	{
		return "The result space " + resSpaceId + " does not exist.";
	}

	/** The full paths at the positions selected, or null with the reason in message. */
	String[] Positions(String resSpaceId, SubListData[] subLists, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			ResultSpaces.Space space = ResultSpaces.Of(m_server).Get(resSpaceId, m_name);
			if (space == null)
			{
				message.value = NoSpace(resSpaceId);
				return null;
			}
			List<String> names = new ArrayList<String>();
			for (SubListData subList : subLists)
			{
				for (int i = subList.startOffset; i < subList.startOffset + subList.count; i++)
				{
					if (i < 0 || i >= space.m_paths.size())
					{
						message.value = "Position " + i + " lies outside the result space " + resSpaceId + " (" + space.m_paths.size() + " documents).";
						return null;
					}
					names.add(space.m_paths.get(i));
				}
			}
			return names.toArray(new String[0]);
		}
	}

	public int UndoLockDocumentsResSpace(String resSpaceId, SubListData[] subLists, StringHolder message)
	{
		synchronized (m_server)
		{
			String[] names = Positions(resSpaceId, subLists, message);
			if (names == null)
			{
				return -1;
			}
			return (names.length == 0) ? 0 : UndoLockDocuments(names, message);
		}
	}

	public int GetDocumentResSpace(String resSpaceId, SubListData[] subLists, int flags, String fields, DocumentArrayHolder docs, StringHolder errorLog)
	{
		docs.value = new Document[0];
		synchronized (m_server)
		{
			String[] names = Positions(resSpaceId, subLists, errorLog);
			if (names == null)
			{
				return -1;
			}
			return (names.length == 0) ? 0 : GetDocuments(names, flags, docs, errorLog);
		}
	}

	public int LockDocumentsResSpace(String resSpaceId, SubListData[] subLists, String lockKey, StringHolder errorLog)
	{
		synchronized (m_server)
		{
			String[] names = Positions(resSpaceId, subLists, errorLog);
			if (names == null)
			{
				return -1;
			}
			return (names.length == 0) ? 0 : LockDocuments(names, lockKey, errorLog);
		}
	}

	public int UnlockDocumentsResSpace(String resSpaceId, SubListData[] subLists, StringHolder errorLog)
	{
		synchronized (m_server)
		{
			String[] names = Positions(resSpaceId, subLists, errorLog);
			if (names == null)
			{
				return -1;
			}
			return (names.length == 0) ? 0 : UnlockDocuments(names, errorLog);
		}
	}

	public int RemoveDocumentsResSpace(String resSpaceId, SubListData[] subLists, StringHolder errorLog)
	{
		synchronized (m_server)
		{
			String[] names = Positions(resSpaceId, subLists, errorLog);
			if (names == null)
			{
				return -1;
			}
			return (names.length == 0) ? 0 : RemoveDocuments(names, errorLog);
		}
	}

	public int GetDocumentDataResSpace(String resSpaceId, SubListData[] subLists, byte[] wfState, StringArrayHolder data, StringHolder errorLog)
	{
		data.value = new String[0];
		synchronized (m_server)
		{
			String[] names = Positions(resSpaceId, subLists, errorLog);
			if (names == null)
			{
				return -1;
			}
			return (names.length == 0) ? 0 : GetDocumentData(names, wfState, data, errorLog);
		}
	}

	public int TransformDocumentsResSpace(String resSpaceId, SubListData[] subLists, Document model, int flags, StringHolder errorLog)
	{
		synchronized (m_server)
		{
			String[] names = Positions(resSpaceId, subLists, errorLog);
			if (names == null)
			{
				return -1;
			}
			return (names.length == 0) ? 0 : TransformDocuments(names, model, flags, errorLog);
		}
	}

	public int GetSearchServices(SearchServicesHolder services)
	{
		services.value = new SearchServicesImpl(this)._this(m_server.m_orb);
		return 0;
	}

	/** "name|mode": the index must be defined and the mode a number; the values are read when asked, so nothing is kept. */
	public int RebuildIndex(String indexNameAndMode, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			if (base == null)
			{
				return -104;
			}
			int bar = indexNameAndMode.lastIndexOf('|');
			String index = (bar < 0) ? indexNameAndMode : indexNameAndMode.substring(0, bar);
			if (!Indexes.Defined(base).containsKey(index))
			{
				message.value = "The index \"" + index + "\" is not defined.";
				return -1;
			}
			try
			{
				Integer.parseInt(indexNameAndMode.substring(bar + 1));
			}
			catch (NumberFormatException e)
			{
				message.value = "The mode of \"" + indexNameAndMode + "\" is not a number.";
				return -1;
			}
			return 0;
		}
	}

	/** The indexes of the definition, as "name|mode". */
	public int GetIndexList(StringArrayHolder indexes)
	{
		indexes.value = new String[0];
		synchronized (m_server)
		{
			DocBase base = Base();
			if (base == null)
			{
				return -104;
			}
			List<String> list = new ArrayList<String>();
			for (Map.Entry<String, String> index : Indexes.Defined(base).entrySet())
			{
				list.add(index.getKey() + "|" + index.getValue());
			}
			indexes.value = list.toArray(new String[0]);
			return 0;
		}
	}
}
