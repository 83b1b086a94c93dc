/*
 * Stores every field of a document as given, with a setter beside each getter the base class
 * declares. A client can build a document to store, as the example's Note does, and a back end can
 * fill one it reads. Nothing is checked or copied: AttachContent and the setters keep the
 * reference passed, and each getter hands that same reference back.
 */
package com.rentano.textmlserver;

/**
 * Plain holder of a document's fields. Everything starts null or 0.
 */
public class IxiaDocumentImp extends IxiaDocument
{
	/**
	 * Replaces any content attached before, and passing null clears it. The content is either a
	 * BinaryContent or a StringContent.
	 */
	public void AttachContent(Content content)
	{
		m_content = content;
	}

	public String GetName()
	{
		return m_name;
	}

	public void SetName(String name)
	{
		m_name = name;
	}

	public String GetCollection()
	{
		return m_collection;
	}

	public void SetCollection(String collection)
	{
		m_collection = collection;
	}

	public String GetMimeType()
	{
		return m_mimeType;
	}

	public void SetMimeType(String mimeType)
	{
		m_mimeType = mimeType;
	}

	public String GetDocumentQualifier()
	{
		return m_documentQualifier;
	}

	public void SetDocumentQualifier(String documentQualifier)
	{
		m_documentQualifier = documentQualifier;
	}

	public long GetDocumentLifeCycle()
	{
		return m_documentLifeCycle;
	}

	public void SetDocumentLifeCycle(long documentLifeCycle)
	{
		m_documentLifeCycle = documentLifeCycle;
	}

	public Content GetContent()
	{
		return m_content;
	}

	public String GetProperties()
	{
		return m_properties;
	}

	public void SetProperties(String properties)
	{
		m_properties = properties;
	}

	public String GetSearchResultInfo()
	{
		return m_searchResultInfo;
	}

	public void SetSearchResultInfo(String searchResultInfo)
	{
		m_searchResultInfo = searchResultInfo;
	}

	public int GetVersion()
	{
		return m_version;
	}

	public void SetVersion(int version)
	{
		m_version = version;
	}

	/**
	 * Returns the same array that was set, not a copy.
	 */
	public int[] GetPreviousVersionList()
	{
		return m_previousVersionList;
	}

	public void SetPreviousVersionList(int[] previousVersionList)
	{
		m_previousVersionList = previousVersionList;
	}

	public String GetIndexedContent()
	{
		return m_indexedContent;
	}

	public void SetIndexedContent(String indexedContent)
	{
		m_indexedContent = indexedContent;
	}

	public String GetCustomProperties()
	{
		return m_customProperties;
	}

	public void SetCustomProperties(String customProperties)
	{
		m_customProperties = customProperties;
	}

	public String GetServerName()
	{
		return m_serverName;
	}

	public void SetServerName(String serverName)
	{
		m_serverName = serverName;
	}

	public String GetDocbaseName()
	{
		return m_docbaseName;
	}

	public void SetDocbaseName(String docbaseName)
	{
		m_docbaseName = docbaseName;
	}

	public long GetInfoFlag()
	{
		return m_infoFlag;
	}

	public void SetInfoFlag(long infoFlag)
	{
		m_infoFlag = infoFlag;
	}

	/**
	 * The name within its collection. The full path used to read a document back is collection
	 * plus name, such as "/notes/a.xml".
	 */
	private String m_name = null;
	private String m_collection = null;
	private String m_mimeType = null;
	private String m_documentQualifier = null;
	/**
	 * Numeric fields start at 0, and reference fields start at null, until a setter runs.
	 */
	private long m_documentLifeCycle = 0;
	/**
	 * Set only through AttachContent.
	 */
	private Content m_content = null;
	private String m_properties = null;
	private String m_searchResultInfo = null;
	private int m_version = 0;
	/**
	 * Kept as passed, so later changes by the caller to this array show through
	 * GetPreviousVersionList.
	 */
	private int[] m_previousVersionList = null;
	private String m_indexedContent = null;
	private String m_customProperties = null;
	private String m_serverName = null;
	private String m_docbaseName = null;
	private long m_infoFlag = 0;
}
