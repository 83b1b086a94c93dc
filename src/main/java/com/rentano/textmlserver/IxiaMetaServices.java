/*
 * Declares searches and document calls that span several document bases. AddDocumentBase and
 * RemoveDocumentBase choose which server/base pairs take part. SearchDocuments answers with an
 * IxiaMetaResultSpace. The document calls take that result space, or a subList of it, as a List of
 * IxiaDocument. Reads reuse IxiaDocumentServices' Result and ResultData pairs, and writes answer
 * with an error array.
 */
package com.rentano.textmlserver;

import java.util.List;

/**
 * Searches and document operations across the document bases of a meta server.
 */
public abstract class IxiaMetaServices
{
	public abstract IxiaMetaResultSpace SearchDocuments(String xql);

	public abstract String SearchIndexes(String xql);

	public abstract String GetIndexedValues(String xql, List<IxiaDocument> metaResultSpaceList) throws TextmlserverError;

	public abstract void AddDocumentBase(String server, String documentBase);

	public abstract void AddDocumentBase(String server, String documentBase, byte[] icon);

	public abstract void RemoveDocumentBase(String server, String documentBase);

	/**
	 * The list may be an IxiaSubList, whose getData gives its range in base-list positions. For
	 * example, subList(2, 5) of a result space covers positions 2 to 4.
	 */
	public abstract IxiaDocumentServices.Result[] GetDocuments(List<IxiaDocument> metaResultSpaceList, long xmlOptions, long fetchSize);

	public abstract TextmlserverError[] RemoveDocuments(List<IxiaDocument> metaResultSpaceList, long fetchSize);

	public abstract TextmlserverError[] LockDocuments(List<IxiaDocument> metaResultSpaceList, long startIndex);

	public abstract TextmlserverError[] LockDocuments(List<IxiaDocument> metaResultSpaceList, long startIndex, String lockReason);

	public abstract TextmlserverError[] UnlockDocuments(List<IxiaDocument> metaResultSpaceList, long startIndex);

	public abstract IxiaDocumentServices.ResultData[] GetDocumentsData(List<IxiaDocument> metaResultSpaceList, String flags);

	public abstract long GetInitialSort();

	public abstract void SetInitialSort(long sort);

	public abstract long GetSortIncrement();

	public abstract void SetSortIncrement(long sort);

	public abstract void SetUser(String user);

	public abstract void Release();
}
