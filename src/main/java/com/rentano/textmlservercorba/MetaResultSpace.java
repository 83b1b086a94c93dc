/*
 * Adapts a remote MetaServices4 MetaResultSpace to the IxiaMetaResultSpace API. Most methods call
 * the remote object with holder arguments, turn OBJECT_NOT_EXIST into ErrorImp code -303, wrap
 * other exceptions with the method name, and treat a negative return code as an error. Item
 * converts the fetched Document through IxiaDocumentFactory. Release frees the remote object once
 * and clears both references; finalize calls it as well.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.DocumentHolder;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaMetaResultSpace;
import com.rentano.textmlserver.IxiaResultSpace;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;
import com.rentano.textmlservercorba.exceptions.MethodNotImplementedException;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.StringHolder;

class MetaResultSpace extends IxiaMetaResultSpace
{

	// constructor
	public MetaResultSpace(MetaServices parent, com.Ixiasoft.MetaServices4.MetaResultSpace rs)
	{
		m_parent = parent;
		m_rs = rs;
	}
	
	public com.Ixiasoft.MetaServices4.MetaResultSpace GetRS()
	{
		return m_rs;
	}
	
	
	// --- begin implementation of com.rentano.textmlserver.IxiaMetaResultSpace
	
	public void Sort(String sortKey)
	{
		StringHolder error = new StringHolder();
		int retVal = 0;
		try
		{
			// The sort key is sent as UTF-16BE bytes.
			retVal = m_rs.Sort(sortKey.getBytes("UTF-16BE"), error); //$NON-NLS-1$
		}
		catch(OBJECT_NOT_EXIST ne)
		{
			throw new ErrorImp(-303, ""); //$NON-NLS-1$
		}
		catch(Exception e)
		{
			throw new ErrorImp("Sort", e); //$NON-NLS-1$
		}
		if(retVal < 0)
		{
			throw new ErrorImp(retVal, error.value);
		}
	}

	public String TextmlSort()
	{
		StringHolder sort = new StringHolder();
		int retVal = 0;
		try
		{
			retVal = m_rs.get_TextmlSort(sort);
		}
		catch(OBJECT_NOT_EXIST ne)
		{
			throw new ErrorImp(-303, ""); //$NON-NLS-1$
		}
		catch(Exception e)
		{
			throw new ErrorImp("TextmlSort", e); //$NON-NLS-1$
		}
		if(retVal < 0)
		{
			throw new ErrorImp(retVal, ""); //$NON-NLS-1$
		}
		// The declaration is prepended to whatever text the server returns.
		return "<?xml version='1.0' encoding='UTF-16' ?>" + sort.value; //$NON-NLS-1$
	}
	
	public String TextmlQuery()
	{
		StringHolder query = new StringHolder();
		int retVal = 0;
		try
		{
			retVal = m_rs.get_TextmlQuery(query);
		}
		catch(OBJECT_NOT_EXIST ne)
		{
			throw new ErrorImp(-303, ""); //$NON-NLS-1$
		}
		catch(Exception e)
		{
			throw new ErrorImp("TextmlQuery", e); //$NON-NLS-1$
		}
		if(retVal < 0)
		{
			throw new ErrorImp(retVal, ""); //$NON-NLS-1$
		}
		return "<?xml version='1.0' encoding='UTF-16' ?>" + query.value; //$NON-NLS-1$
	}

	public IxiaDocument Item(int index, String docBase)
	{
		DocumentHolder doc = new DocumentHolder();
		StringHolder error = new StringHolder();
		int retVal = 0;
		try
		{
			// A null or empty docBase uses plain Item; any other value needs ItemEx on the server.
			if(docBase == null || docBase.length() == 0)
			{
				retVal = m_rs.Item(index, doc, error);
			}
			else
			{
				try
				{
					// this method is missing in previous versions of MetaServices
					retVal = m_rs.ItemEx(index, docBase, doc, error);
				}
				catch(BAD_OPERATION bo)
				{
					throw TextmlserverError.MakeError("MetaServices does not implement this method."); //$NON-NLS-1$
				}
			}
		}
		catch(OBJECT_NOT_EXIST ne)
		{
			throw new ErrorImp(-303, ""); //$NON-NLS-1$
		}
		catch(Exception e)
		{
			throw new ErrorImp("Item", e); //$NON-NLS-1$
		}
		if(retVal < 0)
		{
			throw new ErrorImp(retVal, error.value);
		}
		// Failures while converting the document are also reported as ErrorImp tagged Item.
		try
		{
			return IxiaDocumentFactory.getIxiaDocument(doc.value);
		}
		catch(Exception e)
		{
			throw new ErrorImp("Item", e); //$NON-NLS-1$
		}
	}

	public int Count()
	{
		IntHolder count = new IntHolder();
		int retVal = 0;
		try
		{
			retVal = m_rs.get_Count(count);
		}
		catch(OBJECT_NOT_EXIST ne)
		{
			throw new ErrorImp(-303, ""); //$NON-NLS-1$
		}
		catch(Exception e)
		{
			throw new ErrorImp("Count", e); //$NON-NLS-1$
		}
		if(retVal < 0)
		{
			// A negative return is reported as -303 with no message rather than with the returned
			// code.
			throw new ErrorImp(-303, ""); //$NON-NLS-1$
		}
		return count.value;
	}
	
	public String SpaceName()
	{
		StringHolder name = new StringHolder();
		int retVal = 0;
		try
		{
			retVal = m_rs.get_SpaceName(name);
		}
		catch(OBJECT_NOT_EXIST ne)
		{
			throw new ErrorImp(-303, ""); //$NON-NLS-1$
		}
		catch(Exception e)
		{
			throw new ErrorImp("SpaceName", e); //$NON-NLS-1$
		}
		if(retVal < 0)
		{
			throw new ErrorImp(-303, ""); //$NON-NLS-1$
		}
		return name.value;
	}
	
	public IxiaResultSpace ResultSpace(String spaceName, String rsDesc)
	{
		throw new MethodNotImplementedException();	
	}

	public void Release()
	{
		// A null parent marks an already released wrapper, so repeated calls, including the one
		// from finalize, do nothing.
		if(m_parent != null)
		{
			try
			{
				m_rs.Release();
			}
			catch(BAD_OPERATION bo)
			{
				// release on old MetaServices, then
				try
				{
					// Fallback when the remote object lacks Release: the parent service releases
					// the space by name; SpaceName still works here because m_rs is not yet
					// cleared, and any failure is ignored.
					m_parent.GetMetaServices().ReleaseMetaResultSpace(SpaceName());
				}
				catch(Exception e)
				{
				}
			}
			catch(OBJECT_NOT_EXIST ne)
			{
			}
			// References are cleared even when releasing failed or the remote object no longer
			// existed.
			m_rs = null;
			m_parent = null;
		}
	}
	
	/**
	 * Releases the remote space at garbage collection if Release was never called.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		Release();
		super.finalize();
	}

	
	// --- end implementation of com.rentano.textmlserver.IxiaMetaResultSpace 
	
	com.Ixiasoft.MetaServices4.MetaResultSpace m_rs = null;
	/**
	 * Owning service, used for the fallback release; null once released.
	 */
	MetaServices m_parent = null;
}
