/*
 * Carries one server reply: the status code text, the message text and the member list.
 */
package org.pelmenex.android.teamGPS;

import java.util.Vector;

public class NetworkData {
	String retVal;
	String myMessage;
	Vector<MemberData> myMemberList;
}
