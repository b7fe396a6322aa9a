package com.talnetix.app.rodclient;

import com.talnetix.app.common.property.Messages;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 *  The record-on-demand window: holds the record menu item.
 */
public class RODFrame extends JFrame {
    private static final long serialVersionUID = 4920175312768102841L;

    public RODFrame(JMenuItem recordMenuItem, RODTray tray) {
        super(Messages.getString("RODTray.ROD")); //$NON-NLS-1$
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        JMenu menu = new JMenu(Messages.getString("RODTray.ROD")); //$NON-NLS-1$
        menu.add(recordMenuItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);
        setSize(300, 140);
        setLocationRelativeTo(null);
    }
}
