package com.rentano.textmlserver;

import java.util.AbstractList;
import java.util.List;
import java.util.Vector;

/**
 * A view of count documents of a base list, starting at start. A sub-list of a sub-list is mapped
 * onto the same base list, so its range is always in base-list positions.
 */
public class IxiaSubList extends AbstractList<IxiaDocument>
{
	/**
	 * The range of a sub-list as the back end sends it.
	 */
	public static class IxiaSubListData
	{
		/**
		 * One range: nbElems is the count less one.
		 */
		public static class Data
		{
			public int startElem;
			public int nbElems;
		}

		IxiaSubListData(int start, int count)
		{
			m_start = start;
			m_count = count;
		}

		/**
		 * One Data for the whole range, or none when it is empty.
		 */
		public Vector<Data> GetMarkedElements()
		{
			Vector<Data> marked = new Vector<Data>(1);
			if (m_count > 0)
			{
				Data data = new Data();
				data.startElem = m_start;
				data.nbElems = m_count - 1;
				marked.add(data);
			}
			return marked;
		}

		private int m_start;
		private int m_count;
	}

	IxiaSubList(List<IxiaDocument> baseList, int start, int count)
	{
		CheckRange(start, start + count, baseList.size());
		if (baseList instanceof IxiaSubList)
		{
			IxiaSubList parent = (IxiaSubList) baseList;
			m_baseList = parent.m_baseList;
			m_start = parent.m_start + start;
		}
		else
		{
			m_baseList = baseList;
			m_start = start;
		}
		m_count = count;
	}

	/**
	 * The list this view reads from, never itself a sub-list.
	 */
	public List<IxiaDocument> getBaseList()
	{
		return m_baseList;
	}

	public IxiaSubListData getData()
	{
		return new IxiaSubListData(m_start, m_count);
	}

	public IxiaDocument get(int index)
	{
		if (index < 0 || index >= m_count)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + m_count);
		return m_baseList.get(m_start + index);
	}

	public int size()
	{
		return m_count;
	}

	public List<IxiaDocument> subList(int fromIndex, int toIndex)
	{
		return new IxiaSubList(this, fromIndex, toIndex - fromIndex);
	}

	/**
	 * The checks of AbstractList.subList.
	 */
	static void CheckRange(int fromIndex, int toIndex, int size)
	{
		if (fromIndex < 0)
			throw new IndexOutOfBoundsException("fromIndex = " + fromIndex);
		if (toIndex > size)
			throw new IndexOutOfBoundsException("toIndex = " + toIndex);
		if (fromIndex > toIndex)
			throw new IllegalArgumentException("fromIndex(" + fromIndex + ") > toIndex(" + toIndex + ")");
	}

	private List<IxiaDocument> m_baseList;
	private int m_start;
	private int m_count;
}
