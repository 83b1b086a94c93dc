/*
 * STAND-IN, not the server: the primary replication server, on the stand-in server.
 */
package com.rentano.standin;

import com.Ixiasoft.Replication4.*;

import java.io.File;
import java.io.IOException;

import org.omg.CORBA.StringHolder;

/**
 * A replica is the base written to a file as a backup writes it; the base is then primary until it
 * is invalidated. Parameters come as "Key=value;..." strings. Codes are those of Replication.
 */
class PrimaryReplicationImpl extends PrimaryReplicationServerPOA
{
	private final StandInServer m_server;

	PrimaryReplicationImpl(StandInServer server)
	{
		m_server = server;
	}

	/** The primary bases with the id of their last change, and the subscriptions served. */
	public int GetStatistics(StringHolder statistics)
	{
		StringBuilder xml = new StringBuilder("<PrimaryStatistics>");
		synchronized (m_server)
		{
			for (String name : m_server.m_replication.m_primaries)
			{
				StandInServer.LoadedDocBase loaded = m_server.m_docBases.get(name);
				xml.append("<DocumentBase name=\"").append(Replication.Escape(name)).append("\" userCommandLogId=\"")
						.append(loaded == null ? "" : Long.toString(loaded.m_base.m_changeCount)).append("\"/>");
			}
			for (Replication.Subscription subscription : m_server.m_replication.m_subscriptions.values())
			{
				xml.append(subscription.PrimaryXml());
			}
		}
		statistics.value = xml.append("</PrimaryStatistics>").toString();
		return 0;
	}

	/** "DocumentBaseName=X;BackupPath=P;ExecutionMode=Sync": writes X to P and marks it primary. */
	public int CreateReplica(String parameters)
	{
		String path = Replication.Parameter(parameters, "BackupPath");
		synchronized (m_server)
		{
			StandInServer.LoadedDocBase loaded = Loaded(parameters);
			if (loaded == null)
			{
				return -104;
			}
			if (path == null || path.isEmpty())
			{
				return -1;
			}
			try
			{
				loaded.m_base.Save(new File(path));
			}
			catch (IOException e)
			{
				return -1;
			}
			m_server.m_replication.m_primaries.add(Replication.Parameter(parameters, "DocumentBaseName"));
		}
		return 0;
	}

	/** "DocumentBaseName=X": X is no longer primary. */
	public int InvalidateReplica(String parameters)
	{
		String name = Replication.Parameter(parameters, "DocumentBaseName");
		synchronized (m_server)
		{
			return m_server.m_replication.m_primaries.remove(name) ? 0 : Replication.NOT_PRIMARY;
		}
	}

	public int RemoveSubscription(String subscriptionId)
	{
		synchronized (m_server)
		{
			return m_server.m_replication.m_subscriptions.remove(subscriptionId) != null ? 0 : Replication.NO_SUBSCRIPTION;
		}
	}

	public int SetPrimaryActivityLog(String subscriptionId, boolean enabled)
	{
		synchronized (m_server)
		{
			Replication.Subscription subscription = m_server.m_replication.m_subscriptions.get(subscriptionId);
			if (subscription == null)
			{
				return Replication.NO_SUBSCRIPTION;
			}
			subscription.m_primaryLog = enabled;
		}
		return 0;
	}

	/** "subscriptionId=S": answers when the secondary holds S. */
	public int PingSecondary(String parameters)
	{
		synchronized (m_server)
		{
			return m_server.m_replication.Find(parameters) != null ? 0 : Replication.NO_SUBSCRIPTION;
		}
	}

	/** "subscriptionId=S": what the secondary holds of S. */
	public int GetSecondaryStatistics(String parameters, StringHolder statistics)
	{
		statistics.value = "";
		synchronized (m_server)
		{
			Replication.Subscription subscription = m_server.m_replication.Find(parameters);
			if (subscription == null)
			{
				return Replication.NO_SUBSCRIPTION;
			}
			statistics.value = "<SecondaryStatistics>" + subscription.SecondaryXml() + "</SecondaryStatistics>";
		}
		return 0;
	}

	/** "DocumentBaseName=X": the id of the last change logged for X. */
	public int GetCurrentUserCommandLogId(String parameters, StringHolder logId)
	{
		logId.value = "";
		synchronized (m_server)
		{
			StandInServer.LoadedDocBase loaded = Loaded(parameters);
			if (loaded == null)
			{
				return -104;
			}
			logId.value = Long.toString(loaded.m_base.m_changeCount);
		}
		return 0;
	}

	/** "DocumentBaseName=X": the changes of X are counted on from logId. */
	public int SetUserCommandLogId(String parameters, String logId)
	{
		synchronized (m_server)
		{
			StandInServer.LoadedDocBase loaded = Loaded(parameters);
			if (loaded == null)
			{
				return -104;
			}
			try
			{
				loaded.m_base.m_changeCount = Long.parseLong(logId.trim());
			}
			catch (NumberFormatException e)
			{
				return -1;
			}
		}
		return 0;
	}

	/** The base named by "DocumentBaseName=X"; null when it is not loaded. Call under the lock. */
	private StandInServer.LoadedDocBase Loaded(String parameters)
	{
		String name = Replication.Parameter(parameters, "DocumentBaseName");
		return (name == null) ? null : m_server.m_docBases.get(name);
	}
}
