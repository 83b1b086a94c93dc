package com.rentano.textmlservercorba;

import com.Ixiasoft.Textml4.LoginAttendant;
import com.Ixiasoft.Textml4.Server;

import org.omg.CORBA.ORB;

/**
 * Keeps the login attendant, server and ORB of one session together so they can be reused and shut
 * down as a unit.
 */
class TextmlCorbaCacheBean 
{
	private LoginAttendant m_la= null;
	private Server m_server = null;
	private ORB	m_orb	=null ;
	
	
	public TextmlCorbaCacheBean(LoginAttendant m_la,Server m_server,ORB m_orb) 
	{
		this.m_la = m_la;
		this.m_server = m_server;
		this.m_orb = m_orb;
	}


	/**
	 * @return Returns the m_la.
	 */
	public LoginAttendant getM_la(){
	
		return m_la;
	}


	/**
	 * @return Returns the m_orb.
	 */
	public ORB getM_orb(){
	
		return m_orb;
	}


	/**
	 * @return Returns the m_server.
	 */
	public Server getM_server(){
	
		return m_server;
	}
	
	public void logout()
	{
		// Logout goes out first because it needs the ORB. shutdown(true) waits for pending work
		// before destroy, which also runs when Logout fails.
		try {
		m_la.Logout(m_server);
		}
		finally {
		m_orb.shutdown(true);//shutdown wait for completion
	    //release the orb
		m_orb.destroy();
		m_orb = null ;
		}
	}

	
	
}
