/*
 * Runs one HTTP request against a game server and shows its progress and outcome as an on-screen
 * menu. Callers queue endpoints with addEndpoint, call connect to open the connection and show a
 * loading popup, then run the object on a thread. run drives an HttpRequestTask worker, waits on
 * it, and leaves state at 0 on success or at an error code of 4 or more with an error dialog
 * ready. Meanwhile tick, paint and handleKey go to the popup while state is below 3 and to the
 * error dialog otherwise, and getResult hands back the response once the request has finished
 * successfully.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Connection implements Runnable {
    /**
     * Set only at the end of run, after state holds its final value; getResult needs it.
     */
    public boolean finished;
    public HttpRequestTask worker;
    public HttpConnection connection;
    public DataOutputStream outStream;
    public DataInputStream inStream;
    /**
     * Holds the retc value of the reply, or whatever setState passes in; a nonzero server code
     * ends in state 8.
     */
    public int serverReturnCode;
    public Menu dialog;
    private Menu popupDialog;
    static public String baseUrl;
    static public Sprite loadingSprite;
    /**
     * Request phase: 2 while run works, 0 on success, and on failure 4 (exception), 5 (no
     * completed reply), 6 (connect failed), 7 (empty reply), 8 (nonzero retc) or 9 (cancelled).
     * Values below 3 select the popup, the rest the error dialog.
     */
    public int state;
    /**
     * Set by showError so that paint lays the dialog out once, on its next call.
     */
    private boolean dialogDirty;
    /**
     * Copy of state taken at the end of tick, so paint draws the same menu that tick last updated
     * even if run changes state in between; its default 0 selects the popup.
     */
    private int lastState;
    static public final String[] endpoints = {"reg/newAccount",
            "account/login", "account/validateAccountWithPhoneNumber",
            "avatar/getAvatar", "cafe/joinCafe", "avatar/createAvatar",
            "cafe/getCafe", "avatar/updateAvatar", "stats/reportStats",
            "cafe/createCafe", "cafe/joinCafe", "misc/getHotChocolate",
            "cafe/getTrophyNames", "stats/getLeaderBoardList",
            "stats/getLeaderBoard", "account/login",
            "account/isAccountValidated", "avatar/getAvatar"};
    /**
     * Popup text ids indexed in parallel with endpoints, so both arrays must keep the same length
     * and order.
     */
    private int[] messageIds = {469, 470, 471, 474, 476, 474, 474, 473, 473,
            475, 476, 474, 474, 477, 477, 471, 471, 472};
    private int chainLength;
    /**
     * Endpoint names queued by addEndpoint; it holds six, so a seventh call throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] pathChain = new String[6];
    private Hashtable extraParams = new Hashtable();
    /**
     * Index of the first queued endpoint, which alone picks the URL and popup text; connect needs
     * it set.
     */
    public int currentEndpoint = -1;

    public Connection() {
        String serverUrl;
        if ((baseUrl == null || baseUrl.equals(""))
                && (serverUrl = Device.getAppProperty(13)) != null) {
            HttpRequestTask.cookieKey = serverUrl
                    .substring(serverUrl.lastIndexOf('.',
                            serverUrl.lastIndexOf('.') - 1) + 1)
                    .toUpperCase();
            if (HttpRequestTask.cookieKey.indexOf(':') > -1)
                HttpRequestTask.cookieKey = HttpRequestTask.cookieKey
                        .substring(0, HttpRequestTask.cookieKey.indexOf(':'));
            baseUrl = serverUrl + "services/adapter/1050/";
        }
    }

    public final void addEndpoint(int endpoint, Hashtable params) {
        // Only the first call fixes currentEndpoint; later calls just lengthen the chain.
        if (currentEndpoint == -1)
            currentEndpoint = endpoint;
        pathChain[chainLength] = endpoints[endpoint];
        chainLength++;
        // All params merge into one table, so a key given twice keeps the last value.
        if (params != null) {
            Enumeration keys = params.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                extraParams.put(key, params.get(key));
            }
        }
    }

    public final int connect() {
        try {
            // The URL always uses the first endpoint; a longer chain travels in the request body
            // built by buildParams.
            connection = (HttpConnection) Connector
                    .open(baseUrl + endpoints[currentEndpoint]);
            worker = new HttpRequestTask(connection, outStream, inStream);
            showPopup(null,
                    Device.getText(messageIds[currentEndpoint]));
            return 0;
        } catch (SecurityException e) {
            showError(399,
                    Device.getText(400));
            // A SecurityException shows its own text and, unlike the other failures here, does not
            // call markFailure.
            state = 6;
        } catch (ConnectionNotFoundException e) {
            markFailure();
            state = 6;
            showError(399,
                    Device.getText(402));
        } catch (Exception e) {
            markFailure();
            state = 6;
            showError(399,
                    Device.getText(402));
        }
        // 0 means the connection and popup are ready for run; -1 follows any failure, with state 6
        // and the error dialog already set.
        return -1;
    }

    public final synchronized void run() {
        try {
            // State 2 keeps tick, paint and handleKey on the loading popup while the request runs.
            state = 2;
            Hashtable params = buildParams();
            // Version ids and the app version go into every request; with a single endpoint
            // buildParams returns extraParams itself, so these keys land in that table.
            params.put("cid", new Integer(HttpRequestTask.majorVersion));
            params.put("did", new Integer(HttpRequestTask.minorVersion));
            params.put("aid", new Integer(HttpRequestTask.protocolVersion));
            params.put("ver",
                    GameMidlet.getInstance()
                            .getAppProperty("MIDlet-Version"));
            worker.setRequestData(params);
            new Thread(worker).start();
            // Waits in 50 ms steps, with no limit, for the worker thread to leave status 0 before
            // the timed loop starts.
            while (worker.status == 0)
                Thread.sleep(50L);
            // wait up to 60 seconds for the request to finish or be cancelled
            for (int i = 0; i < 60; i++) {
                Thread.sleep(1000L);
                // A cancel shows the cancellation text, sets state 9 and clears the flag so the
                // next request is not cancelled as well; for endpoint 7 it also raises
                // networkFailed.
                if (DCAmnesia.cancelRequested) {
                    showError(399,
                            Device.getText(198));
                    state = 9;
                    DCAmnesia.cancelRequested = false;
                    if (currentEndpoint == 7)
                        DCAmnesia.networkFailed = true;
                    break;
                }
                // Status 2 or 3 ends the wait early; otherwise the loop gives up after about 60
                // one-second checks.
                if (worker.status == 2 || worker.status == 3)
                    break;
            }
            // Only status 2 counts as a completed reply: status 3 or a timeout lands here, cancels
            // the worker and ends in state 5.
            if (worker.status != 2 && state != 9) {
                markFailure();
                worker.cancel();
                showError(399,
                        Device.getText(402));
                state = 5;
            } else if (state != 9) {
                Hashtable response;
                // An empty response table gives state 7 and drops the worker; a reply with retc 0
                // or without retc leaves state at 2, which becomes success below.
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
                        String message = "";
                        if (response.containsKey("msg"))
                            message = (String) response.get("msg");
                        showError(399, message);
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
        // State still 2 means no branch failed; the first success also moves networkState from 0
        // to 2.
        if (state == 2) {
            state = 0;
            if (DCAmnesia.networkState == 0)
                DCAmnesia.networkState = 2;
        }
        // Reached after success and after every caught failure, so a caller polling finished sees
        // the request end.
        finished = true;
    }

    private Hashtable buildParams() {
        Hashtable params = new Hashtable();
        // Several endpoints go out as one request, e.g. paths {"/account/login",
        // "/avatar/getAvatar"} under the *chain* key, with the merged params copied beside it into
        // a new table.
        if (chainLength > 1) {
            String[] paths = new String[chainLength];
            for (int i = 0; i < chainLength; i++)
                paths[i] = "/" + pathChain[i];
            params.put("*chain*", paths);
            Enumeration keys = extraParams.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                params.put(key, extraParams.get(key));
            }
        } else
            params = extraParams;
        return params;
    }

    public final Hashtable getResult() {
        // Null while the request runs or after any failure, so callers never see a partial
        // response.
        if (state == 0 && finished)
            return worker.getResponse();
        return null;
    }

    public final void showError(int titleId, String message) {
        // Layout waits for the next paint through dialogDirty; titleId -1 leaves out the header.
        dialogDirty = true;
        dialog = new Menu();
        dialog.setLayout(2, 2, 0);
        if (titleId != -1)
            dialog.addHeader(Device.getText(titleId), null, 1);
        dialog.addRow(0, 1, message, (Image[]) null, 0);
        dialog.setSize(MenuScreen.screenWidth, MenuScreen.screenHeight);
        dialog.setOption(1, 0);
    }

    static public void setLoadingSprite(Sprite sprite) {
        loadingSprite = sprite;
    }

    private void showPopup(String title, String message) {
        popupDialog = new Menu();
        popupDialog.setLayout(2, 2, 3);
        if (title != null && title != "")
            popupDialog.addHeader(title, null, 1);
        // The animated row appears only once setLoadingSprite has supplied a sprite.
        if (loadingSprite != null)
            popupDialog.addRow(0, 1, null, loadingSprite, 0);
        popupDialog.addRow(1, 1, message, (Image[]) null, 0);
        popupDialog.setSize(Device.getWidth(), Device.getHeight());
        popupDialog.setOption(11, 1);
        popupDialog.layout();
    }

    public final void paint(Graphics graphics) {
        if (lastState < 3)
            popupDialog.paint(graphics, 0, 0);
        else {
            // Centres a menu-sized dialog on the device screen: a 240-pixel-wide device and a
            // 176-pixel-wide menu give left 32.
            int left = (Device.getWidth() - MenuScreen.screenWidth) / 2;
            int top = (Device.getHeight() - MenuScreen.screenHeight) / 2;
            GameScreen.drawFrame(graphics, left, top, MenuScreen.screenWidth,
                    MenuScreen.screenHeight, 0);
            Menu.drawPanel(graphics, left, top, dialog.width, dialog.height, 10397814, 12632627, 4);
            if (dialogDirty) {
                dialog.layout();
                dialogDirty = false;
            }
            dialog.paint(graphics, left, top);
        }
    }

    public final void tick(int dt) {
        // Routes by the live state, then stores it in lastState for paint.
        if (state < 3)
            popupDialog.update(dt);
        else
            dialog.update(dt);
        lastState = state;
    }

    public final void handleKey(int key, int type) {
        if (state < 3)
            popupDialog.handleKey(key, type);
        else
            dialog.handleKey(key, type);
    }

    /**
     * Overwrites the outcome directly; getResult, tick, paint and handleKey then act as if run had
     * set these values.
     */
    public final void setState(int newState, int returnCode) {
        state = newState;
        serverReturnCode = returnCode;
    }

    static public void markFailure() {
        // The first failure while networkState is 0 moves it to 1; a failure at any other
        // networkState raises networkFailed instead.
        if (DCAmnesia.networkState == 0)
            DCAmnesia.networkState = 1;
        else
            DCAmnesia.networkFailed = true;
    }
}
