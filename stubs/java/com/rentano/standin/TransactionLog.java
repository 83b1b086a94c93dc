/*
 * STAND-IN, not the server: the transaction log through which the stand-in reports per-document
 * failures (code -500), in the form that the library's ErrorImp parses.
 */
package com.rentano.standin;

/** Events carry TYPE, SEVERITY, DATE, TIME, INDEX (when known), docname and collection. */
class TransactionLog
{
	static final int ERROR_CODE = -500;

	private final StringBuilder m_events = new StringBuilder();
	private int m_count = 0;

	/** index is the document's position in the request, or -1 to leave INDEX out. */
	void Add(int index, String collection, String docName, String description)
	{
		m_events.append("<event TYPE=\"1\" SEVERITY=\"3\" DATE=\"\" TIME=\"\"");
		if (index >= 0)
		{
			m_events.append(" INDEX=\"").append(index).append('"');
		}
		m_events.append("><description>").append(Escape(description)).append("</description>");
		if (docName != null)
		{
			m_events.append("<docname>").append(Escape(docName)).append("</docname>");
		}
		if (collection != null)
		{
			m_events.append("<collection>").append(Escape(collection)).append("</collection>");
		}
		m_events.append("</event>");
		m_count++;
	}

	boolean IsEmpty()
	{
		return m_count == 0;
	}

	/** 0 when nothing failed, else -500. */
	int Code()
	{
		return IsEmpty() ? 0 : ERROR_CODE;
	}

	@Override
	public String toString()
	{
		return IsEmpty() ? "" : "<transactionlog VERSION=\"4.0\">" + m_events + "</transactionlog>";
	}

	static String Escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
