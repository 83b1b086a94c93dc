/*
 * STAND-IN, not the server: the secondary replication server, on the stand-in server.
 */
package com.rentano.standin;

import com.Ixiasoft.Replication4.*;

import org.omg.CORBA.StringHolder;

/**
 * Keeps the subscriptions registered with it; a manager object works on one of them. Parameters come
 * as "subscriptionId=S". Codes are those of Replication.
 */
class SecondaryReplicationImpl extends SecondaryReplicationServerPOA
{
	private final StandInServer m_server;

	SecondaryReplicationImpl(StandInServer server)
	{
		m_server = server;
	}

	public int RegisterSubscription(String name, String source, String target, String filter, String options)
	{
		synchronized (m_server)
		{
			if (m_server.m_replication.m_subscriptions.containsKey(name))
			{
				return Replication.SUBSCRIPTION_EXISTS;
			}
			m_server.m_replication.m_subscriptions.put(name, new Replication.Subscription(name, source, target, filter));
		}
		return 0;
	}

	/** A manager for the subscription; on failure the reference is nil. */
	public int ConnectToSecondaryManager(String parameters, SecondaryReplicationManagerHolder manager)
	{
		manager.value = null;
		Replication.Subscription subscription;
		synchronized (m_server)
		{
			subscription = m_server.m_replication.Find(parameters);
		}
		if (subscription == null)
		{
			return Replication.NO_SUBSCRIPTION;
		}
		manager.value = new SecondaryManagerImpl(m_server, subscription.m_name)._this(m_server.m_orb);
		return 0;
	}

	public int SetSecondaryActivityLog(String subscriptionName, boolean enabled)
	{
		synchronized (m_server)
		{
			Replication.Subscription subscription = m_server.m_replication.m_subscriptions.get(subscriptionName);
			if (subscription == null)
			{
				return Replication.NO_SUBSCRIPTION;
			}
			subscription.m_secondaryLog = enabled;
		}
		return 0;
	}

	/** Every subscription as the secondary holds it. */
	public int GetStatistics(StringHolder statistics)
	{
		StringBuilder xml = new StringBuilder("<SecondaryStatistics>");
		synchronized (m_server)
		{
			for (Replication.Subscription subscription : m_server.m_replication.m_subscriptions.values())
			{
				xml.append(subscription.SecondaryXml());
			}
		}
		statistics.value = xml.append("</SecondaryStatistics>").toString();
		return 0;
	}

	/** What the primary knows of the subscription. */
	public int GetPrimaryStatistics(String parameters, StringHolder statistics)
	{
		statistics.value = "";
		synchronized (m_server)
		{
			Replication.Subscription subscription = m_server.m_replication.Find(parameters);
			if (subscription == null)
			{
				return Replication.NO_SUBSCRIPTION;
			}
			statistics.value = "<PrimaryStatistics>" + subscription.PrimaryXml() + "</PrimaryStatistics>";
		}
		return 0;
	}
}
