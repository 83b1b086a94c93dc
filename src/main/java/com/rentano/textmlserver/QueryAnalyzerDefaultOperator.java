package com.rentano.textmlserver;

/**
 * Default operator of a text query. The order is that of the server's enum.
 */
public enum QueryAnalyzerDefaultOperator
{
	QA_DEFAULT_OPERATOR,
	QA_AND_OPERATOR,
	QA_OR_OPERATOR
}
