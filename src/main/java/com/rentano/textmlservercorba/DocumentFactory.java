/*
 * Converts IxiaDocument objects into Document records for the CORBA layer. getInstance first fills
 * every string and byte field with an empty value, then copies in the fields the source document
 * supplies. Convert applies getInstance to each element of an array and keeps the order. Text
 * values are encoded to bytes here: string content is encoded big-endian, while indexed content
 * and custom properties are encoded little-endian.
 */
package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.Document;
import com.Ixiasoft.Textml4.TEXTML_CONTENT_TYPE_e;
import com.Ixiasoft.Textml4.TEXTML_DOCUMENT_LIFE_CYCLE_e;
import com.rentano.textmlserver.IxiaDocument;
import com.rentano.textmlservercorba.exceptions.ErrorImp;

import java.io.UnsupportedEncodingException;

class DocumentFactory
{

	/**
	 * Convert document Java to Corba
	 */
	public static Document[] Convert(IxiaDocument[] javadocs, long enumOffset)
	{
		// A null array throws NullPointerException here; a null element throws once getInstance
		// reads its name.
		Document[] res = new Document[javadocs.length];
		
		for(int t=0; t < javadocs.length; t++)
		{
			// enumOffset is passed along, but getInstance does not read it.
			res[t] = getInstance(javadocs[t], enumOffset);
		}
		return res;
	}
	
	public static Document getInstance(IxiaDocument javadoc, long enumOffset)
	{
		Document res = new Document();
		//Initialize values even if not defined in java equivalent
		res.Content = new byte[] {}; 
        res.IndexedContent = new byte[] {};
        res.CustomProperties = new byte[] {};
        res.Properties = "";
        res.Collection = "";
        res.MimeType = "";
        res.DocumentQualifier = "";

        //Default value, replaced by the document's own life cycle below
        res.DocumentLifeCycle = TEXTML_DOCUMENT_LIFE_CYCLE_e.TEXTML_CURRENT_DOCUMENT;
        res.ServerName = "";
        res.DocBaseName = "";

        //Document name is mandatory. If not specified, throw an error
        if(javadoc.GetName() == null) {
            throw new IllegalArgumentException("Invalid document: no name specified");
        }
        res.Name = javadoc.GetName();

        if(javadoc.GetMimeType() != null){
			res.MimeType = javadoc.GetMimeType();
		}
		if(javadoc.GetCollection() != null){
			res.Collection = javadoc.GetCollection();
		}
		if(javadoc.GetDocumentQualifier() != null){
			res.DocumentQualifier = javadoc.GetDocumentQualifier();
		}

        //The next value is mandatory (so no need for is null test)
		res.DocumentLifeCycle = TEXTML_DOCUMENT_LIFE_CYCLE_e.from_int((int)javadoc.GetDocumentLifeCycle());

		IxiaDocument.Content c = javadoc.GetContent();
		if(c != null){
		    // The content kind decides the wire type: binary bytes are copied as they are, and
		    // string content is re-encoded big-endian and tagged TEXTML_TEXT_BE.
		    if(c instanceof IxiaDocument.BinaryContent) {
		        res.ContentType = TEXTML_CONTENT_TYPE_e.TEXTML_BINARY;
		        res.Content = ((IxiaDocument.BinaryContent)c).GetContent();
		    }
		    else if(c instanceof IxiaDocument.StringContent) {
		        res.ContentType = TEXTML_CONTENT_TYPE_e.TEXTML_TEXT_BE;
		        res.Content = StringToRawBytes( ((IxiaDocument.StringContent)c).GetContent());
		    }
		}
		else {
		    // Missing content keeps the empty byte array and is tagged as binary.
		    res.ContentType = TEXTML_CONTENT_TYPE_e.TEXTML_BINARY;
		}

		String data = javadoc.GetProperties();
		if(data == null){
            data = "";
        }
		res.Properties = data;

		data = javadoc.GetSearchResultInfo();
		if(data == null) {
		    data = "";
		}
		res.SearchResultInfo = data;

		res.Version = javadoc.GetVersion();

		if(javadoc.GetIndexedContent() != null) {
		    try {
                // Uses little-endian UTF-16, unlike the big-endian main content; for example, 'A'
                // becomes 0x41 0x00.
                res.IndexedContent = javadoc.GetIndexedContent().getBytes("UTF-16LE");
            }
            catch(UnsupportedEncodingException e) {
                throw new ErrorImp("FromCorbaToJavaDoc", e);
            }
		}

		// No version history is sent; the array is always empty.
		res.PreviousVersions = new int[0];

		if(javadoc.GetServerName() != null){
            res.ServerName = javadoc.GetServerName();
        }
		if(javadoc.GetDocbaseName() != null){
            res.DocBaseName = javadoc.GetDocbaseName();
        }

		if(javadoc.GetCustomProperties() != null)
		{
		    try {
		        res.CustomProperties = javadoc.GetCustomProperties().getBytes("UTF-16LE");
            }
            catch(UnsupportedEncodingException e) {
                throw new ErrorImp("FromCorbaToJavaDoc", e);
            }
		}

		// Narrowing from long to int keeps only the low 32 bits of the flag.
		res.InfoFlag = (int)javadoc.GetInfoFlag();

		return res;
	}

    // Big-endian UTF-16 bytes of the string, two per char
    private static byte[] StringToRawBytes(final String str) {
        final int length = str.length();
        final byte[] raw = new byte[length * 2];
        final char[] carray = str.toCharArray();

        for (int t = 0; t < length; t++) {
            final char currentChar = carray[t];

            // High byte first: 'A' (0x0041) becomes 0x00 then 0x41. A surrogate pair is written as
            // its two chars, four bytes in total.
            raw[t * 2] = (byte) (currentChar >> 8);
            raw[t * 2 + 1] = (byte) (currentChar & 0xFF);
        }

        return raw;
    }

}
