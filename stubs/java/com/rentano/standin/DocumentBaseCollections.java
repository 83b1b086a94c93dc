/*
 * STAND-IN, not the server: the collections of one document base (and the state shared by the classes below it), on the stand-in document server.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.StringHolder;

/**
 * Collections are the keys of DocBase.m_collections ("/a/b/"). Codes: -104 base unloaded, -119
 * collection missing, -121 base read-only (all with an empty message, so the library maps them),
 * -107 collection exists, -110 refused because of a collection lock, -1 a request that makes no
 * sense (root removed, a collection copied into itself). A locked collection refuses every change
 * to itself and to what it holds (its sub-collections) until it is unlocked; only its holder
 * unlocks it (UndoLockCollections unlocks whoever holds it).
 *
 * Mode bits of GetSubCollections and GetDocumentNames: 0x10000 = recursive (the whole sub-tree,
 * not only the direct level); 0x20000 = full paths (a document's name, or a collection's Name, is
 * given as its full path instead of its path relative to the collection asked about).
 */
abstract class DocumentBaseCollections extends DocumentBasePOA
{
	static final int RECURSIVE = 0x10000;
	static final int FULL_PATHS = 0x20000;

	final StandInServer m_server;
	final String m_name;
	/** The user this connection acts as (SetUser changes it). */
	String m_user;

	DocumentBaseCollections(StandInServer server, StandInServer.Session session, String name)
	{
		m_server = server;
		m_name = name;
		m_user = session.m_user;
	}

	/** The base this connection works on, or null once it was unloaded. */
	DocBase Base()
	{
		synchronized (m_server)
		{
			StandInServer.LoadedDocBase loaded = m_server.m_docBases.get(m_name);
			return (loaded == null) ? null : loaded.m_base;
		}
	}

	/** 0 when the call may go on: -104 when the base was unloaded, -121 for a change to a read-only base. */
	static int RefusedCall(DocBase base, boolean change)
	{
		if (base == null)
		{
			return -104;
		}
		return (change && base.m_readOnly) ? -121 : 0;
	}

	/** 0 when the base is there and holds the collection key, else -104 (unloaded) or -119. */
	static int Missing(DocBase base, String key)
	{
		int code = RefusedCall(base, false);
		if (code < 0)
		{
			return code;
		}
		return base.m_collections.containsKey(key) ? 0 : -119;
	}

	/**
	 * The locked collection that refuses a change at path: path itself or an ancestor, and with
	 * withDescendants also a collection below it; null when none.
	 */
	static DocBase.CollectionNode LockedAround(DocBase base, String path, boolean withDescendants)
	{
		for (DocBase.CollectionNode node : base.m_collections.values())
		{
			if (node.m_lockedBy != null && (path.startsWith(node.m_path) || (withDescendants && node.m_path.startsWith(path))))
			{
				return node;
			}
		}
		return null;
	}

	/** Checks a change at path: 0, or the code with the message set. */
	static int Refused(DocBase base, String path, boolean withDescendants, StringHolder message)
	{
		int code = RefusedCall(base, true);
		if (code < 0)
		{
			return code;
		}
		DocBase.CollectionNode locked = LockedAround(base, path, withDescendants);
		if (locked != null)
		{
			message.value = "Collection " + locked.m_path + " is locked by " + locked.m_lockedBy + ".";
			return -110;
		}
		return 0;
	}

	/** "/a/b/" gives "/a/"; the root gives null. */
	static String ParentPath(String path)
	{
		if (path.equals("/"))
		{
			return null;
		}
		return path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
	}

	/** Path of a collection, or of a collection or document below it, relative to it. */
	static String Relative(String path, String under)
	{
		return path.substring(under.length());
	}

	static String Trimmed(String path)
	{
		return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
	}

	/** The collection and what it holds: sub-collection paths and document full paths, each ordered. */
	static List<String> SubCollections(DocBase base, String path, boolean recursive)
	{
		List<String> result = new ArrayList<String>();
		for (String child : base.m_collections.tailMap(path, false).keySet())
		{
			if (!child.startsWith(path))
			{
				break;
			}
			if (recursive || ParentPath(child).equals(path))
			{
				result.add(child);
			}
		}
		return result;
	}

	static List<StoredDocument> DocumentsIn(DocBase base, String path, boolean recursive)
	{
		List<StoredDocument> result = new ArrayList<StoredDocument>();
		for (StoredDocument doc : base.m_documents.values())
		{
			String collection = DocBase.CollectionPath(doc.m_collection);
			if (recursive ? collection.startsWith(path) : collection.equals(path))
			{
				result.add(doc);
			}
		}
		return result;
	}

	/** The collection's struct; its Properties are computed from what it holds now. */
	static Collection Info(DocBase base, String path, String name)
	{
		String properties = "<collection name=\"" + TransactionLog.Escape(name) + "\" path=\"" + TransactionLog.Escape(path)
				+ "\" documents=\"" + DocumentsIn(base, path, false).size() + "\" subcollections=\""
				+ SubCollections(base, path, false).size() + "\"/>";
		return new Collection(name, path, properties);
	}

	static String LastName(String path)
	{
		return Trimmed(Relative(path, ParentPath(path) == null ? "/" : ParentPath(path)));
	}

	public int CreateCollection(String path, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			String key = DocBase.CollectionPath(path);
			int code = Refused(base, key, false, message);
			if (code < 0)
			{
				return code;
			}
			if (base.m_collections.containsKey(key))
			{
				message.value = "Collection " + key + " already exists.";
				return -107;
			}
			if (!base.m_collections.containsKey(ParentPath(key)))
			{
				return -119;
			}
			base.m_collections.put(key, new DocBase.CollectionNode(key));
			base.m_changeCount++;
			return 0;
		}
	}

	public int GetCollectionInfo(String path, CollectionHolder info, StringHolder message)
	{
		message.value = "";
		info.value = new Collection("", "", "");
		synchronized (m_server)
		{
			DocBase base = Base();
			String key = DocBase.CollectionPath(path);
			int code = Missing(base, key);
			if (code < 0)
			{
				return code;
			}
			info.value = Info(base, key, LastName(key));
			return 0;
		}
	}

	/** Copies a serializable object through its serialized form. */
	@SuppressWarnings("unchecked")
	static <T> T DeepCopy(T value)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes))
			{
				out.writeObject(value);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())))
			{
				return (T) in.readObject();
			}
		}
		catch (IOException | ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public int CopyCollection(String source, String destination, StringHolder message)
	{
		return CopyOrMove(source, destination, false, message);
	}

	public int MoveCollection(String source, String destination, StringHolder message)
	{
		return CopyOrMove(source, destination, true, message);
	}

	/**
	 * destination is the path the copy (or the moved collection) gets, under an existing parent;
	 * what the source holds goes with it. A copy is unlocked; a move keeps its locks.
	 */
	private int CopyOrMove(String source, String destination, boolean move, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			String from = DocBase.CollectionPath(source);
			String to = DocBase.CollectionPath(destination);
			int code = Refused(base, to, false, message);
			if (code == 0 && move)
			{
				code = Refused(base, from, true, message);
			}
			if (code < 0)
			{
				return code;
			}
			if (!base.m_collections.containsKey(from) || !base.m_collections.containsKey(ParentPath(to)))
			{
				return -119;
			}
			if (base.m_collections.containsKey(to))
			{
				message.value = "Collection " + to + " already exists.";
				return -107;
			}
			if (to.startsWith(from))
			{
				message.value = "Collection " + from + " cannot go into itself.";
				return -1;
			}
			List<String> paths = SubCollections(base, from, true);
			paths.add(0, from);
			List<StoredDocument> docs = DocumentsIn(base, from, true);
			for (String path : paths)
			{
				DocBase.CollectionNode node = move ? base.m_collections.remove(path) : DeepCopy(base.m_collections.get(path));
				node.m_path = to + Relative(path, from);
				if (!move)
				{
					node.m_lockedBy = null;
				}
				base.m_collections.put(node.m_path, node);
			}
			for (StoredDocument doc : docs)
			{
				StoredDocument moved = doc;
				if (move)
				{
					base.m_documents.remove(doc.FullPath());
				}
				else
				{
					moved = DeepCopy(doc);
					moved.m_lockedBy = null;
					moved.m_lockKey = "";
				}
				moved.m_collection = to + Relative(DocBase.CollectionPath(doc.m_collection), from);
				for (StoredDocument version : moved.m_previous)
				{
					version.m_collection = moved.m_collection;
				}
				base.m_documents.put(moved.FullPath(), moved);
			}
			base.m_changeCount++;
			return 0;
		}
	}

	/** Removes the collection with its sub-collections and documents; the root stays. */
	public int RemoveCollection(String path, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			String key = DocBase.CollectionPath(path);
			int code = Refused(base, key, true, message);
			if (code < 0)
			{
				return code;
			}
			if (!base.m_collections.containsKey(key))
			{
				return -119;
			}
			if (key.equals("/"))
			{
				message.value = "The root collection cannot be removed.";
				return -1;
			}
			for (String sub : SubCollections(base, key, true))
			{
				base.m_collections.remove(sub);
			}
			base.m_collections.remove(key);
			for (StoredDocument doc : DocumentsIn(base, key, true))
			{
				base.m_documents.remove(doc.FullPath());
			}
			base.m_changeCount++;
			return 0;
		}
	}

	public int LockCollection(String path, StringHolder message)
	{
		return SetLock(path, m_user, message);
	}

	public int UnlockCollection(String path, StringHolder message)
	{
		return SetLock(path, null, message);
	}

	/** Locks for this user (again, if it holds it already) or unlocks what this user holds. */
	private int SetLock(String path, String user, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			String key = DocBase.CollectionPath(path);
			int code = RefusedCall(base, true);
			if (code < 0)
			{
				return code;
			}
			DocBase.CollectionNode node = base.m_collections.get(key);
			if (node == null)
			{
				return -119;
			}
			if (node.m_lockedBy != null && !node.m_lockedBy.equals(m_user))
			{
				message.value = "Collection " + key + " is locked by " + node.m_lockedBy + ".";
				return -110;
			}
			if (user == null && node.m_lockedBy == null)
			{
				message.value = "Collection " + key + " is not locked.";
				return -1;
			}
			node.m_lockedBy = user;
			base.m_changeCount++;
			return 0;
		}
	}

	public int GetSubCollections(String path, int mode, CollectionArrayHolder collections, StringHolder message)
	{
		message.value = "";
		collections.value = new Collection[0];
		synchronized (m_server)
		{
			DocBase base = Base();
			String key = DocBase.CollectionPath(path);
			int code = Missing(base, key);
			if (code < 0)
			{
				return code;
			}
			List<Collection> result = new ArrayList<Collection>();
			for (String sub : SubCollections(base, key, (mode & RECURSIVE) != 0))
			{
				result.add(Info(base, sub, (mode & FULL_PATHS) != 0 ? sub : Trimmed(Relative(sub, key))));
			}
			collections.value = result.toArray(new Collection[0]);
			return 0;
		}
	}

	/** Regular documents (mode 2) of the collection, ordered by full path. */
	public int GetDocumentNames(String path, int mode, StringArrayHolder docNames, StringHolder message)
	{
		docNames.value = new String[0];
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			String key = DocBase.CollectionPath(path);
			int code = Missing(base, key);
			if (code < 0)
			{
				return code;
			}
			List<String> names = new ArrayList<String>();
			for (StoredDocument doc : DocumentsIn(base, key, (mode & RECURSIVE) != 0))
			{
				names.add((mode & FULL_PATHS) != 0 ? doc.FullPath() : Relative(doc.FullPath(), key));
			}
			docNames.value = names.toArray(new String[0]);
			return 0;
		}
	}

	/** Gives the collection its own list; propagateToChildren gives each collection below it a copy. */
	public int SetCollectionSecurity(String path, CollectionSecurity[] security, boolean propagateToChildren)
	{
		synchronized (m_server)
		{
			DocBase base = Base();
			String key = DocBase.CollectionPath(path);
			int code = Refused(base, key, propagateToChildren, new StringHolder());
			if (code < 0)
			{
				return code;
			}
			if (!base.m_collections.containsKey(key))
			{
				return -119;
			}
			List<String> paths = propagateToChildren ? SubCollections(base, key, true) : new ArrayList<String>();
			paths.add(key);
			for (String target : paths)
			{
				LinkedHashMap<String, Integer> list = new LinkedHashMap<String, Integer>();
				for (CollectionSecurity entry : security)
				{
					list.put(entry.UserOrGroup, entry.Level);
				}
				base.m_collections.get(target).m_permissions = list;
			}
			base.m_changeCount++;
			return 0;
		}
	}

	/** The collection's own list, or else that of its nearest ancestor with one (none at the root). */
	public int GetCollectionSecurity(String path, CollectionSecurityArrayHolder security, BooleanHolder inherited)
	{
		security.value = new CollectionSecurity[0];
		inherited.value = false;
		synchronized (m_server)
		{
			DocBase base = Base();
			String key = DocBase.CollectionPath(path);
			int code = Missing(base, key);
			if (code < 0)
			{
				return code;
			}
			inherited.value = base.m_collections.get(key).m_permissions == null && !key.equals("/");
			for (String at = key; at != null; at = ParentPath(at))
			{
				Map<String, Integer> list = base.m_collections.get(at).m_permissions;
				if (list != null)
				{
					List<CollectionSecurity> result = new ArrayList<CollectionSecurity>();
					for (Map.Entry<String, Integer> entry : list.entrySet())
					{
						result.add(new CollectionSecurity(entry.getKey(), entry.getValue()));
					}
					security.value = result.toArray(new CollectionSecurity[0]);
					break;
				}
			}
			return 0;
		}
	}

	public int CollectionSecurityInheritance(String path, BooleanHolder inherited)
	{
		return GetCollectionSecurity(path, new CollectionSecurityArrayHolder(), inherited);
	}
}
