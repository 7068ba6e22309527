/*
 * Tests sign-in, team creation, sign-out and messages against TeamService, and holds the helpers
 * that TabsTest imports. other() acts as another member by sending a command through the app's own
 * WebHelper on the test thread. The app's own requests run on another thread and post their
 * results to the main looper. waitFor therefore sleeps and idles the looper in turns, and update()
 * moves app time forward before waiting for the network flag to clear.
 */
package org.pelmenex.android.teamGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import teamservice.TeamService;

/** Signing in, creating a team, signing out and messages, against the team service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TeamTest {
    /**
     * Each command name is appended to this base, followed by ? and its query.
     */
    static final String SERVICE = "https://api.teamservice.example:443/teamGPS/TeamService.asmx/";
    Main main;

    @Before
    public void start() throws Exception {
        TeamService.start();
        Host.prepareDevice(true);
        main = (Main) Host.launch().get();
    }

    /** A request of another member of the team, made as the app makes its own. */
    static NetworkData other(String command, String query) {
        // Blocks until the reply is parsed; retVal "0" marks success in these tests.
        return new WebHelper().Request(SERVICE + command + "?" + query);
    }

    /** Lets the main looper run until the condition holds, as the network thread answers. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds of real time; each round idles the looper
        // so posted results are handled.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more so that a timeout fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the given seconds pass on the app's clock and waits for the update they bring. */
    static void update(final Main main, int seconds) throws InterruptedException {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        // The update's request answers on another thread, so the test waits until isNetworkBusy
        // clears.
        waitFor(() -> !main.isNetworkBusy);
    }

    static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty string when no dialog was shown, so callers can compare with equals inside
        // waitFor.
        return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
    }

    static String text(Main main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void typeSignIn(Main main, String team, String password, String user) {
        ((EditText) main.findViewById(R.id.iTeamID)).setText(team);
        ((EditText) main.findViewById(R.id.iTeamPassword)).setText(password);
        ((EditText) main.findViewById(R.id.iUserName)).setText(user);
        // Only starts the sign-in; callers wait for its outcome themselves.
        main.findViewById(R.id.LoginBtn).performClick();
    }

    /** Signs in and waits for the first SuperCommand's roster. */
    static void signIn(final Main main, String team, String password, String user) throws InterruptedException {
        typeSignIn(main, team, password, user);
        // The network must be idle too, so the first SuperCommand's answer has been handled in
        // full before the test reads the roster.
        waitFor(() -> text(main, R.id.LoginBtn).equals("Sign Out") && main.teamList.getCount() > 0 && !main.isNetworkBusy);
    }

    @Test
    public void signInToAnExistingTeamFillsTheRoster() throws Exception {
        assertEquals("0", other("CreateTeamSession", "SessionName=alpha&Password=pw&Usr=bob").retVal);
        signIn(main, "alpha", "pw", "ann");
        // bob and ann; the team field stays locked while signed in.
        assertEquals(2, main.teamList.getCount());
        assertTrue(!main.findViewById(R.id.iTeamID).isEnabled());
    }

    @Test
    public void signInToAMissingTeamCreatesItOnYes() throws Exception {
        typeSignIn(main, "bravo", "pw", "ann");
        waitFor(() -> dialog().equals("Team not exist. Do you want to create the team?"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new team's roster holds only ann; bob's sign-in then proves the team exists with
        // this password.
        waitFor(() -> text(main, R.id.LoginBtn).equals("Sign Out") && main.teamList.getCount() == 1);
        assertEquals("0", other("SignIn", "SessionName=bravo&Password=pw&Usr=bob").retVal);
    }

    @Test
    public void signOutGivesTheFieldsBack() throws Exception {
        other("CreateTeamSession", "SessionName=charlie&Password=pw&Usr=bob");
        signIn(main, "charlie", "pw", "ann");
        main.getTabHost().setCurrentTab(1);
        // Signing out works from the roster tab because findViewById searches the whole activity,
        // and the service then drops ann from bob's roster.
        main.findViewById(R.id.LoginBtn).performClick();
        waitFor(() -> text(main, R.id.LoginBtn).equals("Sign In"));
        assertTrue(main.findViewById(R.id.iTeamID).isEnabled());
        assertEquals(0, main.teamList.getCount());
        assertEquals(1, other("SuperCommand", "SessionName=charlie&Password=pw&Usr=bob&Lon=0&Lat=0&Acc=0&OS=1")
                .myMemberList.size());
    }

    @Test
    public void aMessageOfAnotherMemberArrivesWithThePeriodicUpdate() throws Exception {
        other("CreateTeamSession", "SessionName=delta&Password=pw&Usr=bob");
        signIn(main, "delta", "pw", "ann");
        assertEquals("0", other("SendMsg", "SessionName=delta&Password=pw&Usr=bob&To=ann&Msg=hello").retVal);
        update(main, 20);
        // Each message arrives as "sender (to recipient): text" plus a newline.
        assertEquals("bob (to ann): hello\n", text(main, R.id.RcvText));
    }

    @Test
    public void aMessageSentByDoSendShowsAndArrives() throws Exception {
        other("CreateTeamSession", "SessionName=echo&Password=pw&Usr=bob");
        signIn(main, "echo", "pw", "ann");
        main.getTabHost().setCurrentTab(1);
        ((EditText) main.findViewById(R.id.SendToText)).setText("hi all");
        main.findViewById(R.id.SendBtn).performClick();
        // SendBtn stops at the registration check; DoSend() is called directly to get past it.
        assertTrue(dialog().startsWith("Please obtain a registration code"));
        main.DoSend();
        waitFor(() -> text(main, R.id.RcvText).equals("ann (to all): hi all\n"));
        assertEquals("", text(main, R.id.SendToText));
        ShadowLooper.idleMainLooper();
        assertEquals(2, main.teamList.getChildCount());
        assertEquals("ann (to all): hi all",
                other("SuperCommand", "SessionName=echo&Password=pw&Usr=bob&Lon=0&Lat=0&Acc=0&OS=1").myMessage);
    }

    @Test
    public void errorsShowTheirDialogs() throws Exception {
        main.findViewById(R.id.LoginBtn).performClick();
        // Checked without waiting, since empty fields are refused before any request.
        assertEquals("Empty fields are not allowed.", dialog());

        other("CreateTeamSession", "SessionName=foxtrot&Password=pw&Usr=bob");
        typeSignIn(main, "foxtrot", "wrong", "ann");
        waitFor(() -> dialog().equals("Sign In failed with incorrect password."));
        // A failed sign-in leaves the button enabled for another try.
        assertTrue(main.findViewById(R.id.LoginBtn).isEnabled());

        // Bob, who has no position, is chosen as recipient from the roster, then signs out.
        signIn(main, "foxtrot", "pw", "ann");
        main.teamList.performItemClick(null, 0, 0);
        assertEquals("To: bob", text(main, R.id.SendToDisp));
        other("SignOut", "SessionName=foxtrot&Password=pw&Usr=bob");
        ((EditText) main.findViewById(R.id.SendToText)).setText("are you there?");
        main.DoSend();
        // bob has signed out, so sending to him fails.
        waitFor(() -> dialog().equals("Send Message failed with unreachable recipient."));

        main.findViewById(R.id.LoginBtn).performClick();
        waitFor(() -> text(main, R.id.LoginBtn).equals("Sign In"));
        TeamService.stop();
        try {
            typeSignIn(main, "foxtrot", "pw", "ann");
            // With the service down, the failure is reported as a network error.
            waitFor(() -> dialog().equals("Sign In failed with Network Error."));
        } finally {
            TeamService.start();
        }
    }
}
