/*
 * STAND-IN, not the server: conversions between the stand-in's stored documents and the IDL's
 * Document struct.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.Document;
import com.Ixiasoft.Textml4.TEXTML_CONTENT_TYPE_e;
import com.Ixiasoft.Textml4.TEXTML_DOCUMENT_LIFE_CYCLE_e;

class Documents
{
	/** A Document with every field set and empty, for out parameters on failure. */
	static Document Empty()
	{
		return new Document("", "", "", "", TEXTML_DOCUMENT_LIFE_CYCLE_e.TEXTML_CURRENT_DOCUMENT, TEXTML_CONTENT_TYPE_e.TEXTML_BINARY,
				new byte[0], new byte[0], new byte[0], "", "", 0, new int[0], "", "", 0);
	}

	/** The Document for a stored one, with the parts that the info flags ask for (placeholder). */
	static Document ToCorba(StoredDocument stored, int flags, String serverName, String docBaseName)
	{
		return Empty();
	}
}
