/*
 * Adapts the document operations of IxiaDocumentServices onto a CORBA DocumentBase held in m_ds.
 * Each public method validates or converts its arguments and calls one m_ds operation, passing a
 * StringHolder that receives the server's error log. It then turns the integer return code into
 * TextmlserverError or Result objects through ResultFactory or ErrorImp. Name-array overloads
 * address documents by name, while List overloads need a ResultSpace or an IxiaSubList over one,
 * resolved by GetRSData and turned into offset ranges by GetSublistData. Some calls first check
 * the server version reached through the owning DocBaseServices, and after Release any call that
 * reaches m_ds or m_Owner throws NullPointerException.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.Document;
import com.Ixiasoft.Textml4.DocumentArrayHolder;
import com.Ixiasoft.Textml4.DocumentBase;
import com.Ixiasoft.Textml4.DocumentHolder;
import com.Ixiasoft.Textml4.StringArrayHolder;
import com.Ixiasoft.Textml4.SubListData;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaDocumentServices;
import com.rentano.textmlserver.IxiaSubList;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.omg.CORBA.StringHolder;

class DocumentServices extends IxiaDocumentServices
{
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Trace
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private static Logger logger = Logger.getLogger(DocumentServices.class.toString());

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructors
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public DocumentServices(DocBaseServices owner, DocumentBase ds)
	{
		logger.trace("DocumentServices");
		m_Owner = owner;
		m_ds = ds;
	}
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Member
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private DocumentBase m_ds = null;
	/**
	 * Route to the connected server's serverVersion (getOwner().m_parent), read before every call
	 * that needs a minimum server version, and also returned by getOwner.
	 */
	private DocBaseServices m_Owner;
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Implementations of functions defined in IxiaDocumentServices
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public TextmlserverError[] UnlockDocuments(String[] docNames, long documentType)
	{
		// Checked first because docNames.length sizes the result; in the returned array a null
		// slot means that name succeeded.
		ErrorImp.ValidateArray(docNames, "docNames");

		TextmlserverError [] ret = new TextmlserverError[docNames.length];

        // documentType 2 is a system document
        if (documentType == 2L)
        {
            // System documents are unlocked one at a time: a single name goes to
            // UndoLockSystemDocument, and any other count, zero included, throws before the server
            // is contacted.
            if(docNames.length == 1)
            {
                StringHolder errLog = new StringHolder(); 
                int result = m_ds.UndoLockSystemDocument(docNames[0], errLog);

		    
			    // Non-negative codes count as success; a negative code becomes an ErrorImp
			    // carrying that code and the server's log text.
			    if (result >= 0)
			    {
				    ret[0] = null;
                }
                else
                {
                    ret[0] = new ErrorImp(result, errLog.value);
                }
            }
            else
            {
                throw new IllegalArgumentException("UnlockDocuments - docNames can only contain one TEXTML_SYSTEM_DOCUMENT");
            }
        }
        else
        {
            StringHolder errLog = new StringHolder(); 
    		// Bulk path: ResultFactory spreads the single return code and error log over
    		// docNames.length slots.
    		ret = ResultFactory.getErrorsFromErrorLog(m_ds.UnlockDocuments(docNames, errLog), errLog.value, docNames.length);
        }

		return ret;
	}

	public TextmlserverError[] LockDocuments(String[] docNames, long documentType)
	{
	
		// Null is passed on as the lock key, and the three-argument overload replaces it with the
		// empty string.
		return LockDocuments(docNames, documentType, null);
	}

	public TextmlserverError[] LockDocuments(String[] docNames, long documentType, String lockKey)  throws TextmlserverError
	{
        TextmlserverError[] ret;

		ErrorImp.ValidateArray(docNames, "docNames");
        // Null is normalised to "" so both the system-document call and the bulk call receive a
        // string key.
        if(lockKey == null)
        {
            lockKey = "";
        }

        ret = new TextmlserverError[docNames.length];

        // documentType 2 is a system document
        if (documentType == 2L)
        {
            // Same one-name rule as UnlockDocuments: exactly one system document name, otherwise
            // IllegalArgumentException.
            if(docNames.length == 1)
            {
                StringHolder errLog = new StringHolder(); 
                int result = m_ds.LockSystemDocument(docNames[0], lockKey, errLog);

		    
			    if (result >= 0)
			    {
				    ret[0] = null;
                }
                else
                {
                    ret[0] = new ErrorImp(result, errLog.value);
                }
            }
            else
            {
                throw new IllegalArgumentException("LockDocuments - docNames can only contain one TEXTML_SYSTEM_DOCUMENT");
            }
        }
        else
        {
            StringHolder errLog = new StringHolder(); 
    		// Regular documents are all locked in one call under the same lockKey, and the single
    		// code and log are spread over one slot per name.
    		ret = ResultFactory.getErrorsFromErrorLog(m_ds.LockDocuments(docNames, lockKey, errLog), errLog.value, docNames.length);
        }

		return ret;
	}

	public TextmlserverError[] SetDocuments(IxiaDocument[] docs, long flags, long documentType)
	{
		ErrorImp.ValidateArray(docs, "documents");
		// Pre-sized so the system-document branch can fill slot 0; the regular branch replaces it
		// with ResultFactory's array.
		TextmlserverError [] ret = new TextmlserverError[docs.length];
        int result;
        StringHolder errLog = new StringHolder(); 

		// convert IDL to CORBA
        switch((int)documentType)
        {
            // regular documents
            case 1:
            {
		        // Each IxiaDocument is converted with the same flags that are then passed, cast to
		        // int, to the server.
		        com.Ixiasoft.Textml4.Document[] toSet = new com.Ixiasoft.Textml4.Document[docs.length];
		        for (int i = 0; i < docs.length; i++)
                {
			        toSet[i] = DocumentFactory.getInstance(docs[i], flags);
                }

                result = m_ds.SetDocuments(toSet, (int)flags, errLog);
                ret = ResultFactory.getErrorsFromErrorLog(result, errLog.value, docs.length);
                break;
            }
            // system document
            case 2:
            {
                // System documents go through SetIndexDefinition, which takes one document, so any
                // other count throws before contacting the server.
                if(docs.length != 1)
                {
                    throw new IllegalArgumentException("Only one system document can be set.");
                }
                result = m_ds.SetIndexDefinition(DocumentFactory.getInstance(docs[0], flags), (int)flags, errLog);
			    if (result < 0)
			    {
				    ret[0] = new ErrorImp(result, errLog.value);
			    }
			    else
			    {	
				    ret[0] = null;
			    }
                break;
            }
            default:
            {
                // Only documentType 1 and 2 are handled, so 0 or 3 throws
                // InvalidParameterException; the switch uses the int cast, so a long beyond int
                // range is matched after truncation (2^32 + 1 behaves as 1).
                throw new InvalidParameterException("documentType = " + (int)documentType + " is invalid");
            }
        }
        return ret;
	}

	public IxiaDocumentServices.Result[] GetDocuments(String[] docNames, long flags, long documentType)
	{
		logger.trace("GetDocuments docNames len [" + docNames.length + "]");

		ErrorImp.ValidateArray(docNames, "docNames");
		//
		//	Caller asked for a system document or the server can not support GetDocuments (plural),
        //  then we need to work our way around by getting one by one...
		if(documentType == 2L)
		{
			return GetDocumentOneByOne(docNames, flags, documentType);
		}
		int serverVersion = m_Owner.getOwner().m_parent.serverVersion;
		// Major part is compared first, then minor, both computed by Utils from serverVersion and
		// from 415; a server older than that is served one name at a time instead of with the
		// plural call.
		if(Utils.MAJOR_IDL_VERSION(serverVersion) < Utils.MAJOR_IDL_VERSION(415) || (Utils.MAJOR_IDL_VERSION(serverVersion) == Utils.MAJOR_IDL_VERSION(415) && Utils.MINOR_IDL_VERSION(serverVersion) < Utils.MINOR_IDL_VERSION(415)))
		{
			return GetDocumentOneByOne(docNames, flags, documentType);
		}
		else
		{

			// Plural call: the holder receives the documents, and ResultFactory pairs them with
			// the shared return code and log.
			DocumentArrayHolder c_ret = new DocumentArrayHolder();
			StringHolder errlog = new StringHolder();

			// call corba
			int results = m_ds.GetDocuments(docNames, (int)flags, c_ret, errlog);
			
			// interpret result
			return ResultFactory.getResults(c_ret.value, results, errlog.value);
		}
	}

	/**
	 * Builds one Result per name in input order, so a failure on one name does not stop the
	 * remaining names.
	 */
	private Result[] GetDocumentOneByOne(String[] docNames, long flags, long documentType)
	{
		Result[] resultArray = new Result[docNames.length];
		// One holder is reused for every call; its value is converted into an IxiaDocument before
		// the next iteration overwrites it.
		DocumentHolder document = new DocumentHolder();

		for(int i = 0; i < docNames.length; i++)
		{
			resultArray[i] = new Result();

			// call corba
			StringHolder errLog = new StringHolder(); 
			int result;

			// System documents are read without flags; other types pass flags to GetDocument.
			if(documentType == 2L)
			{
				result = m_ds.GetSystemDocument(docNames[i], document, errLog);
			}
			else
			{
				logger.trace("Getting document [" + docNames[i] + "] using m_ds [" + m_ds + "]");
				result = m_ds.GetDocument(docNames[i], (int)flags, document, errLog);
			}

			if(result >= 0)
			{
				// A conversion failure is recorded as that entry's error instead of propagating
				// and losing the other results.
				try
				{
					resultArray[i].document = IxiaDocumentFactory.getIxiaDocument(document.value, flags);
				}
				catch(Exception ex)
				{
					resultArray[i].error = new ErrorImp("DocumentServices.GetDocument", ex);
				}
			}
			else
			{
				resultArray[i].error = new ErrorImp(result, errLog.value);
			}
		}

		return resultArray;
	}


	public IxiaDocumentServices.Result[] GetDocuments(List<IxiaDocument> docs, long flags, long documentType)
	{
		// An empty list returns at once, before GetRSData; a list that is neither a result space
		// nor a sublist over one also yields an empty array below.
		if (docs.isEmpty())
		{
			return new Result[0];
		}
		// Get Res Space
		RSData p = GetRSData(docs);

		// If nothing to get then return
		if (p.rs == null || p.rs.size() == 0)
			return new Result[0];

		// Get sublist data
		SubListData[] cslData = GetSublistData(p);
		
		// call corba
		DocumentArrayHolder c_ret = new DocumentArrayHolder();
		StringHolder errlog = new StringHolder();
		// The result-space id plus the ranges from GetSublistData identify the documents on the
		// server; the flat-name argument is always sent empty here.
		int result = m_ds.GetDocumentResSpace(p.rs.m_rs.resSpaceId, cslData, (int)flags, "" /* TODO K - get flatname if required*/, c_ret, errlog);

		// interpret result
		return ResultFactory.getResults(c_ret.value, result, errlog.value);

	}

	public TextmlserverError[] LockDocuments(List<IxiaDocument> docs, long flags)
	{
		return LockDocuments(docs, flags, null);
	}

	public TextmlserverError[] LockDocuments(List<IxiaDocument> docs, long flags, String lockKey)
	{
		// Same flow as GetDocuments(List, ...): empty list or no result space gives an empty
		// array, otherwise one range-based server call.
		if (docs.isEmpty())
		{
			return new ErrorImp[0];
		}
		TextmlserverError[] ret;

        // Default lockKey
        if(lockKey == null)
        {
            lockKey = "";
        }
		// Get Res Space
		RSData p = GetRSData(docs);

		// If nothing to get then return
		if (p.rs == null || p.rs.size() == 0)
			return new ErrorImp[0];

		// Get sublist data
		SubListData[] cslData = GetSublistData(p);

		// call corba
		StringHolder errLog = new StringHolder();
		int result = m_ds.LockDocumentsResSpace(p.rs.m_rs.resSpaceId, cslData, lockKey, errLog);

		// interpret result
		if (result < 0)
		{
			// On failure ResultFactory spreads the code and log over docs.size() slots.
			ret = ResultFactory.getErrorsFromErrorLog(result, errLog.value, docs.size());
		}
		else
		{	 
			// Success: an all-null array with one slot per list element.
			ret = new ErrorImp[docs.size()];
		}
		
		return ret;
	}

	public TextmlserverError[] UnlockDocuments(List<IxiaDocument> docs, long flags)
	{
		if (docs.isEmpty())
		{
			return new ErrorImp[0];
		}
		TextmlserverError[] ret;

		// Get Res Space
		RSData p = GetRSData(docs);

		// If nothing to get then return
		if (p.rs == null || p.rs.size() == 0)
			return new ErrorImp[0];

		// Get sublist data
		SubListData[] cslData = GetSublistData(p);

		// call corba
		StringHolder errLog = new StringHolder();
		// Same range-based pattern as LockDocuments(List, ...), without a key.
		int result = m_ds.UnlockDocumentsResSpace(p.rs.m_rs.resSpaceId, cslData, errLog);

		// interpret result
		if (result < 0)
		{
			ret = ResultFactory.getErrorsFromErrorLog(result, errLog.value, docs.size());
		}
		else
		{	 
			ret = new ErrorImp[docs.size()];
		}
		
		return ret;
	}

	public TextmlserverError[] RemoveDocuments(List<IxiaDocument> docs, long flags)
	{
		if (docs.isEmpty())
		{
			return new ErrorImp[0];
		}
		TextmlserverError[] ret;

		// Get Res Space
		RSData p = GetRSData(docs);

		// If nothing to remove then return
		if (p.rs == null || p.rs.size() == 0)
			return new ErrorImp[0];

		// Get sublist data
		SubListData[] cslData = GetSublistData(p);

		// call corba
		StringHolder errLog = new StringHolder();
		// Same range-based pattern again; the returned array is sized by docs.size() in both
		// branches.
		int result = m_ds.RemoveDocumentsResSpace(p.rs.m_rs.resSpaceId, cslData, errLog);

		// interpret result
		if (result < 0)
		{
			ret = ResultFactory.getErrorsFromErrorLog(result, errLog.value, docs.size());
		}
		else
		{	 
			ret = new ErrorImp[docs.size()];
		}
		
		return ret;
	}

	public TextmlserverError[] RemoveVersions(String[] docNames, long flags)
	{
		// Versions go through the same call as whole documents, so flags equal to 2 routes to
		// system-document removal here too.
		return RemoveDocuments(docNames, flags);
	}

	public TextmlserverError[] RemoveDocuments(String[] docs, long flags)
	{
		ErrorImp.ValidateArray(docs, "docNames");
		
		TextmlserverError [] ret;
		StringHolder errLog = new StringHolder();
		int c_ret;

		// flags 2 designates system documents
		if(flags == 2L)
		{
	 		// The system-document choice is made from flags, not from a documentType argument;
	 		// flags is otherwise unused in this method.
	 		c_ret = m_ds.RemoveSystemDocuments(docs, errLog);
		}
		else
		{
			c_ret = m_ds.RemoveDocuments(docs, errLog);
		}
		ret = ResultFactory.getErrorsFromErrorLog(c_ret, errLog.value, docs.length);	

	    return ret;
	}

	public TextmlserverError CopyDocument(String sourceCollection, String destinationCollection, boolean move)
	{
		TextmlserverError ret;
		StringHolder errLog = new StringHolder();
		// Arguments are passed through unchanged; a null return means success, a negative code an
		// ErrorImp with the server's log.
		int c_ret = m_ds.CopyDocument(sourceCollection, destinationCollection, move, errLog);
		if(c_ret >= 0)
		{
			ret = null;
		}
		else
		{
			ret = new ErrorImp(c_ret, errLog.value);
		}
		return ret;
	}

	public TextmlserverError MoveDocument(String sourceCollection, String destinationCollection, boolean move)
	{
		TextmlserverError ret;
		StringHolder errLog = new StringHolder();
		// Same result handling as CopyDocument, calling the server's MoveDocument instead.
		int c_ret = m_ds.MoveDocument(sourceCollection, destinationCollection, move, errLog);
		if(c_ret >= 0)
		{
			ret = null;
		}
		else
		{
			ret = new ErrorImp(c_ret, errLog.value);
		}
		return ret;
	}
	
	
	
	public IxiaDocumentServices.ResultData[] GetDocumentsData(String[] docNames, String wfState)
	{
		// Null timestamps select the untimestamped server call, which has no server version
		// requirement.
		return GetDocumentsData(docNames, null, wfState);
	}
	public IxiaDocumentServices.ResultData[] GetDocumentsData(String[] docNames, String[] versionTimestamps, String wfState)
	{
		ErrorImp.ValidateArray(docNames, "docNames");
		
		// An empty name array returns without contacting the server.
		if (docNames.length == 0)
			return new ResultData[0];
		
		// call corba
		StringArrayHolder c_ret = new StringArrayHolder();
		StringHolder errLog = new StringHolder();
		int serverVersion = m_Owner.getOwner().m_parent.serverVersion;
		if(versionTimestamps == null)
		{
			try 
			{
				// wfState is sent as UTF-16LE bytes, so a null wfState throws NullPointerException
				// at getBytes; a negative code is thrown as ErrorImp rather than returned per
				// document.
				int c_job = m_ds.GetDocumentData(docNames, wfState.getBytes("UTF-16LE"), c_ret, errLog);
				if(c_job < 0)
				{
					throw new ErrorImp(c_job, errLog.value);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		// versions need server 4.13 or later
		else if(Utils.MAJOR_IDL_VERSION(serverVersion) < Utils.MAJOR_IDL_VERSION(413) || (Utils.MAJOR_IDL_VERSION(serverVersion) == Utils.MAJOR_IDL_VERSION(413) && Utils.MINOR_IDL_VERSION(serverVersion) < Utils.MINOR_IDL_VERSION(413)))
		{
			// Timestamped reads are refused on servers older than the Utils-derived version from
			// 413; the message shows both versions as major and two-digit minor.
			throw TextmlserverError.MakeError(String.format("Java API does not support TEXTML Server version; TEXTML Server version = %1$d.%2$02d, Java version = %3$d.%4$02d.", Utils.MAJOR_IDL_VERSION(serverVersion), Utils.MINOR_IDL_VERSION(serverVersion), Utils.MAJOR_IDL_VERSION(413), Utils.MINOR_IDL_VERSION(413)));
		}
		else
		{
			try 
			{
				int c_job = m_ds.GetDocumentDataTimeStamped(docNames, versionTimestamps, wfState.getBytes("UTF-16LE"), c_ret, errLog);
				if(c_job < 0)
				{
					throw new ErrorImp(c_job, errLog.value);
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}		
		// interpret result
	    return ResultFactory.getResultDatas(c_ret.value);
	}
	
	public IxiaDocumentServices.ResultData[] GetDocumentsData(List<IxiaDocument> docs, String wfState)
	{
		if (docs == null)
		{
			// A null list is reported as an ErrorImp wrapping a NullPointerException, before any
			// other work.
			throw new ErrorImp("Null pointer in GetDocumentsData(List, String)", new NullPointerException());
		}

		if (docs.size() == 0)
		{
			return new ResultData[0];
		}
	
		// Get Res Space
		RSData p = GetRSData(docs);

		// If nothing to get then return
		if (p.rs == null || p.rs.size() == 0)
			return new ResultData[0];

		// Get sublist data
		SubListData[] cslData = GetSublistData(p);

		// call corba
		StringArrayHolder c_ret = new StringArrayHolder();
		StringHolder errLog = new StringHolder();
		try {
			// Same encoding as the name-array overload, but here an encoding failure is thrown
			// wrapped in ErrorImp.
			int c_job = m_ds.GetDocumentDataResSpace(p.rs.m_rs.resSpaceId, cslData, wfState.getBytes("UTF-16LE"), c_ret, errLog);
			if(c_job < 0)
			{
				throw new ErrorImp(c_job, errLog.value);
			}
		} catch (UnsupportedEncodingException e) {
			throw new ErrorImp("GetDocumentsData", e);
		}
		// interpret result
	    return ResultFactory.getResultDatas(c_ret.value);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Release
	/////////////////////////////////////////////////////////////////////////////////////////////////

	public void Release()
	{
		// Drops both references; any later method that reaches m_ds or m_Owner throws
		// NullPointerException.
		m_ds = null;
		m_Owner = null;
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Finalizer - releases the held references
	//
	//////////////////////////////////////////////////////////////////////////////////////////
	protected void finalize() throws Throwable
	{
		// Release runs before the superclass finalizer, so collection also clears both references.
		Release();
        super.finalize();
    }

	/**
	 * Turns an RSData into server ranges; p.rs must be non-null, which each caller checks before
	 * calling.
	 */
	public static SubListData[] GetSublistData(RSData p)
	{
		SubListData[] cslData;

		// prepare sublist data
		if (p.sl == null)
		{
			cslData = new SubListData[1];
			// No sublist: one range over the whole result space, e.g. Count() of 40 gives start 0,
			// count 40.
			cslData[0] = new SubListData(0, p.rs.Count());
		}
		else
		{
			// Each marked element of the sublist becomes one range, in vector order.
			Vector v = p.sl.getData().GetMarkedElements();
			cslData = new SubListData[v.size()];

			// fill data object
			for(int i = 0; i < cslData.length; i++)
			{
				IxiaSubList.IxiaSubListData.Data d = (IxiaSubList.IxiaSubListData.Data)v.get(i);
				cslData[i] = new SubListData();
				// count is nbElems + 1: startElem 5 with nbElems 2 gives start 5, count 3.
				cslData[i].count = d.nbElems + 1;
				cslData[i].startOffset = d.startElem;

			}
		}

		return cslData;
	}


    /**
     * A ResultSpace fills rs only; an IxiaSubList fills sl, and rs too when its base list is a
     * ResultSpace; any other list leaves both null, which every caller treats as nothing to do.
     */
    public static RSData GetRSData(List<IxiaDocument> docs)
    {
        RSData p = new RSData();

		// separate sublist (if needed) from rsData
		if (docs instanceof ResultSpace)
		{
			p.rs = (ResultSpace)docs;
		}
		// The rs == null test keeps a list that is both a ResultSpace and an IxiaSubList on the
		// ResultSpace path, leaving sl null.
		if (p.rs == null && docs instanceof IxiaSubList)
		{
			p.sl = (IxiaSubList)docs;
			if (p.sl.getBaseList() instanceof ResultSpace)
				p.rs = (ResultSpace)p.sl.getBaseList();
		}
        return p;
    }

	/**
	 * Pair returned by GetRSData: the result space holding the documents and the optional sublist
	 * selecting ranges of it.
	 */
	public static final class RSData 
	{
		public ResultSpace rs = null;
		public IxiaSubList sl = null;
	}

    /**
     * Joins collection and name with exactly one '/': "/c" with "/d.xml" and "/c/" with "d.xml"
     * both give "/c/d.xml". A null collection or name counts as empty: null with "d.xml" gives "/d.xml".
     */
    private String MakeFullDocumentName(String collection, String doc)
    {        
        if(collection == null) collection = "";
        if(doc == null) doc = "";
        // Only one leading slash is stripped: "//d.xml" with "/c" gives "/c//d.xml".
        if(doc.startsWith("/"))
        {                
            doc = doc.substring(1);
        }
        if(!collection.endsWith("/"))
        {                
            // Make sure we have a '/' at the end
            collection = collection + "/";
        }
        return collection + doc;
    }
	
	/**
	 * Returns an all-null array on success, ResultFactory's per-document errors when it can spread
	 * the log, and per-document errors built from a transaction log when ResultFactory throws for
	 * such a code; other ErrorImp are rethrown and other exceptions wrapped.
	 */
	public TextmlserverError[] UpdateDocuments(IxiaDocument[] docs, long wfState) throws TextmlserverError
	{
        TextmlserverError[] errors;
        
        ErrorImp.ValidateArray(docs, "documents");
		
		errors = new TextmlserverError[docs.length];
		
        com.Ixiasoft.Textml4.Document[] mDocumentArray;

        //
        //  Convert IxiaDocuments to mDocument
        mDocumentArray = DocumentFactory.Convert(docs, wfState);

        try {

            StringHolder errLog = new StringHolder();

            //  Call textmlserver methode
            int result = m_ds.UpdateDocuments(mDocumentArray, (int) wfState, errLog);    
            
            if(result < 0)
            {
				try
				{
					// TODO K - verify that this will work for all systems with the new UpdateDocuments implementation
					errors = ResultFactory.getErrorsFromErrorLog(result, errLog.value, docs.length);
				}
				catch(ErrorImp err)
				{
					// Transaction-log dispatch: events are matched to documents by exact
					// comparison of the names built by MakeFullDocumentName.
					if(ErrorImp.IsATransactionLog(result))
					{
						// Dispatch the events of the transaction log to the documents they refer to

                        Iterator errIt = err.GetEvents();
                        int docIdx = 0;
                        ErrorImp.EventData data = null;

                        // data holds an event read ahead by the inner loop but not yet placed, so
                        // the loop keeps going while it is set even after the iterator is
                        // exhausted.
                        while(errIt.hasNext() || data != null)
                        {
                            if(data == null)
                            {
                                data = (ErrorImp.EventData) errIt.next();
                            }
                            // Events where both collection and name are null are discarded; one
                            // present part is enough to build a name to match.
                            if(data.GetCollection() != null || data.GetDocName() != null)
                            {
                                String nameToMatch = MakeFullDocumentName(data.GetCollection(), data.GetDocName());

                                // Check if the error found is about the document we are looking at
                                while((docIdx != docs.length) && (nameToMatch.compareTo(MakeFullDocumentName(docs[docIdx].GetCollection(), docs[docIdx].GetName()))) != 0)
                                {
                                    // docIdx only moves forward, so events must come in the same
                                    // order as docs: with docs A,B,C, events for C then A leave A
                                    // unmatched and end at the break below.
                                    ++docIdx;
                                }

                                // If we don't find a corresponding doc (??) then just exit the loop.
                                if(docIdx == docs.length)
                                {
                                    // Exits with the remaining events unassigned; documents never
                                    // matched keep a null slot.
                                    break;
                                }

                                ErrorImp perDocErr = new ErrorImp();
                                perDocErr.SetErrorCode(result);
                                // Gathers this event plus the following events that lack a
                                // collection or a name, or carry the same full name; the first
                                // event that does not fit stays in data for the outer loop.
                                boolean stayInList = false;
                                do
                                {
                                    perDocErr.AddEvent(data);
                                    // No error associated with errIt... don't need to fetch it again
                                    data = null;
                                    stayInList = false;
                                    if(errIt.hasNext())
                                    {
                                        data = (ErrorImp.EventData) errIt.next();
                                        if(data != null)
                                        {
                                            // Events without a full name, or with the same name, belong to the same error
                                            if(data.GetCollection() == null || data.GetDocName() == null
                                                    || nameToMatch.compareTo(MakeFullDocumentName(data.GetCollection(), data.GetDocName())) == 0)
                                            {
                                                stayInList = true;
                                            }
                                        }
                                    } 
                                }while(stayInList);

                                errors[docIdx] = perDocErr;
                                
                            }
                            else
                            {
                                // Clearing data makes the next outer pass read a fresh event from
                                // the iterator.
                                data = null;
                            }
                        }

                        // Returns directly, so documents with no matching events report null, i.e.
                        // no error.
                        return errors;
					}
					else
					{
						throw err;
					}
				}
            }

        } catch (ErrorImp err) {
            // ErrorImp, including the non-transaction rethrow above, passes through unwrapped;
            // only other exceptions get wrapped.
            throw err;
        } catch (Exception e) {
            throw new ErrorImp("UpdateDocuments", e);
        }
		return errors;
	}

	public DocBaseServices getOwner()
	{
		return m_Owner;
	}

	public TextmlserverError[] TransformDocuments(String[] docNames, IxiaDocument transformDocument, long flags)
	    throws TextmlserverError
    {
		int serverVersion = m_Owner.getOwner().m_parent.serverVersion;
		// Requires a server no older than the Utils-derived version from 430; older servers get an
		// error before any argument is checked.
		if(Utils.MAJOR_IDL_VERSION(serverVersion) < Utils.MAJOR_IDL_VERSION(430) || (Utils.MAJOR_IDL_VERSION(serverVersion) == Utils.MAJOR_IDL_VERSION(430) && Utils.MINOR_IDL_VERSION(serverVersion) < Utils.MINOR_IDL_VERSION(430)))
		{
			throw TextmlserverError.MakeError(String.format("Java API does not support TEXTML Server version; TEXTML Server version = %1$d.%2$02d, Java version = %3$d.%4$02d.", Utils.MAJOR_IDL_VERSION(serverVersion), Utils.MINOR_IDL_VERSION(serverVersion), Utils.MAJOR_IDL_VERSION(430), Utils.MINOR_IDL_VERSION(430)));
		}
    	com.Ixiasoft.Textml4.Document modelDoc;
        TextmlserverError[] errors;
        int result;
        StringHolder errLog;
        
        ErrorImp.ValidateArray(docNames, "documentsNames");

        // Returned unchanged on success: one null per name.
        errors = new TextmlserverError[docNames.length];

        //
        //  Convert IxiaDocument to Document
        modelDoc = DocumentFactory.getInstance(transformDocument, flags);
        try {

            errLog = new StringHolder();
        	result = m_ds.TransformDocuments(docNames, modelDoc, (int) flags, errLog);    
			if(result >= 0)
	        {
        		return errors;
	        }
	        
			return ResultFactory.getErrorsFromErrorLog(result, errLog.value, docNames.length);
        } catch (ErrorImp err) {
            throw err;
        } catch (Exception e) {
            // Other exceptions raised in this block reach the caller wrapped in ErrorImp.
            throw new ErrorImp("TransformDocuments", e);
        }
    }

	public TextmlserverError[] TransformDocuments(List<IxiaDocument> document, IxiaDocument transformDocument, long flags)
	    throws TextmlserverError
    {
		int serverVersion = m_Owner.getOwner().m_parent.serverVersion;
		// Same server version gate as the name-array overload.
		if(Utils.MAJOR_IDL_VERSION(serverVersion) < Utils.MAJOR_IDL_VERSION(430) || (Utils.MAJOR_IDL_VERSION(serverVersion) == Utils.MAJOR_IDL_VERSION(430) && Utils.MINOR_IDL_VERSION(serverVersion) < Utils.MINOR_IDL_VERSION(430)))
		{
			throw TextmlserverError.MakeError(String.format("Java API does not support TEXTML Server version; TEXTML Server version = %1$d.%2$02d, Java version = %3$d.%4$02d.", Utils.MAJOR_IDL_VERSION(serverVersion), Utils.MINOR_IDL_VERSION(serverVersion), Utils.MAJOR_IDL_VERSION(430), Utils.MINOR_IDL_VERSION(430)));
		}
    	com.Ixiasoft.Textml4.Document modelDoc;
        TextmlserverError[] errors;
        int result;
        StringHolder errLog;
		
		// Get Res Space
		RSData p = GetRSData(document);

		// If nothing to transform then return
		if (p.rs == null || p.rs.size() == 0)
			return new TextmlserverError[0];

		// Get sublist data
		SubListData[] cslData = GetSublistData(p);
		
        // Sized by document.size(), and on failure the log is spread over the same count.
        errors = new TextmlserverError[document.size()];

        //
        //  Convert IxiaDocument to Document
        modelDoc = DocumentFactory.getInstance(transformDocument, flags);
        try {

            errLog = new StringHolder();
   			result = m_ds.TransformDocumentsResSpace(p.rs.SpaceId(), cslData, modelDoc, (int) flags, errLog);
			if(result >= 0)
	        {
        		return errors;
	        }
	        
			return ResultFactory.getErrorsFromErrorLog(result, errLog.value, document.size());
        } catch (ErrorImp err) {
            throw err;
        } catch (Exception e) {
            throw new ErrorImp("TransformDocuments", e);
        }
    }
}
