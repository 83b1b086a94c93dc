package com.rentano.usage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentano.textmlserver.IxiaQueryAnalyzer;
import com.rentano.textmlserver.QueryAnalyzerDefaultOperator;

import org.junit.Test;

/** The query analyzer (job 11): text to the stand-in's query XML and back. */
public class QueryAnalyzerTest extends StandInTestBase
{
	private IxiaQueryAnalyzer Analyzer() throws Exception
	{
		return NewDocBase("base").SearchServices().GetQueryAnalyzer();
	}

	@Test
	public void TurnsWordsIntoQueryXmlAndBack() throws Exception
	{
		IxiaQueryAnalyzer qa = Analyzer();
		String and = qa.GetXMLQueryString(" alpha  b&c ", "descending");
		assertEquals("<query><word>alpha</word><word>b&amp;c</word></query>", and);
		assertEquals("<query OPERATOR=\"OR\"><word>alpha</word></query>",
				qa.GetXMLQueryString("alpha", "", QueryAnalyzerDefaultOperator.QA_OR_OPERATOR));
		assertEquals("<query OPERATOR=\"AND\"><word>alpha</word></query>",
				qa.GetXMLQueryString("alpha", "", QueryAnalyzerDefaultOperator.QA_AND_OPERATOR));
		assertEquals("alpha b&c", qa.GetQueryStringFromXML("<?xml version='1.0'?>" + and));
	}

	@Test
	public void UnreadableQueryFailsWithTheTextOfTheSortHolder() throws Exception
	{
		IxiaQueryAnalyzer qa = Analyzer();
		assertTrue(SearchTest.Refused(() -> qa.GetQueryStringFromXML("<query><word>a</query>")).contains("not well-formed XML"));
		assertTrue(SearchTest.Refused(() -> qa.GetXMLQueryString(" ", "")).contains("holds no words"));
		assertTrue(SearchTest.Refused(() -> qa.GetXMLQueryString("a", "sideways")).contains("neither ascending nor descending"));
	}
}
