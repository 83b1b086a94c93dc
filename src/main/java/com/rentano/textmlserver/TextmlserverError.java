/*
 * Reports API failures as an unchecked exception, so callers need not declare it, and nests Event,
 * one entry of a transaction log. Event's fields are protected and have no setters, so only
 * subclasses or code in the same package fill them. toString writes an event element whose
 * attribute and text values are escaped. TYPE and SEVERITY are written in every case, while DATE,
 * TIME and INDEX are written only when set.
 */
package com.rentano.textmlserver;

import java.io.Serializable;

/**
 * Unchecked error of the API.
 */
public class TextmlserverError extends RuntimeException
{
	public TextmlserverError()
	{
		super();
	}

	public TextmlserverError(String message)
	{
		super(message);
	}

	public TextmlserverError(String message, Exception cause)
	{
		super(message, cause);
	}

	/**
	 * A new error carrying only this message.
	 */
	public static TextmlserverError MakeError(String message)
	{
		return new TextmlserverError(message);
	}

	/**
	 * One event of a transaction log. toString gives it back as an event element.
	 */
	public static class Event implements Serializable
	{
		public Event()
		{
		}

		public int GetType()
		{
			return m_type;
		}

		public int GetSeverity()
		{
			return m_severity;
		}

		/**
		 * Position of the document in the request, or -1 when none.
		 */
		public int GetDocumentIndex()
		{
			return m_documentIndex;
		}

		public String GetDescription()
		{
			return m_description;
		}

		public String GetDocName()
		{
			return m_docName;
		}

		public String GetCollection()
		{
			return m_collection;
		}

		/**
		 * INDEX only when it is 0 or more; a child element for each field that is not null.
		 */
		public String toString()
		{
			StringBuilder sb = new StringBuilder(256);
			// Type and severity are always written, even when both are still 0.
			sb.append("<event TYPE=\"").append(m_type).append("\" SEVERITY=\"").append(m_severity).append('"');
			if (m_date != null)
				sb.append(" DATE=\"").append(Escape(m_date)).append('"');
			if (m_time != null)
				sb.append(" TIME=\"").append(Escape(m_time)).append('"');
			// The default of -1 marks no document, so an index of 3 gives INDEX="3" and -1 writes
			// no attribute.
			if (m_documentIndex >= 0)
				sb.append(" INDEX=\"").append(m_documentIndex).append('"');
			sb.append('>');
			// Children follow this fixed order, and null fields are left out. An event with only a
			// description gives <event TYPE="0"
			// SEVERITY="0"><description>text</description></event>.
			AppendElement(sb, "description", m_description);
			AppendElement(sb, "docname", m_docName);
			AppendElement(sb, "position", m_position);
			AppendElement(sb, "elementname", m_elementName);
			AppendElement(sb, "indexname", m_indexName);
			AppendElement(sb, "unitname", m_unitName);
			AppendElement(sb, "context", m_context);
			AppendElement(sb, "collection", m_collection);
			AppendElement(sb, "version", m_version);
			AppendElement(sb, "servername", m_serverName);
			AppendElement(sb, "docbasename", m_docbaseName);
			sb.append("</event>");
			return sb.toString();
		}

		private static void AppendElement(StringBuilder sb, String name, String value)
		{
			if (value != null)
				sb.append('<').append(name).append('>').append(Escape(value)).append("</").append(name).append('>');
		}

		/**
		 * Replaces the five XML special characters with entities and copies every other character.
		 * For example, a&b"c becomes a&amp;b&quot;c. Every caller checks for null before calling
		 * it.
		 */
		private static String Escape(String value)
		{
			StringBuilder sb = new StringBuilder(value.length());
			for (int i = 0; i < value.length(); i++)
			{
				char c = value.charAt(i);
				switch (c)
				{
					case '&': sb.append("&amp;"); break;
					case '<': sb.append("&lt;"); break;
					case '>': sb.append("&gt;"); break;
					case '"': sb.append("&quot;"); break;
					case '\'': sb.append("&apos;"); break;
					default: sb.append(c);
				}
			}
			return sb.toString();
		}

		protected String m_transactionLog = null;
		protected int m_type = 0;
		protected int m_severity = 0;
		protected String m_date = null;
		protected String m_time = null;
		/**
		 * Starts at -1 so that an event without a document position writes no INDEX attribute.
		 */
		protected int m_documentIndex = -1;
		protected String m_description = null;
		protected String m_docName = null;
		protected String m_position = null;
		protected String m_elementName = null;
		protected String m_indexName = null;
		protected String m_unitName = null;
		protected String m_context = null;
		protected String m_collection = null;
		protected String m_version = null;
		protected String m_serverName = null;
		protected String m_docbaseName = null;
	}
}
