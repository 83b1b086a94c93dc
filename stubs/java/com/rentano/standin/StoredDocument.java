/*
 * STAND-IN, not the server: a document as the stand-in document server stores it.
 */
package com.rentano.standin;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a document as it was last set, with its version, the time of that version, and the
 * earlier versions kept (each a full copy, dropped by a purge).
 */
class StoredDocument implements Serializable
{
	private static final long serialVersionUID = 1L;

	String m_name;
	String m_collection;
	String m_mimeType = "";
	String m_qualifier = "";
	int m_lifeCycle = 0;
	/** 0 binary, 1 UTF-16LE text, 2 UTF-16BE text, as TEXTML_CONTENT_TYPE_e. */
	int m_contentType = 0;
	byte[] m_content = new byte[0];
	byte[] m_indexedContent = new byte[0];
	byte[] m_customProperties = new byte[0];
	String m_properties = "";
	int m_version = 1;
	long m_time = System.currentTimeMillis();
	/** Lock holder's user name, null when not locked, and the key given with the lock. */
	String m_lockedBy = null;
	String m_lockKey = "";
	final List<StoredDocument> m_previous = new ArrayList<StoredDocument>();

	/** The content as text: UTF-16 decoded for text content, the bytes read as UTF-8 for binary. */
	String Text()
	{
		switch (m_contentType)
		{
		case 1: return new String(m_content, StandardCharsets.UTF_16LE);
		case 2: return new String(m_content, StandardCharsets.UTF_16BE);
		default: return new String(m_content, StandardCharsets.UTF_8);
		}
	}

	String FullPath()
	{
		return DocBase.FullPath(m_collection, m_name);
	}
}
