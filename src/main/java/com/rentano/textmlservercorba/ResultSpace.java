/*
 * Wraps a server-side result space: it holds the CORBA result space, the search services used to
 * sort and release it, and the document base used to fetch single items. Sort swaps the held space
 * for a sorted copy. Release frees the current space on the server and clears all references, and
 * finalize calls Release.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.DocumentArrayHolder;
import com.Ixiasoft.Textml4.DocumentBase;
import com.Ixiasoft.Textml4.SubListData;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaResultSpace;

import java.io.UnsupportedEncodingException;

class ResultSpace extends IxiaResultSpace {
	DocumentBase m_db = null;
	com.Ixiasoft.Textml4.ResultSpace m_rs = null;
	com.Ixiasoft.Textml4.SearchServices m_ss = null;
	DocBaseServices m_owner = null;
	
	public ResultSpace(DocBaseServices owner, DocumentBase db, com.Ixiasoft.Textml4.SearchServices ss, com.Ixiasoft.Textml4.ResultSpace rs) {
		m_db = db;
		m_owner = owner;
		m_ss = ss;
		m_rs = rs;
	}
	
	
	public void Sort(String sortString){
		org.omg.CORBA.StringHolder msg = new org.omg.CORBA.StringHolder();
		com.Ixiasoft.Textml4.ResultSpaceHolder newResSpace = new com.Ixiasoft.Textml4.ResultSpaceHolder();
		
		int err=0;
		try {
			// The sort string is sent as UTF-16LE bytes, and the server returns the sorted space
			// through the holder.
			err = m_ss.SortResultSpace(m_rs.resSpaceId, sortString.getBytes("UTF-16LE"), newResSpace, msg);
		} catch (UnsupportedEncodingException e) {
	    	throw new com.rentano.textmlservercorba.exceptions.ErrorImp("Sort", e);			
		}		
		if (err<0) throw new com.rentano.textmlservercorba.exceptions.ErrorImp(err, msg.value);

		// The unsorted space is freed on the server; from here on, Release frees the sorted space.
		m_ss.ReleaseResultSpace(m_rs.resSpaceId);
		m_rs = newResSpace.value;

	}
	
  /**
  ** @exclude
  **/
	public String TextmlSort() {
		return "<?xml version='1.0' encoding='UTF-16' ?>" + m_rs.sort;
	}
	
  /**
  ** @exclude
  **/
	public String TextmlQuery() {
		return "<?xml version='1.0' encoding='UTF-16' ?>" + m_rs.query;
	}
		
	public IxiaDocument Item(int index, String fields)
	{
        SubListData[] data1 = new SubListData[1];
        data1[0] = new SubListData();
        // Requests a single sublist starting at index with count 1, so the reply holds one
        // document, which is read from position 0.
        data1[0].startOffset = index;
        data1[0].count = 1;
        org.omg.CORBA.StringHolder Msg = new org.omg.CORBA.StringHolder();

        DocumentArrayHolder docdata = new DocumentArrayHolder();

        int retval = m_db.GetDocumentResSpace(m_rs.resSpaceId, data1, 0x7f, fields, docdata, Msg);
		if (retval < 0) throw new com.rentano.textmlservercorba.exceptions.ErrorImp(retval, Msg.value);
		
        return IxiaDocumentFactory.getIxiaDocument(docdata.value[0]);
	}
		
	public int Count()
	{
		return m_rs.count;
	}
	
	public String SpaceName()
	{
		return m_rs.name;
	}
	
	
	public String SpaceId() {
		return m_rs.resSpaceId;
	}
	
	public void Release()
	{
		// This guard turns any later call, such as the one from finalize after an explicit
		// Release, into a no-op.
		if (m_rs != null)
		{
			m_ss.ReleaseResultSpace(m_rs.resSpaceId);
			m_db = null;
			m_rs = null;
			m_ss = null;
			m_owner = null;
		}
	}
	
	
	protected void finalize( ) throws Throwable	{
        Release();
		super.finalize();		
	}
	
	
}
