/*
 * Declares the batch calls on a base's documents. Lock, unlock, set, get, remove, update and
 * transform take an array of paths or of documents, or an IxiaDocument list. Reads answer with
 * Result or ResultData pairs, where error is set for an item that could not be read. Batch writes
 * answer with an error array in which a null entry means that position succeeded. Copy and move
 * act on one source and destination and answer with a single error.
 */
package com.rentano.textmlserver;

import java.util.List;

/**
 * Document operations of a document base. A null entry in a returned error array means the
 * document at that position succeeded.
 */
public abstract class IxiaDocumentServices
{
	/**
	 * A document read, or the error that kept it from being read.
	 */
	public static class Result
	{
		/**
		 * The document read for this item. When reading failed, error carries the reason instead.
		 */
		public IxiaDocument document;
		public TextmlserverError error;
	}

	/**
	 * The data of a document, or the error that kept it from being read.
	 */
	public static class ResultData
	{
		/**
		 * The data read for this item. When reading failed, error carries the reason instead.
		 */
		public String data;
		public TextmlserverError error;
	}

	public abstract TextmlserverError[] UnlockDocuments(String[] docNames, long documentType);

	public abstract TextmlserverError[] LockDocuments(String[] docNames, long documentType);

	public abstract TextmlserverError[] LockDocuments(String[] docNames, long documentType, String lockKey) throws TextmlserverError;

	/**
	 * The flags and document type are passed through as given. The example stores with 0 and 1 and
	 * reads back with 2 and 1.
	 */
	public abstract TextmlserverError[] SetDocuments(IxiaDocument[] docs, long flags, long documentType);

	/**
	 * Names are full paths, collection plus document name, as in "/notes/a.xml".
	 */
	public abstract Result[] GetDocuments(String[] docNames, long flags, long documentType);

	/**
	 * Takes a List, so documents from a result space or one of its subLists can be read without
	 * listing paths.
	 */
	public abstract Result[] GetDocuments(List<IxiaDocument> docs, long flags, long documentType);

	public abstract TextmlserverError[] LockDocuments(List<IxiaDocument> docs, long flags);

	public abstract TextmlserverError[] LockDocuments(List<IxiaDocument> docs, long flags, String lockKey);

	public abstract TextmlserverError[] UnlockDocuments(List<IxiaDocument> docs, long flags);

	public abstract TextmlserverError[] RemoveDocuments(List<IxiaDocument> docs, long flags);

	public abstract TextmlserverError[] RemoveVersions(String[] docNames, long flags);

	public abstract TextmlserverError[] RemoveDocuments(String[] docs, long flags);

	public abstract TextmlserverError CopyDocument(String sourceCollection, String destinationCollection, boolean move);

	public abstract TextmlserverError MoveDocument(String sourceCollection, String destinationCollection, boolean move);

	public abstract ResultData[] GetDocumentsData(String[] docNames, String wfState);

	public abstract ResultData[] GetDocumentsData(String[] docNames, String[] versionTimestamps, String wfState);

	public abstract ResultData[] GetDocumentsData(List<IxiaDocument> docs, String wfState);

	public abstract TextmlserverError[] UpdateDocuments(IxiaDocument[] docs, long wfState) throws TextmlserverError;

	public abstract TextmlserverError[] TransformDocuments(String[] docNames, IxiaDocument transformDocument, long flags) throws TextmlserverError;

	public abstract TextmlserverError[] TransformDocuments(List<IxiaDocument> document, IxiaDocument transformDocument, long flags) throws TextmlserverError;

	public abstract void Release();
}
