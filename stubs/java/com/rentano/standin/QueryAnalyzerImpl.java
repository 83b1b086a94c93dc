/*
 * STAND-IN, not the server: the query analyzer, on the stand-in server.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.*;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

class QueryAnalyzerImpl extends QueryAnalyzerPOA
{
	private final StandInServer m_server;

	QueryAnalyzerImpl(StandInServer server)
	{
		m_server = server;
	}

	public int GetXMLQueryStringEx(String query, String sort, QUERYANALYZER_DEFAULT_OPERATOR_e defaultOperator, StringHolder xmlQuery, StringHolder xmlSort)
	{
		xmlQuery.value = "";
		xmlSort.value = "";
		return -1;
	}

	public int GetQueryStringFromXML(byte[] xmlQuery, StringHolder queryString, StringHolder xmlSort)
	{
		queryString.value = "";
		xmlSort.value = "";
		return -1;
	}
}
