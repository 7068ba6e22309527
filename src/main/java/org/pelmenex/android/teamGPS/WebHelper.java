/*
 * Fetches an XML document over HTTP and parses it with SAX into a NetworkData reply, serving as
 * its own content and error handler. Request resets the shared fields and then drives parsing.
 * startElement, characters and endElement fill myNetworkData while parsing runs, so one instance
 * must not run two requests at once. Entry elements become MemberData records, a State element
 * sets the status code, and Message text becomes the message.
 */
package org.pelmenex.android.teamGPS;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class WebHelper extends DefaultHandler {

	private static final String TAG = "WebHelper";
	
	NetworkData myNetworkData;
	String lastName;
	MemberData aMember;
	/**
	 * Next letter id to hand out; it is reset to 0 for each request, so ids run from 0 to 25 in
	 * document order.
	 */
	int markerID;
	
	/**
	 * Always returns a reply: retVal stays "1000" unless a State element is parsed, and on any
	 * exception whatever was collected so far is returned.
	 */
	public NetworkData Request(String uri) {
		Log.v(TAG, "WebHelper.Request uri:" + uri);
		myNetworkData = new NetworkData();
		myNetworkData.retVal = "1000";
		myNetworkData.myMessage = "";
		myNetworkData.myMemberList = new Vector<MemberData>();
		markerID = 0;
		HttpURLConnection httpConn = null;
		
		try {
	        /* Get a SAXParser from the SAXPArserFactory. */
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();

	        /* Get the XMLReader of the SAXParser we created. */
	        XMLReader xr = sp.getXMLReader();
	        /* Do not resolve external entities from the server response. */
	        xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        /* Create a new ContentHandler and apply it to the XML-Reader*/
	        xr.setContentHandler(this);
	        xr.setErrorHandler(this);

	        URL url = new URL(uri);
			httpConn = (HttpURLConnection)url.openConnection();
			httpConn.setRequestProperty("User-Agent", "Android");
			// Limits the connect step to 20000 ms.
			httpConn.setConnectTimeout(20000);
			httpConn.connect();
			
			// A status other than 200 skips parsing and returns the defaults.
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// retrieve the response from server
				InputStream in = httpConn.getInputStream();
		
				 /* Parse the xml-data from our URL. */
		        InputSource xrInput = new InputSource(in);
		        xr.parse(xrInput);
			}
	        /* Parsing has finished. */
		}
		catch (Exception e) {
			Log.v(TAG, "WebHelper.Request error:" + e.toString());
			return myNetworkData;
		}
		finally {
			// Closes the response and frees its socket, whatever the outcome.
			if (httpConn != null)
				httpConn.disconnect();
		}
		Log.v(TAG, "WebHelper.Request OK");
		return myNetworkData;
	}
	
	public void startElement(String uri, String localName, String name,
            Attributes attributes) throws SAXException
    {
		lastName = localName;
		// A new Entry starts a fresh record; the previous one was already stored at its end tag.
		if (localName.equals("Entry")){
			aMember = new MemberData(); 
		}
		else if (localName.equals("State")){
			// Takes the first attribute of State, whatever its name, as the status code.
			myNetworkData.retVal = attributes.getValue(0);
		}
    }
	
	/**
	 * Text is appended rather than assigned because SAX may split one element's text across
	 * several calls; lastName picks the field.
	 */
	public void characters(char ch[], int start, int length)
    {	
       if (lastName.equals("Usr")) {
    	   aMember.name = aMember.name + String.copyValueOf(ch, start, length);
       }
       else if (lastName.equals("Lon")) {
    	   aMember.longitude = aMember.longitude + String.copyValueOf(ch, start, length);
       }
       else if (lastName.equals("Lat")) {
    	   aMember.latitude = aMember.latitude + String.copyValueOf(ch, start, length);
       }
       else if (lastName.equals("Acc")) {
    	   aMember.accuracy = aMember.accuracy + String.copyValueOf(ch, start, length);
       }
       else if (lastName.equals("OS")) {
    	   aMember.OS = aMember.OS + String.copyValueOf(ch, start, length);
       }
       else if (lastName.equals("Ut")) {
    	   aMember.update = aMember.update + String.copyValueOf(ch, start, length);
       }
       else if (lastName.equals("Message")) {
    	   myNetworkData.myMessage = myNetworkData.myMessage + String.copyValueOf(ch, start, length);
       }
    }
	
	public void endElement(String uri, String localName, String qName)
    {
		// When an Entry ends, a member with a nonzero latitude or longitude gets the next id while
		// fewer than 26 have been given; any other member gets -1. For example, the third located
		// member gets 2. Coordinates that fail to parse throw NumberFormatException, which ends
		// parsing, and Request then returns the partial result.
		if (localName.equals("Entry")){
			if (aMember != null) {
				if ((Double.parseDouble(aMember.latitude) != 0 || Double.parseDouble(aMember.longitude) != 0)
						&& markerID < 26) {
					aMember.markerid = markerID;
					markerID++;
				}
				else
					aMember.markerid = -1;
				myNetworkData.myMemberList.add(aMember);
			}
		}
		else {
			// Clearing lastName stops whitespace between elements from being appended to the field
			// that just closed.
			lastName = "";
		}
    }
}
