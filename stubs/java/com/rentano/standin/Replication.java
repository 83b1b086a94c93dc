/*
 * STAND-IN, not the server: what the stand-in's primary and secondary replication servers hold. Both
 * live in the same program, so the secondary's subscriptions are the ones the primary serves.
 */
package com.rentano.standin;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Guarded by the StandInServer. Codes: -104 base not available, -608 base not primary, -601 no such
 * subscription, -602 subscription exists, -1 missing or bad parameter or a file that cannot be
 * written.
 */
class Replication
{
	static final int NOT_PRIMARY = -608;
	static final int NO_SUBSCRIPTION = -601;
	static final int SUBSCRIPTION_EXISTS = -602;

	/** Names of the document bases marked primary by CreateReplica. */
	final Set<String> m_primaries = new TreeSet<String>();
	/** Subscriptions registered on the secondary, by name. */
	final Map<String, Subscription> m_subscriptions = new TreeMap<String, Subscription>();

	/** One subscription as registered, with its activity logs and its user command log id. */
	static class Subscription
	{
		final String m_name;
		final String m_source;
		final String m_target;
		final String m_filter;
		boolean m_primaryLog = false;
		boolean m_secondaryLog = false;
		/** The last user command log entry applied on the secondary. */
		String m_logId = "0";

		Subscription(String name, String source, String target, String filter)
		{
			m_name = name;
			m_source = source;
			m_target = target;
			m_filter = filter;
		}

		/** What the primary knows of it. */
		String PrimaryXml()
		{
			return "<Subscription id=\"" + Escape(m_name) + "\" activityLog=\"" + m_primaryLog + "\"/>";
		}

		/** What the secondary knows of it. */
		String SecondaryXml()
		{
			return "<Subscription id=\"" + Escape(m_name) + "\" source=\"" + Escape(m_source) + "\" target=\""
					+ Escape(m_target) + "\" filter=\"" + Escape(m_filter) + "\" activityLog=\"" + m_secondaryLog
					+ "\" userCommandLogId=\"" + Escape(m_logId) + "\"/>";
		}
	}

	/** The value of key in "Key1=v1;Key2=v2" (keys in any case); null when absent. */
	static String Parameter(String parameters, String key)
	{
		for (String pair : parameters.split(";"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0 && pair.substring(0, equals).trim().equalsIgnoreCase(key))
			{
				return pair.substring(equals + 1).trim();
			}
		}
		return null;
	}

	/** The subscription named by "subscriptionId=S"; null when there is none. */
	Subscription Find(String parameters)
	{
		String id = Parameter(parameters, "subscriptionId");
		return (id == null) ? null : m_subscriptions.get(id);
	}

	static String Escape(String text)
	{
		return TransactionLog.Escape(text == null ? "" : text);
	}
}
