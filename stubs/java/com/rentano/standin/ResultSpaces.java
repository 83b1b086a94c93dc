/*
 * STAND-IN, not the server: the result spaces that the stand-in document server keeps, by id,
 * until they are released.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.ResultSpace;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** One store per stand-in server; callers hold synchronized (m_server) around its use. */
class ResultSpaces
{
	private static final Map<StandInServer, ResultSpaces> s_stores = new WeakHashMap<StandInServer, ResultSpaces>();

	private final Map<String, Space> m_spaces = new HashMap<String, Space>();
	private int m_last = 0;

	/** The full paths found, in order, with the query and sort they came from (no XML declaration). */
	static class Space
	{
		String m_id;
		String m_name;
		String m_docBase;
		List<String> m_paths;
		String m_query;
		String m_sort;

		ResultSpace ToCorba()
		{
			return new ResultSpace(m_id, m_name, m_paths.size(), m_query, m_sort);
		}
	}

	static ResultSpaces Of(StandInServer server)
	{
		synchronized (s_stores)
		{
			ResultSpaces store = s_stores.get(server);
			if (store == null)
			{
				store = new ResultSpaces();
				s_stores.put(server, store);
			}
			return store;
		}
	}

	/** For out parameters on failure. */
	static ResultSpace Empty()
	{
		return new ResultSpace("", "", 0, "", "");
	}

	Space Add(String docBase, List<String> paths, String query, String sort)
	{
		Space space = new Space();
		space.m_id = "RS" + (++m_last);
		space.m_name = docBase + "/" + space.m_id;
		space.m_docBase = docBase;
		space.m_paths = paths;
		space.m_query = query;
		space.m_sort = sort;
		m_spaces.put(space.m_id, space);
		return space;
	}

	/** The space with this id made on this document base, or null. */
	Space Get(String id, String docBase)
	{
		Space space = m_spaces.get(id);
		return (space != null && space.m_docBase.equals(docBase)) ? space : null;
	}

	boolean Remove(String id, String docBase)
	{
		return Get(id, docBase) != null && m_spaces.remove(id) != null;
	}
}
