/*
 * STAND-IN, not the server: the plain indexes of the stand-in document server.
 */
package com.rentano.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The index definition is a system document (stored with SetDocuments(..., 2)) whose root element
 * is indexdefinition, one index element per index with its name and mode, e.g.
 * <indexdefinition><index NAME="title" MODE="1"/></indexdefinition> (MODE defaults to 0).
 * An index named N holds the text of the elements named N in the documents, read when asked.
 */
class Indexes
{
	/** Index name to mode, from every index definition of the base. */
	static Map<String, String> Defined(DocBase base)
	{
		Map<String, String> indexes = new LinkedHashMap<String, String>();
		for (StoredDocument doc : base.m_systemDocuments.values())
		{
			Element root = Root(doc);
			if (root == null || !root.getTagName().equals("indexdefinition"))
			{
				continue;
			}
			NodeList list = root.getElementsByTagName("index");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element index = (Element) list.item(i);
				String mode = index.getAttribute("MODE");
				indexes.put(index.getAttribute("NAME"), mode.isEmpty() ? "0" : mode);
			}
		}
		return indexes;
	}

	/** The values that index N holds for one document: the trimmed text of its elements named N. */
	static List<String> Values(StoredDocument doc, String index)
	{
		List<String> values = new ArrayList<String>();
		Element root = Root(doc);
		if (root == null)
		{
			return values;
		}
		NodeList list = root.getOwnerDocument().getElementsByTagName(index);
		for (int i = 0; i < list.getLength(); i++)
		{
			String value = list.item(i).getTextContent().trim();
			if (!value.isEmpty())
			{
				values.add(value);
			}
		}
		return values;
	}

	/** The root element of a document's text, or null when the text is not XML. */
	private static Element Root(StoredDocument doc)
	{
		try
		{
			return Search.ParseXml(doc.Text(), "document");
		}
		catch (Search.QueryError e)
		{
			return null;
		}
	}
}
