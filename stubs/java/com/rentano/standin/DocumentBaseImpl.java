/*
 * STAND-IN, not the server: administration of one document base; the servant handed out by ConnectDocBase, on the stand-in document server.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.StringHolder;

/**
 * A locked base is read-only: it refuses every change (contents, locks, properties, roles, purge)
 * with -121, and unlocking a base that is not locked gives -122. Backups and purges finish within
 * the call. Repair and update are states that must be started before they are stopped (-1
 * otherwise).
 */
class DocumentBaseImpl extends DocumentBaseSearch
{
	DocumentBaseImpl(StandInServer server, StandInServer.Session session, String name)
	{
		super(server, session, name);
	}

	/** Writes the base to path in the form of its own file, so that loading that file restores it; mode is not used. */
	public int Backup(String path, int mode, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			if (base == null)
			{
				return -104;
			}
			try
			{
				base.Save(new File(path));
			}
			catch (IOException e)
			{
				message.value = "Cannot write the backup to " + path + ": " + e.getMessage();
				return -1;
			}
			return 0;
		}
	}

	/** Backups finish within Backup: nothing to cancel. */
	public int CancelBackup(StringHolder message)
	{
		message.value = "";
		return 0;
	}

	public int Lock(StringHolder message)
	{
		return SetReadOnly(true, message);
	}

	public int Unlock(StringHolder message)
	{
		return SetReadOnly(false, message);
	}

	/** -121 when the base is already read-only, -122 when it is already read-write. */
	private int SetReadOnly(boolean readOnly, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			if (base == null)
			{
				return -104;
			}
			if (base.m_readOnly == readOnly)
			{
				return readOnly ? -121 : -122;
			}
			base.m_readOnly = readOnly;
			base.m_changeCount++;
			return 0;
		}
	}

	public int put_Properties(byte[] xmlProperties, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int code = RefusedCall(base, true);
			if (code < 0)
			{
				return code;
			}
			base.m_properties = new String(xmlProperties, StandardCharsets.UTF_16LE);
			base.m_changeCount++;
			return 0;
		}
	}

	public int get_Properties(StringHolder xmlProperties)
	{
		xmlProperties.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			if (base == null)
			{
				return -104;
			}
			xmlProperties.value = base.m_properties;
			return 0;
		}
	}

	public int SetPermissions(TEXTML_DOCBASE_USER_TYPE_e role, String[] names, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int code = RefusedCall(base, true);
			if (code < 0)
			{
				return code;
			}
			base.m_roles.put(role.value(), names.clone());
			base.m_changeCount++;
			return 0;
		}
	}

	public int GetPermissions(TEXTML_DOCBASE_USER_TYPE_e role, StringArrayHolder names, StringHolder message)
	{
		names.value = new String[0];
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			if (base == null)
			{
				return -104;
			}
			String[] held = base.m_roles.get(role.value());
			names.value = (held == null) ? new String[0] : held.clone();
			return 0;
		}
	}

	/** This connection acts as user from now on (the locks it takes are that user's). */
	public int SetUser(String user)
	{
		if (user.isEmpty())
		{
			return -1;
		}
		synchronized (m_server)
		{
			m_user = user;
		}
		return 0;
	}

	/** Drops the earlier versions of every document, regular and system. */
	public int StartPurge()
	{
		synchronized (m_server)
		{
			DocBase base = Base();
			int code = RefusedCall(base, true);
			if (code < 0)
			{
				return code;
			}
			for (StoredDocument doc : base.m_documents.values())
			{
				doc.m_previous.clear();
			}
			for (StoredDocument doc : base.m_systemDocuments.values())
			{
				doc.m_previous.clear();
			}
			base.m_changeCount++;
			return 0;
		}
	}

	/** A purge finishes within StartPurge: nothing to stop. */
	public int StopPurge()
	{
		return 0;
	}

	public int StartRepair()
	{
		return SetRepairing(true);
	}

	public int StopRepair()
	{
		return SetRepairing(false);
	}

	private int SetRepairing(boolean repairing)
	{
		synchronized (m_server)
		{
			DocBase base = Base();
			if (base == null)
			{
				return -104;
			}
			if (base.m_repairing == repairing)
			{
				return -1;
			}
			base.m_repairing = repairing;
			return 0;
		}
	}

	public int StartUpdate(TEXTML_UPDATE_TYPE_e updateType)
	{
		return SetUpdate(updateType.value() + 1);
	}

	public int StopUpdate()
	{
		return SetUpdate(0);
	}

	/** update: the type started (1 or 2), or 0 to stop; -1 when one runs already or none runs. */
	private int SetUpdate(int update)
	{
		synchronized (m_server)
		{
			DocBase base = Base();
			if (base == null)
			{
				return -104;
			}
			if ((base.m_update == 0) == (update == 0))
			{
				return -1;
			}
			base.m_update = update;
			return 0;
		}
	}

	/** Unlocks every regular document, whoever holds it. */
	public int UnlockAllDocuments(StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int code = RefusedCall(base, true);
			if (code < 0)
			{
				return code;
			}
			for (StoredDocument doc : base.m_documents.values())
			{
				Unlock(doc);
			}
			base.m_changeCount++;
			return 0;
		}
	}

	private static void Unlock(StoredDocument doc)
	{
		doc.m_lockedBy = null;
		doc.m_lockKey = "";
	}

	/** Unlocks the named documents (full paths), whoever holds them; a missing one is a -500 event. */
	public int UndoLockDocuments(String[] docNames, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int code = RefusedCall(base, true);
			if (code < 0)
			{
				return code;
			}
			TransactionLog log = new TransactionLog();
			for (int i = 0; i < docNames.length; i++)
			{
				StoredDocument doc = base.m_documents.get(Key(docNames[i]));
				if (doc == null)
				{
					String[] parts = Split(docNames[i]);
					log.Add(i, parts[0], parts[1], "Document does not exist.");
					continue;
				}
				Unlock(doc);
			}
			base.m_changeCount++;
			message.value = log.toString();
			return log.Code();
		}
	}

	public int UndoLockSystemDocument(String docName, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int code = RefusedCall(base, true);
			if (code < 0)
			{
				return code;
			}
			StoredDocument doc = base.m_systemDocuments.get(docName);
			if (doc == null)
			{
				TransactionLog log = new TransactionLog();
				log.Add(0, null, docName, "System document does not exist.");
				message.value = log.toString();
				return log.Code();
			}
			Unlock(doc);
			base.m_changeCount++;
			return 0;
		}
	}

	public int UnlockAllCollections(StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int code = RefusedCall(base, true);
			if (code < 0)
			{
				return code;
			}
			for (DocBase.CollectionNode node : base.m_collections.values())
			{
				node.m_lockedBy = null;
			}
			base.m_changeCount++;
			return 0;
		}
	}

	/** Unlocks the named collections, whoever holds them; -119 and nothing unlocked when one is missing. */
	public int UndoLockCollections(String[] collections, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			DocBase base = Base();
			int code = RefusedCall(base, true);
			if (code < 0)
			{
				return code;
			}
			for (String path : collections)
			{
				if (!base.m_collections.containsKey(DocBase.CollectionPath(path)))
				{
					return -119;
				}
			}
			for (String path : collections)
			{
				base.m_collections.get(DocBase.CollectionPath(path)).m_lockedBy = null;
			}
			base.m_changeCount++;
			return 0;
		}
	}
}
