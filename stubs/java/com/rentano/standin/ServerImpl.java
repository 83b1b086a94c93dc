/*
 * STAND-IN, not the server: one logged-in session on the stand-in document server.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.DocumentBaseHolder;
import com.Ixiasoft.Textml4.ServerPOA;
import com.Ixiasoft.Textml4.StringArrayHolder;
import com.Ixiasoft.Textml4.TEXTML_SERVER_USER_TYPE_e;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.omg.CORBA.StringHolder;

/**
 * Power control and server administration. Codes: -104 base not available, -105 base exists, -101
 * cannot create, -110 server locked or refused, -1 a power step that makes no sense. No document
 * base password is kept or checked: CreateDocBase and LoadDocBase leave theirs unused.
 */
class ServerImpl extends ServerPOA
{
	private final StandInServer m_server;
	final StandInServer.Session m_session;

	ServerImpl(StandInServer server, StandInServer.Session session)
	{
		m_server = server;
		m_session = session;
	}

	// --- power control: 1 stopped, 4 running, 7 paused

	private int Step(int from1, int from2, int to)
	{
		synchronized (m_server)
		{
			if (m_server.m_state != from1 && m_server.m_state != from2)
			{
				return -1;
			}
			m_server.m_state = to;
			return 0;
		}
	}

	public int Start()
	{
		return Step(StandInServer.STOPPED, StandInServer.STOPPED, StandInServer.RUNNING);
	}

	public int Stop()
	{
		return Step(StandInServer.RUNNING, StandInServer.PAUSED, StandInServer.STOPPED);
	}

	public int Pause()
	{
		return Step(StandInServer.RUNNING, StandInServer.RUNNING, StandInServer.PAUSED);
	}

	public int Continue()
	{
		return Step(StandInServer.PAUSED, StandInServer.PAUSED, StandInServer.RUNNING);
	}

	public int Status()
	{
		synchronized (m_server)
		{
			return m_server.m_state;
		}
	}

	// --- document bases

	public int GetDocBaseList(StringArrayHolder docBaseNames)
	{
		synchronized (m_server)
		{
			docBaseNames.value = m_server.m_docBases.keySet().toArray(new String[0]);
		}
		return 0;
	}

	public int ConnectDocBase(String name, DocumentBaseHolder base, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			if (!m_server.m_docBases.containsKey(name))
			{
				return -104;
			}
		}
		base.value = new DocumentBaseImpl(m_server, m_session, name)._this(m_server.m_orb);
		return 0;
	}

	/** Creates a base and writes it to its file; an existing file is kept unless overwrite is set. */
	public int CreateDocBase(String name, String fileName, String password, boolean overwrite, DocumentBaseHolder base, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			int refused = Refused(name, message);
			if (refused < 0)
			{
				return refused;
			}
			File file = new File(fileName);
			if (file.exists() && !overwrite)
			{
				return -101;
			}
			DocBase created = new DocBase();
			try
			{
				created.Save(file);
			}
			catch (IOException e)
			{
				return -101;
			}
			m_server.m_docBases.put(name, new StandInServer.LoadedDocBase(created, file));
		}
		return ConnectDocBase(name, base, message);
	}

	/** Reads a base back from its file. */
	public int LoadDocBase(String name, String fileName, String password, DocumentBaseHolder base, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			int refused = Refused(name, message);
			if (refused < 0)
			{
				return refused;
			}
			File file = new File(fileName);
			DocBase loaded;
			try
			{
				loaded = DocBase.Load(file);
			}
			catch (IOException e)
			{
				return -104;
			}
			m_server.m_docBases.put(name, new StandInServer.LoadedDocBase(loaded, file));
		}
		return ConnectDocBase(name, base, message);
	}

	private int Refused(String name, StringHolder message)
	{
		if (m_server.m_locked)
		{
			message.value = "The server is locked.";
			return -110;
		}
		return m_server.m_docBases.containsKey(name) ? -105 : 0;
	}

	/** Unloads a base, writing it to its file, or deleting the file when asked. */
	public int UnloadDocBase(String name, boolean deleteFiles)
	{
		synchronized (m_server)
		{
			StandInServer.LoadedDocBase loaded = m_server.m_docBases.get(name);
			if (m_server.m_locked)
			{
				return -110;
			}
			if (loaded == null)
			{
				return -104;
			}
			if (deleteFiles)
			{
				loaded.m_file.delete();
			}
			else
			{
				try
				{
					loaded.m_base.Save(loaded.m_file);
				}
				catch (IOException e)
				{
					return -104;
				}
			}
			m_server.m_docBases.remove(name);
		}
		return 0;
	}

	public int RenameDocBase(String oldName, String newName, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			int refused = Refused(newName, message);
			if (refused < 0)
			{
				return refused;
			}
			StandInServer.LoadedDocBase loaded = m_server.m_docBases.remove(oldName);
			if (loaded == null)
			{
				return -104;
			}
			m_server.m_docBases.put(newName, loaded);
		}
		return 0;
	}

	// --- server settings

	public int Lock()
	{
		synchronized (m_server)
		{
			m_server.m_locked = true;
		}
		return 0;
	}

	public int Unlock()
	{
		synchronized (m_server)
		{
			m_server.m_locked = false;
		}
		return 0;
	}

	public int put_Properties(byte[] xmlProperties, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			m_server.m_properties = new String(xmlProperties, StandardCharsets.UTF_16LE);
		}
		return 0;
	}

	public int get_Properties(StringHolder xmlProperties)
	{
		synchronized (m_server)
		{
			xmlProperties.value = m_server.m_properties;
		}
		return 0;
	}

	public int SetPermissions(TEXTML_SERVER_USER_TYPE_e role, String[] names, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			m_server.m_roles.put(role.value(), names.clone());
		}
		return 0;
	}

	public int GetPermissions(TEXTML_SERVER_USER_TYPE_e role, StringArrayHolder names, StringHolder message)
	{
		message.value = "";
		synchronized (m_server)
		{
			String[] held = m_server.m_roles.get(role.value());
			names.value = (held == null) ? new String[0] : held.clone();
		}
		return 0;
	}
}
