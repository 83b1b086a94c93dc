/*
 * STAND-IN, not the server: a meta result space (the hits of one meta search over several document
 * bases), on the stand-in meta-search server.
 */
package com.rentano.standin;

import com.Ixiasoft.MetaServices4.MetaResultSpacePOA;
import com.Ixiasoft.Textml4.DocumentHolder;
import com.Ixiasoft.Textml4.SubListData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

/** The hits in order; Sort reorders them in place; Release deactivates the object. */
class MetaResultSpaceImpl extends MetaResultSpacePOA
{
	/** The flags of the document that Item gives (those of a plain result space's Item). */
	static final int ITEM_FLAGS = 0x7f;

	/** One hit: the document's full path in a registered base, with the server name recorded for it. */
	static class Hit
	{
		final String m_serverName;
		final String m_base;
		final String m_path;

		Hit(String serverName, String base, String path)
		{
			m_serverName = serverName;
			m_base = base;
			m_path = path;
		}
	}

	private final MetaServicesImpl m_owner;
	final String m_name;
	final String m_query;
	String m_sort = "";
	final List<Hit> m_hits;

	MetaResultSpaceImpl(MetaServicesImpl owner, String name, String query, List<Hit> hits)
	{
		m_owner = owner;
		m_name = name;
		m_query = query;
		m_hits = hits;
	}

	public int get_Count(IntHolder count)
	{
		synchronized (m_owner.m_server)
		{
			count.value = m_hits.size();
		}
		return 0;
	}

	public int get_SpaceName(StringHolder name)
	{
		name.value = m_name;
		return 0;
	}

	public int get_TextmlQuery(StringHolder query)
	{
		query.value = m_query;
		return 0;
	}

	public int get_TextmlSort(StringHolder sort)
	{
		synchronized (m_owner.m_server)
		{
			sort.value = m_sort;
		}
		return 0;
	}

	public int Item(int index, DocumentHolder doc, StringHolder message)
	{
		return ItemEx(index, "", doc, message);
	}

	/** The index-th hit within docBase (within all hits when docBase is empty). */
	public int ItemEx(int index, String docBase, DocumentHolder doc, StringHolder message)
	{
		synchronized (m_owner.m_server)
		{
			List<Hit> hits = m_hits;
			if (docBase.length() != 0)
			{
				hits = new ArrayList<Hit>();
				for (Hit hit : m_hits)
				{
					if (hit.m_base.equals(docBase))
					{
						hits.add(hit);
					}
				}
			}
			if (index < 0 || index >= hits.size())
			{
				doc.value = Documents.Empty();
				message.value = "No hit " + index + (docBase.length() == 0 ? "" : " in document base " + docBase) + "; the space holds "
						+ hits.size();
				return -1;
			}
			return m_owner.GetDocument(hits.get(index), ITEM_FLAGS, doc, message);
		}
	}

	/**
	 * Orders the hits by document name as the plain sort does, ascending or descending as the sort
	 * XML (sent UTF-16BE) says; hits of the same path in several bases keep their order.
	 */
	public int Sort(byte[] sortKey, StringHolder message)
	{
		message.value = "";
		String sort = new String(sortKey, StandardCharsets.UTF_16BE);
		synchronized (m_owner.m_server)
		{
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
			Set<String> paths = new LinkedHashSet<String>();
			for (Hit hit : m_hits)
			{
				paths.add(hit.m_path);
			}
			List<String> order = Search.Sorted(new ArrayList<String>(paths), descending);
			m_hits.sort(Comparator.comparingInt(hit -> order.indexOf(hit.m_path)));
			m_sort = Search.WithoutDeclaration(sort);
		}
		return 0;
	}

	public void Release()
	{
		m_owner.ReleaseSpace(m_name);
	}

	/** The positions that the sub-lists select, in order; null when a range falls outside the hits. */
	List<Integer> Positions(SubListData[] subLists)
	{
		List<Integer> positions = new ArrayList<Integer>();
		for (SubListData range : subLists)
		{
			if (range.startOffset < 0 || range.count < 0 || range.startOffset + range.count > m_hits.size())
			{
				return null;
			}
			for (int i = 0; i < range.count; i++)
			{
				positions.add(range.startOffset + i);
			}
		}
		return positions;
	}
}
