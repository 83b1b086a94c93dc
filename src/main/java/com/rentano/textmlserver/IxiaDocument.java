package com.rentano.textmlserver;

/**
 * A document of a document base, with its content and properties.
 */
public abstract class IxiaDocument
{
	/**
	 * Base of the two kinds of content.
	 */
	public abstract static class Content
	{
	}

	/**
	 * Content held as bytes.
	 */
	public static class BinaryContent extends Content
	{
		BinaryContent(byte[] content)
		{
			m_content = content;
		}

		public byte[] GetContent()
		{
			return m_content;
		}

		private byte[] m_content;
	}

	/**
	 * Content held as text.
	 */
	public static class StringContent extends Content
	{
		StringContent()
		{
		}

		public void AttachContent(String content)
		{
			m_content = content;
		}

		public String GetContent()
		{
			return m_content;
		}

		private String m_content = null;
	}

	/**
	 * A new empty document.
	 */
	public static IxiaDocument getInstance()
	{
		return new IxiaDocumentImp();
	}

	/**
	 * The bytes are kept, not copied.
	 */
	public static BinaryContent MakeContent(byte[] content)
	{
		return new BinaryContent(content);
	}

	/**
	 * An empty text content, filled with AttachContent.
	 */
	public static StringContent MakeStringContent()
	{
		return new StringContent();
	}

	public abstract void AttachContent(Content content);

	public abstract String GetName();

	public abstract String GetCollection();

	public abstract String GetMimeType();

	public abstract String GetDocumentQualifier();

	public abstract long GetDocumentLifeCycle();

	public abstract Content GetContent();

	public abstract String GetProperties();

	public abstract String GetSearchResultInfo();

	public abstract int GetVersion();

	public abstract int[] GetPreviousVersionList();

	public abstract String GetIndexedContent();

	public abstract String GetCustomProperties();

	public abstract String GetServerName();

	public abstract String GetDocbaseName();

	public abstract long GetInfoFlag();
}
