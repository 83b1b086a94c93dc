/*
 * Declares searches of one document base. SearchDocuments takes an XML query, such as one
 * GetQueryAnalyzer builds from plain text, and answers with an IxiaResultSpace.
 */
package com.rentano.textmlserver;

import java.util.List;

/**
 * Searches of a document base.
 */
public interface IxiaSearchServices
{
	IxiaResultSpace SearchDocuments(String query);

	String SearchIndexes(String query);

	String GetIndexedValues(String query, String[] docNames) throws TextmlserverError;

	String GetIndexedValues(String query, List<IxiaDocument> docNames) throws TextmlserverError;

	IxiaQueryAnalyzer GetQueryAnalyzer();

	void Release();
}
