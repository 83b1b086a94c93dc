/*
 * Turns server replies into per-document result arrays. getResults pairs each returned document
 * with either its converted form or the error events that a transaction log reports for its index.
 * getResultDatas wraps raw data strings and turns transaction-log data into errors.
 * getErrorsFromErrorLog builds an array of errors indexed by document from a transaction-log
 * error. In getResults and getErrorsFromErrorLog, a negative code that is not a transaction log is
 * thrown for the whole batch.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.Document;
import com.rentano.textmlserver.IxiaDocumentServices;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class ResultFactory {
    private static Logger logger = Logger.getLogger(ResultFactory.class.getName());

	
	public static IxiaDocumentServices.Result[] getResults(
			Document[] textmlDocuments, int errorCode, String errorMsg) {
		IxiaDocumentServices.Result[] results;
		
		// One slot per returned document; the loops below fill every slot, either with a document
		// or with an error.
		results = new IxiaDocumentServices.Result[textmlDocuments.length];
		
		ErrorImp oe = null;			
		// Negative codes that are not transaction logs abort the whole batch. A transaction log
		// instead hands its events to the documents they name.
		if (errorCode < 0) {
			oe = new ErrorImp(errorCode, errorMsg);
			// only a transaction log links errors to document indexes
			if ( ! ErrorImp.IsATransactionLog(errorCode) ) {
				throw new ErrorImp(errorCode, errorMsg);
			}
		}
		
		int resultIndex = 0;
		Iterator iterEvent = null;
		if (oe !=null) 
			iterEvent = oe.GetEvents();
		ErrorImp.EventData event = null;
		// event acts as a lookahead. When the grouping loop reads an event for another document,
		// the event is kept here and handled on the next pass without calling next() again.
		while ( iterEvent!=null && (iterEvent.hasNext() || event != null)) {
			
			if (event == null) {
				event = (ErrorImp.EventData) iterEvent.next();
			}
			
			int documentIndex = event.GetDocumentIndex();
			
			if (documentIndex == -1 || documentIndex >= textmlDocuments.length) {
				// event not tied to a returned document: skip it
				event = null;
				continue;
			}
			
			// Documents before the failing index are converted normally; a conversion failure
			// becomes that slot's error instead of aborting the batch.
			while (resultIndex<documentIndex) {
				results[resultIndex] = new IxiaDocumentServices.Result();	
				try {
					results[resultIndex].document = IxiaDocumentFactory.getIxiaDocument(textmlDocuments[resultIndex]);
					results[resultIndex].error = null;
				} catch (Exception e) {
					logger.trace("Unable to retrieve ixiadocument ["+e.getMessage()+"]");
					results[resultIndex].document = null;
					// fill the result
					results[resultIndex].error = new ErrorImp("getResults", e);
				}
				resultIndex++;
			}
			
			results[documentIndex] = new IxiaDocumentServices.Result();
			results[documentIndex].document = null;
						
			ErrorImp documentError = new ErrorImp();			
			// Each per-document error carries the overall code but only its own events.
			documentError.SetErrorCode(errorCode);
			
			// gather all consecutive events of the same document
			while (true) {
				documentError.AddEvent(event);
				event = null;

				if (!iterEvent.hasNext()) break;
				event = (ErrorImp.EventData) iterEvent.next();
				// Grouping relies on events for one document being adjacent. Example: events at
				// indexes 1, 1, 3 for four documents give slot 1 two events and slot 3 one, and
				// slots 0 and 2 get documents.
				if (event == null || event.GetDocumentIndex() != documentIndex) break;
			}
			
			results[documentIndex].error = documentError;
			
			resultIndex = documentIndex+1;
		}
		
		// Converts the documents after the last error, or all of them when errorCode is not
		// negative and no events were read.
		while (resultIndex<textmlDocuments.length) {
			results[resultIndex] = new IxiaDocumentServices.Result();	
			try {
				results[resultIndex].document = IxiaDocumentFactory.getIxiaDocument(textmlDocuments[resultIndex]);
				results[resultIndex].error = null;
			} catch (Exception e) {
				logger.trace("Unable to retrieve ixiadocument ["+e.getMessage()+"]");
				results[resultIndex].document = null;
				// fill the result
				results[resultIndex].error = new ErrorImp("getResults", e);
			}
			resultIndex++;
		}
		return results;
	}
	
	
	public static IxiaDocumentServices.ResultData[] getResultDatas(
			String[] documentsData) {
		
		IxiaDocumentServices.ResultData[] resultDatas;
		
		resultDatas = new IxiaDocumentServices.ResultData[documentsData.length];
		
		int iTextmlData = 0;
		while (iTextmlData < documentsData.length) {
			resultDatas[iTextmlData] = new IxiaDocumentServices.ResultData();
			// An empty string gives a result with both data and error null.
			if (!documentsData[iTextmlData].isEmpty() ) {
				String documentData = "";
				if ( documentsData[iTextmlData].startsWith("<transactionlog") || documentsData[iTextmlData].startsWith("<documentdata") ) { //is it an ErrorLog or a DocumentData
					// Only these two root elements get the UTF-16 XML declaration; other data is
					// passed through untouched.
					documentData = "<?xml version='1.0' encoding='UTF-16'?>" + documentsData[iTextmlData];
					if ( ErrorImp.documentDataIsTransactionLog(documentsData[iTextmlData]) ) {
						resultDatas[iTextmlData].data = null;
						// A transaction log becomes an error with code TransactionLogError, with
						// the declared XML as its message.
						resultDatas[iTextmlData].error = new ErrorImp(ErrorImp.TransactionLogError, documentData);
					}
					else {
						resultDatas[iTextmlData].data = documentData;
						resultDatas[iTextmlData].error = null;
					}
				}
				else { //if it's normal data, there is no specification of the xml version
					documentData = documentsData[iTextmlData];
					resultDatas[iTextmlData].data = documentData;
					resultDatas[iTextmlData].error = null;
				}
			}
			else {
				resultDatas[iTextmlData].data = null;
				resultDatas[iTextmlData].error = null;
			}
			iTextmlData++;
		}
		return resultDatas;
	}
	
	public static TextmlserverError[] getErrorsFromErrorLog(
			int errorCode, String errorMsg, int documentCount) {
		ErrorImp[] errors;
		
		// Slots for documents without events stay null, so a non-negative errorCode yields an
		// array of documentCount null entries.
		errors = new ErrorImp[documentCount];
		
		ErrorImp oe = null;			
		if (errorCode < 0) {
			oe = new ErrorImp(errorCode, errorMsg);
			// only a transaction log links errors to document indexes
			if ( ! ErrorImp.IsATransactionLog(errorCode) ) {
				throw new ErrorImp(errorCode, errorMsg);
			}
		}
				
		Iterator iterEvent = null;
		if (oe !=null) 
			iterEvent = oe.GetEvents();
		ErrorImp.EventData event = null;
		while ( iterEvent!=null && (iterEvent.hasNext() || event != null)) {
			
			if (event == null)
				event = (ErrorImp.EventData) iterEvent.next();
			
			int documentIndex = event.GetDocumentIndex();
			
			// Unlike getResults, an event with no document index or an index at or past
			// documentCount fails the whole call with the original error.
			if ( documentIndex == -1 || documentIndex >= errors.length) {
				// event not tied to a known document
				throw new ErrorImp(errorCode, errorMsg);
			}
			
			ErrorImp documentError = new ErrorImp();			
			documentError.SetErrorCode(errorCode);
			
			// gather all consecutive events of the same document
			while (true) {
				
				documentError.AddEvent(event);
				event = null;
				
				if (!iterEvent.hasNext()) break;
				event = (ErrorImp.EventData) iterEvent.next();
				if (event == null || event.GetDocumentIndex() != documentIndex) break;
			}
			
			errors[documentIndex] = documentError;
		}
		
		return errors;
	}
}
