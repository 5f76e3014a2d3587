package com.evromex.framework.ui.remotecontroller;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import app.emulator.core.R;
import app.emulator.core.remote.link.*;

import java.io.*;
import java.net.*;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RemoteControllerActivityTest {
    /**
     * PORTS[i] is the button that picks controller port i, so connect(i) makes the screen send
     * with port index i.
     */
    static final int[] PORTS = {R.id.dialog_select_port_1, R.id.dialog_select_port_2, R.id.dialog_select_port_3, R.id.dialog_select_port_4};
    ActivityController<RemoteControllerActivity> controller;
    RemoteControllerActivity a;
    DatagramSocket host;

    @Before
    public void setUp() throws Exception {
        // Binding here both receives the screen's messages and fails if an earlier test left the
        // port open; the 3 s timeout makes next() fail rather than hang when a message never
        // comes.
        host = new DatagramSocket(new InetSocketAddress("127.0.0.1", RemoteClient.CONTROL_PORT));
        host.setSoTimeout(3000);
        wifi("127.0.0.9");
        start("127.0.0.1");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
        // Clearing the static instance keeps one test's ControllerHost from reaching the next.
        ControllerHost.instance = null;
    }

    void start(String savedIp) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // commit() writes at once, so the activity reads this address while it is set up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("IP", savedIp).commit();
        controller = Robolectric.buildActivity(RemoteControllerActivity.class).setup();
        a = controller.get();
    }

    static void wifi(String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Runs the main looper for ms, a frame at a time so that animations advance. */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper();
        // 16 ms steps roughly match one display frame; idle(0) still runs the tasks that are due
        // now.
        for (; ms > 0; ms -= 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** The server list, once it shows count servers or after 5 s. */
    static ListView servers(RemoteControllerActivity activity, int count) throws Exception {
        ListView list = activity.serverDialog.findViewById(R.id.dialog_select_server_list);
        // Sleeping lets the real search thread receive datagrams in wall-clock time, and idle(0)
        // runs any main-thread work waiting; 100 tries of 50 ms make the 5 s limit.
        for (int i = 0; i < 100 && list.getCount() < count; i++) {
            Thread.sleep(50);
            idle(0);
        }
        return list;
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        idle(0);
    }

    /** A touch on the activity's window, finger i on the middle of views[i]. */
    static void touch(Activity activity, int action, View... views) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[views.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[views.length];
        for (int i = 0; i < views.length; i++) {
            int[] at = new int[2];
            views[i].getLocationInWindow(at);
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal indexes, so finger i keeps its id across calls, as the layer's
            // held map needs.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + views[i].getWidth() / 2f;
            coords[i].y = at[1] + views[i].getHeight() / 2f;
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, views.length, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    static void tap(Activity activity, int id) {
        touch(activity, MotionEvent.ACTION_DOWN, activity.findViewById(id));
        touch(activity, MotionEvent.ACTION_UP, activity.findViewById(id));
    }

    String savedIp() {
        return PreferenceManager.getDefaultSharedPreferences(a).getString("IP", null);
    }

    Dialog manually() {
        click(a.serverDialog, R.id.dialog_select_server_btn_manually);
        return latest();
    }

    void connect(int port) {
        a.showPortDialog();
        click(latest(), PORTS[port]);
    }

    /** The next count messages at the host: port index, kind, values or text. */
    String next(int count) throws Exception {
        String messages = "";
        for (int i = 0; i < count; i++) {
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            host.receive(packet);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
            messages += (i > 0 ? ", " : "") + in.readByte() + " " + in.readByte();
            // Only a TEXT message carries a string, found by the kind just appended; the remaining
            // bytes are read as ints.
            if (messages.endsWith(" " + RemoteClient.TEXT)) {
                messages += " " + in.readUTF();
            }
            while (in.available() > 0) {
                messages += " " + in.readInt();
            }
        }
        return messages;
    }

    @Test
    public void startShowsLayoutRunsEntryFlipAndOpensServerList() {
        // With the Choreographer paused, animation frames advance only as idle() moves the clock,
        // so the 90 degree start of the entry flip can be seen.
        ShadowChoreographer.setPaused(true);
        start("127.0.0.1");
        View root = a.findViewById(R.id.root);
        assertEquals(90, root.getRotationY(), 0.1);
        idle(1000);
        // The 400 ms flip is well within 1000 ms, and after it the server list is showing.
        assertEquals(0, root.getRotationY(), 0.1);
        assertTrue(a.serverDialog.isShowing());
    }

    @Test
    public void cancelAndBackInEveryDialogFinishOnlyAfterExitFlip() {
        leaves(() -> click(a.serverDialog, R.id.dialog_select_server_btn_cancel));
        leaves(() -> a.serverDialog.onBackPressed());
        leaves(() -> click(manually(), R.id.dialog_select_server_btn_cancel));
        leaves(() -> manually().onBackPressed());
        leaves(() -> {
            a.showPortDialog();
            latest().onBackPressed();
        });
    }

    void leaves(Runnable action) {
        start("127.0.0.1");
        ShadowChoreographer.setPaused(true);
        // Each action must start the exit flip but leave the activity running until the flip has
        // had time to end.
        action.run();
        idle(0);
        assertFalse(a.isFinishing());
        idle(1000);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseAndStopEndSendingAndSearchResumeSendsAgainAndDropsPendingAction() throws Exception {
        connect(0);
        RemoteClient.SenderThread sender = a.client.senderThread;
        ControllerHost.instance = new ControllerHost();
        // Posted on the main looper for 500 ms; if resume does not drop it, idle(1000) runs it and
        // fail() throws out of idle.
        ControllerHost.instance.pendingAction = new ControllerHost.PendingAction(new Handler(Looper.getMainLooper()), () -> fail("ran"), 500);
        controller.pause().stop();
        assertFalse(sender.running);
        assertFalse(a.serverDialog.isShowing());
        // Binding the discovery port would throw if the search from before the pause still held
        // it.
        new DatagramSocket(ServerFinder.DISCOVERY_PORT).close();
        controller.restart().resume();
        idle(1000);
        assertNull(ControllerHost.instance.pendingAction);
        tap(a, R.id.button_a);
        // After resume the same port 0 still sends: state 1 then 0 for button 0.
        assertEquals("0 0 1 0, 0 0 0 0", next(2));
    }

    @Test
    public void gamepadButtonsSendStateAndIndexAndTwoFingersHoldTwo() throws Exception {
        connect(1);
        // Button index follows this order, so Up is index 6, as the slide below expects.
        int[] byIndex = {R.id.button_a, R.id.button_b, R.id.button_l, R.id.button_r, R.id.button_start, R.id.button_select,
                R.id.button_up, R.id.button_down, R.id.button_left, R.id.button_right};
        for (int i = 0; i < byIndex.length; i++) {
            tap(a, byIndex[i]);
            assertEquals("1 0 1 " + i + ", 1 0 0 " + i, next(2));
        }
        View buttonA = a.findViewById(R.id.button_a), buttonB = a.findViewById(R.id.button_b);
        touch(a, MotionEvent.ACTION_DOWN, buttonA);
        // Pointer-down for index 1: A is already held and stays, so only B is pressed.
        touch(a, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, buttonA, buttonB);
        assertEquals("1 0 1 0, 1 0 1 1", next(2));
        assertTrue(buttonA.isPressed() && buttonB.isPressed());
        // 30 is the vibration length when no preference is stored.
        assertEquals(30, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The first finger slides onto Up.
        touch(a, MotionEvent.ACTION_MOVE, a.findViewById(R.id.button_up), buttonB);
        // Sliding releases A before pressing Up; the unchanged second finger sends nothing.
        assertEquals("1 0 0 0, 1 0 1 6", next(2));
    }

    @Test
    public void backAndMenuSendKeyDownAndUp() throws Exception {
        connect(0);
        tap(a, R.id.button_back);
        tap(a, R.id.button_menu);
        // KEYCODE_BACK is 4 and KEYCODE_MENU 82; ACTION_DOWN 0 and ACTION_UP 1.
        assertEquals("0 1 0 4, 0 1 1 4, 0 1 0 82, 0 1 1 82", next(4));
    }

    @Test
    public void searchBoxSendsFocusAndWholeTextAndBackOnlyHidesIt() throws Exception {
        connect(2);
        EditText box = a.findViewById(R.id.search_editbox);
        View parent = (View) box.getParent();
        touch(a, MotionEvent.ACTION_DOWN, a.findViewById(R.id.button_search));
        assertEquals(View.VISIBLE, parent.getVisibility());
        assertTrue(box.hasFocus());
        // Port 2, COMMAND with values 1, 1, 0 on opening; 1, 0, 0 when it closes below.
        assertEquals("2 2 1 1 0", next(1));
        box.append("ma");
        box.append("rio");
        // Each edit sends the whole current text, not the added part.
        assertEquals("2 3 ma, 2 3 mario", next(2));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(1000);
        assertEquals(View.INVISIBLE, parent.getVisibility());
        assertEquals("2 2 1 0 0", next(1));
        // Back closes the search box instead of leaving the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void connectOpensAFreshServerListInPlaceOfTheOld() {
        Dialog old = a.serverDialog;
        tap(a, R.id.button_connect);
        assertFalse(old.isShowing());
        assertTrue(a.serverDialog.isShowing());
        assertNotSame(old, a.serverDialog);
    }

    @Test
    public void foundServersShowOnceAndPickingOneSavesItAndAsksThePort() throws Exception {
        // Two sockets on different loopback addresses look like two servers, and each announces
        // twice.
        for (String from : "127.0.0.1 127.0.0.2 127.0.0.1 127.0.0.2".split(" ")) {
            try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(from, 0))) {
                s.send(new DatagramPacket(new byte[1], 1, InetAddress.getLoopbackAddress(), ServerFinder.DISCOVERY_PORT));
            }
        }
        ListView list = servers(a, 2);
        // Waiting past the second server gives the duplicate datagrams time to arrive, so a count
        // of 2 shows they were dropped.
        Thread.sleep(200);
        idle(0);
        assertEquals(2, list.getCount());
        String second = ((TextView) list.getAdapter().getView(1, null, list)).getText().toString();
        list.performItemClick(null, 1, 1);
        assertEquals(second, savedIp());
        // Picking a server must have stopped the search, or this bind would throw.
        new DatagramSocket(ServerFinder.DISCOVERY_PORT).close();
        assertNotNull(latest().findViewById(R.id.dialog_select_port_1));
    }

    @Test
    public void manualAddressTakesOneTo255AndSavesPrefixPlusPart() {
        start("127.0.0.7");
        Dialog dialog = manually();
        TextView prefix = dialog.findViewById(R.id.dialog_manually_server_set_ip_prefix);
        EditText part = dialog.findViewById(R.id.dialog_manually_server_set);
        View ok = dialog.findViewById(R.id.dialog_select_server_btn_ok);
        assertEquals("127.0.0.", prefix.getText().toString());
        assertEquals("7", part.getText().toString());
        // Empty, 0 and 256 fall outside 1 to 255, and each turns the text red and disables OK.
        for (String bad : new String[] {"", "0", "256"}) {
            part.setText(bad);
            assertFalse(ok.isEnabled());
            assertEquals(Color.RED, part.getCurrentTextColor());
        }
        part.setText("255");
        assertTrue(ok.isEnabled());
        part.setText("1");
        click(dialog, R.id.dialog_select_server_btn_ok);
        // The saved address is the shown prefix plus the typed part, and the port dialog follows.
        assertEquals("127.0.0.1", savedIp());
        assertNotNull(latest().findViewById(R.id.dialog_select_port_1));
    }

    @Test
    public void eachPortButtonConnectsWithItsIndexAndStopsTheEarlierSender() throws Exception {
        TextView indicator = a.findViewById(R.id.port_indicator);
        for (int i = 0; i < 4; i++) {
            // The sender of the previous connection, null on the first pass.
            RemoteClient.SenderThread earlier = a.client == null ? null : a.client.senderThread;
            connect(i);
            assertEquals("" + (i + 1), indicator.getText().toString());
            // Connecting again must stop the earlier sender, so only the new client reaches the
            // host.
            assertTrue(earlier == null || !earlier.running);
            tap(a, R.id.button_a);
            assertEquals(i + " 0 1 0, " + i + " 0 0 0", next(2));
        }
    }
}
