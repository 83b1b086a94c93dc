package com.rentano.textmlserver;

import java.util.Map;

/**
 * Back-end settings given as name/value pairs.
 */
public interface ClientServicesInit
{
	void Init(Map<String, String> args) throws IllegalArgumentException;
}
