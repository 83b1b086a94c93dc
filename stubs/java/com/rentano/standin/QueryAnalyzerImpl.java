/*
 * STAND-IN, not the server: the query analyzer, on the stand-in server.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.*;

import java.nio.charset.StandardCharsets;

import org.omg.CORBA.StringHolder;

/**
 * Turns text into the query and sort XML that Search reads, and query XML back into text. The text
 * of a query is its words separated by white space; the sort text is "", "ascending" or
 * "descending". A failure (-1) puts its message in xmlSort, where the library reads it.
 */
class QueryAnalyzerImpl extends QueryAnalyzerPOA
{
	private final StandInServer m_server;

	QueryAnalyzerImpl(StandInServer server)
	{
		m_server = server;
	}

	/** QA_OR writes OPERATOR="OR", QA_AND OPERATOR="AND", QA_DEFAULT no operator (all words). */
	public int GetXMLQueryStringEx(String query, String sort, QUERYANALYZER_DEFAULT_OPERATOR_e defaultOperator, StringHolder xmlQuery, StringHolder xmlSort)
	{
		xmlQuery.value = "";
		xmlSort.value = "";
		String order = sort.trim();
		if (!order.isEmpty() && !order.equals("ascending") && !order.equals("descending"))
		{
			xmlSort.value = Search.Message(3, "The sort \"" + sort + "\" is neither ascending nor descending.");
			return -1;
		}
		String words = query.trim();
		if (words.isEmpty())
		{
			xmlSort.value = Search.Message(3, "The query holds no words.");
			return -1;
		}
		StringBuilder xml = new StringBuilder("<query");
		if (defaultOperator == QUERYANALYZER_DEFAULT_OPERATOR_e.QA_OR)
		{
			xml.append(" OPERATOR=\"OR\"");
		}
		else if (defaultOperator == QUERYANALYZER_DEFAULT_OPERATOR_e.QA_AND)
		{
			xml.append(" OPERATOR=\"AND\"");
		}
		xml.append('>');
		for (String word : words.split("\\s+"))
		{
			xml.append("<word>").append(TransactionLog.Escape(word)).append("</word>");
		}
		xmlQuery.value = xml.append("</query>").toString();
		xmlSort.value = order.isEmpty() ? "" : "<sort ORDER=\"" + order + "\"/>";
		return 0;
	}

	/** The words of the query XML (sent as UTF-8) separated by single spaces. */
	public int GetQueryStringFromXML(byte[] xmlQuery, StringHolder queryString, StringHolder xmlSort)
	{
		queryString.value = "";
		xmlSort.value = "";
		try
		{
			queryString.value = String.join(" ", Search.Parse(new String(xmlQuery, StandardCharsets.UTF_8)).m_words);
			return 0;
		}
		catch (Search.QueryError e)
		{
			xmlSort.value = e.getMessage();
			return -1;
		}
	}
}
