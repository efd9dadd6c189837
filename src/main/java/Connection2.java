import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final public class Connection2 implements Runnable {
    public boolean finished;
    public HttpRequestTask worker;
    public HttpConnection connection;
    public DataOutputStream outStream;
    public DataInputStream inStream;
    public int serverReturnCode;
    public Menu dialog;
    private Menu popupDialog;
    static public String baseUrl;
    static public Sprite handler;
    public int state;
    private boolean dialogDirty;
    private int lastState;
    static public final String[] endpoints = {"reg/newAccount",
            "account/login", "account/validateAccountWithPhoneNumber",
            "avatar/getAvatar", "cafe/joinCafe", "avatar/createAvatar",
            "cafe/getCafe", "avatar/updateAvatar", "stats/reportStats",
            "cafe/createCafe", "cafe/joinCafe", "misc/getHotChocolate",
            "cafe/getTrophyNames", "stats/getLeaderBoardList",
            "stats/getLeaderBoard", "account/login",
            "account/isAccountValidated", "avatar/getAvatar"};
    private int[] messageIds = {469, 470, 471, 474, 476, 474, 474, 473, 473,
            475, 476, 474, 474, 477, 477, 471, 471, 472};
    private int chainLength;
    private String[] pathChain = new String[6];
    private Hashtable extraParams = new Hashtable();
    public int currentEndpoint = -1;

    public Connection2() {
        String string;
        if ((baseUrl == null || baseUrl.equals(""))
                && (string = Device.getAppProperty(13)) != null) {
            HttpRequestTask.cookieKey = string
                    .substring(string.lastIndexOf('.',
                            string.lastIndexOf('.') - 1) + 1)
                    .toUpperCase();
            if (HttpRequestTask.cookieKey.indexOf(':') > -1)
                HttpRequestTask.cookieKey = HttpRequestTask.cookieKey
                        .substring(0, HttpRequestTask.cookieKey.indexOf(':'));
            baseUrl = new StringBuffer().append(string)
                    .append("services/adapter/").append("1050").append("/")
                    .toString();
        }
    }

    public final void addEndpoint(int i, Hashtable hashtable) {
        if (currentEndpoint == -1)
            currentEndpoint = i;
        pathChain[chainLength] = endpoints[i];
        chainLength++;
        if (hashtable != null) {
            Enumeration enumeration = hashtable.keys();
            while (enumeration.hasMoreElements()) {
                String string = (String) enumeration.nextElement();
                extraParams.put(string, hashtable.get(string));
            }
        }
    }

    public final int connect() {
        try {
            connection = (HttpConnection) Connector
                    .open((new StringBuffer().append(baseUrl).append(
                            endpoints[currentEndpoint])).toString());
            worker = (new HttpRequestTask(connection, outStream, inStream));
            showPopup(null,
                    Device.getText(messageIds[currentEndpoint]));
            return 0;
        } catch (SecurityException securityexception) {
            showError(399,
                    Device.getText(400));
            state = 6;
        } catch (ConnectionNotFoundException connectionnotfoundexception) {
            markFailure();
            state = 6;
            showError(399,
                    Device.getText(402));
        } catch (Exception exception) {
            markFailure();
            state = 6;
            showError(399,
                    Device.getText(402));
        }
        return -1;
    }

    public final synchronized void run() {
        try {
            state = 2;
            Hashtable hashtable = buildParams();
            hashtable.put("cid", new Integer(HttpRequestTask.majorVersion));
            hashtable.put("did", new Integer(HttpRequestTask.minorVersion));
            hashtable.put("aid", new Integer(HttpRequestTask.protocolVersion));
            hashtable.put("ver",
                    ((MIDlet) GameMidlet.getInstance())
                            .getAppProperty("MIDlet-Version"));
            worker.setRequestData(hashtable);
            Thread thread = (new Thread(worker));
            thread.start();
            while (worker.status == 0)
                Thread.sleep(50L);
            // wait up to 60 seconds for the request to finish or be cancelled
            for (int i = 0; i < 60; i++) {
                Thread.sleep(1000L);
                if (DCAmnesia.skipSave) {
                    showError(399,
                            Device.getText(198));
                    state = 9;
                    DCAmnesia.skipSave = false;
                    if (currentEndpoint == 7)
                        DCAmnesia.networkFailed = true;
                    break;
                }
                if (worker.status == 2 || worker.status == 3)
                    break;
            }
            if (worker.status != 2 && state != 9) {
                markFailure();
                worker.cancel();
                showError(399,
                        Device.getText(402));
                state = 5;
            } else if (state != 9) {
                Hashtable response;
                if ((response = worker.getResponse()).size() <= 0) {
                    markFailure();
                    showError(399,
                            Device.getText(402));
                    state = 7;
                    worker = null;
                } else if (response.containsKey("retc")) {
                    serverReturnCode = ((Integer) response.get("retc"))
                            .intValue();
                    if (serverReturnCode != 0) {
                        DCAmnesia.networkFailed = true;
                        String string = "";
                        if (response.containsKey("msg"))
                            string = new StringBuffer().append(string).append(
                                    (String) response.get("msg")).toString();
                        showError(399, string);
                        state = 8;
                    }
                }
            }
        } catch (Exception exception) {
            markFailure();
            showError(399,
                    Device.getText(402));
            state = 4;
        }
        if (state == 2) {
            state = 0;
            if (DCAmnesia.networkState == 0)
                DCAmnesia.networkState = 2;
        }
        finished = true;
    }

    private Hashtable buildParams() {
        Hashtable hashtable = new Hashtable();
        if (chainLength > 1) {
            String[] strings = new String[chainLength];
            for (int i = 0; i < chainLength; i++)
                strings[i] = new StringBuffer().append("/")
                        .append(pathChain[i]).toString();
            hashtable.put("*chain*", strings);
            Enumeration enumeration = extraParams.keys();
            while (enumeration.hasMoreElements()) {
                String string = (String) enumeration.nextElement();
                hashtable.put(string, extraParams.get(string));
            }
        } else
            hashtable = extraParams;
        return hashtable;
    }

    public final Hashtable getResult() {
        if (state == 0 && finished)
            return worker.getResponse();
        return null;
    }

    public final void showError(int i, String string) {
        dialogDirty = true;
        dialog = null;
        dialog = new Menu();
        dialog.setLayout(2, 2, 0);
        if (i != -1)
            dialog.addHeader(Device.getText(i), null, 1);
        dialog.addRow(0, 1, string, (Image[]) null, 0);
        dialog.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        dialog.setOption(1, 0);
    }

    static public void setHandler(Sprite sprite) {
        handler = sprite;
    }

    private void showPopup(String string, String message) {
        popupDialog = null;
        popupDialog = new Menu();
        popupDialog.setLayout(2, 2, 3);
        if (string != null && string != "")
            popupDialog.addHeader(string, null, 1);
        if (handler != null)
            popupDialog.addRow(0, 1, null, handler, 0);
        popupDialog.addRow(1, 1, message, (Image[]) null, 0);
        popupDialog.setSize(Device.getWidth(), Device.getHeight());
        popupDialog.setOption(11, 1);
        popupDialog.layout();
    }

    public final void paint(Graphics graphics) {
        if (lastState < 3)
            popupDialog.paint(graphics, 0, 0);
        else {
            int i = (Device.getWidth() - MenuScreen.screenWidth) / 2;
            int top = (Device.getHeight() - MenuScreen.screenHeight) / 2;
            GameScreen.drawFrame(graphics, i, top, MenuScreen.screenWidth,
                    MenuScreen.screenHeight, 0);
            Menu.drawPanel(graphics, i, top, dialog.width, dialog.height, 10397814, 12632627, 4);
            if (dialogDirty) {
                dialog.layout();
                dialogDirty = false;
            }
            dialog.paint(graphics, i, top);
        }
    }

    public final void tick(int i) {
        if (state < 3)
            popupDialog.update(i);
        else
            dialog.update(i);
        lastState = state;
    }

    public final void handleKey(int i, int y) {
        if (state < 3)
            popupDialog.handleKey(i, y);
        else
            dialog.handleKey(i, y);
    }

    public final void setState(int i, int returnCode) {
        state = i;
        serverReturnCode = returnCode;
    }

    static public void markFailure() {
        if (DCAmnesia.networkState == 0)
            DCAmnesia.networkState = 1;
        else
            DCAmnesia.networkFailed = true;
    }
}
