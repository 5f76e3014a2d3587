package app.emulator.core;

/** The view ids of R.id under the names the screens use. */
public final class Ids {
    public static final int root = R.id.root;
    public static final int act_remote_mtl = R.id.act_remote_mtl;
    public static final int button_up = R.id.button_up;
    public static final int button_down = R.id.button_down;
    public static final int button_left = R.id.button_left;
    public static final int button_right = R.id.button_right;
    public static final int button_a = R.id.button_a;
    public static final int button_b = R.id.button_b;
    public static final int button_select = R.id.button_select;
    public static final int button_start = R.id.button_start;
    public static final int button_l = R.id.button_l;
    public static final int button_r = R.id.button_r;
    public static final int button_back = R.id.button_back;
    public static final int button_menu = R.id.button_menu;
    public static final int button_search = R.id.button_search;
    public static final int button_connect = R.id.button_connect;
    public static final int port_indicator = R.id.port_indicator;
    public static final int search_editbox = R.id.search_editbox;
    public static final int dialog_select_server_list = R.id.dialog_select_server_list;
    public static final int dialog_select_server_title = R.id.dialog_select_server_title;
    public static final int dialog_select_server_btn_cancel = R.id.dialog_select_server_btn_cancel;
    public static final int dialog_select_server_btn_manually = R.id.dialog_select_server_btn_manually;
    public static final int dialog_select_server_btn_ok = R.id.dialog_select_server_btn_ok;
    public static final int dialog_manually_server_set_ip_prefix = R.id.dialog_manually_server_set_ip_prefix;
    public static final int dialog_manually_server_set = R.id.dialog_manually_server_set;
    public static final int dialog_select_port_1 = R.id.dialog_select_port_1;
    public static final int dialog_select_port_2 = R.id.dialog_select_port_2;
    public static final int dialog_select_port_3 = R.id.dialog_select_port_3;
    public static final int dialog_select_port_4 = R.id.dialog_select_port_4;
}
