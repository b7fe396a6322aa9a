/*
 * Puts an icon with a popup menu in the system tray and opens the main RODFrame, swapping among
 * three prebuilt icons to show connection and recording state. All three icons share one popup
 * menu and one click handler that shows, hides or restores the frame. Menu commands reach
 * actionPerformed through their action command strings. The record menu item is created while the
 * menu is built and is then handed to RODFrame and used by the enable and text setters. main sets
 * the proxy selector, logging configuration and look and feel before constructing the tray.
 */
package com.talnetix.app.rodclient;

import com.talnetix.app.common.property.Messages;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

import org.jdesktop.jdic.tray.SystemTray;
import org.jdesktop.jdic.tray.TrayIcon;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The RODTray class provides the tray menu, gives access to the record menu
 *  item and manages the tray icon.
 */
public class RODTray implements ActionListener {

    /**
     * setConnectionIcon keeps currentIcon as the one icon it last added to this tray.
     */
    SystemTray tray = SystemTray.getDefaultSystemTray();
    TrayIcon connectedRecordingTrayIcon;
    TrayIcon connectedNotRecordingTrayIcon;
    TrayIcon noConnectionTrayIcon;
    JFrame frame;
    JMenuItem recordMenuItem;
    TrayIcon currentIcon;
    private static Logger logger = LoggerFactory.getLogger("com.talnetix.app.rodclient");

    /**
     *  Constructor of the RODTray class
     */
    public RODTray() {
        try {
            // On failure the exception is printed and the current look and feel stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Stops Swing from shifting popups so that they fit on the screen.
        System.setProperty("javax.swing.adjustPopupLocationToFit", "false");

        // Must run before the RODFrame is created below, since it assigns recordMenuItem, which is
        // passed to the frame.
        JPopupMenu menu = makePopupMenu();

        javax.swing.ImageIcon noConnectionIcon = new ImageIcon(RODTray.class.getResource("images/noConnection.gif"));
        // The three icons differ only in image and tooltip; each uses the same menu and routes
        // clicks to handleIconClick.
        noConnectionTrayIcon = new TrayIcon(noConnectionIcon, Messages.getString("RODTray.TRNotConnected"), menu); //$NON-NLS-1$
        noConnectionTrayIcon.setIconAutoSize(true);
        noConnectionTrayIcon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleIconClick();
            }
        });

        javax.swing.ImageIcon recordingIcon = new ImageIcon(RODTray.class.getResource("images/recIcon.gif"));
        connectedRecordingTrayIcon = new TrayIcon(recordingIcon, Messages.getString("RODTray.TRRecording"), menu); //$NON-NLS-1$
        connectedRecordingTrayIcon.setIconAutoSize(true);
        connectedRecordingTrayIcon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleIconClick();
            }
        });

        javax.swing.ImageIcon notRecordingIcon = new ImageIcon(RODTray.class.getResource("images/notRecIcon.gif"));
        connectedNotRecordingTrayIcon = new TrayIcon(notRecordingIcon, Messages.getString("RODTray.TRNotRecording"), menu); //$NON-NLS-1$
        connectedNotRecordingTrayIcon.setIconAutoSize(true);
        connectedNotRecordingTrayIcon.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleIconClick();
            }
        });

        // Gives the first setConnectionIcon call an icon reference to remove; that icon has not
        // been added to the tray yet at this point.
        currentIcon = noConnectionTrayIcon;

        JFrame.setDefaultLookAndFeelDecorated(true);
        // The frame receives the record item and this tray, and it is shown in its normal state
        // before any tray icon is added.
        frame = new RODFrame(recordMenuItem, this);
        frame.setVisible(true);
        frame.setState(JFrame.NORMAL);

        setConnectionIcon(false, false);
    }

    /**
     *  Restores the frame if it is iconified, otherwise toggles its visibility
     *  and brings it to the front when shown.
     */
    public void handleIconClick() {
        // Trace: shown and minimized only restores; shown and normal hides; hidden shows, brings
        // to front and sets the state to normal.
        if (frame.isVisible() && frame.getState() == JFrame.ICONIFIED) {
            frame.setState(JFrame.NORMAL);
            return;
        }
        frame.setVisible(!frame.isVisible());
        if (frame.isVisible()) {
            frame.toFront();
            frame.setState(JFrame.NORMAL);
        }
    }

    /**
     *  Enable/Disable record menu item disable = true/false for diabling/enabling
     *  the menu item respectively.
     *
     *@param  disable  true to disable the menu item
     */
    public void disableRecordItem(boolean disable) {
        // The flag is inverted: disableRecordItem(true) calls setEnabled(false).
        recordMenuItem.setEnabled(!disable);
    }

    /**
     *  Set the Record Menu Item Text
     *
     *@param  txt  The new menu item text
     */
    public void setRecordItemText(String txt) {
        recordMenuItem.setText(txt);
    }

    /**
     *  Update the connection-icon on the system-tray
     *
     *@param  connected  Whether a connection exists
     *@param  recording  Whether recording is active
     */
    void setConnectionIcon(boolean connected, boolean recording) {
        // Removes the previous icon first, so only the newly added one stays in the tray.
        // Connected and recording shows the recording icon, and connected alone shows the
        // not-recording icon. Not connected shows the no-connection icon whatever the recording
        // flag is.
        tray.removeTrayIcon(currentIcon);
        if (connected) {
            if (recording) {
                tray.addTrayIcon(connectedRecordingTrayIcon);
                currentIcon = connectedRecordingTrayIcon;
            }
            else {
                tray.addTrayIcon(connectedNotRecordingTrayIcon);
                currentIcon = connectedNotRecordingTrayIcon;
            }
        }
        else {
            tray.addTrayIcon(noConnectionTrayIcon);
            currentIcon = noConnectionTrayIcon;
        }
    }

    /**
     *  Builds the tray popup menu and creates the record menu item
     *
     *@return    The popup menu
     */
    private JPopupMenu makePopupMenu() {
        JPopupMenu menu = new JPopupMenu(Messages.getString("RODTray.ROD")); //$NON-NLS-1$
        JMenuItem menuItem = new JMenuItem(Messages.getString("RODTray.OpenROD")); //$NON-NLS-1$
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
        // The action command strings set here are the ones actionPerformed compares, ignoring
        // case.
        menuItem.setActionCommand("OPEN_ROD");
        menuItem.getAccessibleContext().setAccessibleDescription(Messages.getString("RODTray.OpensROD")); //$NON-NLS-1$
        menuItem.addActionListener(this);
        menu.add(menuItem);
        menu.addSeparator();

        // Only the open and quit items are added to this menu; the record item, with its mnemonic
        // and this listener, is kept in the field.
        recordMenuItem = new JMenuItem(Messages.getString("RODTray.Record")); //$NON-NLS-1$
        recordMenuItem.setActionCommand("RECORD");
        recordMenuItem.setMnemonic(KeyEvent.VK_C);
        recordMenuItem.addActionListener(this);
        menuItem = new JMenuItem(Messages.getString("RODTray.Quit")); //$NON-NLS-1$
        menuItem.setActionCommand("QUIT");
        menuItem.addActionListener(this);
        menu.add(menuItem);

        return menu;
    }

    /**
     * Example: com.talnetix.app.rodclient.RODTray gives RODTray; with no dot, lastIndexOf returns
     * -1 and the whole name is kept.
     */
    protected String getClassName(Object o) {
        String classString = o.getClass().getName();
        int dotIndex = classString.lastIndexOf(".");
        return classString.substring(dotIndex + 1);
    }

    public void actionPerformed(ActionEvent e) {
        // The cast expects the event to come from a menu item; the tray icons use their own
        // anonymous listeners and do not call this method.
        JMenuItem source = (JMenuItem) (e.getSource());
        String s = source.getActionCommand();
        // QUIT hands shutdown to the TRController singleton; RECORD is accepted but does nothing
        // in this class.
        if (s.equalsIgnoreCase("QUIT")) { //$NON-NLS-1$
            TRController.getInstance().quit();
        }
        else if (s.equalsIgnoreCase("RECORD")) { //$NON-NLS-1$
            // no action for the record command here
        }
        else if (s.equalsIgnoreCase("OPEN_ROD")) { //$NON-NLS-1$
            handleIconClick();
        }
        else {
            // Unknown commands are only printed to standard output, along with their source and
            // its short class name.
            System.out.println(s);
            s = "Action event detected." + "\r\n    Event source: " //$NON-NLS-1$//$NON-NLS-2$
                    + source + " (an instance of " //$NON-NLS-1$
                    + getClassName(source) + ")"; //$NON-NLS-1$//$NON-NLS-2$
            System.out.println(s);
        }
    }

    /**
     *  The main program for the RODTray class
     *
     *@param  args  The command line arguments
     */
    public static void main(String[] args) {
        // Clears the JVM-wide default ProxySelector.
        java.net.ProxySelector.setDefault(null);

        try {
            // Points the log4j core context at log4j2.xml, given as a relative URI; the cast needs
            // the log4j core implementation behind the log4j API.
            org.apache.logging.log4j.core.LoggerContext c = (org.apache.logging.log4j.core.LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
            java.net.URI uri = new java.net.URI("log4j2.xml");
            c.setConfigLocation(uri);

            // Look and feel and decoration defaults are set before the tray is built; the
            // constructor sets the look and feel again.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            JFrame.setDefaultLookAndFeelDecorated(true);
            JDialog.setDefaultLookAndFeelDecorated(true);
            new RODTray();
        } catch (Exception e) {
            // Any exception here, such as a bad URI, a failed cast or a look and feel error, is
            // logged and printed, and main then returns.
            logger.error(e.getMessage(), e);
            e.printStackTrace();
        }
    }
}
