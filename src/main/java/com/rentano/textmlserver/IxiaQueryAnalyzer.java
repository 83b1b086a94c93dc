package com.rentano.textmlserver;

/**
 * Translates between text queries and XML queries.
 */
public interface IxiaQueryAnalyzer
{
	String GetXMLQueryString(String query, String sort);

	String GetXMLQueryString(String query, String sort, QueryAnalyzerDefaultOperator defaultoperator) throws TextmlserverError;

	String GetQueryStringFromXML(String xmlQuery);

	void Release();
}
