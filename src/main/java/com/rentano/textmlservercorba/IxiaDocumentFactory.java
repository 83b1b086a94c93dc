/*
 * Converts a Textml4 Document received over CORBA into an IxiaDocument by copying its fields onto
 * a fresh instance from IxiaDocument.getInstance(). The one-argument overload copies its fields
 * unconditionally, while the two-argument overload always copies name, type and location fields
 * and copies the rest only when the matching infoFlags bit is set. Both overloads hand content to
 * SetContent, which branches on the content type. Byte-array fields are decoded as UTF-16LE, and
 * non-empty property XML gets an XML declaration prepended.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.Document;
import com.Ixiasoft.Textml4.TEXTML_CONTENT_TYPE_e;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlserver.IxiaDocumentImp;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

class IxiaDocumentFactory
{
	public static IxiaDocument getIxiaDocument(Document doc)
	{
		// The cast requires getInstance to return an IxiaDocumentImp, otherwise a
		// ClassCastException is thrown before any field is copied.
		IxiaDocumentImp result = (IxiaDocumentImp) IxiaDocument.getInstance();
		result.SetCollection(doc.Collection);

		// content
		SetContent(result, doc);

		// set each remaining field one at a time
		result.SetDocumentLifeCycle(doc.DocumentLifeCycle.value());
		result.SetDocumentQualifier(doc.DocumentQualifier);
		
		try
		{
			// UTF-16LE is a charset every Java platform must support, so the wrapped
			// UnsupportedEncodingException is not expected in practice.
			result.SetIndexedContent(new String(doc.IndexedContent,"UTF-16LE"));
		}
		catch(UnsupportedEncodingException e)
		{
			throw new ErrorImp("getIxiaDocument", e); //$NON-NLS-1$
		}
				
		result.SetMimeType(doc.MimeType);
		result.SetName(doc.Name);
		String properties = doc.Properties;		
		// Properties must be non-null here, unlike the flagged overload; an empty string is stored
		// as empty, without a declaration.
		if (properties.length()!=0)
			properties = "<?xml version='1.0' encoding='UTF-16' ?>" + properties; //$NON-NLS-1$
		result.SetProperties(properties);
		result.SetSearchResultInfo(doc.SearchResultInfo);
		result.SetVersion(doc.Version);
		result.SetPreviousVersionList(doc.PreviousVersions);
		result.SetServerName(doc.ServerName);
		result.SetDocbaseName(doc.DocBaseName);
		try
		{
			result.SetCustomProperties(new String(doc.CustomProperties,"UTF-16LE"));
		}
		catch(UnsupportedEncodingException e)
		{
			throw new ErrorImp("getIxiaDocument", e); //$NON-NLS-1$
		}
		result.SetInfoFlag(doc.InfoFlag);
		return result;
	}

	/**
	 * Bits of infoFlags select optional parts: 1 properties, 2 content, 8 search result info, 0x10
	 * previous versions, 0x20 indexed content, 0x40 custom properties; for example infoFlags 3
	 * copies only content and properties.
	 */
	public static IxiaDocument getIxiaDocument(Document doc, long infoFlags)
	{
        IxiaDocumentImp result = (IxiaDocumentImp) IxiaDocument.getInstance();
		// A null name is rejected before any field is set, so no partly filled document is
		// returned.
		if(doc.Name == null)
		{
			throw new IllegalArgumentException("Invalid document: no name specified"); //$NON-NLS-1$
		}
		result.SetName(doc.Name);
		result.SetMimeType(doc.MimeType);
		result.SetCollection(doc.Collection);
		result.SetDocumentQualifier(doc.DocumentQualifier);
		result.SetDocumentLifeCycle(doc.DocumentLifeCycle.value());
		result.SetServerName(doc.ServerName);
		result.SetDocbaseName(doc.DocBaseName);

		// content
		if((infoFlags & 2L)!= 0)
		{
			SetContent(result, doc);
		}

		// properties
		if ((infoFlags & 1L) != 0)
		{
			String properties = doc.Properties;
			// an empty string is treated as no property set
			if (properties != null && properties.equals(""))
			{
				// Null and empty both end as a null property value; only a non-empty string is
				// prefixed with the declaration.
				properties = null;
			}
			if (properties==null || properties.length()==0)
				result.SetProperties(properties);
			else
			{
				String xmlProperties = "<?xml version='1.0' encoding='UTF-16' ?>"+properties; //$NON-NLS-1$
				result.SetProperties(xmlProperties);
			}
		}
				
		// custom properties
		if ((infoFlags & 0x40L) != 0)
		{
			String customProperties;
			try
			{
				customProperties = new String(doc.CustomProperties,"UTF-16LE"); //$NON-NLS-1$
			}
			catch(UnsupportedEncodingException e)
			{
				throw new ErrorImp("getIxiaDocument", e); //$NON-NLS-1$
			}
			result.SetCustomProperties(customProperties);
		}

		// search result info
		if((infoFlags & 8L) != 0)
		{
			String searchInfo = doc.SearchResultInfo;
			// an empty string is treated as no search result info
			if (searchInfo != null && searchInfo.equals(""))
			{
				// Null and empty search info are both stored as null.
				searchInfo = null;
			}
			result.SetSearchResultInfo(searchInfo);			
		}

		// Version is copied regardless of infoFlags.
		result.SetVersion(doc.Version);

		// previous version list
		if ((infoFlags & 0x10L) != 0)
		{
			result.SetPreviousVersionList(doc.PreviousVersions);
		}

		// indexed content
		if((infoFlags & 0x20L) != 0)
		{
			String indexedContent = null;
			try
			{
				indexedContent = new String(doc.IndexedContent,"UTF-16LE"); //$NON-NLS-1$
			}
			catch(UnsupportedEncodingException e)
			{
				throw new ErrorImp("getIxiaDocument", e); //$NON-NLS-1$
			}
			result.SetIndexedContent(indexedContent);
		}
				
		return result;
	}
	
    /**
     * TEXTML_BINARY attaches the bytes unchanged, TEXTML_TEXT attaches them with a UTF-16 byte
     * order mark ensured, and TEXTML_TEXT_BE decodes them into string content. Any other type
     * attaches nothing.
     */
    private static void SetContent(IxiaDocument ixiaDocument, com.Ixiasoft.Textml4.Document doc)
	{
		switch (doc.ContentType.value())
		{
		case TEXTML_CONTENT_TYPE_e._TEXTML_BINARY:
		{
			ixiaDocument.AttachContent(IxiaDocument.MakeContent(doc.Content));
			break;
		}
		case TEXTML_CONTENT_TYPE_e._TEXTML_TEXT:
		{
			
			byte[] returnedArray = doc.Content;
			byte[] correctedArray = doc.Content;
			// Null or one-byte content skips the mark check and is attached unchanged.
			if (returnedArray!=null && returnedArray.length>=2) 
			{
				// -1 and -2 are the bytes 0xFF and 0xFE, so either byte order mark already present
				// is kept.
				if(!((returnedArray[0] == -1 && returnedArray[1] == -2) ||
						(returnedArray[0] == -2 && returnedArray[1] == -1)))
			    {
					// we add BOM to the array
					correctedArray = new byte[returnedArray.length+2];
					// Prepends the mark 0xFF 0xFE, so 4 bytes of content become 6.
					correctedArray[0] = -1;
					correctedArray[1] = -2;
					System.arraycopy(returnedArray, 0, correctedArray, 2, returnedArray.length);
			    }
				ixiaDocument.AttachContent(IxiaDocument.MakeContent(correctedArray));
			}
			else
			{
				ixiaDocument.AttachContent(IxiaDocument.MakeContent(doc.Content));
			}
			break;
		}
		case TEXTML_CONTENT_TYPE_e._TEXTML_TEXT_BE:
		{
			Reader reader = null;
			try
			{
				reader = new ByteReader(new ByteArrayInputStream(doc.Content));
				StringBuffer sb = new StringBuffer();
				char[] buffer = new char[32768];
				int n;
				try
				{
					// Reads in 32768-char chunks; an IOException ends the loop and whatever was
					// read so far is still attached.
					while ((n = reader.read(buffer)) != -1)
					{		
						sb.append(buffer, 0, n);
					}	
				}
				catch(IOException e)
				{
				}
				IxiaDocument.StringContent content = IxiaDocument.MakeStringContent();
				content.AttachContent(sb.toString());
				ixiaDocument.AttachContent(content);
			}
			finally
			{
				// The reader is closed even if building the content throws, and failures while
				// closing are ignored.
				if(reader != null)
				{
					try
					{
						reader.close();
					}
					catch(IOException e)
					{
					}
				}
			}
			break;
		}
		}
	}
}
