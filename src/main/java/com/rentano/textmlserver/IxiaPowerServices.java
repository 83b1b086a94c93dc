package com.rentano.textmlserver;

/**
 * Start and stop controls of a server.
 */
public interface IxiaPowerServices
{
	void Start();

	void Stop();

	void Pause();

	void Continue();

	long Status();

	void Release();
}
