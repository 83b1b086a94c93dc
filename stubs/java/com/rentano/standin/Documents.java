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
	/** Info flags: which parts of a document a call asks for. */
	static final int PROPERTIES = 0x1;
	static final int CONTENT = 0x2;
	static final int SEARCH_INFO = 0x8;
	static final int PREVIOUS_VERSIONS = 0x10;
	static final int INDEXED_CONTENT = 0x20;
	static final int CUSTOM_PROPERTIES = 0x40;
	static final int ALL = 0x7F;

	/** A Document with every field set and empty, for out parameters on failure. */
	static Document Empty()
	{
		return new Document("", "", "", "", TEXTML_DOCUMENT_LIFE_CYCLE_e.TEXTML_CURRENT_DOCUMENT, TEXTML_CONTENT_TYPE_e.TEXTML_BINARY,
				new byte[0], new byte[0], new byte[0], "", "", 0, new int[0], "", "", 0);
	}

	/**
	 * The Document for a stored one. Name, collection, mime type, qualifier, life cycle and version
	 * always; the other parts only when the info flags ask for them, else empty. Search info is
	 * always left empty.
	 */
	static Document ToCorba(StoredDocument stored, int flags, String serverName, String docBaseName)
	{
		Document doc = Empty();
		doc.Name = stored.m_name;
		doc.Collection = stored.m_collection;
		doc.MimeType = stored.m_mimeType;
		doc.DocumentQualifier = stored.m_qualifier;
		doc.DocumentLifeCycle = TEXTML_DOCUMENT_LIFE_CYCLE_e.from_int(stored.m_lifeCycle);
		doc.Version = stored.m_version;
		if ((flags & CONTENT) != 0)
		{
			doc.ContentType = TEXTML_CONTENT_TYPE_e.from_int(stored.m_contentType);
			doc.Content = stored.m_content;
		}
		if ((flags & PROPERTIES) != 0)
		{
			doc.Properties = stored.m_properties;
		}
		if ((flags & PREVIOUS_VERSIONS) != 0)
		{
			doc.PreviousVersions = new int[stored.m_previous.size()];
			for (int i = 0; i < doc.PreviousVersions.length; i++)
			{
				doc.PreviousVersions[i] = stored.m_previous.get(i).m_version;
			}
		}
		if ((flags & INDEXED_CONTENT) != 0)
		{
			doc.IndexedContent = stored.m_indexedContent;
		}
		if ((flags & CUSTOM_PROPERTIES) != 0)
		{
			doc.CustomProperties = stored.m_customProperties;
		}
		doc.ServerName = serverName;
		doc.DocBaseName = docBaseName;
		doc.InfoFlag = flags;
		return doc;
	}

	/** The fields that a caller sends (not version, time, lock or earlier versions), as given. */
	static StoredDocument FromCorba(Document doc, String collection, String name)
	{
		StoredDocument stored = new StoredDocument();
		stored.m_name = name;
		stored.m_collection = collection;
		SetFields(stored, doc);
		return stored;
	}

	/** Replaces the fields that a caller sends. */
	static void SetFields(StoredDocument stored, Document doc)
	{
		stored.m_mimeType = doc.MimeType;
		stored.m_qualifier = doc.DocumentQualifier;
		stored.m_lifeCycle = doc.DocumentLifeCycle.value();
		stored.m_contentType = doc.ContentType.value();
		stored.m_content = doc.Content;
		stored.m_indexedContent = doc.IndexedContent;
		stored.m_customProperties = doc.CustomProperties;
		stored.m_properties = doc.Properties;
	}

	/** A full copy of one version: its fields, version and time, without lock or earlier versions. */
	static StoredDocument Copy(StoredDocument source, String collection, String name)
	{
		StoredDocument copy = new StoredDocument();
		copy.m_name = name;
		copy.m_collection = collection;
		copy.m_mimeType = source.m_mimeType;
		copy.m_qualifier = source.m_qualifier;
		copy.m_lifeCycle = source.m_lifeCycle;
		copy.m_contentType = source.m_contentType;
		copy.m_content = source.m_content;
		copy.m_indexedContent = source.m_indexedContent;
		copy.m_customProperties = source.m_customProperties;
		copy.m_properties = source.m_properties;
		copy.m_version = source.m_version;
		copy.m_time = source.m_time;
		return copy;
	}
}
