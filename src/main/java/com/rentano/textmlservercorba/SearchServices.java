/*
 * Wraps the remote search-services object of one document base and turns each Java call into a
 * remote call. The constructor fetches that object through a holder. Each search method then sends
 * its query as UTF-16LE bytes and reads the result from holder out-parameters. A negative return
 * code becomes an ErrorImp carrying the server's message text. Release clears the remote
 * reference, so every method must be called before it.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.DocumentBase;
import com.Ixiasoft.Textml4.ResultSpaceHolder;
import com.Ixiasoft.Textml4.SearchServicesHolder;
import com.Ixiasoft.Textml4.SubListData;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaQueryAnalyzer;
import com.rentano.textmlserver.IxiaResultSpace;
import com.rentano.textmlserver.IxiaSearchServices;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StringHolder;

class SearchServices implements IxiaSearchServices
{
	DocumentBase 		db = null;
	com.Ixiasoft.Textml4.SearchServices 
						m_ss = null;
	DocBaseServices		m_Owner = null;
	ORB					m_orb	= null;
	
	public SearchServices(DocBaseServices owner, DocumentBase db, ORB orb) 
	{
		m_orb = orb;
		this.db = db;
		this.m_Owner = owner;
		SearchServicesHolder  sh = new SearchServicesHolder() ;
		db.GetSearchServices(sh);
		m_ss =  sh.value;
		
	}
	
	/**
	 * Only the literal SEVERITY = "3" marks a serious message. For example, a message whose only
	 * entry has SEVERITY = "2" returns true.
	 */
	public static boolean IsOnlyAWarning(String sNonSeriousMsgs)
	{
		//if i dont find a SEVERITY = 3 i will assume that i only have warnings
		if (sNonSeriousMsgs.indexOf("SEVERITY = \"3\"") < 0)
			return true;
		return false;
	}

	public IxiaResultSpace SearchDocuments(String query)
	{
		ResultSpaceHolder rs = new ResultSpaceHolder();
		StringHolder sh = new StringHolder();
		int hr = 0;
		try{
		hr = m_ss.SearchDocuments( query.getBytes("UTF-16LE"), rs, sh);
		}catch(java.io.UnsupportedEncodingException ee){
			throw new ErrorImp("SearchDocuments",ee);
		}
		// A negative code whose message holds only warnings still yields a result space. For
		// example, hr -5 with SEVERITY = "1" returns normally.
		if ((hr < 0) && (!IsOnlyAWarning(sh.value)))
		    throw new ErrorImp(hr,sh.value);
		// The result space receives the same owner, document base and remote services, so later
		// calls on it go to this base.
		return new ResultSpace(m_Owner,db, m_ss, rs.value) ;
	}

	public String SearchIndexes(String query)
	{
	    StringHolder Xml = new StringHolder();
	    StringHolder ErrXml = new StringHolder(); 
	    int hr = 0;

		try{
			hr = m_ss.SearchIndexes(query.getBytes("UTF-16LE"), Xml, ErrXml); 
		}catch(java.io.UnsupportedEncodingException ee){
			throw new ErrorImp("SearchIndexes",ee);
		}
	    if (hr >= 0) 
	    {
	    	// Any code of zero or more counts as success, and the XML declaration is prepended to
	    	// the bare server XML.
	    	return "<?xml version='1.0' encoding='UTF-16' ?>" + Xml.value;
	    } 
	    throw new ErrorImp(hr, ErrXml.value);
	}

	public String GetIndexedValues(String query, String[] docNames) throws TextmlserverError 
	{
		// The names are checked before any remote call, so a bad array never reaches the server.
		ErrorImp.ValidateArray(docNames,"docNames");
	    
	    StringHolder Xml = new StringHolder();
	    StringHolder ErrXml = new StringHolder(); 

	    int hr = 0;
	    try{
	       hr = m_ss.GetIndexedValues(docNames, query.getBytes("UTF-16LE"),Xml,ErrXml);
	    }catch(java.io.UnsupportedEncodingException ee){
	       	throw new ErrorImp("GetIndexedValues",ee);
	    }
	
	    if (hr >= 0) 
	    {
	    	return "<?xml version='1.0' encoding='UTF-16' ?>" + Xml.value;
	    } 
	    throw new ErrorImp(hr,ErrXml.value);
	}
	public String GetIndexedValues(String query, List<IxiaDocument> docNames) throws TextmlserverError 
	{
	    StringHolder 	Xml = new StringHolder();
	    StringHolder 	ErrXml = new StringHolder(); 
	    DocumentServices.RSData rsData= DocumentServices.GetRSData(docNames) ;
	    // A null or empty result space returns an empty string without a remote call, whereas the
	    // array overload always contacts the server.
	    if ((rsData.rs == null) || (rsData.rs.size()==0))
	    	return "";
	    //create the sub-list
	    SubListData[] subData =  DocumentServices.GetSublistData(rsData);
	    int hr = 0;
	    try{
	       // These documents are addressed by the result space id plus the sub-list ranges built
	       // from that list.
	       hr = m_ss.GetIndexedValuesResSpace(rsData.rs.m_rs.resSpaceId, subData, query.getBytes("UTF-16LE"),Xml,ErrXml);
	    }catch(java.io.UnsupportedEncodingException ee){
	       		throw new ErrorImp("GetIndexedValues",ee);
	    }
	
	    if (hr >= 0) 
	    {
	    	return "<?xml version='1.0' encoding='UTF-16' ?>" + Xml.value;
	    } 
	    throw new ErrorImp(hr,ErrXml.value);
	}

	public IxiaQueryAnalyzer GetQueryAnalyzer()
	{
		// Each call builds a new analyzer on the shared ORB.
		return new QueryAnalyzer(m_orb);	
	}

	public void Release()
	{
		m_ss= null ;
		m_Owner = null ;
	}

	/**
	 * Release when the GC finalize this object
	 */
	protected void finalize() throws Throwable
	{
		Release();
		super.finalize();
	}

}
