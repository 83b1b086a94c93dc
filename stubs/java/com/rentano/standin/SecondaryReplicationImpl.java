/*
 * STAND-IN, not the server: the secondary replication server, on the stand-in server.
 */
package com.rentano.standin;

import com.Ixiasoft.Replication4.*;
import com.Ixiasoft.Textml4.*;

import org.omg.CORBA.BooleanHolder;
import org.omg.CORBA.IntHolder;
import org.omg.CORBA.StringHolder;

class SecondaryReplicationImpl extends SecondaryReplicationServerPOA
{
	private final StandInServer m_server;

	SecondaryReplicationImpl(StandInServer server)
	{
		m_server = server;
	}

	public int RegisterSubscription(String name, String source, String target, String filter, String options)
	{
		return -1;
	}

	public int ConnectToSecondaryManager(String parameters, SecondaryReplicationManagerHolder manager)
	{
		return -1;
	}

	public int SetSecondaryActivityLog(String subscriptionName, boolean enabled)
	{
		return -1;
	}

	public int GetStatistics(StringHolder statistics)
	{
		statistics.value = "";
		return -1;
	}

	public int GetPrimaryStatistics(String parameters, StringHolder statistics)
	{
		statistics.value = "";
		return -1;
	}
}
