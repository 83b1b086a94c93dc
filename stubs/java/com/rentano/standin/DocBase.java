/*
 * STAND-IN, not the server: one document base of the stand-in document server, held in memory and
 * written to (and read back from) the file that it was installed with.
 */
package com.rentano.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collections are keyed by their path in the form "/a/b/" (the root is "/"); regular documents by
 * their full path, collection path plus name ("/a/b/doc.xml"); system documents by name.
 */
class DocBase implements Serializable
{
	private static final long serialVersionUID = 1L;

	String m_properties = "";
	final Map<Integer, String[]> m_roles = new HashMap<Integer, String[]>();
	final TreeMap<String, CollectionNode> m_collections = new TreeMap<String, CollectionNode>();
	final TreeMap<String, StoredDocument> m_documents = new TreeMap<String, StoredDocument>();
	final TreeMap<String, StoredDocument> m_systemDocuments = new TreeMap<String, StoredDocument>();
	/** Read-only while locked (LockDocBase). */
	boolean m_readOnly = false;
	/** Counts the changes made to the base; the id of the last change logged. */
	long m_changeCount = 0;
	/** Repair running (StartRepair), and update running: 0 none, else its type as 1-based number; not saved. */
	transient boolean m_repairing = false;
	transient int m_update = 0;

	DocBase()
	{
		m_collections.put("/", new CollectionNode("/"));
	}

	/** One collection: its path, properties, lock and permissions. */
	static class CollectionNode implements Serializable
	{
		private static final long serialVersionUID = 1L;

		String m_path;
		String m_lockedBy = null;
		/** Own permission list (user or group, level); null when inherited from the parent. */
		LinkedHashMap<String, Integer> m_permissions = null;

		CollectionNode(String path)
		{
			m_path = path;
		}
	}

	/** Writes the whole base to a file. */
	synchronized void Save(File file) throws IOException
	{
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null)
		{
			parent.mkdirs();
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			out.writeObject(this);
		}
	}

	/** Reads a base written by Save. */
	static DocBase Load(File file) throws IOException
	{
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
		{
			return (DocBase) in.readObject();
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e);
		}
	}

	/** "/a/b", "a/b/" and "/a/b/" all give "/a/b/"; "" gives "/". */
	static String CollectionPath(String path)
	{
		String result = path.startsWith("/") ? path : "/" + path;
		return result.endsWith("/") ? result : result + "/";
	}

	/** Full path of a document: the collection's path followed by the name. */
	static String FullPath(String collection, String name)
	{
		return CollectionPath(collection == null ? "/" : collection) + (name.startsWith("/") ? name.substring(1) : name);
	}
}
