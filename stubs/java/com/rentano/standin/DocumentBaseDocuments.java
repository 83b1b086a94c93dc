/*
 * STAND-IN, not the server: the documents of one document base, by name, on the stand-in document server.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.omg.CORBA.StringHolder;

/**
 * Regular documents are named by their full path ("/a/b/doc.xml"), system documents by name. A
 * version of a document is named by its path, ';' and the version number ("/a/doc.xml;2"), for
 * RemoveVersions. Per-document failures go to a transaction log (code -500); a base that was
 * unloaded gives -104, changes to a read-only base -121.
 */
abstract class DocumentBaseDocuments extends DocumentBaseCollections
{
	private static final Pattern VERSION_NAME = Pattern.compile("(.*);(\\d{1,9})");

	DocumentBaseDocuments(StandInServer server, StandInServer.Session session, String name)
	{
		super(server, session, name);
	}

	// --- helpers for this class and the ones below it

	/** The address callers reach this server at, given as the documents' server name. */
	String ServerName()
	{
		return "localhost:" + m_server.m_port;
	}

	/** A full document path split into its collection ("/a/b/") and name. */
	static String[] Split(String path)
	{
		int slash = path.lastIndexOf('/');
		return new String[] { DocBase.CollectionPath(path.substring(0, slash + 1)), path.substring(slash + 1) };
	}

	/** The key of a document in DocBase.m_documents for a full path. */
	static String Key(String path)
	{
		String[] parts = Split(path);
		return DocBase.FullPath(parts[0], parts[1]);
	}

	/** A document's name without a leading '/'. */
	static String Name(String name)
	{
		return name.startsWith("/") ? name.substring(1) : name;
	}

	/** Why this connection's user may not change or lock a document, or null when it may. */
	String LockFailure(StoredDocument doc)
	{
		if (doc.m_lockedBy != null && !doc.m_lockedBy.equals(m_user))
		{
			return "Document is locked by " + doc.m_lockedBy + ".";
		}
		return null;
	}

	/**
	 * Stores a document under its key as the next version of the one there, if any, keeping the
	 * earlier versions (full copies) and the lock; each version gets its own time.
	 */
	static void AddVersion(DocBase base, Map<String, StoredDocument> documents, String key, StoredDocument fresh)
	{
		StoredDocument current = documents.get(key);
		long time = System.currentTimeMillis();
		fresh.m_version = 1;
		fresh.m_previous.clear();
		if (current != null)
		{
			fresh.m_version = current.m_version + 1;
			fresh.m_previous.addAll(current.m_previous);
			fresh.m_previous.add(Documents.Copy(current, current.m_collection, current.m_name));
			fresh.m_lockedBy = current.m_lockedBy;
			fresh.m_lockKey = current.m_lockKey;
			// versions are told apart by their time
			time = Math.max(time, current.m_time + 1);
		}
		fresh.m_time = time;
		documents.put(key, fresh);
		base.m_changeCount++;
	}

	/** The time of a version as GetDocumentData gives it and GetDocumentDataTimeStamped takes it. */
	static String Time(long time)
	{
		return Instant.ofEpochMilli(time).toString();
	}

	/** The data entry of one version of a document; the lock holder is the current document's. */
	static String Data(StoredDocument version, StoredDocument current)
	{
		return "<documentdata name=\"" + TransactionLog.Escape(version.m_name) + "\" collection=\"" + TransactionLog.Escape(version.m_collection)
				+ "\" version=\"" + version.m_version + "\" time=\"" + Time(version.m_time) + "\" size=\"" + version.m_content.length
				+ "\" lockedby=\"" + TransactionLog.Escape(current.m_lockedBy == null ? "" : current.m_lockedBy) + "\"/>";
	}

	/** A transaction log entry for one slot of GetDocumentData. */
	static String FailedData(int index, String path, String description)
	{
		String[] parts = Split(path);
		TransactionLog log = new TransactionLog();
		log.Add(index, parts[0], parts[1], description);
		return log.toString();
	}

	/** XML source for content: binary as bytes (the parser reads its encoding), text decoded. */
	static Source XmlSource(int contentType, byte[] content)
	{
		switch (contentType)
		{
		case 1: return new StreamSource(new StringReader(new String(content, StandardCharsets.UTF_16LE)));
		case 2: return new StreamSource(new StringReader(new String(content, StandardCharsets.UTF_16BE)));
		default: return new StreamSource(new ByteArrayInputStream(content));
		}
	}

	// --- setting documents

	/** Stores every field sent (flags are not read); each set adds a version. */
	public int SetDocuments(Document[] docs, int flags, StringHolder errorLog)
	{
		errorLog.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int refused = RefusedCall(base, true);
			if (refused < 0)
			{
				return refused;
			}
			TransactionLog log = new TransactionLog();
			for (int i = 0; i < docs.length; i++)
			{
				String collection = DocBase.CollectionPath(docs[i].Collection);
				String name = Name(docs[i].Name);
				StoredDocument current = base.m_documents.get(DocBase.FullPath(collection, name));
				String failure = null;
				if (name.isEmpty() || name.contains("/"))
				{
					failure = "Invalid document name.";
				}
				else if (!base.m_collections.containsKey(collection))
				{
					failure = "Collection does not exist.";
				}
				else if (current != null)
				{
					failure = LockFailure(current);
				}
				if (failure != null)
				{
					log.Add(i, collection, name, failure);
					continue;
				}
				AddVersion(base, base.m_documents, DocBase.FullPath(collection, name), Documents.FromCorba(docs[i], collection, name));
			}
			errorLog.value = log.toString();
			return log.Code();
		}
	}

	/** Stores a system document by name (flags are not read); each set adds a version. */
	public int SetIndexDefinition(Document doc, int flags, StringHolder errorLog)
	{
		errorLog.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int refused = RefusedCall(base, true);
			if (refused < 0)
			{
				return refused;
			}
			String name = Name(doc.Name);
			StoredDocument current = base.m_systemDocuments.get(name);
			String failure = name.isEmpty() ? "Invalid document name." : (current == null ? null : LockFailure(current));
			TransactionLog log = new TransactionLog();
			if (failure != null)
			{
				log.Add(0, "", name, failure);
				errorLog.value = log.toString();
				return log.Code();
			}
			AddVersion(base, base.m_systemDocuments, name, Documents.FromCorba(doc, "", name));
			return 0;
		}
	}

	/** Replaces the stored fields of existing documents in place (same version); wfState is not read. */
	public int UpdateDocuments(Document[] docs, int wfState, StringHolder errorLog)
	{
		errorLog.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int refused = RefusedCall(base, true);
			if (refused < 0)
			{
				return refused;
			}
			TransactionLog log = new TransactionLog();
			for (Document doc : docs)
			{
				String collection = DocBase.CollectionPath(doc.Collection);
				String name = Name(doc.Name);
				StoredDocument current = base.m_documents.get(DocBase.FullPath(collection, name));
				String failure = (current == null) ? "Document does not exist." : LockFailure(current);
				if (failure != null)
				{
					// no INDEX: the library dispatches these by collection and name
					log.Add(-1, collection, name, failure);
					continue;
				}
				Documents.SetFields(current, doc);
				base.m_changeCount++;
			}
			errorLog.value = log.toString();
			return log.Code();
		}
	}

	// --- reading documents

	public int GetDocuments(String[] docNames, int flags, DocumentArrayHolder docs, StringHolder errorLog)
	{
		errorLog.value = "";
		docs.value = new Document[docNames.length];
		for (int i = 0; i < docNames.length; i++)
		{
			docs.value[i] = Documents.Empty();
		}
		synchronized (m_server)
		{
			DocBase base = Base();
			int refused = RefusedCall(base, false);
			if (refused < 0)
			{
				return refused;
			}
			TransactionLog log = new TransactionLog();
			for (int i = 0; i < docNames.length; i++)
			{
				StoredDocument stored = base.m_documents.get(Key(docNames[i]));
				if (stored == null)
				{
					String[] parts = Split(docNames[i]);
					log.Add(i, parts[0], parts[1], "Document does not exist.");
					continue;
				}
				docs.value[i] = Documents.ToCorba(stored, flags, ServerName(), m_name);
			}
			errorLog.value = log.toString();
			return log.Code();
		}
	}

	public int GetDocument(String docName, int flags, DocumentHolder doc, StringHolder errorLog)
	{
		DocumentArrayHolder docs = new DocumentArrayHolder();
		int result = GetDocuments(new String[] { docName }, flags, docs, errorLog);
		doc.value = docs.value[0];
		return result;
	}

	/** A system document with all its parts. */
	public int GetSystemDocument(String docName, DocumentHolder doc, StringHolder errorLog)
	{
		errorLog.value = "";
		doc.value = Documents.Empty();
		synchronized (m_server)
		{
			DocBase base = Base();
			int refused = RefusedCall(base, false);
			if (refused < 0)
			{
				return refused;
			}
			StoredDocument stored = base.m_systemDocuments.get(Name(docName));
			if (stored == null)
			{
				TransactionLog log = new TransactionLog();
				log.Add(0, "", Name(docName), "Document does not exist.");
				errorLog.value = log.toString();
				return log.Code();
			}
			doc.value = Documents.ToCorba(stored, Documents.ALL, ServerName(), m_name);
			return 0;
		}
	}

	// --- locks: a lock belongs to the user who took it

	/** Locks (or unlocks) regular or system documents for this connection's user. */
	private int Lock(String[] docNames, boolean system, String lockKey, boolean lock, StringHolder errorLog)
	{
		errorLog.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int refused = RefusedCall(base, true);
			if (refused < 0)
			{
				return refused;
			}
			TransactionLog log = new TransactionLog();
			for (int i = 0; i < docNames.length; i++)
			{
				String[] parts = system ? new String[] { "", Name(docNames[i]) } : Split(docNames[i]);
				StoredDocument stored = system ? base.m_systemDocuments.get(parts[1]) : base.m_documents.get(Key(docNames[i]));
				String failure = (stored == null) ? "Document does not exist." : LockFailure(stored);
				if (failure == null && !lock && stored.m_lockedBy == null)
				{
					failure = "Document is not locked.";
				}
				if (failure != null)
				{
					log.Add(i, parts[0], parts[1], failure);
					continue;
				}
				stored.m_lockedBy = lock ? m_user : null;
				stored.m_lockKey = lock ? lockKey : "";
			}
			errorLog.value = log.toString();
			return log.Code();
		}
	}

	public int LockDocuments(String[] docNames, String lockKey, StringHolder errorLog)
	{
		return Lock(docNames, false, lockKey, true, errorLog);
	}

	public int LockSystemDocument(String docName, String lockKey, StringHolder errorLog)
	{
		return Lock(new String[] { docName }, true, lockKey, true, errorLog);
	}

	public int UnlockDocuments(String[] docNames, StringHolder errorLog)
	{
		return Lock(docNames, false, "", false, errorLog);
	}

	// --- removing, copying, moving

	/** Removes documents, or a previous version when a name ends in ";N" (RemoveVersions). */
	public int RemoveDocuments(String[] docNames, StringHolder errorLog)
	{
		errorLog.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int refused = RefusedCall(base, true);
			if (refused < 0)
			{
				return refused;
			}
			TransactionLog log = new TransactionLog();
			for (int i = 0; i < docNames.length; i++)
			{
				String key = Key(docNames[i]);
				String[] parts = Split(key);
				StoredDocument stored = base.m_documents.get(key);
				Matcher version = VERSION_NAME.matcher(key);
				String failure;
				if (stored != null)
				{
					failure = LockFailure(stored);
					if (failure == null)
					{
						base.m_documents.remove(key);
						base.m_changeCount++;
					}
				}
				else if (version.matches() && base.m_documents.containsKey(version.group(1)))
				{
					stored = base.m_documents.get(version.group(1));
					failure = LockFailure(stored);
					if (failure == null)
					{
						failure = RemoveVersion(base, stored, Integer.parseInt(version.group(2)));
					}
				}
				else
				{
					failure = "Document does not exist.";
				}
				if (failure != null)
				{
					log.Add(i, parts[0], parts[1], failure);
				}
			}
			errorLog.value = log.toString();
			return log.Code();
		}
	}

	/** Drops one previous version of a document; the current version goes only with the document. */
	private static String RemoveVersion(DocBase base, StoredDocument stored, int version)
	{
		for (StoredDocument previous : stored.m_previous)
		{
			if (previous.m_version == version)
			{
				stored.m_previous.remove(previous);
				base.m_changeCount++;
				return null;
			}
		}
		return (version == stored.m_version) ? "Version " + version + " is the current version." : "Version " + version + " does not exist.";
	}

	public int RemoveSystemDocuments(String[] docNames, StringHolder errorLog)
	{
		errorLog.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int refused = RefusedCall(base, true);
			if (refused < 0)
			{
				return refused;
			}
			TransactionLog log = new TransactionLog();
			for (int i = 0; i < docNames.length; i++)
			{
				String name = Name(docNames[i]);
				StoredDocument stored = base.m_systemDocuments.get(name);
				String failure = (stored == null) ? "Document does not exist." : LockFailure(stored);
				if (failure != null)
				{
					log.Add(i, "", name, failure);
					continue;
				}
				base.m_systemDocuments.remove(name);
				base.m_changeCount++;
			}
			errorLog.value = log.toString();
			return log.Code();
		}
	}

	/**
	 * Copies the current version of a document to another full path, where it is set like
	 * SetDocuments sets it (a version added to an existing destination). The boolean reads as
	 * "overwrite an existing destination": without it an existing destination is refused.
	 */
	public int CopyDocument(String source, String destination, boolean move, StringHolder errorLog)
	{
		return Relocate(source, destination, move, false, errorLog);
	}

	/**
	 * Moves a document, with its versions and lock, to another full path. The boolean reads as
	 * "overwrite an existing destination": with it the destination document is replaced, without
	 * it an existing destination is refused.
	 */
	public int MoveDocument(String source, String destination, boolean move, StringHolder errorLog)
	{
		return Relocate(source, destination, move, true, errorLog);
	}

	private int Relocate(String source, String destination, boolean overwrite, boolean move, StringHolder errorLog)
	{
		errorLog.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int refused = RefusedCall(base, true);
			if (refused < 0)
			{
				return refused;
			}
			String sourceKey = Key(source);
			String destinationKey = Key(destination);
			String[] from = Split(sourceKey);
			String[] to = Split(destinationKey);
			StoredDocument stored = base.m_documents.get(sourceKey);
			StoredDocument existing = base.m_documents.get(destinationKey);
			String[] failed = from;
			String failure = null;
			if (stored == null)
			{
				failure = "Document does not exist.";
			}
			else if (move && LockFailure(stored) != null)
			{
				failure = LockFailure(stored);
			}
			else if (!base.m_collections.containsKey(to[0]))
			{
				return -119;
			}
			else
			{
				failed = to;
				if (to[1].isEmpty() || sourceKey.equals(destinationKey))
				{
					failure = "Invalid destination document name.";
				}
				else if (existing != null && !overwrite)
				{
					failure = "Document already exists.";
				}
				else if (existing != null)
				{
					failure = LockFailure(existing);
				}
			}
			if (failure != null)
			{
				TransactionLog log = new TransactionLog();
				log.Add(-1, failed[0], failed[1], failure);
				errorLog.value = log.toString();
				return log.Code();
			}
			if (move)
			{
				base.m_documents.remove(sourceKey);
				stored.m_collection = to[0];
				stored.m_name = to[1];
				for (StoredDocument previous : stored.m_previous)
				{
					previous.m_collection = to[0];
					previous.m_name = to[1];
				}
				base.m_documents.put(destinationKey, stored);
				base.m_changeCount++;
			}
			else
			{
				AddVersion(base, base.m_documents, destinationKey, Documents.Copy(stored, to[0], to[1]));
			}
			return 0;
		}
	}

	// --- document data

	/** One entry per name: the current version's data, or a transaction log; wfState is not read. */
	public int GetDocumentData(String[] docNames, byte[] wfState, StringArrayHolder data, StringHolder errorLog)
	{
		return DocumentData(docNames, null, data, errorLog);
	}

	/** Like GetDocumentData, for the version whose time (as GetDocumentData gave it) is given. */
	public int GetDocumentDataTimeStamped(String[] docNames, String[] versionTimestamps, byte[] wfState, StringArrayHolder data, StringHolder errorLog)
	{
		return DocumentData(docNames, versionTimestamps, data, errorLog);
	}

	private int DocumentData(String[] docNames, String[] times, StringArrayHolder data, StringHolder errorLog)
	{
		errorLog.value = "";
		data.value = new String[docNames.length];
		Arrays.fill(data.value, "");
		synchronized (m_server)
		{
			DocBase base = Base();
			int refused = RefusedCall(base, false);
			if (refused < 0)
			{
				return refused;
			}
			for (int i = 0; i < docNames.length; i++)
			{
				StoredDocument stored = base.m_documents.get(Key(docNames[i]));
				if (stored == null)
				{
					data.value[i] = FailedData(i, docNames[i], "Document does not exist.");
					continue;
				}
				StoredDocument version = (times == null) ? stored : null;
				String time = (times != null && i < times.length) ? times[i] : "";
				if (version == null && Time(stored.m_time).equals(time))
				{
					version = stored;
				}
				for (StoredDocument previous : stored.m_previous)
				{
					if (version == null && Time(previous.m_time).equals(time))
					{
						version = previous;
					}
				}
				data.value[i] = (version == null) ? FailedData(i, docNames[i], "No version of the document has the time " + time + ".") : Data(version, stored);
			}
			return 0;
		}
	}

	// --- transformation

	/**
	 * Applies the model's content as an XSLT stylesheet to each document and stores the output as
	 * the document's next version, as little-endian UTF-16 text (content type 1); flags are not
	 * read.
	 */
	public int TransformDocuments(String[] docNames, Document model, int flags, StringHolder errorLog)
	{
		errorLog.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int refused = RefusedCall(base, true);
			if (refused < 0)
			{
				return refused;
			}
			Templates stylesheet = null;
			String modelFailure = null;
			try
			{
				TransformerFactory factory = TransformerFactory.newInstance();
				factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
				stylesheet = factory.newTemplates(XmlSource(model.ContentType.value(), model.Content));
			}
			catch (TransformerException e)
			{
				modelFailure = "The model is not a valid stylesheet: " + e.getMessage();
			}
			TransactionLog log = new TransactionLog();
			for (int i = 0; i < docNames.length; i++)
			{
				String key = Key(docNames[i]);
				String[] parts = Split(key);
				StoredDocument stored = base.m_documents.get(key);
				String failure = (stored == null) ? "Document does not exist." : LockFailure(stored);
				if (failure == null && modelFailure != null)
				{
					failure = modelFailure;
				}
				if (failure == null)
				{
					try
					{
						Transformer transformer = stylesheet.newTransformer();
						transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
						StringWriter output = new StringWriter();
						transformer.transform(XmlSource(stored.m_contentType, stored.m_content), new StreamResult(output));
						StoredDocument fresh = Documents.Copy(stored, stored.m_collection, stored.m_name);
						fresh.m_contentType = 1;
						fresh.m_content = output.toString().getBytes(StandardCharsets.UTF_16LE);
						AddVersion(base, base.m_documents, key, fresh);
					}
					catch (TransformerException e)
					{
						failure = "The transformation failed: " + e.getMessage();
					}
				}
				if (failure != null)
				{
					log.Add(i, parts[0], parts[1], failure);
				}
			}
			errorLog.value = log.toString();
			return log.Code();
		}
	}
}
