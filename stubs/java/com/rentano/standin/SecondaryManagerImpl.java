/*
 * STAND-IN, not the server: the manager of one subscription on the stand-in's secondary replication
 * server, handed out by ConnectToSecondaryManager.
 */
package com.rentano.standin;

import com.Ixiasoft.Replication4.SecondaryReplicationManagerPOA;

import org.omg.CORBA.StringHolder;
import org.omg.CORBA.UserException;

/** Works on the subscription by name, so a removed subscription gives -601. Close ends the object. */
class SecondaryManagerImpl extends SecondaryReplicationManagerPOA
{
	private final StandInServer m_server;
	private final String m_name;

	SecondaryManagerImpl(StandInServer server, String name)
	{
		m_server = server;
		m_name = name;
	}

	public int UnregisterSubscription()
	{
		synchronized (m_server)
		{
			return m_server.m_replication.m_subscriptions.remove(m_name) != null ? 0 : Replication.NO_SUBSCRIPTION;
		}
	}

	public int Close()
	{
		try
		{
			_poa().deactivate_object(_object_id());
		}
		catch (UserException e)
		{
			return -1;
		}
		return 0;
	}

	public int SetUserCommandLogId(String logId)
	{
		synchronized (m_server)
		{
			Replication.Subscription subscription = m_server.m_replication.m_subscriptions.get(m_name);
			if (subscription == null)
			{
				return Replication.NO_SUBSCRIPTION;
			}
			subscription.m_logId = logId;
		}
		return 0;
	}

	public int GetCurrentUserCommandLogId(StringHolder logId)
	{
		logId.value = "";
		synchronized (m_server)
		{
			Replication.Subscription subscription = m_server.m_replication.m_subscriptions.get(m_name);
			if (subscription == null)
			{
				return Replication.NO_SUBSCRIPTION;
			}
			logId.value = subscription.m_logId;
		}
		return 0;
	}
}
