/*
 * Adapts the collection operations of a DocumentBase to the IxiaCollectionServices interface. Each
 * method makes one or more DocumentBase calls that return an int status and fill a StringHolder
 * with a message. A negative status is turned into an ErrorImp that carries that code and message.
 * CreateCollection picks a create or look-up sequence from its mode and, on success, wraps the
 * collection info it looked up in a Collection bound to the owning DocBaseServices. GetCollection
 * reuses it in mode 3. Release drops both references, after which calls that reach m_dbs throw
 * NullPointerException.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.CollectionHolder;
import com.Ixiasoft.Textml4.DocumentBase;
import com.rentano.textmlserver.IxiaCollection;
import com.rentano.textmlserver.IxiaCollectionServices;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import java.security.InvalidParameterException;

import org.omg.CORBA.StringHolder;

class CollectionServices implements IxiaCollectionServices
{
	/**
	 * Set by DocBaseServices, which passes in its own connected DocumentBase.
	 */
	DocumentBase  m_dbs = null;
	DocBaseServices	 m_docbase = null;

	public CollectionServices(DocBaseServices docbase, DocumentBase  dbs)
	{
		m_docbase = docbase; 
		m_dbs = dbs;
	}
	
	

	/*
	 * creationMode: 1 = always create, 2 = create if missing, 3 = the collection must already exist
	 */
	@Override
	public IxiaCollection CreateCollection(String path, long creationMode)
	{
		if (path == null || path.length() == 0)
			throw new InvalidParameterException("path is empty");
		if (creationMode < 1L || creationMode > 3L)
			throw new InvalidParameterException("creationMode = "+ (int) creationMode + " is invalid");
		// Only a negative status counts as failure; a zero or positive result falls through to
		// building the Collection.
		int error = 0; // TEXTML_NO_ERROR		
		CollectionHolder collectionHolder = new CollectionHolder();
		StringHolder errorMessage = new StringHolder();
		if (creationMode == 1L)
		{
			// Create the collection
			error = m_dbs.CreateCollection(path, errorMessage);
			// The info lookup after creation is what fills collectionHolder, which the Collection
			// constructor needs; creation alone leaves it empty.
			if (error >= 0)
			{
				error = m_dbs.GetCollectionInfo(path, collectionHolder, errorMessage);
			}
		}
		else
		{
			if (creationMode == 2L)
			{
				// Create the collection if necessary
				error = m_dbs.GetCollectionInfo(path, collectionHolder, errorMessage);
				// A failed lookup is taken to mean the collection is missing. Its error is
				// overwritten, so if creation also fails, the error reported is the one from
				// creation.
				if (error < 0)
				{
					error = m_dbs.CreateCollection(path, errorMessage);
					if (error >= 0)
					{
						error = m_dbs.GetCollectionInfo(path, collectionHolder, errorMessage);
					}
				}
			}
			else
			{
				// An error will be raise if needed
				error = m_dbs.GetCollectionInfo(path, collectionHolder, errorMessage);
			}
		}
		
		if (error >= 0)
		{
			return new Collection(m_docbase, m_dbs, collectionHolder.value);
		}
		else
		{
			throw new ErrorImp(error, errorMessage.value);
		}
	}

	@Override
	public IxiaCollection GetCollection(String path)
	{
		// Mode 3 only looks the collection up, so a missing collection surfaces as ErrorImp
		// instead of being created.
		return CreateCollection(path, 3L);
	}

	@Override
	public void CopyCollection(String collectionSrcPath,String collectionDestPath)
	{
		StringHolder errorMessage = new StringHolder();
		
		int error = m_dbs.CopyCollection(collectionSrcPath, collectionDestPath, errorMessage);
		
		if (error < 0)
		{
			throw new ErrorImp(error, errorMessage.value);
		}
	}

	@Override
	public void MoveCollection(String collectionSrcPath, String collectionDestPath)
	{
		StringHolder errorMessage = new StringHolder();
		
		int error = m_dbs.MoveCollection(collectionSrcPath, collectionDestPath, errorMessage);
		
		if (error < 0)
		{
			throw new ErrorImp(error, errorMessage.value);
		}
	}

	@Override
	public void RemoveCollection(String collectionPath)
	{
		StringHolder errorMessage = new StringHolder();
		
		int error = m_dbs.RemoveCollection(collectionPath, errorMessage);
		
		if (error < 0)
		{
			throw new ErrorImp(error, errorMessage.value);
		}
	}

	@Override
	public void LockCollection(String collectionPath)
	{
		StringHolder errorMessage = new StringHolder();
		
		int error = m_dbs.LockCollection(collectionPath, errorMessage);
		
		if (error < 0)
		{
			throw new ErrorImp(error, errorMessage.value);
		}
	}

	@Override
	public void	UnlockCollection(String collectionPath)
	{
		StringHolder errorMessage = new StringHolder();
		
		int error = m_dbs.UnlockCollection(collectionPath, errorMessage);
		
		if (error < 0)
		{
			throw new ErrorImp(error, errorMessage.value);
		}
	}

	@Override
	public void	Release()
	{
		m_dbs = null;
		m_docbase = null;
	}

	/*
	 * Called by the Java Garbage collector
	 */
	@Override
    protected void finalize() throws Throwable
	{
		Release();
		super.finalize();
	}
}
