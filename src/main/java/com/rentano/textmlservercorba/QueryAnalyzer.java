package com.rentano.textmlservercorba;

import com.rentano.textmlserver.QueryAnalyzerDefaultOperator;
import com.rentano.textmlserver.TextmlserverError;

import java.io.UnsupportedEncodingException;

/**
 * Wraps the QueryAnalyzer reference resolved from the ORB's initial references.
 */
class QueryAnalyzer implements com.rentano.textmlserver.IxiaQueryAnalyzer  
{
	private com.Ixiasoft.Textml4.QueryAnalyzer m_qas;
	
    public QueryAnalyzer(org.omg.CORBA.ORB orb) {
    	try {
	        org.omg.CORBA.Object Reference = orb.resolve_initial_references("QueryAnalyzer");
	        m_qas = com.Ixiasoft.Textml4.QueryAnalyzerHelper.narrow(Reference);
	    } 
	    catch(org.omg.CORBA.ORBPackage.InvalidName e) {
	    	throw new com.rentano.textmlservercorba.exceptions.ErrorImp("QueryAnalyzer.Constructor", e);			
		}
	}

    /**
    ** Translate a Text Search query into a XML query
    ** @param query the query (Text Search)
    ** @param sort the sort (Text Search)
    ** @return string a string containing the XML query
    **/
	public String GetXMLQueryString(String query, String sort) {
		// The two-argument form always uses QA_DEFAULT_OPERATOR.
		return GetXMLQueryString(query, sort, QueryAnalyzerDefaultOperator.QA_DEFAULT_OPERATOR);
	}
	
	private com.Ixiasoft.Textml4.QUERYANALYZER_DEFAULT_OPERATOR_e MapOperator(QueryAnalyzerDefaultOperator op)
	{
		// Relies on QueryAnalyzerDefaultOperator declaring its constants in the same order as the
		// CORBA enum. Reordering the Java enum changes which operator is sent.
		return com.Ixiasoft.Textml4.QUERYANALYZER_DEFAULT_OPERATOR_e.from_int(op.ordinal());
	}


    /**
    ** Translate a Text Search query into a XML query
    ** @param query the query (Text Search)
    ** @param sort the sort (Text Search)
    ** @param defaultoperator the default operator
    ** @return string a string containing the XML query
    **/
	public String GetXMLQueryString(String query, String sort, QueryAnalyzerDefaultOperator defaultoperator)	throws TextmlserverError {
		
		org.omg.CORBA.StringHolder xmlquery = new org.omg.CORBA.StringHolder();
		org.omg.CORBA.StringHolder xmlsort = new org.omg.CORBA.StringHolder();
		com.Ixiasoft.Textml4.QUERYANALYZER_DEFAULT_OPERATOR_e corbaop = MapOperator(defaultoperator);
		int ret = m_qas.GetXMLQueryStringEx( query, sort, corbaop, xmlquery, xmlsort);
		// On failure the server puts the error text in the sort holder, so it becomes the
		// exception message.
		if (ret < 0) throw new com.rentano.textmlservercorba.exceptions.ErrorImp(ret, xmlsort.value);
		
		// The translated sort is dropped on success.
		return xmlquery.value;
	}
  
	
    /**
    ** Translate a XML query into a Text Search query.
    ** @param xmlQuery the query (XML)
    ** @return string a string containing the Text Search query
    **/
	public String GetQueryStringFromXML(String xmlQuery) {
		org.omg.CORBA.StringHolder pzQueryString = new org.omg.CORBA.StringHolder();
		org.omg.CORBA.StringHolder xmlsort = new org.omg.CORBA.StringHolder();

		int ret;
		try {
			// UTF-8 is supported by every JVM, so the catch below only satisfies the checked
			// signature.
			ret = m_qas.GetQueryStringFromXML(xmlQuery.getBytes("UTF-8"), pzQueryString, xmlsort);
		} catch (UnsupportedEncodingException e) {
	    	throw new com.rentano.textmlservercorba.exceptions.ErrorImp("GetQueryStringFromXML", e);			
		}
		if (ret < 0) throw new com.rentano.textmlservercorba.exceptions.ErrorImp(ret, xmlsort.value);
		return pzQueryString.value;
	}
	
    /**
    ** @exclude
    **/
	public void Release()
	{
		// Only the local reference is dropped; no remote release call is made.
		m_qas = null;
	}

    /**
    ** @exclude
    **/
	protected void finalize( ) throws Throwable	{
        Release();
		super.finalize();		
	}
	
}
