/*
 * Dialog for editing two integer fleet settings, FPP and MEP, seeded from the constructor and
 * shown in two number fields. When either field loses focus, focusLost normalises both, and Select
 * on OK copies the field values into fpp and mep and sets okSelected before disposing. Callers
 * read isOk, then getFpp and getMep, once the dialog has closed. After Cancel the getters still
 * return the values that were passed in.
 */
package com.talnetix.app.embeddedui.common.dlg;

import com.talnetix.app.common.property.Messages;
import com.talnetix.app.embeddedui.common.FormPanel;
import com.talnetix.app.embeddedui.common.SwAnyNumberField;
import com.talnetix.app.embeddedui.common.SwButton;
import com.talnetix.app.embeddedui.common.SwDlg;
import com.talnetix.app.embeddedui.common.event.TRKeyEvent;
import com.talnetix.app.embeddedui.common.event.TRKeyListener;
import com.talnetix.app.embeddedui.common.util.LabelGenerator;
import com.talnetix.app.embeddedui.common.util.TabSequence;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class VrpAnnFleetEditDlg extends SwDlg implements TRKeyListener, FocusListener {
	private static final long serialVersionUID = -1558238780324903053L;	
	
	/**
	 * Hold the constructor values until OK is selected, then the numbers read from the fields.
	 */
	private int fpp;
	private int mep; 
	
	private JLabel lblFpp;
    private JLabel lblMep;
    
    private SwAnyNumberField txtFpp;
    private SwAnyNumberField txtMep;
    
    private SwButton btnOk;
    private SwButton btnCancel;
    
    private TabSequence tabSequence;
    
    /**
     * Becomes true only when Select is pressed on OK; it stays false after Cancel.
     */
    private boolean okSelected;
    
	public VrpAnnFleetEditDlg(Frame owner, int fpp, int mep) {
		super(owner, Messages.getTitleString("VrpAnnFleetEditDlg.Fleet_settings"));        
        getContentPane().setLayout(new BorderLayout(5, 5));
        setSize(370, 160);
        
        this.fpp = fpp;
		this.mep = mep;
		
        lblFpp = LabelGenerator.createJHeading(Messages.getString("VrpAnnFleetEditDlg.FPP")); //$NON-NLS-1$
        txtFpp = new SwAnyNumberField(2);
        txtFpp.setClearOnFirstkeyStroke(true);
        // The same listener is attached to both fields, so leaving either one validates both.
        txtFpp.addFocusListener(this);
        lblMep = LabelGenerator.createJHeading(Messages.getString("VrpAnnFleetEditDlg.MEP")); //$NON-NLS-1$
        txtMep = new SwAnyNumberField(2);
        txtMep.setClearOnFirstkeyStroke(true);
        txtMep.addFocusListener(this);   
        
        FormPanel paramsPanel = new FormPanel(15, 15, 15, 15);
        paramsPanel.setColumns(2);
        paramsPanel.addComponentLine (lblFpp, txtFpp);
        paramsPanel.addComponentLine (lblMep, txtMep);
        paramsPanel.finishedAddingComponents(true);        
        getContentPane().add (paramsPanel, BorderLayout.CENTER);
        
        //Create and add the okPanel
        btnOk = new SwButton(Messages.getString("VrpAnnFleetEditDlg.OK"));            //$NON-NLS-1$
        btnOk.setPreferredSize (new Dimension(90, 25));        	
        btnOk.setOkButton(true);
        btnCancel = new SwButton(Messages.getString("VrpAnnFleetEditDlg.Cancel"));        //$NON-NLS-1$
        btnCancel.setPreferredSize (new Dimension(90, 25));
        btnCancel.setCancelButton(true);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout (new FlowLayout());
        buttonPanel.add(btnOk);
        buttonPanel.add(btnCancel);      
        getContentPane().add (buttonPanel, BorderLayout.SOUTH); 
        
        // Set up tab and enter processing  
        addNavigateListener (this);
        // Up and Down move focus through FPP, MEP, OK and Cancel in that order.
        tabSequence = new TabSequence();
        tabSequence.add(txtFpp);
        tabSequence.add(txtMep);
        tabSequence.add(btnOk);       
        tabSequence.add(btnCancel);  
        
        okSelected = false;
        
        // The fields are filled last, once both have been created.
        retrieveSettings();
	}
	
	protected void setDefaultFocus() {
        txtFpp.requestFocusInWindow();
    }	
	
	public boolean isOk() {
		return okSelected;
	}   
	
	public int getFpp() {
		return fpp;
	}
	
	public int getMep() {
		return mep;
	}
	
	public void trKeyPressed(TRKeyEvent ne) {

        if (ne.isSelectKey()) {
            if (btnOk.hasFocus()) {               
            	// Field values are copied only here, so edits are discarded when the dialog is
            	// cancelled.
            	fpp = txtFpp.getNumber();
				mep = txtMep.getNumber();  
				okSelected = true;
                dispose();
            } else if (btnCancel.hasFocus()) {
                dispose();
            }
        } else if (ne.isUpKey()) {
            tabSequence.tabUp();
        } else if (ne.isDownKey()) {
            tabSequence.tabDown();
        } else if (ne.isMenuKey()) {        	
            // The menu key does not close the dialog; it only calls tabToOkCancel on the tab
            // sequence.
            tabSequence.tabToOkCancel();
        }
    }
	
	public void focusGained(FocusEvent e) {
		
	}


	/**
	 * Runs when either field loses focus and checks both fields. For example, FPP 12 and MEP 3
	 * become 10 and 3; their sum of 13 exceeds 10, so both become 0. FPP 6 and MEP 4 sum to
	 * exactly 10 and are kept.
	 */
	public void focusLost(FocusEvent e) {
		// Keep each field within 0..10 and reset both when their sum exceeds 10
		
		String text = txtFpp.getText();
		// An empty field counts as zero.
		if (text == null || text.length() == 0) {
			txtFpp.setText("0");
		} else {
			int val = txtFpp.getNumber();
			if (val > 10) {
				txtFpp.setText("10");
			} else if (val < 0) {
				txtFpp.setText("0");
			}
		}
		text = txtMep.getText();
		if (text == null || text.length() == 0) {
			txtMep.setText("0");
		} else {
			int val = txtMep.getNumber();
			if (val > 10) {
				txtMep.setText("10");
			} else if (val < 0) {
				txtMep.setText("0");
			}
		}
		
		// The numbers are read again after clamping, so the sum test uses the corrected values.
		int fppVal = txtFpp.getNumber();
		int mepVal = txtMep.getNumber();
		
		if ((fppVal + mepVal) > 10) {
			txtFpp.setText("0");
			txtMep.setText("0");
		}
	}
	
	/**
	 * Writes fpp and mep into the fields as decimal text.
	 */
	private void retrieveSettings() {
		txtFpp.setText("" + fpp);
		txtMep.setText("" + mep);
	}
}
