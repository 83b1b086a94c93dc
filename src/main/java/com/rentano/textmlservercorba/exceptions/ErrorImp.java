/*
 * Builds a server error from a numeric code and message, or wraps another exception. For the
 * transaction-log codes -500 and -501 the constructor parses the message as XML, keeps the
 * serialized transactionlog element and its VERSION, and turns each event child into an EventData;
 * other codes keep the message, or a mapped text when it is empty. getMessage then either rebuilds
 * a transactionlog wrapper from the event list or prints the code in hex with the message. Static
 * helpers extract element text and check argument arrays.
 */
package com.rentano.textmlservercorba.exceptions;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ErrorImp extends com.rentano.textmlserver.TextmlserverError implements Serializable {

	private static Logger logger = Logger.getLogger(ErrorImp.class.toString());
	
	/**
	 * Starts empty; the transaction-log constructor replaces it with ParseEvents' result, and
	 * AddEvent appends to whichever list is current.
	 */
	private ArrayList<com.rentano.textmlserver.TextmlserverError.Event> m_events = new ArrayList<com.rentano.textmlserver.TextmlserverError.Event>(5);
	private int m_errorCode = 0;
	private String m_message = null;
	private String m_transactionLog = null;
	/**
	 * Written into getMessage's wrapper; overwritten only by a non-empty VERSION attribute on the
	 * parsed transactionlog element.
	 */
	private String m_version = "4.0";
	/**
	 * Set only by the (msg, Exception) constructor; when true, getMessage ignores code, message
	 * and events and returns the superclass message.
	 */
	private boolean m_isInnerException = false;
	
	public static final boolean ADD_XML_DECL=true;
	public static final int TransactionLogError=-500;
	public static final int TransactionLogWarning=-501;
	
	/**
	 * True for exactly two codes, -500 and -501; this choice decides whether the constructor
	 * parses the message as XML.
	 */
	public static boolean IsATransactionLog(int errorCode)
	{
		return ((errorCode == TransactionLogError) || (errorCode == TransactionLogWarning));
	}
	
	/**
	 * Used only when a non-log code arrives with an empty message; for example -104 gives "The
	 * Document Base is not available." and an unlisted code such as -42 gives "Unmapped error:
	 * -42".
	 */
	private final static String MapServerErrorMsg(int error) 
	{
		String m;
		
		switch(error) 
		{	
		case -303:
				m = "The MetaResultSpace has expired."; break;	
		case -123:
		case -121:	
			m="Operation refused. Document Base currently in read-only mode."; break;	
		case -122:
			m="Operation refused. Document Base currently in read-write mode."; break;	
		case -119:
			m="Collection does not exist."; break;	
		case -125:
		case -103:
		case -102:
		case -101:
		case -108:
			m="The server can't create the Document Base."; break;
		case -124:
		case -104:
		case -106:
		case -109: 
			m="The Document Base is not available."; break;
		case -105:
			m="A Document Base with this name already exists."; break;			
		case -126:
			m="The storage version is incompatible with this server."; break;			
		default:
			m="Unmapped error: " + error;
			break;
		}
		return m;
	}
	
	public ErrorImp()
	{
	}
	
	public ErrorImp(String msg, Exception e)
	{
		super(msg, e);
		this.m_isInnerException = true;
	}
	
	/** 
	   creates an ErrorImp containing the specified error code and error message.<br>
	   If mErrorCode is a Textml error, the message contains the Textml event list as XML data, and the transaction log will be filled.<br>
	  */ 
	public ErrorImp(int mErrorCode, String mErrorMsg) 
	{
		logger.warn("msg : " + mErrorMsg);
		logger.warn("error : " + mErrorCode);
		
		m_errorCode = mErrorCode;
		
		if (IsATransactionLog(m_errorCode)) {			
			String transactionlog;
			// The first five characters are compared case-insensitively, so "<?XML..." is kept as
			// is; any other text gets a UTF-16 declaration prepended before parsing.
			if ((mErrorMsg.length() > 6) && ((mErrorMsg.substring(0, 5).toLowerCase()).equals("<?xml")))
			{
				transactionlog = mErrorMsg;
			}
			else
			{
				transactionlog = "<?xml version='1.0' encoding='UTF-16'?>" + mErrorMsg;
			}
			
			// m_message keeps the possibly prefixed text even if parsing fails, so getMessage can
			// still print it.
			m_message = transactionlog;
			
			Document mDomDocument = null;
			DocumentBuilder db = null;
			try 
			{ 
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setValidating(false);
				// keep the parser from resolving external entities
				try
				{
					// A parser that rejects one of these features throws; the empty catch lets the
					// builder still be created with that feature at its default.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				}
				catch(Exception fe)
				{
				}
				db = factory.newDocumentBuilder();
			}
			catch(Exception e) 
			{ 
			}
			InputSource is = null;
			try 
			{
				is = new InputSource(new java.io.StringReader(m_message));
				// If builder creation failed, db is null and this call throws; the catch below
				// turns that, or any parse error, into a null document.
				mDomDocument = db.parse(is);
			} 
			catch(Exception e) 
			{
				mDomDocument=null;
			}
			if (mDomDocument!=null) 
			{
				// Fallback value: the whole text stays the transaction log when no transactionlog
				// root is found or serialization fails.
				m_transactionLog = m_message;
				// Starts at the document element and walks its siblings, which in a parsed
				// document are not elements, so only a root named transactionlog matches.
				for(Node child = mDomDocument.getDocumentElement(); child != null; child = child.getNextSibling())
				{
					if (child instanceof Element) 
					{
						Element elem = (Element)child;
						if (elem.getLocalName().compareTo("transactionlog") == 0)
						{
							String dataVersion = elem.getAttribute("VERSION");
							if (dataVersion.compareTo("")!=0) 
								m_version = dataVersion;
							try 
							{
								TransformerFactory tFactory = TransformerFactory.newInstance();
								javax.xml.transform.Transformer transformer = tFactory.newTransformer();
								// The element is serialized without a declaration, so
								// m_transactionLog holds just the transactionlog markup.
								transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
								transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
								StringWriter sw = new StringWriter();
								javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(elem);
								javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(sw);
								transformer.transform(source, result);
								m_transactionLog = sw.toString();
							} 
							catch(TransformerException tce) 
							{
							}							
							m_events = ParseEvents(elem, m_transactionLog);							
							// Stops at the first match; with no match, m_events stays empty and
							// getMessage falls back to the hex form using m_message.
							return;
						}
					}
				}
			}
		} else {
			// Non-log codes keep the message unparsed; only an empty string triggers the mapped
			// text, and a null message throws here.
			m_message = mErrorMsg;
			if (m_message.length() == 0) {
				m_message = MapServerErrorMsg(m_errorCode);
			}
		}
	}
	
    /**
     * Returns an XML string describing the Error and all its Events.
     */
     public String getMessage() {
		if (m_isInnerException)
		{
			return super.getMessage();
		}
		StringBuffer retval = new StringBuffer(1024); 
		// With events present, the result is a transactionlog element holding each event's string
		// form, so the code and m_message are not shown.
		if (m_events != null && m_events.size() != 0) {
			retval.append("<transactionlog VERSION='"+m_version+"' >");
			for(int i = 0; i<m_events.size(); i++)
				retval.append(m_events.get(i));
			retval.append("</transactionlog>");
		} else {
			// The default is stored, so later calls see it too.
			if (m_message == null)
				m_message = "Error message unavailable";
			
			// Example: code -119 with message " x " gives "HRESULT <0xffffff89> : x", since
			// negative codes print as 32-bit two's complement and the message is trimmed.
			retval.append("HRESULT <0x")
			.append(java.lang.Integer.toHexString(m_errorCode))
			.append("> : ").append(m_message.trim());
		}		
        return retval.toString();
     }
     
	/**
	 * Returns only the first child's value: text before a nested element is returned alone, a
	 * leading element child yields null, and an empty element yields null.
	 */
	public static String GetText(Element e)
	{
		Node child = e.getFirstChild();
		if (child != null) 
		{
			return child.getNodeValue();
		}
		return null;
	}
	

	
	/**
	 * The Enumeration of Events contained in the error.
	 * 
	 * @return The Enumeration of Events contained in the error.
	 */
	public Iterator<com.rentano.textmlserver.TextmlserverError.Event> GetEvents() {
		// The iterator runs over the live list, so AddEvent during iteration makes it fail on the
		// next step.
		return m_events.iterator();
	}
	
	/**
	 * EventData is an inner class, so events must be created through an ErrorImp instance.
	 */
	public void AddEvent(EventData event) {
		m_events.add(event);
	}
	

    /**
     * The error code associated to this error.
     * 
     * @return The error code associated to this error.
     */
    public int GetErrorCode() {
        return m_errorCode;
    }
    
    public void SetErrorCode(int aErrorCode) {
        m_errorCode = aErrorCode;
    }


    /**
     * The Transaction Log contained in the error.
     * 
     * @return The Transaction Log contained in the error.
     */
    public String GetTransactionLog() {
        return m_transactionLog;
    }
    
	/**
	 * Only direct children named event are converted; every event gets the same transaction-log
	 * string.
	 */
	private ArrayList<com.rentano.textmlserver.TextmlserverError.Event> ParseEvents(final Element parent, final String asDataXML) {		
		ArrayList<com.rentano.textmlserver.TextmlserverError.Event> events = new ArrayList<com.rentano.textmlserver.TextmlserverError.Event>(5);
		for(Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				if (child.getLocalName().compareTo("event") == 0) {
					events.add(new EventData((Element)child, asDataXML));
				}
			}
		}
		return events;
	}
	
	/**
	 * Serializes every child, text and elements alike, into one writer so nested markup survives;
	 * any transform failure falls back to GetText.
	 */
	private static String GetTextR(Element e) 
	{
		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			javax.xml.transform.Transformer transformer = tFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
			StringWriter sw = new StringWriter();
			Node child = e.getFirstChild();
			while(child != null) {
				javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(child);
				javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(sw);
				transformer.transform(source, result);
				child = child.getNextSibling();
				
			}
			return sw.toString();
		} catch(TransformerException tce) {
			return GetText(e);
		}							
	}
	
	/**
	 * Non-static inner class; its fields are inherited from the library Event type and filled only
	 * by the Element constructor.
	 */
	public class EventData extends com.rentano.textmlserver.TextmlserverError.Event implements Serializable {
    
    	public EventData() {
    		super();
    	}
    	
    	/**
    	 * TYPE and SEVERITY are parsed without a guard, so a missing attribute (returned as "") or
    	 * non-numeric value throws NumberFormatException out of this and the ErrorImp constructor.
    	 */
    	public EventData(final Element event, final String transactionLog)
    	{
    		super();
    		m_transactionLog = transactionLog;
    		
    		String attr;
    		
    		// all the types
    		m_type = Integer.parseInt(event.getAttribute("TYPE"));
    		m_severity = Integer.parseInt(event.getAttribute("SEVERITY"));
    		m_date = event.getAttribute("DATE");
    		m_time = event.getAttribute("TIME");
    		// INDEX is optional: absent leaves the inherited default, while an unparsable value
    		// gives -1.
    		attr = event.getAttribute("INDEX");
    		if (attr != null && attr.length()!=0)
    		{
    			try {
    				m_documentIndex=Integer.parseInt(attr, 10);
    			} catch(NumberFormatException nfe) {
    				m_documentIndex=-1;
    			}
    		}
    		// Reads the sub items    	
    		for(Node nodes = event.getFirstChild(); nodes != null; nodes = nodes.getNextSibling()) 
    		{
    			if (nodes instanceof Element) 
    			{
    				Element node = (Element)nodes;
    				String name = node.getLocalName();
    				if (name.compareTo("description")==0) 
    				{
    					m_description=GetText(node);
    				} 
    				else if (name.compareTo("docname")==0)
    				{
    					m_docName=GetText(node);
    				} 
    				else if (name.compareTo("position")==0) 
    				{
    					// Position uses GetTextR so any markup inside it is kept, unlike the other
    					// fields, which keep only the first text node.
    					m_position=GetTextR(node);
    				} 
    				else if (name.compareTo("elementname")==0)
    				{
    					m_elementName = GetText(node);
    				} 
    				else if (name.compareTo("indexname")==0)
    				{
    					m_indexName = GetText(node);
    				} 
    				else if (name.compareTo("unitname")==0) 
    				{
    					m_unitName = GetText(node);
    				} 
    				else if (name.compareTo("context")==0) 
    				{
    					m_context = GetText(node);
    				} 
    				else if (name.compareTo("collection")==0) 
    				{
    					m_collection = GetText(node);
    				} 
    				else if (name.compareTo("version")==0) 
    				{
    					m_version = GetText(node);
    				}
    				else if (name.compareTo("servername")==0) 
    				{
    					m_serverName = GetText(node);
    				} 
    				else if (name.compareTo("docbasename")==0) 
    				{
    					m_docbaseName = GetText(node);
    				} 
    			}
    		}
    	}
    }
	
    /**
     * Null passes only when acceptEmpty is true; an empty array always passes, and for {a, null}
     * named "ids" the message is "Invalid argument: ids[1] can't be null".
     */
    public static void ValidateArray(Object[] I_Array, String I_name, boolean I_acceptEmpty) {
        if (I_Array == null) { 
           if (!I_acceptEmpty)
           		throw new IllegalArgumentException("Invalid argument: " + I_name + " can't be null");
        } else {
            for(int i=0; i<I_Array.length; i++) 
            if (I_Array[i] == null)
                throw new IllegalArgumentException("Invalid argument: " + I_name + 
                "[" + i + "] can't be null");
        }
    }

    /**
     * Rejects a null array as well as null elements.
     */
    public static void ValidateArray(Object[] I_Array, String I_name) {
        ValidateArray(I_Array, I_name, false);
    }

    
	/**
	 * Case-sensitive prefix test, so leading whitespace or an XML declaration makes it false; a
	 * null argument throws.
	 */
	public static boolean documentDataIsTransactionLog(String aDocumentData) {
		return aDocumentData.startsWith("<transactionlog");
	}
}
