/*
 * STAND-IN, not the server: administration of one document base; the servant handed out by ConnectDocBase, on the stand-in document server.
 */
package com.rentano.standin;

import com.Ixiasoft.Textml4.*;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.StringHolder;

class DocumentBaseImpl extends DocumentBaseSearch
{
	DocumentBaseImpl(StandInServer server, StandInServer.Session session, String name)
	{
		super(server, session, name);
	}

	public int Backup(String path, int mode, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int CancelBackup(StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int Lock(StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int Unlock(StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int put_Properties(byte[] xmlProperties, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int get_Properties(StringHolder xmlProperties)
	{
		xmlProperties.value = "";
		return -1;
	}

	public int SetPermissions(TEXTML_DOCBASE_USER_TYPE_e role, String[] names, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int GetPermissions(TEXTML_DOCBASE_USER_TYPE_e role, StringArrayHolder names, StringHolder message)
	{
		names.value = new String[0];
		message.value = "";
		return -1;
	}

	public int SetUser(String user)
	{
		return -1;
	}

	public int StartPurge()
	{
		return -1;
	}

	public int StopPurge()
	{
		return -1;
	}

	public int StartRepair()
	{
		return -1;
	}

	public int StopRepair()
	{
		return -1;
	}

	public int StartUpdate(TEXTML_UPDATE_TYPE_e updateType)
	{
		return -1;
	}

	public int StopUpdate()
	{
		return -1;
	}

	public int UnlockAllDocuments(StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int UndoLockDocuments(String[] docNames, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int UndoLockSystemDocument(String docName, StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int UnlockAllCollections(StringHolder message)
	{
		message.value = "";
		return -1;
	}

	public int UndoLockCollections(String[] collections, StringHolder message)
	{
		message.value = "";
		return -1;
	}
}
