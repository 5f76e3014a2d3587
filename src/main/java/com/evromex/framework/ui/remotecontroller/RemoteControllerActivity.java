/*
 * Turns the screen into a gamepad for an emulator on a remote host. On start it lays out the touch
 * buttons and maps each view id to a button index. It then opens a server list that a ServerFinder
 * search thread fills. The user picks a found server or types the last part of the IP address,
 * then picks one of four ports, and selectPort builds the RemoteClient. Button presses, back and
 * menu key events, search focus and typed text all go through that client and are skipped while
 * client is null. The client's sender thread is stopped on pause and stop and started anew on
 * resume.
 */
package com.evromex.framework.ui.remotecontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import b.d.b.b.i.b.q3;
import app.emulator.core.R;
import app.emulator.core.remote.link.ControllerHost;
import app.emulator.core.remote.link.RemoteClient;
import app.emulator.core.remote.link.ServerFinder;
import app.emulator.core.ui.list.ServerListAdapter;
import app.emulator.core.ui.prefs.ControlPrefs;
import app.emulator.core.ui.touch.OnTouchEventListener;
import app.emulator.core.ui.touch.TouchButton;
import app.emulator.core.util.AnimationEndListener;
import app.emulator.core.util.DialogUtil;
import app.emulator.core.util.Logger;
import app.emulator.core.util.NetUtil;

import com.evromex.framework.ui.multitouchbutton.MultitouchImageButton;
import com.evromex.framework.ui.multitouchbutton.MultitouchLayer;

import java.net.InetAddress;
import java.util.ArrayList;

public class RemoteControllerActivity extends Activity {
    /**
     * The server-list dialog currently shown. Each createServerDialog call replaces it after the
     * previous one is dismissed, and onStop dismisses it so the window does not outlive the
     * activity.
     */
    public Dialog serverDialog;
    /**
     * Shows the chosen port as a 1-based number, so port 0 appears as 1.
     */
    public TextView portIndicator;
    /**
     * Shared by every dialog path; each cancel path, item click, onPause and onStop call stop on
     * it so a search does not keep running after the list is left.
     */
    public ServerFinder serverFinder = new ServerFinder();
    /**
     * Null until selectPort succeeds. Every sender below checks it, so touches before a port is
     * picked are dropped.
     */
    public RemoteClient client;
    /**
     * Maps a view id to a remote button index and is filled in onCreate. SparseIntArray.get
     * returns 0 for an id with no entry.
     */
    public SparseIntArray buttonIndices = new SparseIntArray();
    public EditText searchEditBox;
    /**
     * True while the search box has focus; onKeyDown reads it to decide whether back only hides
     * the box.
     */
    public boolean searchFocused = false;

    /**
     * Shared by the gamepad buttons. The first argument of sendButton is 1 on press and 0 on
     * release, and the second is the index found by the touched view's id: pressing left sends (1,
     * 8) and lifting it sends (0, 8).
     */
    public OnTouchEventListener multitouchListener = new OnTouchEventListener() {
        @Override
        public void onRelease(TouchButton multitouchButton) {
            if (client != null) {
                client.sendButton(0, buttonIndices.get(multitouchButton.getId()));
            }
        }

        @Override
        public void onPress(TouchButton multitouchButton) {
            if (client != null) {
                client.sendButton(1, buttonIndices.get(multitouchButton.getId()));
            }
        }

    };
    public Typeface typeface;
    /**
     * Restored from the "IP" preference in onCreate and overwritten when a server is picked or
     * typed; selectPort resolves it.
     */
    public String ipAddress = "";
    /**
     * Zero-based port slot from the port dialog, 0 to 3.
     */
    public int port = 0;

    /**
     * Builds, shows and returns the server list dialog, and starts a fresh search whose results
     * are added to the list as they arrive. Picking a row saves the address and moves on to the
     * port dialog. Cancelling stops the search and closes the activity.
     */
    public final Dialog createServerDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_select_server, null);
        ListView list = view.findViewById(R.id.dialog_select_server_list);
        // Shared by the adapter, the found-server callback and the click handler, so a clicked row
        // position is a direct index into it.
        final ArrayList<ServerFinder.ServerInfo> servers = new ArrayList<ServerFinder.ServerInfo>();
        final ServerListAdapter adapter = new ServerListAdapter(this, servers);
        list.setAdapter(adapter);
        dialog.setContentView(view);
        TextView title = view.findViewById(R.id.dialog_select_server_title);
        title.setTypeface(typeface);
        Button cancel = view.findViewById(R.id.dialog_select_server_btn_cancel);
        cancel.setTypeface(typeface);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                serverFinder.stop();
                finish();
            }
        });
        Button manually = view.findViewById(R.id.dialog_select_server_btn_manually);
        manually.setTypeface(typeface);
        manually.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed rather than cancelled, so the cancel listener below does not finish
                // the activity while the manual dialog takes over.
                DialogUtil.dismiss(dialog);
                showManualServerDialog();
            }
        });

        // Dialog.cancel also runs this listener, so the cancel button and back press both end the
        // activity here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                serverFinder.stop();
                finish();
            }
        });
        dialog.show();

        // Set before the search thread starts, so the first results already have a listener.
        serverFinder.listener = new ServerFinder.Listener() {
            @Override
            public void onServerFound(final ServerFinder.ServerInfo server) {
                // Results are posted to the UI thread because the list behind the adapter may only
                // be changed there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        servers.add(server);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };
        // Stops any earlier search first, because the connect button can rebuild this dialog while
        // a previous search thread is still set.
        serverFinder.stop();
        serverFinder.searchThread = serverFinder.new SearchThread(null);
        serverFinder.searchThread.prepare();
        serverFinder.searchThread.start();

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                ServerFinder.ServerInfo server = servers.get(position);
                SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(RemoteControllerActivity.this).edit();
                Logger.info("com.evromex.framework.ui.remotecontroller.RemoteControllerActivity",
                        server.address.getHostAddress());

                ipAddress = server.address.getHostAddress();
                ed.putString("IP", server.address.getHostAddress());
                // commit writes synchronously, so the address is stored before the port step
                // starts.
                ed.commit();
                serverFinder.stop();
                DialogUtil.dismiss(dialog);
                showPortDialog();
            }
        });
        return dialog;
    }

    /**
     * Defers the real finish until the listener's onEnd runs, then drops the default window
     * transition. Every cancel path in the dialogs ends up here.
     */
    @Override
    public void finish() {
        q3.a(0, -90, true, findViewById(R.id.root), getWindowManager(), new AnimationEndListener() {
            @Override
            public void onEnd() {
                superFinish();
                overridePendingTransition(0, 0);
            }
        });

    }

    /**
     * Lets the listener above reach Activity.finish directly. Calling finish() there would
     * re-enter this override and start the sequence again.
     */
    private void superFinish() {
        super.finish();
    }

    /**
     * Sets up the window and layout, registers button indices and listeners, and restores the
     * saved address and port. The server list is opened last, so the port indicator and search box
     * that its later steps use are already looked up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        typeface = q3.a(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        setContentView(R.layout.activity_remote_controller);

        // Maps button view ids to the button indices sent to the remote emulator
        buttonIndices.put(R.id.button_left, 8);
        buttonIndices.put(R.id.button_right, 9);
        buttonIndices.put(R.id.button_up, 6);
        buttonIndices.put(R.id.button_down, 7);
        buttonIndices.put(R.id.button_select, 5);
        buttonIndices.put(R.id.button_start, 4);
        buttonIndices.put(R.id.button_a, 0);
        buttonIndices.put(R.id.button_b, 1);
        buttonIndices.put(R.id.button_back, 10);
        buttonIndices.put(R.id.button_menu, 11);

        MultitouchLayer mtLayer = findViewById(R.id.act_remote_mtl);
        mtLayer.init();
        mtLayer.setVibrationDuration(ControlPrefs.getVibrationDuration(this));
        ((MultitouchImageButton) findViewById(R.id.button_up)).setOnMultitouchEventlistener(multitouchListener);
        ((MultitouchImageButton) findViewById(R.id.button_down)).setOnMultitouchEventlistener(multitouchListener);
        ((MultitouchImageButton) findViewById(R.id.button_left)).setOnMultitouchEventlistener(multitouchListener);
        ((MultitouchImageButton) findViewById(R.id.button_right)).setOnMultitouchEventlistener(multitouchListener);
        ((MultitouchImageButton) findViewById(R.id.button_a)).setOnMultitouchEventlistener(multitouchListener);
        ((MultitouchImageButton) findViewById(R.id.button_b)).setOnMultitouchEventlistener(multitouchListener);
        // Select, L and R are null-checked, so layouts that lack them still load. L and R get
        // their indices 2 and 3 only when they are present.
        MultitouchImageButton selectBtn = findViewById(R.id.button_select);
        if (selectBtn != null) {
            selectBtn.setOnMultitouchEventlistener(multitouchListener);
        }

        MultitouchImageButton l = findViewById(R.id.button_l);
        if (l != null) {
            l.setOnMultitouchEventlistener(multitouchListener);
            buttonIndices.put(R.id.button_l, 2);
        }

        MultitouchImageButton r = findViewById(R.id.button_r);
        if (r != null) {
            r.setOnMultitouchEventlistener(multitouchListener);
            buttonIndices.put(R.id.button_r, 3);
        }

        ((MultitouchImageButton) findViewById(R.id.button_start)).setOnMultitouchEventlistener(multitouchListener);
        ((MultitouchImageButton) findViewById(R.id.button_back)).setOnMultitouchEventlistener(new OnTouchEventListener() {
            // Back and menu send real key events, key down on press and key up on release, instead
            // of a button index.
            @Override
            public void onRelease(TouchButton multitouchButton) {
                if (client != null) {
                    client.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                }
            }

            @Override
            public void onPress(TouchButton multitouchButton) {
                if (client != null) {
                    client.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                }
            }

        });

        ((MultitouchImageButton) findViewById(R.id.button_menu)).setOnMultitouchEventlistener(new OnTouchEventListener() {
            @Override
            public void onRelease(TouchButton multitouchButton) {
                if (client != null) {
                    client.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
                }
            }

            @Override
            public void onPress(TouchButton multitouchButton) {
                if (client != null) {
                    client.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
                }
            }

        });

        ((MultitouchImageButton) findViewById(R.id.button_search)).setOnMultitouchEventlistener(new OnTouchEventListener() {
            @Override
            public void onRelease(TouchButton multitouchButton) {
            }

            // Shows the search box's container and focuses the box. The focus listener below then
            // shows the keyboard and informs the remote side.
            @Override
            public void onPress(TouchButton multitouchButton) {
                ((View) searchEditBox.getParent()).setVisibility(View.VISIBLE);
                searchEditBox.requestFocus();
            }

        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ipAddress = prefs.getString("IP", "10.0.0.5");
        port = prefs.getInt("port", 0);

        q3.a(90, 0, false, findViewById(R.id.root), getWindowManager(), null);

        ((MultitouchImageButton) findViewById(R.id.button_connect)).setOnMultitouchEventlistener(new OnTouchEventListener() {
            // Acts on release: it closes any open list and starts a new search through
            // createServerDialog.
            @Override
            public void onRelease(TouchButton multitouchButton) {
                DialogUtil.dismiss(serverDialog);
                serverDialog = createServerDialog();
            }

            @Override
            public void onPress(TouchButton multitouchButton) {
            }

        });

        portIndicator = findViewById(R.id.port_indicator);
        portIndicator.setTypeface(typeface);

        searchEditBox = findViewById(R.id.search_editbox);
        searchEditBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, final boolean hasFocus) {
                // The keyboard call is posted, so it runs on a later pass of the UI thread after
                // the focus change has been handled.
                searchEditBox.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        if (hasFocus) {
                            imm.showSoftInput(searchEditBox, InputMethodManager.SHOW_FORCED);
                        } else {
                            imm.hideSoftInputFromWindow(searchEditBox.getWindowToken(), 0);
                        }
                    }
                });
                // Losing focus hides the box's container again.
                if(!hasFocus) {
                    ((View) searchEditBox.getParent()).setVisibility(View.INVISIBLE);
                }
                searchFocused = hasFocus;
                if(client != null) {
                    // Reports the focus state to the remote as command 1, with 1 for focused and 0
                    // for not.
                    client.sendCommand(1, hasFocus?1:0, 0);
                }
            }
        });
        // Sends the whole current text on each change, not just the new characters, so typing "ab"
        // sends "a" and then "ab".
        searchEditBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (client != null) {
                    client.sendText(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        DialogUtil.dismiss(serverDialog);
        serverDialog = createServerDialog();
    }

    /**
     * While the search box is focused, back only hides its container and the key is consumed; any
     * other key gets default handling.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && searchFocused) {
            ((View) searchEditBox.getParent()).setVisibility(View.INVISIBLE);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops the sender loop by clearing its running flag and stops any search. onResume then
     * creates a new sender thread, because a Java thread cannot be started twice.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (client != null) {
            RemoteClient.SenderThread sender = client.senderThread;
            if (sender != null) {
                sender.running = false;
            }
        }
        serverFinder.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (client != null) {
            client.senderThread = client.new SenderThread(null);
            client.senderThread.start();
        }
        // Any action queued on the ControllerHost instance is cancelled and cleared once the
        // controller is in front again.
        ControllerHost host = ControllerHost.instance;
        if (host != null) {
            ControllerHost.PendingAction pending = host.pendingAction;
            if (pending != null) {
                ControllerHost.PendingAction.cancel(pending);
                host.pendingAction = null;
            }
        }
    }

    /**
     * Same shutdown as onPause, plus closing the server list dialog.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (client != null) {
            RemoteClient.SenderThread sender = client.senderThread;
            if (sender != null) {
                sender.running = false;
            }
        }
        serverFinder.stop();
        DialogUtil.dismiss(serverDialog);
    }

    /**
     * Shows a dialog where only the part after the local network prefix from NetUtil is typed. OK
     * saves the full address and opens the port dialog. Cancel closes the activity.
     */
    public final void showManualServerDialog() {
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_manually_set_server, null);
        dialog.setContentView(view);

        final TextView ipPrefix = view.findViewById(R.id.dialog_manually_server_set_ip_prefix);
        final EditText ipEdit = view.findViewById(R.id.dialog_manually_server_set);
        final Button ok = view.findViewById(R.id.dialog_select_server_btn_ok);
        Button cancel = view.findViewById(R.id.dialog_select_server_btn_cancel);

        TextView title = view.findViewById(R.id.dialog_select_server_title);
        ipPrefix.setTypeface(typeface);
        ipEdit.setTypeface(typeface);
        title.setTypeface(typeface);
        cancel.setTypeface(typeface);
        ok.setTypeface(typeface);

        final String prefix = NetUtil.getIpPrefix(this) + ".";
        ipPrefix.setText(prefix);
        String value = ipAddress.startsWith(prefix) ? ipAddress.replace(prefix, "") : "1";

        ipEdit.setText(value);
        ipEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only 1 to 255 enable OK. "40" turns the text white and enables OK, while "0",
                // "256" or an empty box turn it red and disable OK; an empty box goes through
                // NumberFormatException.
                try {
                    int value = Integer.parseInt(s.toString());
                    if (value > 0 && value < 256) {
                        ipEdit.setTextColor(Color.WHITE);
                        ok.setEnabled(true);
                    } else {
                        ipEdit.setTextColor(Color.RED);
                        ok.setEnabled(false);
                    }
                } catch (NumberFormatException ex) {
                    ipEdit.setTextColor(Color.RED);
                    ok.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                serverFinder.stop();
                finish();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors from dismissing are ignored, so the address is still saved and the port
                // dialog still opens.
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RemoteControllerActivity.this);
                SharedPreferences.Editor ed = prefs.edit();
                // The prefix label already ends in a dot, so plain concatenation yields a full
                // dotted address.
                ipAddress = ipPrefix.getText().toString() + ipEdit.getText().toString();
                ed.putString("IP", ipAddress);
                ed.commit();
                showPortDialog();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                serverFinder.stop();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * Shows four port buttons, and the i-th button (0-based) calls selectPort(i). Cancelling
     * closes the activity.
     */
    public final void showPortDialog() {
        q3.b().k();
        final Dialog dialog = new Dialog(this, R.style.DialogTheme);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.dialog_select_port, null);
        dialog.setContentView(view);
        TextView title = view.findViewById(R.id.dialog_select_server_title);
        title.setTypeface(typeface);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                serverFinder.stop();
                finish();
            }
        });
        dialog.show();

        final int[] ports = {R.id.dialog_select_port_1, R.id.dialog_select_port_2, R.id.dialog_select_port_3, R.id.dialog_select_port_4};
        for (int i = 0; i < ports.length; i++) {
            // A per-iteration final copy for the click listener; it shadows the port field.
            final int port = i;
            final Button btn = view.findViewById(ports[i]);
            btn.setTypeface(typeface);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.dismiss(dialog);
                    selectPort(port);
                }
            });
        }
    }

    /**
     * Stores the port, stops the old client's sender, then builds a new client for ipAddress and
     * starts its sender thread. The indicator shows port + 1, so slot 2 reads "3".
     */
    public final void selectPort(int port) {
        this.port = port;
        portIndicator.setText("" + (this.port + 1));
        try {
            if (client != null) {
                RemoteClient.SenderThread sender = client.senderThread;
                if (sender != null) {
                    sender.running = false;
                }
            }
            // If getByName throws, the exception is logged and client still refers to the previous
            // client, whose sender has already been stopped.
            client = new RemoteClient(InetAddress.getByName(ipAddress), this.port);
            // Any sender already set on the new client is stopped before it is replaced and
            // started.
            RemoteClient.SenderThread oldSender = client.senderThread;
            if (oldSender != null) {
                oldSender.running = false;
            }
            client.senderThread = client.new SenderThread(null);
            client.senderThread.start();
        } catch (Exception e) {
            Logger.error("com.evromex.framework.ui.remotecontroller.RemoteControllerActivity", "", e);
        }
    }

}
