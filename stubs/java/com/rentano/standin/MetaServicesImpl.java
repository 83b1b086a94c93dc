/*
 * STAND-IN, not the server: one session of the meta-search server, on the stand-in server. It
 * searches document bases of the stand-in's own document server, registered by name.
 */
package com.rentano.standin;

import com.Ixiasoft.MetaServices4.MetaResultSpaceHolder;
import com.Ixiasoft.MetaServices4.MetaServicesPOA;
import com.Ixiasoft.Textml4.Document;
import com.Ixiasoft.Textml4.DocumentArrayHolder;
import com.Ixiasoft.Textml4.DocumentHolder;
import com.Ixiasoft.Textml4.StringArrayHolder;
import com.Ixiasoft.Textml4.SubListData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The registered bases, the session's meta result spaces by name, and the settings the caller keeps
 * here. The documents of a space are handled by the document server's by-name calls, one document
 * at a time, their per-document errors moved to the document's position in the caller's list.
 */
class MetaServicesImpl extends MetaServicesPOA
{
	private static final Pattern EVENT = Pattern.compile("<event\\b.*?</event>", Pattern.DOTALL);
	private static final Pattern INDEX = Pattern.compile(" INDEX=\"[^\"]*\"");

	final StandInServer m_server;
	private final StandInServer.Session m_session;
	/** The user the documents are handled as (SetUser changes it). */
	private String m_user;
	/** Registered bases: base name to the server name given with it. */
	private final Map<String, String> m_bases = new LinkedHashMap<String, String>();
	private final Map<String, MetaResultSpaceImpl> m_spaces = new LinkedHashMap<String, MetaResultSpaceImpl>();
	private int m_spaceCount = 0;
	private int m_initialSort = 0;
	private int m_sortIncrement = 0;

	/** A session for a user already authenticated (Kerberos). */
	MetaServicesImpl(StandInServer server, String user)
	{
		this(server, server.NewSession(user));
	}

	MetaServicesImpl(StandInServer server, StandInServer.Session session)
	{
		m_server = server;
		m_session = session;
		m_user = session.m_user;
	}

	/** Registers a base of this stand-in's document server; the server name is only recorded. */
	public int AddDocumentBase(String server, String docBase, byte[] icon)
	{
		synchronized (m_server)
		{
			if (!m_server.m_docBases.containsKey(docBase))
			{
				return -104;
			}
			if (m_bases.containsKey(docBase))
			{
				return -105;
			}
			m_bases.put(docBase, server);
		}
		return 0;
	}

	public int RemoveDocumentBase(String server, String docBase)
	{
		synchronized (m_server)
		{
			return (m_bases.remove(docBase) == null) ? -104 : 0;
		}
	}

	/**
	 * Searches every registered base in turn in the plain way; the hits of each base come ordered by
	 * name. A query that cannot be read fails (-1); one with only warnings gives the space and -2.
	 */
	public int SearchDocuments(byte[] query, MetaResultSpaceHolder space, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			if (m_bases.isEmpty())
			{
				return -304;
			}
			Search.Query read;
			try
			{
				read = Search.Parse(new String(query, StandardCharsets.UTF_16LE));
			}
			catch (Search.QueryError e)
			{
				message.value = e.getMessage();
				return Search.QUERY_ERROR;
			}
			List<MetaResultSpaceImpl.Hit> hits = new ArrayList<MetaResultSpaceImpl.Hit>();
			for (Map.Entry<String, String> entry : m_bases.entrySet())
			{
				StandInServer.LoadedDocBase loaded = m_server.m_docBases.get(entry.getKey());
				if (loaded == null)
				{
					return -104;
				}
				for (String path : Search.Find(loaded.m_base, read))
				{
					hits.add(new MetaResultSpaceImpl.Hit(entry.getValue(), entry.getKey(), path));
				}
			}
			MetaResultSpaceImpl result = new MetaResultSpaceImpl(this, "MetaResultSpace" + (++m_spaceCount), read.m_xml, hits);
			m_spaces.put(result.m_name, result);
			space.value = result._this(m_server.m_metaOrb);
			String warning = read.Warning();
			if (warning != null)
			{
				message.value = warning;
				return Search.QUERY_WARNING;
			}
		}
		return 0;
	}

	/**
	 * The values of the index that the query names, from the search services of every registered
	 * base, once each, in order: <index NAME="N"><value>v</value>...</index>.
	 */
	public int SearchIndexes(byte[] query, StringHolder xml, StringHolder message)
	{
		xml.value = "";
		message.value = "";
		synchronized (m_server)
		{
			if (m_bases.isEmpty())
			{
				return -304;
			}
			String index = "";
			TreeSet<String> values = new TreeSet<String>();
			for (String base : m_bases.keySet())
			{
				StringHolder answer = new StringHolder("");
				int code = new SearchServicesImpl(Connect(base)).SearchIndexes(query, answer, message);
				if (code < 0)
				{
					return code;
				}
				Element root = Search.ParseXml(answer.value, "answer");
				index = root.getAttribute("NAME");
				NodeList list = root.getElementsByTagName("value");
				for (int i = 0; i < list.getLength(); i++)
				{
					values.add(list.item(i).getTextContent());
				}
			}
			StringBuilder answer = new StringBuilder("<index NAME=\"" + TransactionLog.Escape(index) + "\">");
			for (String value : values)
			{
				answer.append("<value>").append(TransactionLog.Escape(value)).append("</value>");
			}
			xml.value = answer.append("</index>").toString();
		}
		return 0;
	}

	/**
	 * The values of the index that the query names per document of the list, from the search
	 * services of each document's base, in the list's order:
	 * <indexedvalues INDEX="N"><document DOCBASE="b" NAME="/path"><value>v</value>...</document>...</indexedvalues>.
	 */
	public int GetIndexedValues(String spaceName, SubListData[] subLists, byte[] query, StringHolder xml, StringHolder message)
	{
		xml.value = "";
		StringBuilder documents = new StringBuilder();
		String[] index = { "" };
		int result = ForEach(spaceName, subLists, message, (hit, base, names, log) ->
		{
			StringHolder answer = new StringHolder("");
			int code = new SearchServicesImpl(base).GetIndexedValues(names, query, answer, log);
			if (code >= 0)
			{
				Element root = Search.ParseXml(answer.value, "answer");
				index[0] = root.getAttribute("INDEX");
				String inner = answer.value.substring(answer.value.indexOf('>') + 1, answer.value.lastIndexOf('<'));
				documents.append(inner.replace("<document ", "<document DOCBASE=\"" + TransactionLog.Escape(hit.m_base) + "\" "));
			}
			return code;
		});
		if (result >= 0)
		{
			xml.value = "<indexedvalues INDEX=\"" + TransactionLog.Escape(index[0]) + "\">" + documents + "</indexedvalues>";
		}
		return result;
	}

	public int GetDocuments(String spaceName, SubListData[] subLists, int flags, DocumentArrayHolder docs, StringHolder errorLog)
	{
		List<Document> found = new ArrayList<Document>();
		int result = ForEach(spaceName, subLists, errorLog, (hit, base, names, log) ->
		{
			DocumentHolder doc = new DocumentHolder();
			int code = GetDocument(hit, flags, doc, log);
			found.add(doc.value);
			return code;
		});
		docs.value = found.toArray(new Document[0]);
		return result;
	}

	public int RemoveDocuments(String spaceName, SubListData[] subLists, StringHolder errorLog)
	{
		return ForEach(spaceName, subLists, errorLog, (hit, base, names, log) -> base.RemoveDocuments(names, log));
	}

	public int LockDocuments(String spaceName, SubListData[] subLists, String lockKey, StringHolder errorLog)
	{
		return ForEach(spaceName, subLists, errorLog, (hit, base, names, log) -> base.LockDocuments(names, lockKey, log));
	}

	public int UnlockDocuments(String spaceName, SubListData[] subLists, StringHolder errorLog)
	{
		return ForEach(spaceName, subLists, errorLog, (hit, base, names, log) -> base.UnlockDocuments(names, log));
	}

	/** One data entry per document; a document that fails gets its transaction log as its entry. */
	public int GetDocumentsData(String spaceName, SubListData[] subLists, byte[] flags, StringArrayHolder data, StringHolder errorLog)
	{
		List<String> entries = new ArrayList<String>();
		int result = ForEach(spaceName, subLists, errorLog, (hit, base, names, log) ->
		{
			StringArrayHolder one = new StringArrayHolder();
			int code = base.GetDocumentData(names, flags, one, log);
			String entry = (one.value != null && one.value.length == 1) ? one.value[0] : "";
			if (code == TransactionLog.ERROR_CODE && entry.length() == 0)
			{
				entry = log.value;
			}
			if (code < 0 && code != TransactionLog.ERROR_CODE)
			{
				return code;
			}
			entries.add(entry.startsWith("<transactionlog") ? Reindexed(entry, entries.size()) : entry);
			return 0;
		});
		data.value = entries.toArray(new String[0]);
		return result;
	}

	public int get_InitialSort(IntHolder sort)
	{
		sort.value = m_initialSort;
		return 0;
	}

	public int put_InitialSort(int sort)
	{
		m_initialSort = sort;
		return 0;
	}

	public int get_SortIncrement(IntHolder increment)
	{
		increment.value = m_sortIncrement;
		return 0;
	}

	public int put_SortIncrement(int increment)
	{
		m_sortIncrement = increment;
		return 0;
	}

	public int SetUser(String user)
	{
		m_user = user;
		return 0;
	}

	public int ReleaseMetaResultSpace(String spaceName)
	{
		return ReleaseSpace(spaceName) ? 0 : -303;
	}

	/** Deactivates a space of this session, so that calls on it raise OBJECT_NOT_EXIST; false when unknown. */
	boolean ReleaseSpace(String spaceName)
	{
		MetaResultSpaceImpl space;
		synchronized (m_server)
		{
			space = m_spaces.remove(spaceName);
		}
		if (space == null)
		{
			return false;
		}
		try
		{
			m_server.m_metaPoa.deactivate_object(m_server.m_metaPoa.servant_to_id(space));
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	/** Logout: releases the session's spaces and ends the session. */
	void End()
	{
		List<String> names;
		synchronized (m_server)
		{
			names = new ArrayList<String>(m_spaces.keySet());
		}
		for (String name : names)
		{
			ReleaseSpace(name);
		}
		m_server.EndSession(m_session);
	}

	/** The document of a hit, through the document server's by-name call, with the server name recorded for its base. */
	int GetDocument(MetaResultSpaceImpl.Hit hit, int flags, DocumentHolder doc, StringHolder errorLog)
	{
		DocumentArrayHolder docs = new DocumentArrayHolder();
		int code = Connect(hit.m_base).GetDocuments(new String[] { hit.m_path }, flags, docs, errorLog);
		doc.value = (docs.value != null && docs.value.length == 1) ? docs.value[0] : Documents.Empty();
		if (code >= 0)
		{
			doc.value.ServerName = hit.m_serverName;
			doc.value.DocBaseName = hit.m_base;
		}
		return code;
	}

	/** The document server's connection to a base, acting as this session's user. */
	private DocumentBaseImpl Connect(String baseName)
	{
		DocumentBaseImpl base = new DocumentBaseImpl(m_server, m_session, baseName);
		base.m_user = m_user;
		return base;
	}

	/** A by-name call of the document server on one document. */
	private interface ByName
	{
		int Call(MetaResultSpaceImpl.Hit hit, DocumentBaseImpl base, String[] names, StringHolder errorLog);
	}

	/**
	 * Calls the document server for each document that the sub-lists select in turn. Per-document
	 * failures (-500) are gathered into one transaction log, each event carrying the document's
	 * position in the caller's list; any other failure ends the call with its code and message.
	 */
	private int ForEach(String spaceName, SubListData[] subLists, StringHolder errorLog, ByName call)
	{
		errorLog.value = "";
		synchronized (m_server)
		{
			MetaResultSpaceImpl space = m_spaces.get(spaceName);
			if (space == null)
			{
				return -303;
			}
			List<Integer> positions = space.Positions(subLists);
			if (positions == null)
			{
				errorLog.value = "A range falls outside the " + space.m_hits.size() + " documents of " + spaceName;
				return -1;
			}
			StringBuilder events = new StringBuilder();
			for (int i = 0; i < positions.size(); i++)
			{
				MetaResultSpaceImpl.Hit hit = space.m_hits.get(positions.get(i));
				StringHolder log = new StringHolder("");
				int code = call.Call(hit, Connect(hit.m_base), new String[] { hit.m_path }, log);
				if (code == TransactionLog.ERROR_CODE)
				{
					events.append(Events(log.value, i));
				}
				else if (code < 0)
				{
					errorLog.value = log.value;
					return code;
				}
			}
			if (events.length() == 0)
			{
				return 0;
			}
			errorLog.value = Wrapped(events);
			return TransactionLog.ERROR_CODE;
		}
	}

	/** The events of a transaction log, each given the INDEX position. */
	private static String Events(String log, int position)
	{
		StringBuilder events = new StringBuilder();
		Matcher matcher = EVENT.matcher(log);
		while (matcher.find())
		{
			String event = matcher.group();
			int end = event.indexOf('>');
			String tag = INDEX.matcher(event.substring(0, end)).replaceAll("");
			events.append(tag).append(" INDEX=\"").append(position).append('"').append(event.substring(end));
		}
		return events.toString();
	}

	private static String Reindexed(String log, int position)
	{
		return Wrapped(new StringBuilder(Events(log, position)));
	}

	private static String Wrapped(StringBuilder events)
	{
		return "<transactionlog VERSION=\"4.0\">" + events + "</transactionlog>";
	}
}
