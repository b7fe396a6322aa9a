package com.talnetix.app.rodclient;

import com.talnetix.app.common.property.Messages;

import javax.swing.JFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The TRController class keeps the record-on-demand client's state: whether
 *  the client is connected to the recorder and whether recording is on, and
 *  shows it on the tray icon, the record menu item and the frame.
 */
public class TRController {

    private static Logger logger = LoggerFactory.getLogger("com.talnetix.app.rodclient");
    private static TRController instance;

    private RODTray tray;
    private RODFrame frame;
    private boolean connected;
    private boolean recording;

    private TRController() {
    }

    public static synchronized TRController getInstance() {
        if (instance == null) {
            instance = new TRController();
        }
        return instance;
    }

    /**
     *  Joins the tray and its frame to the controller.
     */
    synchronized void attach(RODTray tray, RODFrame frame) {
        this.tray = tray;
        this.frame = frame;
        connected = false;
        recording = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    /**
     *  Sets whether the client is connected to the recorder. Recording stops
     *  when the connection is lost.
     */
    public synchronized void setConnected(boolean connected) {
        this.connected = connected;
        if (!connected) {
            recording = false;
        }
        logger.info("Connection " + (connected ? "up" : "down"));
        showState();
    }

    /**
     *  Starts recording when it is off and stops it when it is on; does nothing
     *  while not connected.
     */
    public synchronized void toggleRecording() {
        if (!connected) {
            logger.warn("Record request while not connected");
            return;
        }
        recording = !recording;
        logger.info("Recording " + (recording ? "started" : "stopped"));
        showState();
    }

    /**
     *  Closes the client.
     */
    public void quit() {
        synchronized (this) {
            if (tray != null) {
                tray.tray.removeTrayIcon(tray.currentIcon);
            }
            if (frame != null) {
                frame.dispose();
            }
        }
        System.exit(0);
    }

    private void showState() {
        if (tray == null) {
            return;
        }
        tray.setConnectionIcon(connected, recording);
        tray.disableRecordItem(!connected);
        tray.setRecordItemText(Messages.getString(recording ? "RODTray.Stop" : "RODTray.Record"));
        frame.showState(connected, recording);
    }
}
