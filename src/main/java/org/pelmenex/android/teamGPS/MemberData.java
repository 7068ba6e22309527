/*
 * Holds one member's record as raw text parsed from the server's XML, plus a letter-marker index,
 * where -1 means none.
 */
package org.pelmenex.android.teamGPS;

public class MemberData {
	public String name;			/*Name*/
	public String longitude;	/*Longitude*/
	public String latitude;		/*Latitude*/
	public String accuracy;		/*Accuracy*/
	public String OS;			/*Operating System*/
	public String update; 		/*Update*/
	public int markerid;
	public MemberData() {
		name = "";
		longitude = "";
		latitude = "";
		accuracy = "";
		OS = "";
		update = "";
		markerid = -1;
	}
	public String toString() {
        return name;
   	}
}
