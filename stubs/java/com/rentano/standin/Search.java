/*
 * STAND-IN, not the server: the plain search of the stand-in document server.
 */
package com.rentano.standin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The stand-in's query XML: the words of a query are the text of its elements, split at white
 * space; attributes are not words. A document's text (StoredDocument.Text, markup included) holds
 * a word when the word occurs in it as written. The root's OPERATOR="OR" finds the documents whose text holds
 * any of the words, anything else those that hold them all. INDEX="N" on the root names index N
 * (SearchIndexes, GetIndexedValues). For example
 * <query OPERATOR="OR"><word>alpha</word><word>beta</word></query>.
 * The sort XML: ORDER="descending" on its root sorts by document name descending, anything else
 * ascending, e.g. <sort ORDER="descending"/>.
 * XML that is not well-formed is an error (QUERY_ERROR, message holding SEVERITY = "3"); a query
 * with no words is only a warning (QUERY_WARNING, message without it) and finds nothing.
 */
class Search
{
	static final int QUERY_ERROR = -1;
	static final int QUERY_WARNING = -2;

	/** A query or sort that the stand-in cannot read; the message holds SEVERITY = "3". */
	static class QueryError extends IllegalArgumentException
	{
		private static final long serialVersionUID = 1L;

		QueryError(String description)
		{
			super(Message(3, description));
		}
	}

	/** A read query. */
	static class Query
	{
		/** The query XML without its XML declaration. */
		String m_xml;
		List<String> m_words = new ArrayList<String>();
		boolean m_any = false;
		/** The index the query names, "" when none. */
		String m_index = "";
		Element m_root;

		/** The warning message when the query holds no words, else null. */
		String Warning()
		{
			return m_words.isEmpty() ? Message(1, "The query holds no words: nothing is found.") : null;
		}

		boolean Matches(String text)
		{
			if (m_words.isEmpty())
			{
				return false;
			}
			for (String word : m_words)
			{
				if (text.contains(word))
				{
					if (m_any)
					{
						return true;
					}
				}
				else if (!m_any)
				{
					return false;
				}
			}
			return !m_any;
		}
	}

	/** A message in the form the library tests with SearchServices.IsOnlyAWarning. */
	static String Message(int severity, String description)
	{
		return "<message SEVERITY = \"" + severity + "\">" + TransactionLog.Escape(description) + "</message>";
	}

	/** Reads a query; throws QueryError when it is not well-formed XML. */
	static Query Parse(String queryXml)
	{
		Query query = new Query();
		query.m_root = ParseXml(queryXml, "query");
		query.m_xml = WithoutDeclaration(queryXml);
		AddWords(query.m_root, query.m_words);
		query.m_any = query.m_root.getAttribute("OPERATOR").equals("OR");
		query.m_index = query.m_root.getAttribute("INDEX");
		return query;
	}

	/** The words of every text node under node, each text split at white space on its own. */
	private static void AddWords(Node node, List<String> words)
	{
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Text)
			{
				for (String word : child.getNodeValue().trim().split("\\s+"))
				{
					if (!word.isEmpty())
					{
						words.add(word);
					}
				}
			}
			AddWords(child, words);
		}
	}

	/**
	 * Full paths of the documents of a base that the query XML matches, ordered by name. Throws
	 * QueryError when the query cannot be read; a query with no words finds nothing.
	 */
	static List<String> Find(DocBase base, String queryXml)
	{
		return Find(base, Parse(queryXml));
	}

	static List<String> Find(DocBase base, Query query)
	{
		List<StoredDocument> found = new ArrayList<StoredDocument>();
		for (StoredDocument doc : base.m_documents.values())
		{
			if (query.Matches(doc.Text()))
			{
				found.add(doc);
			}
		}
		return Sorted(Paths(found), false);
	}

	/** True when the sort XML asks for descending order; throws QueryError when it cannot be read. */
	static boolean Descending(String sortXml)
	{
		return ParseXml(sortXml, "sort").getAttribute("ORDER").equals("descending");
	}

	/** Full paths ordered by document name (the part after the last '/', then the path). */
	static List<String> Sorted(List<String> paths, boolean descending)
	{
		List<String> sorted = new ArrayList<String>(paths);
		sorted.sort(Comparator.comparing(Search::Name).thenComparing(Comparator.naturalOrder()));
		if (descending)
		{
			Collections.reverse(sorted);
		}
		return sorted;
	}

	private static List<String> Paths(List<StoredDocument> docs)
	{
		List<String> paths = new ArrayList<String>();
		for (StoredDocument doc : docs)
		{
			paths.add(doc.FullPath());
		}
		return paths;
	}

	private static String Name(String path)
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The root element of an XML text; throws QueryError (naming what) when it is not well-formed. */
	static Element ParseXml(String xml, String what)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(WithoutBom(xml)))).getDocumentElement();
		}
		catch (Exception e)
		{
			throw new QueryError("The " + what + " is not well-formed XML: " + e.getMessage());
		}
	}

	/** The text without a leading byte order mark and XML declaration. */
	static String WithoutDeclaration(String xml)
	{
		String text = WithoutBom(xml).trim();
		if (text.startsWith("<?xml"))
		{
			int end = text.indexOf("?>");
			text = (end < 0) ? text : text.substring(end + 2).trim();
		}
		return text;
	}

	private static String WithoutBom(String xml)
	{
		return xml.startsWith("\uFEFF") ? xml.substring(1) : xml;
	}
}
