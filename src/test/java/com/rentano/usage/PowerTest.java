package com.rentano.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.rentano.textmlserver.IxiaPowerServices;
import com.rentano.textmlserver.TextmlserverError;

import org.junit.Test;

/** Job 4: power control. */
public class PowerTest extends StandInTestBase
{
	@Test
	public void StartsStopsPausesAndContinues()
	{
		m_client.Login("", "admin", "secret");
		IxiaPowerServices power = m_client.GetPowerServices(ServerName(), false);
		assertEquals(4L, power.Status());
		power.Pause();
		assertEquals(7L, power.Status());
		power.Continue();
		power.Stop();
		assertEquals(1L, power.Status());
		power.Start();
		assertEquals(4L, power.Status());
	}

	@Test
	public void RefusesStepsThatMakeNoSense()
	{
		m_client.Login("", "admin", "secret");
		IxiaPowerServices power = m_client.GetPowerServices(ServerName(), false);
		AssertRefused(power, "Continue");
		power.Stop();
		AssertRefused(power, "Pause");
		assertEquals(1L, power.Status());
	}

	@Test
	public void RefusesPowerServicesBeforeLoginAndAfterLogout()
	{
		assertEquals("User must login before connecting", Refused(() -> m_client.GetPowerServices(ServerName(), false)));
		m_client.Login("", "admin", "secret");
		m_client.GetPowerServices(ServerName(), false);
		m_client.Logout();
		assertEquals("User must login before connecting", Refused(() -> m_client.GetPowerServices(ServerName(), false)));
	}

	private void AssertRefused(IxiaPowerServices power, String step)
	{
		try
		{
			if (step.equals("Continue"))
				power.Continue();
			else
				power.Pause();
			fail(step + " accepted");
		}
		catch (TextmlserverError e)
		{
			assertEquals("HRESULT <0xffffffff> : " + step, e.getMessage());
		}
	}
}
