package com.talnetix.app.rodclient;

import com.talnetix.app.common.property.Messages;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

/**
 *  The record-on-demand window: shows the connection and recording state and
 *  holds the record menu item and button.
 */
public class RODFrame extends JFrame implements ActionListener {
    private static final long serialVersionUID = 4920175312768102841L;

    private final JLabel lblState;
    private final JButton btnRecord;
    private final JMenuItem recordMenuItem;

    public RODFrame(JMenuItem recordMenuItem, RODTray tray) {
        super(Messages.getString("RODTray.ROD")); //$NON-NLS-1$
        this.recordMenuItem = recordMenuItem;
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        JMenu menu = new JMenu(Messages.getString("RODTray.ROD")); //$NON-NLS-1$
        menu.add(recordMenuItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);
        recordMenuItem.addActionListener(this);

        lblState = new JLabel("", SwingConstants.CENTER);
        lblState.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        btnRecord = new JButton();
        btnRecord.addActionListener(this);
        getContentPane().setLayout(new BorderLayout(5, 5));
        getContentPane().add(lblState, BorderLayout.CENTER);
        getContentPane().add(btnRecord, BorderLayout.SOUTH);
        setSize(300, 140);
        setLocationRelativeTo(null);

        TRController.getInstance().attach(tray, this);
        showState(false, false);
    }

    /**
     *  Shows the connection and recording state.
     */
    void showState(boolean connected, boolean recording) {
        String key = !connected ? "RODTray.TRNotConnected" : (recording ? "RODTray.TRRecording" : "RODTray.TRNotRecording");
        lblState.setText(Messages.getString(key));
        btnRecord.setText(Messages.getString(recording ? "RODTray.Stop" : "RODTray.Record"));
        btnRecord.setEnabled(connected);
        recordMenuItem.setEnabled(connected);
    }

    public void actionPerformed(ActionEvent e) {
        TRController.getInstance().toggleRecording();
    }
}
