package com.talnetix.app.rodclient;

/**
 *  The TRController class controls the record-on-demand client.
 */
public class TRController {

    private static TRController instance;

    private TRController() {
    }

    public static synchronized TRController getInstance() {
        if (instance == null) {
            instance = new TRController();
        }
        return instance;
    }

    /**
     *  Closes the client.
     */
    public void quit() {
        System.exit(0);
    }
}
