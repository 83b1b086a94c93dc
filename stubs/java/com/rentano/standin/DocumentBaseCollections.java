/*
 * STAND-IN, not the server: the collections of one document base (and the state shared by the classes below it), on the stand-in document server.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.*;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.StringHolder;

abstract class DocumentBaseCollections extends DocumentBasePOA
{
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

	public int CreateCollection(String path, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int GetCollectionInfo(String path, CollectionHolder info, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int CopyCollection(String source, String destination, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int MoveCollection(String source, String destination, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int RemoveCollection(String path, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int LockCollection(String path, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int UnlockCollection(String path, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int GetSubCollections(String path, int mode, CollectionArrayHolder collections, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int GetDocumentNames(String path, int mode, StringArrayHolder docNames, StringHolder message)
	{
		docNames.value = new String[0];
		message.value = "";
		return -1;
	}

	public int SetCollectionSecurity(String path, CollectionSecurity[] security, boolean propagateToChildren)
	{
		return -1;
	}

	public int GetCollectionSecurity(String path, CollectionSecurityArrayHolder security, BooleanHolder inherited)
	{
		return -1;
	}

	public int CollectionSecurityInheritance(String path, BooleanHolder inherited)
	{
		return -1;
	}
}
