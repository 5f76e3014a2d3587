/*
 * Runs the real screen once, the way a person would, and prints each step, so a listener on
 * CONTROL_PORT, such as stubs/EmulatorHost.java, can show what arrives. Unlike
 * RemoteControllerActivityTest it binds no socket itself and uses only that class's static
 * helpers, not its setUp.
 */
package com.evromex.framework.ui.remotecontroller;

import static com.evromex.framework.ui.remotecontroller.RemoteControllerActivityTest.*;

import android.app.Dialog;
import android.view.MotionEvent;
import android.widget.*;

import app.emulator.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the screen and uses it as a person would: mvn test -Dtest=RemoteControllerLauncher
 * [-Dtyped=1] (the address's last part, typed by hand) [-Dport=1] [-Daway=1] (leaves and comes back)
 * [-Dbuttons=a,up] [-Dsearch=text]
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerLauncher {
    @Test
    public void launch() throws Exception {
        wifi("127.0.0.1");
        ActivityController<RemoteControllerActivity> controller = Robolectric.buildActivity(RemoteControllerActivity.class).setup();
        RemoteControllerActivity a = controller.get();
        String typed = System.getProperty("typed");
        if (typed == null) {
            // Without typed, it waits up to 5 s for one announcing server and picks the first row.
            ListView list = servers(a, 1);
            System.out.println("server list shows " + list.getCount() + " server(s)");
            list.performItemClick(null, 0, 0);
        } else {
            click(a.serverDialog, R.id.dialog_select_server_btn_manually);
            Dialog dialog = latest();
            ((EditText) dialog.findViewById(R.id.dialog_manually_server_set)).setText(typed);
            click(dialog, R.id.dialog_select_server_btn_ok);
        }
        int port = Integer.getInteger("port", 1);
        // port is 1 to 4, so it indexes PORTS one lower.
        click(latest(), PORTS[port - 1]);
        System.out.println("server " + a.ipAddress + ", port " + port);
        if (System.getProperty("away") != null) {
            controller.pause().stop().restart().resume();
            System.out.println("left and came back");
        }
        for (String name : System.getProperty("buttons", "").split(",")) {
            if (!name.isEmpty()) {
                // Names map to R.id.button_<name> by reflection, for example up to button_up; an
                // unknown name throws NoSuchFieldException.
                tap(a, R.id.class.getField("button_" + name).getInt(null));
                System.out.println("played " + name);
            }
        }
        String search = System.getProperty("search", "");
        if (!search.isEmpty()) {
            touch(a, MotionEvent.ACTION_DOWN, a.findViewById(R.id.button_search));
            EditText box = a.findViewById(R.id.search_editbox);
            for (char c : search.toCharArray()) {
                // Appending one character at a time makes the screen send the growing text once
                // per character.
                box.append("" + c);
            }
            System.out.println("typed " + box.getText());
        }
        // The pause gives the sender thread time to send what is still queued before the screen is
        // destroyed.
        Thread.sleep(500);
        controller.pause().stop().destroy();
    }
}
