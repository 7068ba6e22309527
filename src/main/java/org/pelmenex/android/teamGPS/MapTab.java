/*
 * Shows a Google map with two marker overlays: one holds the device's own position and the other
 * holds team members' positions. Other code fills the overlays through addMarker, clearMarker and
 * updateMyMarker by way of the static me reference. onCreate builds the view, the 26 letter icons
 * and both overlays before any marker can be added. The map follows the own position while
 * lockCenter is true, and setNewCenter or the Lock/Pan menu item changes that. Tapping a marker
 * looks up its street address on a worker thread and hands the text back through dispHandler,
 * which shows it as a toast.
 */
package org.pelmenex.android.teamGPS;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapTab extends MapActivity{
    MapView mapView;
    /**
     * Letter icons indexed by member marker id, from markera at index 0 to markerz at index 25;
     * filled in onCreate.
     */
    Drawable[] letterMarkers;
    MapController mapController;
    /**
     * Holds at most the single "me" item, since updateMyMarker clears it before each add.
     */
    MarkerOverlay selfMarkerOverlay;
    MarkerOverlay memberMarkerOverlay;

    /**
     * Option menu item ids, offset from Menu.FIRST so each is distinct; onOptionsItemSelected
     * switches on them.
     */
    public final static int LOCKMAP = Menu.FIRST; 
    public final static int STREETMAP = Menu.FIRST +1; 
    public final static int SATMAP = Menu.FIRST +2; 
    
    /**
     * Live instance for other code to reach; set near the end of onCreate and reset to null in
     * onDestroy, so callers must check it for null.
     */
    public static MapTab me = null;
    
    /**
     * Required by MapActivity; no route is drawn, so it reports false.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    @Override  
    protected void onDestroy(){
    	super.onDestroy();
    	me = null;
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
    	setContentView(R.layout.maptab);

        mapView = (MapView)findViewById(R.id.map);
        
        ViewGroup zoomLayout = (ViewGroup) findViewById(R.id.zoom);
        // The zoom buttons come from the map view and are placed into the separate zoom layout
        // container.
        zoomLayout.addView(mapView.getZoomControls());

        // Get the map controller to position the viewport.
        mapController = mapView.getController();
        mapController.setZoom(13);
        
        // Set up overlays.
        Drawable marker = getResources().getDrawable(R.drawable.marker);
        // The 26 slots match the marker ids 0 to 25 that addMarker accepts.
        letterMarkers = new Drawable[26];
        letterMarkers[0] = getResources().getDrawable(R.drawable.markera);
        letterMarkers[1] = getResources().getDrawable(R.drawable.markerb);
        letterMarkers[2] = getResources().getDrawable(R.drawable.markerc);
        letterMarkers[3] = getResources().getDrawable(R.drawable.markerd);
        letterMarkers[4] = getResources().getDrawable(R.drawable.markere);
        letterMarkers[5] = getResources().getDrawable(R.drawable.markerf);
        letterMarkers[6] = getResources().getDrawable(R.drawable.markerg);
        letterMarkers[7] = getResources().getDrawable(R.drawable.markerh);
        letterMarkers[8] = getResources().getDrawable(R.drawable.markeri);
        letterMarkers[9] = getResources().getDrawable(R.drawable.markerj);
        letterMarkers[10] = getResources().getDrawable(R.drawable.markerk);
        letterMarkers[11] = getResources().getDrawable(R.drawable.markerl);
        letterMarkers[12] = getResources().getDrawable(R.drawable.markerm);
        letterMarkers[13] = getResources().getDrawable(R.drawable.markern);
        letterMarkers[14] = getResources().getDrawable(R.drawable.markero);
        letterMarkers[15] = getResources().getDrawable(R.drawable.markerp);
        letterMarkers[16] = getResources().getDrawable(R.drawable.markerq);
        letterMarkers[17] = getResources().getDrawable(R.drawable.markerr);
        letterMarkers[18] = getResources().getDrawable(R.drawable.markers);
        letterMarkers[19] = getResources().getDrawable(R.drawable.markert);
        letterMarkers[20] = getResources().getDrawable(R.drawable.markeru);
        letterMarkers[21] = getResources().getDrawable(R.drawable.markerv);
        letterMarkers[22] = getResources().getDrawable(R.drawable.markerw);
        letterMarkers[23] = getResources().getDrawable(R.drawable.markerx);
        letterMarkers[24] = getResources().getDrawable(R.drawable.markery);
        letterMarkers[25] = getResources().getDrawable(R.drawable.markerz);

        // Setup a place marker.
        marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
        
        // Both overlays share the default marker, which is used for any item added without its own
        // drawable.
        selfMarkerOverlay = new MarkerOverlay(marker);
        memberMarkerOverlay = new MarkerOverlay(marker);
        // Added in this order, so member markers are drawn above the own marker.
        mapView.getOverlays().add(selfMarkerOverlay);
        mapView.getOverlays().add(memberMarkerOverlay);
               
        // From here on, other code can reach this instance through me.
        me = this;
        updateView();
        
    }

    /**
     * Runs reverse geocoding for one tapped item off the UI thread, because Geocoder lookups may
     * block on network I/O. The result text goes to dispHandler, which shows it on the handler's
     * own thread.
     */
    protected class InfoThread extends Thread{
    	OverlayItem friend;
    	public InfoThread(OverlayItem myfriend) {
    		super();
    		friend = myfriend;
    	}
    	public void run() {
    		String disp;
    		// GeoPoint stores microdegrees, so for example 12345678 becomes 12.345678.
    		double lat = friend.getPoint().getLatitudeE6()/1E6;
    		double lng = friend.getPoint().getLongitudeE6()/1E6;
            Geocoder gcoder = new Geocoder(MapTab.this);
            String add = "";
            List<Address> AddrList;
            try {
           	 	// Asks for at most one address.
           	 	AddrList = gcoder.getFromLocation(lat, lng, 1);
           	 	// No address may be found for the position.
           	 	if (AddrList != null && !AddrList.isEmpty()) {
	            Address addr = AddrList.get(0);
	            for (int k = 0; ; k++) {
	           	 	String addrln = addr.getAddressLine(k);
	           	 	if (addrln == null) {
	           	 		break;
	           	 	}
	           	 	else {
	           	 		if (k != 0) {
	           	 			add += ", ";
	           	 		}
	           	 		add += addr.getAddressLine(k);
	           	 	}
	            }
           	 	}
            } catch (IOException e) {
           	 	// If the lookup fails, add stays empty, so the toast still shows the name and
           	 	// coordinates.
           	 	e.printStackTrace();
            }
    		disp = "Name: " + friend.getTitle() + 
   			"\nLat: " + Double.toString(lat) + " Lng: " + Double.toString(lng) + 
   			"\nAdd: " + add;
    		// Message.obtain takes a message from the pool; the handler acts only when what equals
    		// MSG_DISP_FRIEND.
    		Message nwmsg = Message.obtain();
			nwmsg.what = MSG_DISP_FRIEND;
			nwmsg.obj = disp;
			dispHandler.sendMessage(nwmsg);
    	}
    }
    
    /**
     * Centers on the last network-provider fix and places the own marker there, or centers on a
     * fixed fallback point when no fix is cached. Then it asks Main to reload member markers if
     * Main.me exists.
     */
    private void updateView(){
    	// Map controller lat and lng are scaled by 1E6.
    	Double lat = 37331689d;
        Double lng = -122030731d;
    	
    	LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        Location curLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (curLocation != null) {
       	 	updateMyMarker(curLocation.getLatitude(), curLocation.getLongitude());
        }
        else {
           	// intValue turns the microdegree values into the ints that GeoPoint expects.
           	GeoPoint point = new GeoPoint(lat.intValue(),lng.intValue());
           	mapController.setCenter(point);
        }
        if (Main.me != null) {
       	 	Main.me.ReloadMemberMarkers();
        }
    }
    
    /**
     * Created with the activity, so it is bound to the thread that constructs it, normally the UI
     * thread; this lets InfoThread's text reach the screen as a toast.
     */
    private Handler dispHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
       	 	switch (msg.what) {
       	 		case MSG_DISP_FRIEND:
       	 			Toast.makeText(MapTab.this, (String)msg.obj,Toast.LENGTH_SHORT).show();
       	 			break;
       	 	}
            super.handleMessage(msg);
        }
   	};
    /**
     * Although this is an instance field, it is final with a constant initializer, so it is valid
     * as a case label.
     */
    private final int MSG_DISP_FRIEND = 2000;
    
    /**
     * ItemizedOverlay backed by a plain list; populate must run after every change to friends so
     * the base class re-reads size and createItem.
     */
    private class MarkerOverlay extends ItemizedOverlay<OverlayItem> {
        private List<OverlayItem> friends = new ArrayList<OverlayItem>();
     
        public MarkerOverlay(Drawable marker) {
            super(marker);
            // Anchors the bottom center of the default marker on the item's point.
            boundCenterBottom(marker);
            // Populates with the empty list so the overlay starts out matching friends before any
            // item is added.
            populate();
        }
     
        public void clearAll(){
            friends.clear();
            populate();
       	 
        }
        /**
         * Degrees are scaled to microdegrees and cast to int, which truncates toward zero:
         * 1.0000005 becomes 1000000. A null marker keeps the overlay's default.
         */
        public void addMarker( double latitude, double longitude,
       		 String name, Drawable marker) {
            OverlayItem newItem = new OverlayItem(new GeoPoint((int)(latitude*1E6),(int)(longitude*1E6)),
           	 name, "");
            if (marker != null) {
           	 	// Gives the custom drawable bounds so its bottom center sits on the point, as the
           	 	// default marker's does.
           	 	boundCenterBottom(marker);
            	newItem.setMarker(marker);
            }
            
            friends.add(newItem);
            populate();
        }
     
        @Override
        protected OverlayItem createItem(int i) {
            return friends.get(i);
        }
     
        @Override
        public int size() {
            return friends.size();
        }
        
        @Override
        protected boolean onTap(int i) {
        	// Each tap starts a new InfoThread for the tapped item; returning true marks the tap
        	// as handled.
        	InfoThread showInfo = new InfoThread(friends.get(i));
        	showInfo.start();
        	return true;
        }
        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, shadow);
        }
    }
    
    public void addMarker(double lat,double lng, int id, String name) {
   	 // Ids 0 to 25 pick the matching letter icon, so id 2 uses markerc; any other id, such as -1,
   	 // falls back to the default marker.
   	 if(id >= 0 && id <= 25)
   		 memberMarkerOverlay.addMarker(lat, lng, name, letterMarkers[id]);
   	 else
   		 memberMarkerOverlay.addMarker(lat, lng, name, null);
    }
    
    public void clearMarker() {
   	 // Removes member markers only; the own marker in selfMarkerOverlay stays.
   	 memberMarkerOverlay.clearAll();
    }
    
    /**
     * Replaces the own marker and stores the position in microdegrees for setCenter (a latitude of
     * 12.5 is stored as 12500000), then recenters if the map is locked.
     */
    public void updateMyMarker(double lat, double lng) {
    	selfMarkerOverlay.clearAll();
   	 	selfMarkerOverlay.addMarker(lat, lng, "me", null);
   	 	
   	 	myLat = Double.valueOf(lat*1E6).intValue();
   	 	myLng = Double.valueOf(lng*1E6).intValue();
   	 	setCenter();
    }
    
    /**
     * While true, the map follows the own position; it starts out locked.
     */
    boolean lockCenter = true;
    /**
     * Own position in microdegrees; both values at 0 means no position has been stored yet.
     */
    int myLat = 0;
    int myLng = 0;
    public void setCenter() {
   	 	// Skips centering until updateMyMarker has stored a position, because both values start at
   	 	// 0; a real fix at exactly 0,0 is treated the same way.
   	 	if(myLat!=0 || myLng != 0) {
   	 		if (lockCenter) {
	   	 		GeoPoint point = new GeoPoint(myLat,myLng);
	   	 		mapController.setCenter(point);
   	 		}
   	 	}
    }
    
    /**
     * Pans to a chosen point and clears lockCenter, so later own-position updates do not pull the
     * view back until Lock/Pan is chosen again.
     */
    public void setNewCenter(double lat, double lng) {
   	 	lockCenter = false;
   	 	GeoPoint point = new GeoPoint(Double.valueOf(lat*1E6).intValue(),Double.valueOf(lng*1E6).intValue());
   	 	mapController.setCenter(point);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       	 boolean result = super.onCreateOptionsMenu(menu);
           // Lock/Pan is in group 0, and the map type choices are in group 1.
           menu.add(0, LOCKMAP, 0, "Lock/Pan").setIcon(R.drawable.menu_center);

           menu.add(1, STREETMAP, 1, "Map").setIcon(R.drawable.menu_map);
           menu.add(1, SATMAP, 2, "Satellite").setIcon(R.drawable.menu_sat);
           return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
           boolean result = true;
           switch (item.getItemId()) {
                  	 case LOCKMAP:
                  		 // Toggles following; when it becomes true, setCenter jumps back to the
                  		 // stored own position.
                  		 lockCenter = !lockCenter;
                  		 setCenter();
                     	 break;
                  	 case STREETMAP:
                  		 mapView.setSatellite(false);
                  		 break;
                  	 case SATMAP:
                  		 mapView.setSatellite(true);
                  		 break;
                  	 default:
                  		 // Unknown ids go to the base class, and its result is returned.
                  		 result = super.onOptionsItemSelected(item);
                  		 break;
           }
           return result;
    }

}
