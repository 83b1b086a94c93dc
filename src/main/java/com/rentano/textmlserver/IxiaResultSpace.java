package com.rentano.textmlserver;

import java.util.AbstractList;
import java.util.List;

/**
 * The documents found by a search, read as a list: get(i) is Item(i, "").
 */
public abstract class IxiaResultSpace extends AbstractList<IxiaDocument>
{
	public abstract void Sort(String sortString);

	public abstract String TextmlSort();

	public abstract String TextmlQuery();

	public abstract IxiaDocument Item(int index, String fields);

	public abstract int Count();

	public abstract String SpaceName();

	public abstract String SpaceId();

	public abstract void Release();

	public IxiaDocument get(int index)
	{
		return Item(index, "");
	}

	public int size()
	{
		return Count();
	}

	/**
	 * An IxiaSubList, so the range can be sent to the server. Bounds are checked as in
	 * AbstractList.
	 */
	public List<IxiaDocument> subList(int fromIndex, int toIndex)
	{
		return new IxiaSubList(this, fromIndex, toIndex - fromIndex);
	}
}
