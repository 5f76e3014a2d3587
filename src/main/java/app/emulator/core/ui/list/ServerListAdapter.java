/*
 * Adapts the caller's ServerInfo list to one-line rows showing each server's address, such as
 * 192.168.1.20.
 */
package app.emulator.core.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.emulator.core.remote.link.ServerFinder;

import java.util.List;

/** Shows each found server's address; the list stays the caller's, who refreshes after a change. */
public class ServerListAdapter extends ArrayAdapter<ServerFinder.ServerInfo> {
    public ServerListAdapter(Context context, List<ServerFinder.ServerInfo> servers) {
        super(context, android.R.layout.simple_list_item_1, servers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The root of simple_list_item_1 is a TextView, so the cast holds; the default text from
        // toString is then overwritten with the address.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).address.getHostAddress());
        return view;
    }
}
