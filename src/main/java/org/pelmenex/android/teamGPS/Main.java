/*
 * Runs a team location-sharing screen: it builds five tabs (sign-in, roster, map, chat, about),
 * tracks the device position and regularly exchanges it with a web service for the team roster and
 * chat messages. Every request follows one path: a button, lifecycle call or RefreshHandler tick
 * creates a NetworkThread, which sets isNetworkBusy, performs the request off the UI thread and
 * posts the result to handler. On the main thread, handler dispatches on the command and result
 * code and updates tempMemberData, the list adapter, the map markers and the chat box.
 * BuildUrlHeader must succeed before any request, because every URL is built from urlHeader plus
 * urlLocation or message parameters. onResume starts location updates and the refresh loop;
 * onPause either switches to a slower background loop or stops it.
 */
package org.pelmenex.android.teamGPS;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class Main extends TabActivity {
    /**
     * Static handle to the running activity, assigned only as the last step of onCreate, so it
     * stays null while onCreate is still running.
     */
    public static Main me = null;
    /**
     * Latest fix, written by GWLocationListener and read by the roster adapter, BuildUrlHeader and
     * UpdateTeam; null until a first fix or last-known location arrives.
     */
    public static Location curLocation = null;
    
    EditText rcvTextBox = null;
    /**
     * Set only when the server reports sign-in or team creation with code 0, and cleared on
     * sign-out; gates the periodic update and message sending.
     */
    boolean isSignedIn;
    /**
     * Set in the NetworkThread constructor on the calling thread and cleared when handler receives
     * any result, so at most one periodic update or sign-in is started while a request is
     * outstanding.
     */
    boolean isNetworkBusy;
    /**
     * Backing list for the roster adapter and the map markers; each successful team refresh
     * replaces it with the server's list rather than merging.
     */
    Vector<MemberData> tempMemberData;
    String tempMessage;
    /**
     * Local echo of an outgoing message, appended to the chat box only after the server confirms
     * delivery.
     */
    String tempSendMsg;
    MediaPlayer mpNewMsg;
    MediaPlayer mpSendMsg;
    /**
     * Partial wake lock that keeps the CPU running; in background mode it is left held after
     * onPause so the refresh loop continues.
     */
    protected PowerManager.WakeLock mWakeLock;
    /**
     * Screen-dim wake lock held only while the activity is in the foreground.
     */
    protected PowerManager.WakeLock mDimWakeLock;
    protected Button btnLogin;
    protected Button btnSend;
    protected Button btnClear;
   	protected Button btnToAll;
   	/**
   	 * Member chosen in the roster; the action dialog reads it after the click returns.
   	 */
   	private MemberData selMember;
    
    ListView teamList;
    /**
     * Query string with the key, team, password and user; built by BuildUrlHeader and reused by
     * every request.
     */
    String urlHeader;
    /**
     * Position parameters appended to status updates; rebuilt by BuildUrlHeader and on every
     * location fix.
     */
    String urlLocation;
    /**
     * Empty means the message goes to all members; otherwise it holds one member's name.
     */
    String msgRecipiant = "";
    LocationManager locationMgr;
    LocationListener locationListener;
    
    private RefreshHandler mRefreshHandler = new RefreshHandler();
    /**
     * Value of GpsUpdateCount when background GPS was last switched on, so the listener can count
     * fixes received since then.
     */
    static long lastGpsUpdateCount;
    static long GpsUpdateCount = 0;
    /**
     * True after onPause with the background toggle on; switches UpdateTeam to the 60-second cycle
     * with GPS duty cycling.
     */
    boolean isBackgroundMode;
    /**
     * While false, UpdateTeam does nothing and schedules no further tick, which ends the refresh
     * loop.
     */
    boolean isInstanceActive;
    boolean isGPSActive;
    /**
     * Number of 60-second background ticks between GPS activations; the listener sets it to 3, 5
     * or 10 from the current speed.
     */
    static int backgndGpsInterval = 10;
    int backgroundModeCount;
    /**
     * Consecutive failed status updates; ten in a row in the foreground cause a sign-out.
     */
    long errCount;
    boolean isRegistered = false;
    
    /**
     * Adapts tempMemberData to the roster rows, showing each member's marker letter, name, update
     * time, distance from curLocation and device-type icon.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Bitmap iconIphone;
        private Bitmap iconGphone;
        private Bitmap iconTarget;
        private Bitmap iconPC;
        private Bitmap iconUnknown;

        /**
         * Decodes all row icons once here so that getView only binds the cached bitmaps.
         */
        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);

            // Icons bound to the rows.
            iconIphone = BitmapFactory.decodeResource(context.getResources(), R.drawable.iphone);
            iconGphone = BitmapFactory.decodeResource(context.getResources(), R.drawable.gphone);
            iconPC = BitmapFactory.decodeResource(context.getResources(), R.drawable.pc);
            iconTarget = BitmapFactory.decodeResource(context.getResources(), R.drawable.target);
            iconUnknown = BitmapFactory.decodeResource(context.getResources(), R.drawable.question);
        }

        /**
         * The number of items in the list is the number of team members.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            // Reads the current list on each call, so replacing tempMemberData followed by
            // notifyDataSetChanged is enough to show the new roster.
            return tempMemberData.size();
        }

        /**
         * Returns the index as the item.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.listItemName);
                holder.distance = (TextView) convertView.findViewById(R.id.listItemDistance);
                holder.icon = (ImageView) convertView.findViewById(R.id.listItemIcon);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // The marker letter is derived from markerid: 0 gives "A: " and 2 gives "C: ". Members
            // with a negative markerid get no letter.
            String dispName = "";
            if (tempMemberData.elementAt(position).markerid >= 0)
            	dispName += String.valueOf((char)(tempMemberData.elementAt(position).markerid+'A')) + ": ";
            // The server timestamp is parsed as UTC and then reformatted in the device's time zone
            // by switching the same formatter's zone.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Fallback text if parsing fails: the raw server string marked as UTC.
            String dts = tempMemberData.elementAt(position).update + "(UTC)";
            holder.text.setTextColor(Color.WHITE);
            try {
            	// On a parse failure the row keeps the raw timestamp and white text.
            	Date dt = df.parse(tempMemberData.elementAt(position).update);
            	df.setTimeZone(TimeZone.getDefault());
            	dts = df.format(dt);
            	// Entries whose last update is more than 300000 ms (five minutes) old are drawn in
            	// a different text colour.
            	if ((System.currentTimeMillis() - dt.getTime()) > 300000)
            		holder.text.setTextColor(Integer.MAX_VALUE);
            } catch (ParseException e) {
            	e.printStackTrace();
            }
            
            
            // Integer.parseInt throws NumberFormatException for a non-integer accuracy string. A
            // value of 0 omits the parenthesised accuracy after the name.
            if (Integer.parseInt(tempMemberData.elementAt(position).accuracy) != 0)
            	dispName += tempMemberData.elementAt(position).name + "(" + tempMemberData.elementAt(position).accuracy + ")" + "\nLast update: " + dts;
            else
            	dispName += tempMemberData.elementAt(position).name + "\nLast update: " + dts;
            
            holder.text.setText(dispName);
            // Distance is shown only when this device has a fix; otherwise it shows "-.-".
            if (curLocation != null) {
	            double lng = Double.parseDouble(tempMemberData.elementAt(position).longitude);
	            double lat = Double.parseDouble(tempMemberData.elementAt(position).latitude);
	            // Coordinates of exactly 0,0 mean the member has not reported a position, so "-.-"
	            // is shown instead of a distance.
	            if (lng == 0.0 && lat == 0.0) {
	            	holder.distance.setText("-.-");
	            } else {
		            Location memberLoc = new Location("TeamGPS");
		            memberLoc.setLatitude(lat);
		            memberLoc.setLongitude(lng);
		            // distanceTo returns metres. For example, 3200 m displays as "3.2" with the
		            // unit toggle checked and as "2.0" with it unchecked.
		            double dist = curLocation.distanceTo(memberLoc);
		            if (((ToggleButton)findViewById(R.id.MileKMToggleBtn)).isChecked())
		            	holder.distance.setText(String.format("%.1f", dist/1000.0));
		            else
		            	holder.distance.setText(String.format("%.1f", dist/1600.0));
	            }
            } else {
            	holder.distance.setText("-.-");
            }
            // The OS code selects the icon: 1 iPhone, 2 PC, 3 gphone, 4 target; any other number
            // gets the question-mark icon.
            switch (Integer.parseInt(tempMemberData.elementAt(position).OS)) {
                case 1:
                	holder.icon.setImageBitmap(iconIphone);
                	break;
                case 2:
                	holder.icon.setImageBitmap(iconPC);
                	break;
                case 3:
                	holder.icon.setImageBitmap(iconGphone);
                	break;
                case 4:
                	holder.icon.setImageBitmap(iconTarget);
                	break;
                default:
                	holder.icon.setImageBitmap(iconUnknown);    
                	break;
            }
            

            return convertView;
        }

        class ViewHolder {
            TextView text;
            TextView distance;
            ImageView icon;
        }
    }
    
    // Runs UpdateTeam once the time given to sleep has passed.
    class RefreshHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each tick runs one update cycle, and UpdateTeam schedules the next tick itself.
            UpdateTeam();
        }

        public void sleep(long delayMillis) {
            // Removing any pending tick first keeps at most one scheduled refresh, so repeated
            // calls restart the delay instead of stacking ticks.
            removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }
    
    /**
     * Rotates the low 8 bits of value right by one bit, count times. For example, 0x01 with count
     * 1 gives 0x80, and 0x03 with count 1 gives 0x81.
     */
    private int shift(int value, int count)
    {
    	int retval = value;
    	for (int i=0; i<count; i++) {
    		retval = ((retval << 7) | (retval >> 1)) & 0xFF;
    	}
    	return retval;
    }
    
    /**
     * Checks the RegCode field against the device ID and returns true only if the decoded code is
     * valid and its expiry date is after today.
     */
    private boolean CheckRegistration()
    {
    	// Registration pre-key
    	final int[] prekey = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    	
    	// A blank or non-numeric code leaves regcode at 0 and is decoded like any other value.
    	long regcode = 0;
    	try {
    		regcode = Long.parseLong(((EditText)(findViewById(R.id.RegCode))).getText().toString());
    	} catch(NumberFormatException e) {
    		e.printStackTrace();
    	}
    	// The device ID is read as two-digit decimal groups, so it needs at least 14 characters
    	// for the substrings below.
    	String myIMEI = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId();
    	int[] code = new int[7];
    	int[] key = new int[6];
    	int[] data = new int[6];
    	// code[0] holds the first two-digit group, which must match decoded byte 4. code[1..6]
    	// hold the next six groups, with 100 added to the odd-indexed ones.
    	code[0] = Integer.parseInt(myIMEI.substring(0, 2));
    	for (int i=1; i<7; i++) {
    		// For example, i=1 takes characters 2-3 and adds 100, while i=2 takes characters 4-5
    		// unchanged.
    		code[i] = (i%2)*100 +Integer.parseInt(myIMEI.substring(i*2, i*2+2));
    		key[i-1] = code[i] ^ prekey[i-1];
    		// The low six bytes of regcode are unpacked with the most significant byte first:
    		// 0x010203040506 gives data = {1,2,3,4,5,6}.
    		data[6-i] = (int)(regcode & 0xFF);
    		regcode = regcode >> 8;
    	}
    	int checksum = 0;
    	for (int i=0; i<6; i++) {
    		// Adding 0x100 before subtracting the mirrored key byte key[5-i] keeps the value
    		// non-negative, so the mask gives a proper byte-wise subtraction modulo 256.
    		data[i] += 0x100;
    		data[i] -= key[5-i];
    		data[i] &= 0xFF;
    		data[i] ^= key[i];
    		checksum += data[i];
    		// After bytes 0, 2 and 4, every key byte is rotated by (j*j+i*j+1)%8 bits; for i=0 the
    		// shifts for j=0..3 are 1, 2, 5 and 2.
    		if ((i % 2) == 0) {
    			for (int j=0; j<6; j++) {
    				key[j] = shift(key[j],(j*j+i*j+1)%8);
    			}
    		}
    	}
    	// The decoded bytes must sum to a multiple of 256, and byte 4 must equal the first ID
    	// group.
    	if (((checksum&0xFF) == 0) && (data[4] == code[0]))
    	{
    		Calendar today = new GregorianCalendar();
    		int yy = today.get(Calendar.YEAR);
    		int mm = today.get(Calendar.MONTH)+1;
    		int dd = today.get(Calendar.DAY_OF_MONTH);
    		// Bytes 0 to 3 give the expiry date: {20,30,6,15} means 2030-06-15. The comparison is
    		// strict, so on the expiry day itself the check already returns false.
    		int ly = data[0]*100+data[1];
    		int lm = data[2];
    		int ld = data[3];
    		if (ly > yy || (ly == yy && lm > mm) || (ly == yy && lm == mm && ld > dd))
    			return true;
    	}
    	return false;
    }
    
    /**
     * Runs one refresh cycle and reschedules itself through mRefreshHandler: every 20 s in the
     * foreground and every 60 s in background mode. It stops once isInstanceActive is false.
     */
    public void UpdateTeam() {
    	if (isInstanceActive) {
    		if (isBackgroundMode) {
    			if (isSignedIn && (!isNetworkBusy)) {
	           		// Command 4 sends this device's position and returns the roster and any new
	           		// messages; it is skipped while another request is outstanding.
	           		NetworkThread newThread = new NetworkThread(urlHeader+urlLocation, 4);
	    	    	newThread.start();
    			}
    			if (MapTab.me != null) {
	    			if (curLocation != null)
	    				MapTab.me.updateMyMarker(curLocation.getLatitude(),curLocation.getLongitude());
	    			else
	    				MapTab.me.setCenter();
	    		}
    			
    			// In background mode GPS is off between bursts. After backgndGpsInterval ticks,
    			// for example 5 ticks at a speed between 10 and 20 m/s (about 5 minutes), location
    			// updates are requested again; the listener turns them off after five fixes.
    			if (!isGPSActive) {
    				backgroundModeCount++;
    				if (backgroundModeCount >= backgndGpsInterval) {
    				    // Recording the current fix count lets the listener count fixes from this
    				    // activation only.
    				    lastGpsUpdateCount = GpsUpdateCount;
    					// GPS is used only when it is enabled in system settings; otherwise the
    					// network provider is used.
    					String myLocProvider = (getGPSStatus())?LocationManager.GPS_PROVIDER:LocationManager.NETWORK_PROVIDER;    			    
    					locationMgr.requestLocationUpdates(myLocProvider, 0, 0, locationListener);
    					isGPSActive = true;
    					backgroundModeCount = 0;
    				}
    			}
	  	    	mRefreshHandler.sleep(60000); // 60sec
    		} else {
		    	if (isSignedIn && (!isNetworkBusy)) {
		    		NetworkThread newThread = new NetworkThread(urlHeader+urlLocation, 4);
		    		newThread.start();
		    	}
		  	  	if (MapTab.me != null) {
		  	  		if (curLocation != null)
		  	  			MapTab.me.updateMyMarker(curLocation.getLatitude(),curLocation.getLongitude());
		  	  		else
		  	  			MapTab.me.setCenter();
		  	  	}
		  	  	mRefreshHandler.sleep(20000); // 20 sec
    		}
	   	}
    }
    
    /**
     * Returns true if the system's allowed-provider list contains GPS; a missing setting counts as
     * an empty list, so the result is false.
     */
    private boolean getGPSStatus() {
    	String allowedLocationProviders = Settings.System.getString(getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED);
    	if(allowedLocationProviders == null)
    		allowedLocationProviders = "";
        return allowedLocationProviders.contains(LocationManager.GPS_PROVIDER);
    } 
    
    private boolean getNetworkLocationStatus() {
    	String allowedLocationProviders = Settings.System.getString(getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED);
    	if(allowedLocationProviders == null)
    		allowedLocationProviders = "";
        return allowedLocationProviders.contains(LocationManager.NETWORK_PROVIDER);	 	
    }
    
    /**
     * With the background toggle on and the activity not finishing, the partial wake lock stays
     * held and the loop continues in background mode. Otherwise isInstanceActive is cleared so the
     * next tick does nothing.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	// Release the Wake Lock
    	mDimWakeLock.release();
    	if (((ToggleButton)findViewById(R.id.BackgndToggleBtn)).isChecked() && (!this.isFinishing())) {
    		isBackgroundMode = true;
    		backgroundModeCount = 0;
    	} else {
	    	mWakeLock.release();
	    	isInstanceActive = false;
    	}
    	// Location updates stop in both cases; background mode requests them again on its own
    	// schedule.
    	if (isGPSActive) {
    		locationMgr.removeUpdates(locationListener);
    		isGPSActive = false;
    	}
    	// Saving here keeps the fields, chat text and sign-in flag for the next onCreate, which
    	// restores them.
    	SaveStates();
    }
    
    @Override
    protected void onResume() {
    	// Both wake locks are non-reference-counted, so acquiring them again after a background
    	// onPause does not stack, and one release frees each lock.
    	super.onResume();
    	// Acquire the Wake Lock
        mWakeLock.acquire();
        mDimWakeLock.acquire();
        isInstanceActive = true;
        isBackgroundMode = false;
		String myLocProvider = (getGPSStatus())?LocationManager.GPS_PROVIDER:LocationManager.NETWORK_PROVIDER;    			    
        locationMgr.requestLocationUpdates(myLocProvider, 0, 0, locationListener);
        isGPSActive = true;
        // Starts the foreground cycle at once, which sends an update and schedules the next tick
        // 20 s later.
        UpdateTeam();
    }
    
    @Override
    public void onDestroy() {
    	// Clearing isInstanceActive makes any tick still queued in mRefreshHandler do nothing.
    	mWakeLock.release();
    	mDimWakeLock.release();
    	isInstanceActive = false;
    	if (isGPSActive) {
    		locationMgr.removeUpdates(locationListener);
    		isGPSActive = false;
    	}
    	super.onDestroy();
    }
    
    /**
     * Rebuilds the map markers from tempMemberData. Only members with a non-negative markerid get
     * a marker, matching the lettered roster rows.
     */
    public void ReloadMemberMarkers()
    {
    	if (MapTab.me != null && tempMemberData != null) {
    		MapTab.me.clearMarker();
    		for (int i=0; i<tempMemberData.size(); i++) 
        	{
    			if (tempMemberData.elementAt(i).markerid >= 0)
    				MapTab.me.addMarker(Double.parseDouble(tempMemberData.elementAt(i).latitude), Double.parseDouble(tempMemberData.elementAt(i).longitude), tempMemberData.elementAt(i).markerid, tempMemberData.elementAt(i).name);
        	}
    	}
    }
    
    /**
     * The sign-in controls stay disabled until handler receives the sign-in result. If the fields
     * are incomplete, BuildUrlHeader shows an alert and no request is sent.
     */
    public void DoSignIn() {
    	if (BuildUrlHeader()) {
    		DisableSignIn();
	    	NetworkThread loginThread = new NetworkThread(urlHeader, 0);
	    	loginThread.start();
    	}
    }
    
    /**
     * Does nothing for an empty message. Otherwise it locks the send controls and shows progress
     * until handler receives the command 6 result, which re-enables them.
     */
    public void DoSend() {
    	// Checking Message Content
    	if (((EditText) findViewById(R.id.SendToText)).getText().length() != 0) {
    		// Signed In
    		if (isSignedIn == false) {
    			new AlertDialog.Builder(Main.this)
    	    	.setMessage("Please sign in before sending message.")
    	    	.setNegativeButton("OK", null)
    	   		.show();
    		} else {
    			((EditText) findViewById(R.id.SendToText)).setEnabled(false);
    			((Button) findViewById(R.id.SendBtn)).setEnabled(false);
    			((ProgressBar) findViewById(R.id.SendProgress)).setVisibility(ProgressBar.VISIBLE);
    			// Prepares the local echo line with the sender's name and the recipient, or "to
    			// all"; it is shown only once the server confirms.
    			if (msgRecipiant.length() != 0)
    				tempSendMsg = ((EditText) findViewById(R.id.iUserName)).getText().toString() + " (to "+msgRecipiant+"): " + ((EditText) findViewById(R.id.SendToText)).getText().toString() + "\n";
    			else
    				tempSendMsg = ((EditText) findViewById(R.id.iUserName)).getText().toString() + " (to all): " + ((EditText) findViewById(R.id.SendToText)).getText().toString() + "\n";
    			
		    	// An empty To value addresses all members, matching the empty msgRecipiant.
		    	String urlMsg = "&To="+URLEncoder.encode(msgRecipiant)+
									"&Msg="+URLEncoder.encode(((EditText) findViewById(R.id.SendToText)).getText().toString());
		    	NetworkThread newThread = new NetworkThread(urlHeader+urlMsg, 6);
		    	newThread.start();
    		}
    	}
    }
    
    public void DisableSignIn() {
    	((EditText)findViewById(R.id.iTeamID)).setEnabled(false);
	    ((EditText)findViewById(R.id.iTeamPassword)).setEnabled(false);
	    ((EditText)findViewById(R.id.iUserName)).setEnabled(false);
	    ((Button)findViewById(R.id.LoginBtn)).setEnabled(false);
    }
    
    public void EnableSignIn() {
    	((Button)findViewById(R.id.LoginBtn)).setText("Sign In");
    	((EditText)findViewById(R.id.iTeamID)).setEnabled(true);
	    ((EditText)findViewById(R.id.iTeamPassword)).setEnabled(true);
	    ((EditText)findViewById(R.id.iUserName)).setEnabled(true);
	    ((Button)findViewById(R.id.LoginBtn)).setEnabled(true);
    }
    
    public void EnableSignOut() {
    	((Button)findViewById(R.id.LoginBtn)).setText("Sign Out");
    	((EditText)findViewById(R.id.iTeamID)).setEnabled(false);
	    ((EditText)findViewById(R.id.iTeamPassword)).setEnabled(false);
	    ((EditText)findViewById(R.id.iUserName)).setEnabled(false);
	    ((Button)findViewById(R.id.LoginBtn)).setEnabled(true);
    }
    
    /**
     * Fills urlHeader and urlLocation from the trimmed sign-in fields and returns true. If any
     * field is empty it shows an alert, leaves both strings unchanged and returns false.
     */
    public boolean BuildUrlHeader() {
    	String teamID = ((EditText)findViewById(R.id.iTeamID)).getText().toString();
	    String teamPass = ((EditText)findViewById(R.id.iTeamPassword)).getText().toString();
	    String userName = ((EditText)findViewById(R.id.iUserName)).getText().toString();
	    teamID = teamID.trim();
	    teamPass = teamPass.trim();
	    userName = userName.trim();
	    
	    if (teamID.length() != 0 && teamPass.length() != 0 && userName.length() != 0)
	    {
	    	// Each hash XORs its seed with the low and high byte of every character.
	    	char teamHash = 13;
	    	for (int i=0; i<teamID.length(); i++) {
	    		char x = teamID.charAt(i);
	    		teamHash ^= (x & 0x0ff);
	    		teamHash ^= (x >> 8);
	    	}
	    	char passHash = '{';
	    	for (int i=0; i<teamPass.length(); i++) {
	    		char x = teamPass.charAt(i);
	    		passHash ^= (x & 0x0ff);
	    		passHash ^= (x >> 8);
	    	}
	    	char nameHash = 'c';
	    	for (int i=0; i<userName.length(); i++) {
	    		char x = userName.charAt(i);
	    		nameHash ^= (x & 0x0ff);
	    		nameHash ^= (x >> 8);
	    	}
	    	// XOR of byte values never exceeds 255, so these reductions leave the hashes
	    	// unchanged.
	    	teamHash = (char)(teamHash % 256);
	    	passHash = (char)(passHash % 256);
	    	nameHash = (char)(nameHash % 256);
	    	int key = teamHash;
	    	// Example: team "A" gives 13^0x41 = 76, user "b" gives 99^98 = 1 and password "z"
	    	// gives 123^122 = 1, so key = 76*1 + 1 = 77.
	    	key = key * nameHash + passHash;
	    	
	    	urlHeader = "Key="+String.valueOf(key)+
						"&SessionName="+URLEncoder.encode(teamID)+
						"&Password="+URLEncoder.encode(teamPass)+
						"&Usr="+URLEncoder.encode(userName);
	    	// Without a fix, zero coordinates are sent; the roster treats 0,0 as having no
	    	// position.
	    	if (curLocation == null) {
		    	urlLocation = "&Lon="+"0"+
    	 					  "&Lat="+"0"+
    	 					  "&Acc="+"0"+
    	 					  "&OS="+"3";
	    	} else {
		    	urlLocation = "&Lon="+URLEncoder.encode(Double.toString(curLocation.getLongitude()))+
		    		 		  "&Lat="+URLEncoder.encode(Double.toString(curLocation.getLatitude()))+
		    		 		  "&Acc="+URLEncoder.encode(Double.toString(curLocation.getAccuracy()))+
		    		 		  "&OS="+"3";
	    	}
	    	
	       	return true;
	    } else {
	    	new AlertDialog.Builder(Main.this)
	    	.setMessage("Empty fields are not allowed.")
	    	.setNegativeButton("OK", null)
	   		.show();
	    }
	    return false;
    }
    
    /**
     * Handles each fix: updates the readouts, rebuilds urlLocation, moves this device's map marker
     * and, in background mode, ends the GPS burst after five fixes.
     */
    private class GWLocationListener implements LocationListener {
		public GWLocationListener()	{
		}
		
		public void onLocationChanged(Location loc) {		
			if (loc != null) {
				// Stored in the shared static so the roster distances and the next URL use this
				// fix.
				curLocation = loc;
				TextView dispText = (TextView)findViewById(R.id.dispLongi);
				String disp = String.format("%.7f", loc.getLongitude());
				dispText.setText(disp);
				dispText = (TextView)findViewById(R.id.dispLati);
				disp = String.format("%.7f", loc.getLatitude());
				dispText.setText(disp);	
				dispText = (TextView)findViewById(R.id.dispAlti);
				disp = Double.toString(loc.getAltitude());
				dispText.setText(disp);	
				dispText = (TextView)findViewById(R.id.dispAcc);
				disp = Double.toString(loc.getAccuracy());
				dispText.setText(disp);
				// getSpeed is in metres per second, so 3600/1000 gives km/h; for example, 10 m/s
				// shows as 36.00KM/h.
				double speed = loc.getSpeed();
				dispText = (TextView)findViewById(R.id.dispSpeed);
				if (((ToggleButton)findViewById(R.id.MileKMToggleBtn)).isChecked())
					disp = String.format("%.2fKM/h", 3600.0*speed/1000.0);
				else
					disp = String.format("%.2fmph", 3600.0*speed/1600.0);
				// Faster movement shortens the background GPS interval: above 20 m/s (72 km/h)
				// every 3 ticks, above 10 m/s every 5 ticks, otherwise every 10.
				if (speed > 20.0)
		    		backgndGpsInterval = 3;
				else if (speed > 10.0)
					backgndGpsInterval = 5;
				else
					backgndGpsInterval = 10;
				dispText.setText(disp);
				dispText = (TextView)findViewById(R.id.dispHeading);
				double bearing = loc.getBearing();
				// Bearing is mapped to eight 45-degree sectors centred on each compass point: 100°
				// gives "E" and 350° wraps back to "N".
				if (bearing < 22.5)
					disp="N";
				else if (bearing < 67.5)
					disp="NE";
				else if (bearing < 112.5)
					disp="E";
				else if (bearing < 157.5)
					disp="SE";
				else if (bearing < 202.5)
					disp="S";
				else if (bearing < 247.5)
					disp="SW";
				else if (bearing < 292.5)
					disp="W";
				else if (bearing < 337.5)
					disp="NW";
				else
					disp="N";
	
				dispText.setText(disp);
				// The next status update sends this fix without rebuilding urlHeader.
				urlLocation = "&Lon="+URLEncoder.encode(Double.toString(loc.getLongitude()))+
	         					  "&Lat="+URLEncoder.encode(Double.toString(loc.getLatitude()))+
	         					  "&Acc="+URLEncoder.encode(Double.toString(loc.getAccuracy()))+
	         					  "&OS="+"3";
				if (MapTab.me != null)
				{
					MapTab.me.updateMyMarker(loc.getLatitude(), loc.getLongitude());
				}
				GpsUpdateCount++;
				// After five fixes since this burst started, background mode turns location
				// updates off until UpdateTeam's next activation.
				if (isBackgroundMode && ((GpsUpdateCount - lastGpsUpdateCount) >= 5)) {
					locationMgr.removeUpdates(locationListener);
		    		isGPSActive = false;
				}
			}
		}
	
		public void onProviderDisabled(String provider) {
		}
	
		public void onProviderEnabled(String provider) {
		}
		
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};
	
    /**
     * Performs one web service call off the UI thread and returns the result to handler. cmd
     * selects the endpoint: 0 sign in, 1 sign out, 2 create team, 3 team info, 4 status update
     * with roster, 5 update own info, 6 send message.
     */
    protected class NetworkThread extends Thread {
    	final String req[] = {"https://api.teamservice.example:443/teamGPS/TeamService.asmx/SignIn?",
							  "https://api.teamservice.example:443/teamGPS/TeamService.asmx/SignOut?",
    						  "https://api.teamservice.example:443/teamGPS/TeamService.asmx/CreateTeamSession?",
    						  "https://api.teamservice.example:443/teamGPS/TeamService.asmx/GetTeamInfo?",
    						  "https://api.teamservice.example:443/teamGPS/TeamService.asmx/SuperCommand?",
    						  "https://api.teamservice.example:443/teamGPS/TeamService.asmx/UpdateMyInfo?",
    						  "https://api.teamservice.example:443/teamGPS/TeamService.asmx/SendMsg?"};
       	int mycmd;
    	String requrl;
    	
    	public NetworkThread (String reqbody, int cmd) {
    		mycmd = cmd;
    		// cmd must be in 0 to 6, or the array lookup throws.
    		requrl = req[cmd] + reqbody;
    		// Set on the constructing thread before start, so the busy check in UpdateTeam and the
    		// sign-in button sees it at once.
    		isNetworkBusy = true;
    	}
    	
    	@Override
    	public void run() {
    		WebHelper wh = new WebHelper();
	      	// The blocking request runs here on the worker thread; views are touched only after
	      	// the result is posted to handler.
	      	NetworkData myNetworkData = wh.Request(requrl);
    	    
    	    Message nwmsg = Message.obtain();
    	    nwmsg.obj = myNetworkData;
    	    nwmsg.arg1 = mycmd;
    	    // retVal must be an integer string; handler treats 0 as success and 1000 as a network
    	    // error.
    	    nwmsg.arg2 = Integer.parseInt(myNetworkData.retVal);
    	    nwmsg.what = MSG_NETWORK_RET;
    	    Main.this.handler.sendMessage(nwmsg);
    	}
    	
    }
 
    /**
     * These strings are the saved preference names, so changing any of them loses values stored
     * earlier.
     */
    private final String TG_TEAMID = "TG_TEAMID";
    private final String TG_TEAMPASS = "TG_TEAMPASS";
    private final String TG_USERNAME = "TG_USERNAME";
    private final String TG_ISSIGNEDIN = "TG_ISSINGEDIN";
    private final String TG_MSGSEND = "TG_MSGSEND";
    private final String TG_MSGRCV = "TG_MSGRCV";
    private final String TG_MSGTO = "TG_MSGTO";
    private final String TG_BACKGNDMODE = "TG_BACKGNDMODE";
    private final String TG_MILEKMMODE = "TG_MILEKMMODE";
    private final String TG_REGCODE = "TG_REGCODE";
    /**
     * what code that marks a network result in handler.
     */
    private final int MSG_NETWORK_RET = 1000;
    private SharedPreferences mPrefs;
 
    /**
     * Writes the sign-in fields, chat contents, recipient, toggles, registration code and sign-in
     * flag, and commits them synchronously.
     */
    public void SaveStates() {
    	SharedPreferences.Editor ed = mPrefs.edit();
    	ed.putString(TG_TEAMID, ((EditText)findViewById(R.id.iTeamID)).getText().toString());
    	ed.putString(TG_TEAMPASS, ((EditText)findViewById(R.id.iTeamPassword)).getText().toString());
    	ed.putString(TG_USERNAME, ((EditText)findViewById(R.id.iUserName)).getText().toString());
    	ed.putString(TG_MSGSEND, ((EditText)findViewById(R.id.SendToText)).getText().toString());
    	ed.putString(TG_MSGRCV, rcvTextBox.getText().toString());
    	ed.putString(TG_MSGTO, msgRecipiant);
    	ed.putBoolean(TG_ISSIGNEDIN, isSignedIn);
    	ed.putBoolean(TG_BACKGNDMODE, ((ToggleButton)findViewById(R.id.BackgndToggleBtn)).isChecked());
    	ed.putBoolean(TG_MILEKMMODE, ((ToggleButton)findViewById(R.id.MileKMToggleBtn)).isChecked());
    	ed.putString(TG_REGCODE, ((EditText)findViewById(R.id.RegCode)).getText().toString());
    	ed.commit();
    }
    
    /**
     * Fills the views from the saved values. The registration check runs after RegCode is restored
     * because it reads that field, and sign-in runs last because BuildUrlHeader reads the restored
     * sign-in fields.
     */
    public void RestoreStates() {
    	String temp = mPrefs.getString(TG_TEAMID,"");
    	if (temp != null)
    		((EditText)findViewById(R.id.iTeamID)).setText(temp);
    	temp = mPrefs.getString(TG_TEAMPASS,"");
    	if (temp != null)
    		((EditText)findViewById(R.id.iTeamPassword)).setText(temp);
    	temp = mPrefs.getString(TG_USERNAME,"");
    	if (temp != null)
    		((EditText)findViewById(R.id.iUserName)).setText(temp);
    	temp = mPrefs.getString(TG_MSGSEND,"");
    	if (temp != null)
    		((EditText)findViewById(R.id.SendToText)).setText(temp);
    	temp = mPrefs.getString(TG_REGCODE,"");
    	if (temp != null)
    		((EditText)findViewById(R.id.RegCode)).setText(temp);
    	temp = mPrefs.getString(TG_MSGRCV,"");
    	if (temp != null)
    		rcvTextBox.setText(temp);
    	((ToggleButton)findViewById(R.id.BackgndToggleBtn)).setChecked(mPrefs.getBoolean(TG_BACKGNDMODE, false));
    	((ToggleButton)findViewById(R.id.MileKMToggleBtn)).setChecked(mPrefs.getBoolean(TG_MILEKMMODE, false));
    	temp = mPrefs.getString(TG_MSGTO,"");
    	if (temp != null) {
    		msgRecipiant = temp;
    		if (temp.length() == 0)
    			((TextView)findViewById(R.id.SendToDisp)).setText("To: All members");
    		else
    			((TextView)findViewById(R.id.SendToDisp)).setText("To: " + temp);
    	}
    	
    	isRegistered = CheckRegistration();
    	// Background mode is available only with a valid registration; otherwise the toggle is
    	// forced off and disabled, so onPause cannot enter background mode.
    	if (isRegistered) {
    		((ToggleButton)findViewById(R.id.BackgndToggleBtn)).setEnabled(true);
    	} else {
    		((ToggleButton)findViewById(R.id.BackgndToggleBtn)).setChecked(false);
    		((ToggleButton)findViewById(R.id.BackgndToggleBtn)).setEnabled(false);
    	}
    	
    	// If the user was signed in when state was last saved, signing in again happens
    	// automatically.
    	if (mPrefs.getBoolean(TG_ISSIGNEDIN,false))
    		DoSignIn();
    }
    
    
    /**
     * Runs on the main thread and dispatches network results by command (arg1) and result code
     * (arg2), updating the sign-in controls, roster, markers and chat views.
     */
    private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_NETWORK_RET:
					// Any returned result frees the network for the next request, whatever its
					// outcome.
					isNetworkBusy = false;
					switch(msg.arg1) {
					case 0:				// Signing In
						switch (msg.arg2) {
						case 0:			// Sign in Completed			
							EnableSignOut();
				        	isSignedIn = true;
				        	errCount = 0;
							// After a successful sign-in, an immediate status update fills the
							// roster without waiting for the next tick.
							NetworkThread newThread = new NetworkThread(Main.this.urlHeader+Main.this.urlLocation, 4);
					    	newThread.start();
							break;
						case 1:			// Team not exist
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Team not exist. Do you want to create the team?")
					    	.setPositiveButton("YES", new DialogInterface.OnClickListener() {
					         	public void onClick(DialogInterface dialog, int whichButton) {
					         		// Creating the team reuses the same urlHeader, with the
					         		// sign-in fields still locked; the outcome arrives as command
					         		// 2.
					         		NetworkThread newThread = new NetworkThread(urlHeader, 2);
						   	    	newThread.start();
					         	}
					     	})
					    	.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					         	public void onClick(DialogInterface dialog, int whichButton) {
					         		EnableSignIn();					         	}
					     	})
					     	.setCancelable(false)
					     	.show();
							break;
						case 2:			// incorrect password
							EnableSignIn();
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Sign In failed with incorrect password.")
					    	.setNegativeButton("OK", null)
					   		.show();
							break;
						// 1000 is the result code handled as a network failure for sign-in, team
						// creation and messages.
						case 1000:		// network error
							EnableSignIn();
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Sign In failed with Network Error.")
					    	.setNegativeButton("OK", null)
					   		.show();
							break;
						default:		// unknown error
							EnableSignIn();
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Sign In failed with Unknown Error.")
					    	.setNegativeButton("OK", null)
					   		.show();
							break;
						}
						break;
					case 1:				// Signing out
						isSignedIn = false;
						EnableSignIn();
						// Replaces the roster with the list returned by the sign-out call and
						// clears every map marker.
						tempMemberData = ((NetworkData)msg.obj).myMemberList;
						((EfficientAdapter)teamList.getAdapter()).notifyDataSetChanged();
						if (MapTab.me != null) {
							MapTab.me.clearMarker();
						}
						break;
					case 2:				// Creating team
						switch (msg.arg2) {
						case 0:			// Create team Completed
							EnableSignOut();
				        	isSignedIn = true;
				        	errCount = 0;
							NetworkThread newThread = new NetworkThread(Main.this.urlHeader+Main.this.urlLocation, 4);
					    	newThread.start();
							break;
						case 1:			// Creating an exist team
							EnableSignIn();
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Can not create existing Team.")
					    	.setNegativeButton("OK", null)
					   		.show();
							break;
						case 2:			// Incorrect parameter
							EnableSignIn();
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Incorrect Parameters.")
					    	.setNegativeButton("OK", null)
					   		.show();
							break;
						case 1000:		// Network error
							EnableSignIn();
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Create Team failed with Network Error.")
					    	.setNegativeButton("OK", null)
					   		.show();
							break;
						default:		// unknown error
							EnableSignIn();
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Create Team failed with Unknown Error.")
					    	.setNegativeButton("OK", null)
					   		.show();
							break;
						}
						break;
					case 3:				// Get Team Info
					case 4:
						// Only a successful refresh replaces the roster, appends any new message
						// with a sound and reloads markers. Failed refreshes keep the old data.
						if (msg.arg2 == 0)
		        		{		// Show a new message and refresh the roster and markers
							tempMemberData = ((NetworkData)msg.obj).myMemberList;
							tempMessage = ((NetworkData)msg.obj).myMessage;
		            		if (tempMessage.length() != 0) {
		            			Log.v("Main","Message received");
		           				mpNewMsg.start();
		           				Selection.setSelection(rcvTextBox.getText(), rcvTextBox.length());
		           				rcvTextBox.append(tempMessage+"\n");
		           			}
		            		((EfficientAdapter)teamList.getAdapter()).notifyDataSetChanged();
			            	ReloadMemberMarkers();
		        		}
						// fall through
					case 5:				// Update My Location
						// Sign out after 10 failed updates in a row in foreground mode
						errCount = (msg.arg2 == 0)?0:(errCount+1);
						if ((errCount >= 10) && (isBackgroundMode == false)) {
							DisableSignIn();
							NetworkThread loginThread = new NetworkThread(urlHeader, 1);
					    	loginThread.start();
						}
						break;
					case 6:				// Send Message
						switch (msg.arg2) {
						// The echo line is appended only after the server confirms; the input is
						// cleared and the controls re-enabled below for every outcome.
						case 0:				// Message sent
							// Display my message on text box
							mpSendMsg.start();
				   			EditText rcvText = (EditText) findViewById(R.id.RcvText);
				   	   		Selection.setSelection(rcvText.getText(), rcvText.length());
				   	   		rcvText.append(tempSendMsg);
				   	        ((EditText) findViewById(R.id.SendToText)).getText().clear();
							break;
						case 1:				// Wrong Session ID and UID
							// Display error message
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Send Message failed with incorrect Session ID and User.")
					    	.setNegativeButton("OK", null)
					   		.show();
							break;
						case 2:				// Wrong Password
							// Display error message
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Send Message failed with incorrect Password.")
					    	.setNegativeButton("OK", null)
					   		.show();
							break;
						case 4:				// Unable to send due to not reachable user
							// Display error message
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Send Message failed with unreachable recipient.")
					    	.setNegativeButton("OK", null)
					   		.show();
							break;
						case 1000:			// Network error
							// Display error message
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Send Message failed with Network Error.")
					    	.setNegativeButton("OK", null)
					   		.show();
							break;
						default:			// unknown error
							// Display error message
							new AlertDialog.Builder(Main.this)
					    	.setMessage("Send Message failed with Unknown Error.")
					    	.setNegativeButton("OK", null)
					   		.show();	
							break;
						}
						((ProgressBar) findViewById(R.id.SendProgress)).setVisibility(ProgressBar.INVISIBLE);
						((EditText) findViewById(R.id.SendToText)).setEnabled(true);
						((Button) findViewById(R.id.SendBtn)).setEnabled(true);
						break;
					default:
						break;
					}
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}

	};
    
    
    /**
     * Builds the activity. The roster list and its adapter are created before the tabs because the
     * Team tab returns that list; views are found only after main is inflated; mPrefs is set
     * before RestoreStates; and me is assigned last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        TabHost tabHost = getTabHost();  // The activity TabHost

        
        tempMemberData = new Vector<MemberData>();
        teamList = new ListView(this);
        teamList.setAdapter(new EfficientAdapter(this));
        teamList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	public void onItemClick(AdapterView parentView, View childView, int position, long id) {        		
        		// Members with a marker get a choice between messaging them and locating them on
        		// the map; members without one go straight to messaging.
        		if (position < tempMemberData.size()) { 
        			selMember = tempMemberData.elementAt(position);
        			if (selMember.markerid >= 0) {
        				final String mname = selMember.name;
        				String[] disp = {"Send message to " + mname, "Locate " + mname + " on map"};
    			        new AlertDialog.Builder(Main.this)
        				.setTitle("Select action")
        				.setItems(disp, new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
        						switch (which) {
        						case 0:
        							//Send message
        							msgRecipiant = selMember.name;
        							((TextView) findViewById(R.id.SendToDisp)).setText("To: "+msgRecipiant);
        							// Tab index 3 is Talk and index 2 is Map, following the order
        							// in which the tabs are added below.
        							Main.this.getTabHost().setCurrentTab(3);
        							break;
        						case 1:
        							Main.this.getTabHost().setCurrentTab(2);
        				        	if (MapTab.me != null && selMember.markerid >= 0)
        				        		MapTab.me.setNewCenter(Double.parseDouble(selMember.latitude),Double.parseDouble(selMember.longitude));
        				        	break;
        						default:
        							break;
        						}
        					}
        				}).create().show();
        			} else {
        				msgRecipiant = selMember.name;
						((TextView) findViewById(R.id.SendToDisp)).setText("To: "+msgRecipiant);
						Main.this.getTabHost().setCurrentTab(3);
        			}
        		}
        	}
        });

        // Inflating the layout into the tab content lets findViewById locate the sign-in, chat and
        // about views used as tab contents.
        LayoutInflater.from(this).inflate(R.layout.main,
                tabHost.getTabContentView(), true);
        
        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setIndicator("SignIn",getResources().getDrawable(R.drawable.signin_gray))
                .setContent(R.id.LoginView));
        
        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setIndicator("Team",getResources().getDrawable(R.drawable.team_gray))
                .setContent(new TabHost.TabContentFactory(){
                    public View createTabContent(String tag) {  return teamList;}}));
        
        tabHost.addTab(tabHost.newTabSpec("tab3")
                .setIndicator("Map",getResources().getDrawable(R.drawable.map_gray))
                .setContent(new Intent(this, MapTab.class)));
        
        tabHost.addTab(tabHost.newTabSpec("tab4")
                .setIndicator("Talk",getResources().getDrawable(R.drawable.talk_gray))
                .setContent(R.id.TalkView));
        
        tabHost.addTab(tabHost.newTabSpec("tab5")
                .setIndicator("About",getResources().getDrawable(R.drawable.about_gray))
                .setContent(R.id.AboutView));

        // Only warns when the network or GPS provider is off; the app continues with whichever
        // provider is available.
        if (!getNetworkLocationStatus() || !getGPSStatus()) {
	        new AlertDialog.Builder(this)
	    	.setMessage("Please enable Use Wireless and GPS in" +
	    				" the Settings -> Security & location.")
	    	.setNegativeButton("OK", null)
	   		.setTitle("Warning!")
	   		.show();
        }
        
        locationMgr = (LocationManager)getSystemService(LOCATION_SERVICE);
		locationListener = new GWLocationListener();
        // The network provider's last-known fix seeds curLocation and the readouts before the
        // first live fix; this runs after the layout is inflated because the listener writes to
        // its views.
        curLocation = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (curLocation != null)
        	locationListener.onLocationChanged(curLocation);
        
		rcvTextBox = (EditText) findViewById(R.id.RcvText);
	   	btnLogin = (Button)findViewById(R.id.LoginBtn);
	    btnSend = (Button)findViewById(R.id.SendBtn);
	    btnClear = (Button)findViewById(R.id.ClearBtn);
	    btnToAll = (Button)findViewById(R.id.ToAllBtn);
	    
	    btnLogin.setOnClickListener(new View.OnClickListener() {
	     	public void onClick(View v) {
	     		// Tapping while signed out and idle signs in. Tapping while signed in sends a
	     		// sign-out even if another request is outstanding. Taps while a sign-in is pending
	     		// are ignored.
	     		if (isSignedIn == false && isNetworkBusy == false) {
	     			DoSignIn();
	     		} else if (isSignedIn == true) {
	     			DisableSignIn();
			    	NetworkThread loginThread = new NetworkThread(urlHeader, 1);
			    	loginThread.start();
	     		}
	     	}
	 	});
	    
	    btnClear.setOnClickListener(new View.OnClickListener() {
	     	public void onClick(View v) {
	     		((EditText) findViewById(R.id.RcvText)).getText().clear();
	     	}
	 	});
	    
	    btnToAll.setOnClickListener(new View.OnClickListener() {
	     	public void onClick(View v) {
	     		msgRecipiant = "";
	     		((TextView)findViewById(R.id.SendToDisp)).setText("To: All members");		
	     	}
	 	});
	    
	    btnSend.setOnClickListener(new View.OnClickListener() {
	     	public void onClick(View v) {
	     		// Sending requires a valid registration from the last RestoreStates; otherwise an
	     		// alert is shown.
	     		if (isRegistered) {
	     			DoSend();
	     		} else {
	     			new AlertDialog.Builder(Main.this)
			    	.setMessage("Please obtain a registration code from http://www.register.example")
			    	.setNegativeButton("OK", null)
			   		.show();
	     		}
	     	}
	 	});
		
	   	isSignedIn = false;
	   	isNetworkBusy = false;
	   	
	   	mpSendMsg = MediaPlayer.create(this, R.raw.sendmsg);
        mpNewMsg = MediaPlayer.create(this, R.raw.newmsg);
        // Both players are stopped and then prepared so that later start calls can play the
        // sounds.
        mpSendMsg.stop();
        mpNewMsg.stop();
	    try {
			mpSendMsg.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	    try {
			mpNewMsg.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	   	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Main");
        // Non-reference-counted locks are freed by a single release regardless of how many times
        // onResume acquired them.
        mWakeLock.setReferenceCounted(false);
        mDimWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Main");
        mDimWakeLock.setReferenceCounted(false);
   	
        mPrefs = getSharedPreferences("teamGPS",MODE_PRIVATE);
        // Restoring state may start an automatic sign-in, so mPrefs and the views must already be
        // set up.
        RestoreStates();
        me = this;
   	}
}
