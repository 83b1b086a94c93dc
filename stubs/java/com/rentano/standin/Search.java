/*
 * STAND-IN, not the server: the plain search of the stand-in document server.
 */
package com.rentano.standin;

import java.util.ArrayList;
import java.util.List;

class Search
{
	/** Full paths of the documents of a base that the query XML matches, ordered by name (placeholder). */
	static List<String> Find(DocBase base, String queryXml)
	{
		return new ArrayList<String>();
	}
}
