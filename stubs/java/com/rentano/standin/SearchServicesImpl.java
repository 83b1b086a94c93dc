/*
 * STAND-IN, not the server: the search services of one document base, on the stand-in document
 * server (handed out by DocumentBase.GetSearchServices).
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.ResultSpaceHolder;
import com.Ixiasoft.Textml4.SearchServicesPOA;
import com.Ixiasoft.Textml4.SubListData;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.omg.CORBA.StringHolder;

/**
 * Queries and sorts arrive as UTF-16LE bytes, in the forms that Search describes; index queries
 * name their index with INDEX="N" on the root. Answers carry no XML declaration (the library
 * prepends one). Codes: -104 base not available, -1 (Search.QUERY_ERROR) a query, sort, index or
 * result space that cannot be used, -2 (Search.QUERY_WARNING) a query with only warnings, -500
 * documents not found.
 */
class SearchServicesImpl extends SearchServicesPOA
{
	private final DocumentBaseSearch m_base;
	private final StandInServer m_server;

	SearchServicesImpl(DocumentBaseSearch base)
	{
		m_base = base;
		m_server = base.m_server;
	}

	private static String Text(byte[] xml)
	{
		return new String(xml, StandardCharsets.UTF_16LE);
	}

	public int SearchDocuments(byte[] query, ResultSpaceHolder space, StringHolder message)
	{
		space.value = ResultSpaces.Empty();
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = m_base.Base();
			if (base == null)
			{
				return -104;
			}
			Search.Query read;
			try
			{
				read = Search.Parse(Text(query));
			}
			catch (Search.QueryError e)
			{
				message.value = e.getMessage();
				return Search.QUERY_ERROR;
			}
			space.value = ResultSpaces.Of(m_server).Add(m_base.m_name, Search.Find(base, read), read.m_xml, "").ToCorba();
			String warning = read.Warning();
			if (warning != null)
			{
				message.value = warning;
				return Search.QUERY_WARNING;
			}
			return 0;
		}
	}

	/** A new space holding the same documents ordered by name as the sort XML says. */
	public int SortResultSpace(String resSpaceId, byte[] sortXml, ResultSpaceHolder sorted, StringHolder message)
	{
		sorted.value = ResultSpaces.Empty();
		message.value = "";
		synchronized (m_server)
		{
			ResultSpaces store = ResultSpaces.Of(m_server);
			ResultSpaces.Space space = store.Get(resSpaceId, m_base.m_name);
			if (space == null)
			{
				message.value = DocumentBaseSearch.NoSpace(resSpaceId);
				return Search.QUERY_ERROR;
			}
			String sort = Text(sortXml);
			boolean descending;
			try
			{
				descending = Search.Descending(sort);
			}
			catch (Search.QueryError e)
			{
				message.value = e.getMessage();
				return Search.QUERY_ERROR;
			}
			List<String> paths = Search.Sorted(space.m_paths, descending);
			sorted.value = store.Add(m_base.m_name, paths, space.m_query, Search.WithoutDeclaration(sort)).ToCorba();
			return 0;
		}
	}

	public int ReleaseResultSpace(String resSpaceId)
	{
		synchronized (m_server)
		{
			return ResultSpaces.Of(m_server).Remove(resSpaceId, m_base.m_name) ? 0 : Search.QUERY_ERROR;
		}
	}

	/** Every value of the index the query names, once each, in order: <index NAME="N"><value>v</value>...</index>. */
	public int SearchIndexes(byte[] query, StringHolder xml, StringHolder errorXml)
	{
		xml.value = "";
		errorXml.value = "";
		synchronized (m_server)
		{
			DocBase base = m_base.Base();
			if (base == null)
			{
				return -104;
			}
			String index = Index(base, Text(query), errorXml);
			if (index == null)
			{
				return Search.QUERY_ERROR;
			}
			TreeSet<String> values = new TreeSet<String>();
			for (StoredDocument doc : base.m_documents.values())
			{
				values.addAll(Indexes.Values(doc, index));
			}
			StringBuilder answer = new StringBuilder("<index NAME=\"" + TransactionLog.Escape(index) + "\">");
			AppendValues(answer, values);
			xml.value = answer.append("</index>").toString();
			return 0;
		}
	}

	/**
	 * The values of the index the query names per document, in the order given:
	 * <indexedvalues INDEX="N"><document NAME="/path"><value>v</value>...</document>...</indexedvalues>.
	 * Documents not found are reported in a transaction log (-500) by their position.
	 */
	public int GetIndexedValues(String[] docNames, byte[] query, StringHolder xml, StringHolder errorXml)
	{
		xml.value = "";
		errorXml.value = "";
		synchronized (m_server)
		{
			DocBase base = m_base.Base();
			if (base == null)
			{
				return -104;
			}
			String index = Index(base, Text(query), errorXml);
			if (index == null)
			{
				return Search.QUERY_ERROR;
			}
			StringBuilder answer = new StringBuilder("<indexedvalues INDEX=\"" + TransactionLog.Escape(index) + "\">");
			TransactionLog log = new TransactionLog();
			for (int i = 0; i < docNames.length; i++)
			{
				String path = DocumentBaseDocuments.Key(docNames[i]);
				StoredDocument doc = base.m_documents.get(path);
				if (doc == null)
				{
					String[] parts = DocumentBaseDocuments.Split(path);
					log.Add(i, parts[0], parts[1], "The document does not exist.");
					continue;
				}
				answer.append("<document NAME=\"").append(TransactionLog.Escape(path)).append("\">");
				AppendValues(answer, Indexes.Values(doc, index));
				answer.append("</document>");
			}
			if (!log.IsEmpty())
			{
				errorXml.value = log.toString();
				return log.Code();
			}
			xml.value = answer.append("</indexedvalues>").toString();
			return 0;
		}
	}

	public int GetIndexedValuesResSpace(String resSpaceId, SubListData[] subLists, byte[] query, StringHolder xml, StringHolder errorXml)
	{
		synchronized (m_server)
		{
			String[] names = m_base.Positions(resSpaceId, subLists, errorXml);
			if (names == null)
			{
				xml.value = "";
				return Search.QUERY_ERROR;
			}
			return GetIndexedValues(names, query, xml, errorXml);
		}
	}

	/** The defined index that the query names, or null with the error in errorXml. */
	private static String Index(DocBase base, String queryXml, StringHolder errorXml)
	{
		String index;
		try
		{
			index = Search.Parse(queryXml).m_index;
		}
		catch (Search.QueryError e)
		{
			errorXml.value = e.getMessage();
			return null;
		}
		Map<String, String> defined = Indexes.Defined(base);
		if (!defined.containsKey(index))
		{
			errorXml.value = Search.Message(3, "The query names no defined index: " + index + ".");
			return null;
		}
		return index;
	}

	private static void AppendValues(StringBuilder answer, Iterable<String> values)
	{
		for (String value : values)
		{
			answer.append("<value>").append(TransactionLog.Escape(value)).append("</value>");
		}
	}
}
