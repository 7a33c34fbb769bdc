/*
 * Robolectric tests of the home screen, each driving a Phone against a local Panel and checking
 * the printed view lines and toasts. startPanel gives every test a two-server panel, and stopPanel
 * stops whatever the field holds afterwards. Tests that need a dead or different panel stop it
 * first or reassign the field, so the @After call still reaches the current one. assertShows needs
 * each expected line to appear whole, in any order and among any others. Because screenText
 * consumes toasts, a toast can be asserted only in the first check after it appears.
 */
package com.elroro.mavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vpnpanel.Panel;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    private Panel panel;

    @Before
    public void startPanel() throws Exception {
        // Insertion order decides the spinner order, so Dubai 1 comes first, as the assertions
        // expect.
        Map<String, String> servers = new LinkedHashMap<>();
        servers.put("Dubai 1", "127.0.0.2");
        servers.put("Abu Dhabi 2", "127.0.0.3");
        panel = new Panel(servers);
    }

    @After
    public void stopPanel() throws Exception {
        panel.stop();
    }

    private static void assertShows(Phone phone, String... lines) {
        String screen = phone.screenText();
        // The full screen text is the failure message, so a mismatch prints everything that was
        // shown.
        assertTrue(screen, Arrays.asList(screen.split("\n")).containsAll(Arrays.asList(lines)));
    }

    @Test
    public void opensTheHomeScreen() throws Exception {
        // The panel is stopped before the phone starts and nothing is settled, so the screen is
        // checked as it is built, before any server list has loaded.
        panel.stop();
        assertShows(new Phone(panel), "username: ", "password: ", "radioButton: checked", "spinnerleft: Etisalat of [Etisalat, Du]",
                "btn_login: Connect on rounded_border8 [disabled]", "btn_settings: Refresh servers",
                "profileExpireDays: 0 DAYS", "expired_on: 00/00/0000");
    }

    @Test
    public void serverListFillsTheSpinnerOrToastsWhenEmpty() throws Exception {
        Phone phone = new Phone(panel);
        phone.settle();
        assertShows(phone, "spinneright: Dubai 1 of [Dubai 1, Abu Dhabi 2]", "btn_login: Connect on rounded_border8");
        assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3"), phone.app.idserverList);

        // With an empty map, serverinfo answers the JSON string "no available vpn server" instead
        // of an array, and the toast shows it with its quotes.
        Panel empty = new Panel(Collections.<String, String>emptyMap());
        phone = new Phone(empty);
        phone.settle();
        // This panel is not the field, so @After would not stop it.
        empty.stop();
        assertShows(phone, "toast: \"no available vpn server\"", "btn_login: Connect on rounded_border8 [disabled]");
    }

    @Test
    public void rememberPinFillsTheSavedLoginOnlyWhenChecked() throws Exception {
        // The login is saved before the activity is built, so the fields must be filled from
        // preferences during the first creation.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("usernameOC", "alice").putString("passwordOC", "1234").commit();
        Phone phone = new Phone(panel);
        assertShows(phone, "username: alice", "password: 1234", "radioButton: checked");
        // The tap unchecks the box, and after the restart both the empty fields and the unchecked
        // box show that the choice was persisted.
        phone.run("tap radioButton");
        phone.run("restart");
        assertShows(phone, "username: ", "password: ", "radioButton: unchecked");
    }

    @Test
    public void serverChoiceIsSavedAndRestored() throws Exception {
        Phone phone = new Phone(panel);
        phone.settle();
        // Index 1 is Abu Dhabi 2; the restart builds a new activity with no saved instance state,
        // so the choice can only come back from stored settings.
        phone.run("pick spinneright 1");
        phone.run("restart");
        assertShows(phone, "spinneright: Abu Dhabi 2 of [Dubai 1, Abu Dhabi 2]");
    }

    @Test
    public void loginAsksThePanelAndShowsItsAnswer() throws Exception {
        Phone phone = new Phone(panel);
        phone.settle();
        phone.run("tap btn_login");
        // With both fields empty, the fragment toasts instead of calling the panel.
        assertShows(phone, "toast: Fill in the blanks!");
        phone.run("type username alice");
        phone.run("type password 1234");
        phone.run("tap btn_login");
        // phcyber2019.php always answers api_status 0 with this message, and the button is still
        // enabled, so it can be tapped again.
        assertShows(phone, "btn_login: Connecting... on rounded_border8", "toast: No active subscription for this PIN");
        // With the panel down, the request fails, and the button must fall back to Connect.
        panel.stop();
        phone.run("tap btn_login");
        assertShows(phone, "btn_login: Connect on rounded_border8");
    }

    @Test
    public void deviceTokenReachesThePanel() throws Exception {
        Phone phone = new Phone(panel);
        phone.run("type username alice");
        phone.run("type password 1234");
        // callAPI is called directly; after settle the panel has stored the token under the typed
        // username.
        phone.home().callAPI("token-1");
        phone.settle();
        assertEquals("token-1", panel.tokens.get("alice"));
    }

    @Test
    public void acceptedLoginConnectsToTheChosenServerAndTapDisconnects() throws Exception {
        Map<String, String> servers = new LinkedHashMap<>();
        for (int i = 2; i < 100; i++) {
            servers.put("Server " + i, "127.0.0." + i);
        }
        panel.stop();
        panel = new Panel(servers);
        Phone phone = new Phone(panel);
        phone.settle();
        phone.run("pick spinneright 97");
        phone.run("type username alice");
        phone.run("type password 1234");
        // The accepted answer is fed straight to parseData because the panel always refuses;
        // settle then runs the activity and service this starts, which leaves the VPN service
        // connected with the chosen profile.
        phone.home().parseData("{\"api_status\":\"1\",\"username\":\"alice\",\"expired_on\":\"2027-01-31 10:00:00\",\"days\":\"30\"}");
        phone.settle();
        // The expiry "2027-01-31 10:00:00" shows as 2027/01/31, and the traffic counters start at
        // zero.
        assertShows(phone, "username: alice [disabled]", "password: 1234 [disabled]", "btn_login: Connected on rounded_border9",
                "profileExpireDays: 30 DAYS", "expired_on: 2027/01/31", "textDownloadKb: 0 bit/s", "textDownloadMb: 0 B");
        assertEquals("127.0.0.99", phone.vpn.profile.getName());
        phone.run("tap btn_login");
        assertShows(phone, "username: alice", "password: 1234", "btn_login: Connect on rounded_border8",
                "profileExpireDays: 0 DAYS", "expired_on: 00/00/0000", "textDownloadKb: 0 kbps");
        // Typing nothing clears the field, yet after the restart alice is back, so the saved login
        // comes from the accepted connection and not from the field.
        phone.run("type username");
        phone.run("restart");
        assertShows(phone, "username: alice", "password: 1234");
    }

    @Test
    public void parseDataRefusesExpiredAccountsEmptyUsernamesAndAnEmptyServerList() throws Exception {
        // With the panel down, no server list ever arrives, which the third parseData case depends
        // on.
        panel.stop();
        Phone phone = new Phone(panel);
        phone.settle();
        // A negative day count is refused with a toast, and the days stay at 0.
        phone.home().parseData("{\"api_status\":\"1\",\"username\":\"alice\",\"expired_on\":\"2026-01-01 00:00:00\",\"days\":\"-1\"}");
        assertShows(phone, "toast: Your account was expired!", "profileExpireDays: 0 DAYS");
        phone.home().parseData("{\"api_status\":\"1\",\"username\":\"\",\"expired_on\":\"\",\"days\":\"5\"}");
        assertShows(phone, "toast: Please input the correct PINCODE!");
        phone.home().parseData("{\"api_status\":\"1\",\"username\":\"alice\",\"expired_on\":\"2027-01-31 10:00:00\",\"days\":\"30\"}");
        // A valid account with no servers toasts and starts no activity, so no connection is
        // attempted.
        assertShows(phone, "toast: no available vpn server");
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }
}
