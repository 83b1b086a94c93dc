package com.rentano.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rentano.textmlserver.IxiaDocBaseServices;
import com.rentano.textmlserver.IxiaPrimaryReplicationServices;
import com.rentano.textmlserver.IxiaSecondaryReplicationServices;
import com.rentano.textmlserver.PrimaryReplicationServicesFactory;
import com.rentano.textmlserver.SecondaryReplicationServicesFactory;
import com.rentano.textmlserver.TextmlserverError;
import com.rentano.textmlservercorba.PrimaryReplicationServicesImp;
import com.rentano.textmlservercorba.SecondaryReplicationServicesImp;

import java.io.File;

import org.junit.Test;

/** Jobs 13 and 14: primary and secondary replication. */
public class ReplicationTest extends StandInTestBase
{
	private IxiaPrimaryReplicationServices Primary() throws Exception
	{
		IxiaPrimaryReplicationServices primary = PrimaryReplicationServicesFactory.getInstance("CORBA");
		primary.setServer(ServerName(), false);
		return primary;
	}

	private IxiaSecondaryReplicationServices Secondary() throws Exception
	{
		IxiaSecondaryReplicationServices secondary = SecondaryReplicationServicesFactory.getInstance("CORBA");
		secondary.setServer(ServerName(), false);
		return secondary;
	}

	@Test
	public void PrimaryReplicatesBaseAndServesSubscription() throws Exception
	{
		IxiaDocBaseServices db = NewDocBase("db");
		IxiaPrimaryReplicationServices primary = Primary();
		primary.SetUserCommandLogStartId("db", "41");
		assertEquals("41", primary.getCurrentUserLogId("db"));
		File replica = new File(m_folder.getRoot(), "replica.docbase");
		db.AdminServices().CreateReplica(replica.getPath());
		assertTrue(primary.getStatistics().contains("<DocumentBase name=\"db\" userCommandLogId=\"41\"/>"));
		// the replica is the base as a backup writes it
		Connect().AdminServices().InstallDocBase("copy", replica.getPath(), "pw", 3);
		assertEquals("41", primary.getCurrentUserLogId("copy"));

		Secondary().RegisterSubscription("s1", "localhost:1,sub", "t1", "<Filter/>", "");
		assertEquals(0, primary.pingSecondary("s1"));
		assertEquals(0, primary.setMaintainActivityLog("s1", true));
		assertTrue(primary.getStatistics().contains("<Subscription id=\"s1\" activityLog=\"true\"/>"));
		assertTrue(primary.getSecondaryStatistics("s1").contains("source=\"localhost:1,sub\" target=\"t1\""));
		assertEquals(0, primary.removeSubscription("s1"));
		assertThrows(TextmlserverError.class, () -> primary.pingSecondary("s1"));

		db.AdminServices().InvalidateReplica();
		assertFalse(primary.getStatistics().contains("<DocumentBase"));
	}

	@Test
	public void SecondaryKeepsSubscriptionsAndTheirLogIds() throws Exception
	{
		IxiaSecondaryReplicationServices secondary = Secondary();
		assertEquals(0, secondary.RegisterSubscription("s1", "localhost:1,sub", "t1", "<Filter/>", ""));
		assertTrue(secondary.RegisterSubscription("s1", "other", "t2", "", "") < 0);
		Connect().AdminServices().RegisterSubscription("db", "s2", "t2", "<Filter/>");
		assertEquals(0, secondary.setMaintainActivityLog("s1", true));
		String statistics = secondary.GetStatistics();
		assertTrue(statistics, statistics.contains("<Subscription id=\"s1\" source=\"localhost:1,sub\" target=\"t1\""));
		assertTrue(statistics, statistics.contains("activityLog=\"true\" userCommandLogId=\"0\""));
		assertTrue(statistics, statistics.contains("<Subscription id=\"s2\""));
		assertTrue(secondary.GetPrimaryStatistics("s2").contains("<Subscription id=\"s2\" activityLog=\"false\"/>"));

		secondary.SetUserCommandLogStartId("s1", "17");
		assertEquals("17", secondary.GetUserCommandLogStartId("s1"));
		assertEquals(0, secondary.UnregisterSubscription("s1"));
		assertFalse(secondary.GetStatistics().contains("\"s1\""));
	}

	@Test
	public void RefusesReplicaOfMissingOrNonPrimaryBase() throws Exception
	{
		IxiaDocBaseServices db = NewDocBase("db");
		Error error = assertThrows(Error.class, () -> db.AdminServices().InvalidateReplica());
		assertEquals("Document base not a primary document base.", error.getCause().getMessage());
		PrimaryReplicationServicesImp primary = new PrimaryReplicationServicesImp();
		primary.setServer(ServerName(), false);
		assertEquals(-608, primary.invalidateReplica("DocumentBaseName=db"));
		TextmlserverError refused = assertThrows(TextmlserverError.class,
				() -> primary.createReplica("DocumentBaseName=none;BackupPath=x;ExecutionMode=Sync"));
		assertTrue(refused.getMessage(), refused.getMessage().contains("Create replica failed"));
		assertThrows(TextmlserverError.class, () -> primary.getCurrentUserLogId("none"));
	}

	@Test
	public void RefusesUnknownSubscription() throws Exception
	{
		SecondaryReplicationServicesImp secondary = new SecondaryReplicationServicesImp();
		secondary.setServer(ServerName(), false);
		assertTrue(secondary.UnregisterSubscription("none") < 0);
		TextmlserverError error = assertThrows(TextmlserverError.class, () -> secondary.SetUserCommandLogStartId("none", "1"));
		assertTrue(error.getMessage(), error.getMessage().contains("SetUserCommandLogStartId failed."));
		assertThrows(TextmlserverError.class, () -> secondary.GetPrimaryStatistics("none"));
		assertTrue(secondary.setMaintainActivityLog("none", true) < 0);
		assertThrows(TextmlserverError.class, () -> Primary().getSecondaryStatistics("none"));
	}

	@Test
	public void CallsLeaveNoOrbBehind() throws Exception
	{
		int orbs = OrbThreads();
		IxiaPrimaryReplicationServices primary = Primary();
		primary.getStatistics();
		primary.invalidateReplica("DocumentBaseName=none");
		Secondary().GetStatistics();
		AssertOrbsBackTo(orbs);
	}

	@Test
	public void RefusesCallsBeforeSetServer()
	{
		TextmlserverError error = assertThrows(TextmlserverError.class, () -> new PrimaryReplicationServicesImp().getStatistics());
		assertTrue(error.getMessage(), error.getMessage().startsWith("Please call setServer"));
		error = assertThrows(TextmlserverError.class, () -> new SecondaryReplicationServicesImp().GetStatistics());
		assertTrue(error.getMessage(), error.getMessage().startsWith("Please call setServer"));
	}
}
