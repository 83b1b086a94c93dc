/*
 * Exposes index rebuild and index listing for one document base through CORBA calls on m_dbs. Both
 * operations are refused on servers older than the Utils-derived version from 414, read through
 * the owning DocBaseServices. Server failures surface as thrown ErrorImp, not as returned values.
 * After Release both references are null, so either method then throws NullPointerException.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.DocumentBase;
import com.Ixiasoft.Textml4.StringArrayHolder;
import com.rentano.textmlserver.IxiaIndexManagerServices;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import java.util.ArrayList;

import org.omg.CORBA.StringHolder;

class IndexManagerServices extends IxiaIndexManagerServices
{
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public IndexManagerServices(DocBaseServices owner, DocumentBase dbs)
	{
		m_docbase = owner;
		m_dbs = dbs;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Release
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public void Release()
	{
		m_dbs = null;
		m_docbase = null;
	}

	public void RebuildIndex(String indexName, int mode)
	{
		int serverVersion = m_docbase.getOwner().m_parent.serverVersion;
		if(Utils.MAJOR_IDL_VERSION(serverVersion) < Utils.MAJOR_IDL_VERSION(414) || (Utils.MAJOR_IDL_VERSION(serverVersion) == Utils.MAJOR_IDL_VERSION(414) && Utils.MINOR_IDL_VERSION(serverVersion) < Utils.MINOR_IDL_VERSION(414)))
		{
			throw TextmlserverError.MakeError(String.format("Java API does not support TEXTML Server version; TEXTML Server version = %1$d.%2$02d, Java version = %3$d.%4$02d.", Utils.MAJOR_IDL_VERSION(serverVersion), Utils.MINOR_IDL_VERSION(serverVersion), Utils.MAJOR_IDL_VERSION(414), Utils.MINOR_IDL_VERSION(414)));
		}
		StringHolder error = new StringHolder();
		int result = -1;
		try
		{
			// Index name and mode travel as one string: "title" with mode 2 becomes "title|2".
			indexName = String.format("%1$s|%2$d", indexName, mode);
			result = m_dbs.RebuildIndex(indexName, error);
		}
		catch (Exception ex)
		{
			// Exceptions raised by the call itself are wrapped; a negative server code is thrown
			// separately below with the server's message.
			throw new ErrorImp("RebuildIndex", ex);
		}		
		if (result < 0)
		{
			throw new ErrorImp(result, error.value);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// single property
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public IxiaIndexManagerServices.Index[] getIndexes()
	{
		int serverVersion = m_docbase.getOwner().m_parent.serverVersion;
		if(Utils.MAJOR_IDL_VERSION(serverVersion) < Utils.MAJOR_IDL_VERSION(414) || (Utils.MAJOR_IDL_VERSION(serverVersion) == Utils.MAJOR_IDL_VERSION(414) && Utils.MINOR_IDL_VERSION(serverVersion) < Utils.MINOR_IDL_VERSION(414)))
		{
			throw TextmlserverError.MakeError(String.format("Java API does not support TEXTML Server version; TEXTML Server version = %1$d.%2$02d, Java version = %3$d.%4$02d.", Utils.MAJOR_IDL_VERSION(serverVersion), Utils.MINOR_IDL_VERSION(serverVersion), Utils.MAJOR_IDL_VERSION(414), Utils.MINOR_IDL_VERSION(414)));
		}

    	StringArrayHolder indexes = new StringArrayHolder();
        int result = -1;
		try
		{
        	result = m_dbs.GetIndexList(indexes);
		}
		catch (Exception ex)
		{
			throw new ErrorImp("getIndexes", ex);
		}
		if (result < 0)
		{
			// GetIndexList fills no error log, so this error carries only the code.
			throw new ErrorImp(result, "");
		}
    
        ArrayList<Index> indexList = new ArrayList<Index>(indexes.value.length);
    
        for (String index : indexes.value)
        {
            // Each entry is split on a literal '|' (escaped because split takes a regex);
            // "title|1" gives two parts and is kept, while an entry with no '|' or with two or
            // more is skipped without error.
            String []split = index.split("\\|");
            if (split.length == 2)
            {
                indexList.add(new Index(split));
            }
        }
        return indexList.toArray(new Index[indexList.size()]);
    }

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// members
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private com.Ixiasoft.Textml4.DocumentBase m_dbs;
	/**
	 * The owner is used only to reach serverVersion for the version checks.
	 */
	private DocBaseServices m_docbase;
}
