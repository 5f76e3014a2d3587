package com.evromex.framework.ui.remotecontroller;

import static com.evromex.framework.ui.remotecontroller.RemoteControllerActivityTest.*;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.widget.*;

import app.emulator.core.Ids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/** Starts the screen and uses it as a person would: mvn test -Dtest=RemoteControllerLauncher [-Dport=1] [-Dbuttons=a,up] [-Dsearch=text] */
@RunWith(RobolectricTestRunner.class)
public class RemoteControllerLauncher {
    @Test
    public void launch() throws Exception {
        wifi("127.0.0.1");
        ActivityController<RemoteControllerActivity> controller = Robolectric.buildActivity(RemoteControllerActivity.class).setup();
        RemoteControllerActivity a = controller.get();
        System.out.println("started; Wi-Fi address 127.0.0.1; waiting for a server");
        ListView list = a.serverDialog.findViewById(Ids.dialog_select_server_list);
        for (int i = 0; i < 100 && list.getCount() == 0; i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertTrue("no server found", list.getCount() > 0);
        System.out.println("server list shows " + ((TextView) list.getAdapter().getView(0, null, list)).getText());
        list.performItemClick(null, 0, 0);
        int port = Integer.getInteger("port", 1);
        click(latest(), PORTS[port - 1]);
        System.out.println("picked it; port " + port);
        for (String name : System.getProperty("buttons", "").split(",")) {
            if (!name.isEmpty()) {
                tap(a, Ids.class.getField("button_" + name).getInt(null));
                System.out.println("played " + name);
            }
        }
        String search = System.getProperty("search", "");
        if (!search.isEmpty()) {
            touch(a, MotionEvent.ACTION_DOWN, a.findViewById(Ids.button_search));
            EditText box = a.findViewById(Ids.search_editbox);
            for (char c : search.toCharArray()) {
                box.append("" + c);
            }
            System.out.println("typed " + box.getText());
        }
        Thread.sleep(500);
        controller.pause().stop().destroy();
    }
}
