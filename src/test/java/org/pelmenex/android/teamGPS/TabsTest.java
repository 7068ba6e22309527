/*
 * Exercises the tabs of a launched Main against TeamService: GPS readouts, the roster, the map's
 * overlays and menu, background updates, state kept across a relaunch, marker letters, dimmed rows
 * and sign-out after failures. start() launches before each test and keeps the controller for
 * lifecycle steps. fix() feeds GPS through the shadow LocationManager and other() acts as further
 * members. update() moves app time on and waits for the network thread.
 */
package org.pelmenex.android.teamGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.pelmenex.android.teamGPS.TeamTest.other;
import static org.pelmenex.android.teamGPS.TeamTest.signIn;
import static org.pelmenex.android.teamGPS.TeamTest.text;
import static org.pelmenex.android.teamGPS.TeamTest.update;
import static org.pelmenex.android.teamGPS.TeamTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import teamservice.TeamService;

/** Position, roster, map, settings and saved state, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {
    ActivityController<? extends Activity> controller;
    Main main;

    @Before
    public void start() throws Exception {
        TeamService.start();
        Host.prepareDevice(true);
        controller = Host.launch();
        main = (Main) controller.get();
    }

    /** A fix from the device's GPS. */
    static void fix(double lat, double lng, float speed, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Altitude and accuracy are fixed, so those readouts are always 12.5 and 5.0.
        location.setAltitude(12.5);
        location.setAccuracy(5f);
        location.setSpeed(speed);
        location.setBearing(bearing);
        location.setTime(System.currentTimeMillis());
        // Needs Main.me, so it works only after launch; the location reaches the listeners the app
        // registered on this manager.
        shadowOf((LocationManager) Main.me.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Runs the callbacks posted to the main looper before the caller reads the views.
        ShadowLooper.idleMainLooper();
    }

    /** Bob's own position, as his client sends it. */
    static void bobAt(String team, String lat, String lng) {
        // Lon comes before Lat in the query, the reverse of the parameters; accuracy 7.6 shows in
        // the roster as bob(8).
        other("SuperCommand", "SessionName=" + team + "&Password=pw&Usr=bob&Lon=" + lng + "&Lat=" + lat + "&Acc=7.6&OS=1");
    }

    @Test
    public void aFixFillsTheReadoutsAndGoesWithTheNextUpdate() throws Exception {
        fix(1.0, 2.0, 10f, 90f);
        assertEquals("2.0000000", text(main, R.id.dispLongi));
        assertEquals("1.0000000", text(main, R.id.dispLati));
        assertEquals("12.5", text(main, R.id.dispAlti));
        assertEquals("5.0", text(main, R.id.dispAcc));
        // 10 m/s is expected as 10 × 2.25 = 22.50 mph, and after the toggle as 10 × 3.6 = 36.00
        // km/h; a 90° bearing reads E and 200° reads S.
        assertEquals("22.50mph", text(main, R.id.dispSpeed));
        assertEquals("E", text(main, R.id.dispHeading));
        main.findViewById(R.id.MileKMToggleBtn).performClick();
        fix(1.5, 2.5, 10f, 200f);
        assertEquals("36.00KM/h", text(main, R.id.dispSpeed));
        assertEquals("S", text(main, R.id.dispHeading));

        other("CreateTeamSession", "SessionName=golf&Password=pw&Usr=bob");
        signIn(main, "golf", "pw", "ann");
        fix(3.0, 4.0, 0f, 0f);
        // Twenty seconds on the app's clock reach the next periodic update, which sends the
        // 3.0/4.0 fix; bob's roster then holds it as strings at index 1.
        update(main, 20);
        MemberData ann = other("SuperCommand", "SessionName=golf&Password=pw&Usr=bob&Lon=0&Lat=0&Acc=0&OS=1").myMemberList.get(1);
        assertEquals("4.0", ann.longitude);
        assertEquals("3.0", ann.latitude);
    }

    @Test
    public void theRosterShowsEachMemberAndATapOffersMessageOrMap() throws Exception {
        fix(1.0, 1.0, 0f, 0f);
        other("CreateTeamSession", "SessionName=hotel&Password=pw&Usr=bob");
        bobAt("hotel", "1.0", "1.1");
        other("SignIn", "SessionName=hotel&Password=pw&Usr=cy");
        signIn(main, "hotel", "pw", "ann");
        main.getTabHost().setCurrentTab(1);
        ShadowLooper.idleMainLooper();

        MemberData bob = main.tempMemberData.get(0);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        View row = main.teamList.getChildAt(0);
        // The service gives update times in UTC, and the row shows them in the device's zone,
        // after bob's letter A and his accuracy 7.6 rounded to 8.
        assertEquals("A: bob(8)\nLast update: " + local.format(utc.parse(bob.update)),
                ((TextView) row.findViewById(R.id.listItemName)).getText().toString());
        // 0.1° of longitude at latitude 1 shows as 7.0 in miles here, and as 11.1 once the toggle
        // below switches to kilometres.
        assertEquals("7.0", ((TextView) row.findViewById(R.id.listItemDistance)).getText().toString());
        // OS=1 from bobAt gives the iphone icon.
        assertEquals(R.drawable.iphone, shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(R.id.listItemIcon))
                .getDrawable()).getBitmap()).getCreatedFromResId());
        // cy, with no position, gets no letter or accuracy, so the row starts with the bare name.
        assertTrue(((TextView) main.teamList.getChildAt(1).findViewById(R.id.listItemName)).getText().toString()
                .startsWith("cy\n"));
        main.findViewById(R.id.MileKMToggleBtn).performClick();
        update(main, 20);
        row = main.teamList.getChildAt(0);
        assertEquals("11.1", ((TextView) row.findViewById(R.id.listItemDistance)).getText().toString());

        // A positioned member's row offers two items: 0 opens tab 3 addressed to him, and 1 opens
        // tab 2 centred on him.
        main.teamList.performItemClick(row, 0, 0);
        assertEquals("Send message to bob", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(3, main.getTabHost().getCurrentTab());
        assertEquals("To: bob", text(main, R.id.SendToDisp));

        main.teamList.performItemClick(row, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(2, main.getTabHost().getCurrentTab());
        MapView map = (MapView) MapTab.me.findViewById(R.id.map);
        assertEquals(1000000, map.getMapCenter().getLatitudeE6());
        assertEquals(1100000, map.getMapCenter().getLongitudeE6());
        assertFalse(MapTab.me.lockCenter);

        // cy has no position, so the tap goes straight to the message tab without a dialog; the
        // null view shows the handler needs only the position.
        main.teamList.performItemClick(null, 1, 1);
        assertEquals(3, main.getTabHost().getCurrentTab());
        assertEquals("To: cy", text(main, R.id.SendToDisp));
    }

    @Test
    public void theMapShowsMarkersFollowsTheMenuAndNamesATappedMember() throws Exception {
        fix(1.0, 1.0, 0f, 0f);
        other("CreateTeamSession", "SessionName=india&Password=pw&Usr=bob");
        bobAt("india", "1.0", "1.1");
        signIn(main, "india", "pw", "ann");
        main.getTabHost().setCurrentTab(2);
        // Twenty seconds let the periodic update fill the overlays before they are read.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        MapTab mapTab = MapTab.me;
        MapView map = (MapView) mapTab.findViewById(R.id.map);
        // Overlay 0 holds the own position as "me", and overlay 1 the members, each with the
        // letter marker of its index.
        ItemizedOverlay<?> self = (ItemizedOverlay<?>) map.getOverlays().get(0);
        ItemizedOverlay<?> members = (ItemizedOverlay<?>) map.getOverlays().get(1);
        assertEquals(1, self.size());
        assertEquals("me", self.getItem(0).getTitle());
        assertEquals(1000000, map.getMapCenter().getLatitudeE6());
        assertEquals(2, members.size());
        assertEquals("bob", members.getItem(0).getTitle());
        assertSame(mapTab.letterMarkers[0], members.getItem(0).getMarker(0));
        assertSame(mapTab.letterMarkers[1], members.getItem(1).getMarker(0));

        assertTrue(shadowOf(mapTab).clickMenuItem(MapTab.SATMAP));
        assertTrue(map.isSatellite());
        shadowOf(mapTab).clickMenuItem(MapTab.STREETMAP);
        assertFalse(map.isSatellite());
        // The first LOCKMAP stops following, so the 2.0 fix leaves the centre at 1.0; the second
        // resumes following and recentres on that fix at once.
        shadowOf(mapTab).clickMenuItem(MapTab.LOCKMAP);
        fix(2.0, 2.0, 0f, 0f);
        assertEquals(1000000, map.getMapCenter().getLatitudeE6());
        shadowOf(mapTab).clickMenuItem(MapTab.LOCKMAP);
        assertEquals(2000000, map.getMapCenter().getLatitudeE6());

        // Bob's marker, centred, is tapped just above its point.
        mapTab.setNewCenter(1.0, 1.1);
        // Bob's point is at the view's middle. The tap 5 pixels higher reaches the members overlay
        // first, as it is topmost, and lands on a marker bounded centre-bottom above that point.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, map.getWidth() / 2, map.getHeight() / 2 - 5, 0));
        // The toast is polled for, as it does not appear within the touch dispatch; its last part
        // is empty here.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Name: bob\nLat: 1.0 Lng: 1.1\nAdd: ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundModeIsBehindTheRegistrationAndKeepsUpdatingEveryMinute() throws Exception {
        assertFalse(main.findViewById(R.id.BackgndToggleBtn).isEnabled());
        other("CreateTeamSession", "SessionName=juliet&Password=pw&Usr=bob");
        signIn(main, "juliet", "pw", "ann");
        // Behind the registration check, which leaves the toggle disabled without a code.
        ((ToggleButton) main.findViewById(R.id.BackgndToggleBtn)).setChecked(true);
        // With background mode on and the activity paused, bob's message, sent after the 20-second
        // update, is still absent 59 seconds later and arrives one second after that.
        controller.pause();
        update(main, 20);
        other("SendMsg", "SessionName=juliet&Password=pw&Usr=bob&To=ann&Msg=still+there%3F");
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        // The real-time pause lets any request started in those 59 seconds answer, so the empty
        // readout is not a race.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("", text(main, R.id.RcvText));
        update(main, 1);
        assertEquals("bob (to ann): still there?\n", text(main, R.id.RcvText));
    }

    @Test
    public void whatIsSavedComesBackAndSignsInAgain() throws Exception {
        other("CreateTeamSession", "SessionName=kilo&Password=pw&Usr=bob");
        signIn(main, "kilo", "pw", "ann");
        ((TextView) main.findViewById(R.id.SendToText)).setText("draft");
        ((TextView) main.findViewById(R.id.RcvText)).setText("old talk\n");
        ((TextView) main.findViewById(R.id.RegCode)).setText("12345");
        main.findViewById(R.id.MileKMToggleBtn).performClick();
        // Picks bob, who has no position, as the recipient without a dialog, so "To: bob" is saved
        // too.
        main.teamList.performItemClick(null, 0, 0);
        // The relaunch below gets a new controller whose setup() passes no saved instance state,
        // so everything checked afterwards must come from storage that outlives the activity.
        controller.pause().stop().destroy();

        main = (Main) Host.launch().get();
        assertEquals("kilo", text(main, R.id.iTeamID));
        assertEquals("pw", text(main, R.id.iTeamPassword));
        assertEquals("ann", text(main, R.id.iUserName));
        assertEquals("draft", text(main, R.id.SendToText));
        assertEquals("old talk\n", text(main, R.id.RcvText));
        assertEquals("12345", text(main, R.id.RegCode));
        assertEquals("To: bob", text(main, R.id.SendToDisp));
        assertTrue(((ToggleButton) main.findViewById(R.id.MileKMToggleBtn)).isChecked());
        // The kept team, password and name sign in again without a tap, over the network, so the
        // label is polled for.
        waitFor(() -> text(main, R.id.LoginBtn).equals("Sign Out"));
    }

    @Test
    public void markerLettersGoToPositionedMembersFromAToZ() throws Exception {
        other("CreateTeamSession", "SessionName=lima&Password=pw&Usr=nowhere");
        for (int i = 0; i < 27; i++) {
            other("SignIn", "SessionName=lima&Password=pw&Usr=m" + i);
            other("SuperCommand", "SessionName=lima&Password=pw&Usr=m" + i + "&Lon=1&Lat=" + (i + 1) + "&Acc=0&OS=3");
        }
        Vector<MemberData> roster = other("SuperCommand",
                "SessionName=lima&Password=pw&Usr=nowhere&Lon=0&Lat=0&Acc=0&OS=3").myMemberList;
        // Index 0 is the creator, nowhere, with no letter (-1); m0 to m25 get 0 to 25, A to Z, and
        // m26 gets -1 as the letters run out.
        assertEquals(-1, roster.get(0).markerid);
        assertEquals(0, roster.get(1).markerid);
        assertEquals(25, roster.get(26).markerid);
        assertEquals(-1, roster.get(27).markerid);
    }

    @Test
    public void updatesOlderThanFiveMinutesAreDimmed() throws Exception {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String update : new String[] {"2000-01-01 00:00:00", utc.format(new Date())}) {
            MemberData member = new MemberData();
            // Every other field is "0", so only the update time differs between the two rows.
            member.longitude = member.latitude = member.accuracy = member.OS = "0";
            member.update = update;
            main.tempMemberData.add(member);
        }
        View old = main.teamList.getAdapter().getView(0, null, main.teamList);
        View recent = main.teamList.getAdapter().getView(1, null, main.teamList);
        // Integer.MAX_VALUE as a colour is 0x7FFFFFFF, which is white at alpha 0x7F, so
        // half-transparent, while the recent row is opaque white.
        assertEquals(Integer.MAX_VALUE, ((TextView) old.findViewById(R.id.listItemName)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) recent.findViewById(R.id.listItemName)).getCurrentTextColor());
    }

    @Test
    public void tenFailedUpdatesInARowSignOut() throws Exception {
        other("CreateTeamSession", "SessionName=mike&Password=pw&Usr=bob");
        signIn(main, "mike", "pw", "ann");
        // With the service down each periodic update fails; the label stays Sign Out through nine
        // failures, and the tenth signs out.
        TeamService.stop();
        try {
            for (int i = 0; i < 10; i++) {
                assertEquals("Sign Out", text(main, R.id.LoginBtn));
                update(main, 20);
            }
            waitFor(() -> text(main, R.id.LoginBtn).equals("Sign In"));
        } finally {
            // Restarted even when an assertion fails, so the service runs again for the tests that
            // follow.
            TeamService.start();
        }
    }
}
