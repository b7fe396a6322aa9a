/*
 * Dialog showing system information with OK and Upgrade buttons; keypad input arrives through
 * trKeyPressed. Select on Upgrade leads the user through confirmation dialogs and reads the
 * version from an upgrade disc on a background SwingWorker while a wait dialog is shown. On final
 * confirmation it triggers the upgrade, shuts the recorder down and exits. Select on OK compares
 * the recorder ID field with the value captured at construction. If the ID changed and no busy
 * status blocks it, a worker stops the recorder, saves the new ID and restarts it. The infoDlgUser
 * field holds the current wait dialog, which both paths and the workers' finished callbacks share.
 */
package com.talnetix.app.embeddedui.common.dlg;

import com.talnetix.app.RecorderApp;
import com.talnetix.app.common.property.Messages;
import com.talnetix.app.embeddedui.common.SessionManager;
import com.talnetix.app.embeddedui.common.SwButton;
import com.talnetix.app.embeddedui.common.SwDlg;
import com.talnetix.app.embeddedui.common.SwSystemInfo;
import com.talnetix.app.embeddedui.common.event.TRKeyEvent;
import com.talnetix.app.embeddedui.common.event.TRKeyListener;
import com.talnetix.app.embeddedui.common.util.SwingWorker;
import com.talnetix.app.embeddedui.common.util.TabSequence;
import com.talnetix.app.services.RecordingService;
import com.talnetix.app.services.ServiceException;
import com.talnetix.base.exception.SettingsUpdateException;
import com.talnetix.base.settings.GeneralSettings;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.audit.genv.GenVAuditUtility;
import com.talnetix.dom.recorder.RecorderStartMgr;
import com.talnetix.dom.status.RecorderStatusMgr;
import com.talnetix.dom.status.Version;
import com.talnetix.os.SystemInfo;
import com.talnetix.tech.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.IOException;

import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInformationDlg extends SwDlg implements TRKeyListener {
	private static final long serialVersionUID = 2356126122967432979L;	
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.app.embeddedui.common.dlg");
	
	private SwSystemInfo info;	
	/**
	 * Current wait dialog. Each path closes any previous one before creating its own, and the
	 * workers' finished methods close it.
	 */
	private InfoDlgUser infoDlgUser;	
    private SwButton btnOk;    
    private SwButton btnUpgrade; 
    
    private TabSequence tabSequence;
    
    /**
     * Recorder ID read from the field at construction. The OK path compares the field against it,
     * and it is updated only after the new ID has been saved.
     */
    private int recorderID;
    
    public SystemInformationDlg (Frame owner, String version, String channels, String recorderId) {
    	super(owner, Messages.getTitleString("SystemInformationDlg.System_Information_1"));
    	
    	setSize(380, 350);    	
   
    	info = new SwSystemInfo(false);    	
    	infoDlgUser = null;
    	getContentPane().setLayout(new BorderLayout(5, 5));
    	getContentPane().add(info, BorderLayout.CENTER);
    	btnOk = makeButton(Messages.getString("SystemInformationDlg.OK_2"));
    	btnOk.setOkButton(true);
    	btnUpgrade = makeButton(Messages.getString("SystemInformationDlg.Upgrade_3"));
       	
    	JPanel buttonPanel = new JPanel();
    	buttonPanel.setLayout(new FlowLayout());
    	buttonPanel.add(btnOk);
    	buttonPanel.add(btnUpgrade);
    	getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    	
    	// Set up tab and enter processing
        addNavigateListener (this);
        // Up and Down keys move focus in this order: recorder ID field, OK, Upgrade.
        tabSequence = new TabSequence();
        tabSequence.add(info.getRecorderIDField());
        tabSequence.add(btnOk);
        tabSequence.add(btnUpgrade);
        
        recorderID = info.getRecorderID();
    }
   
    protected void setDefaultFocus() {
        btnOk.requestFocus();
    }
    
    public void trKeyPressed(TRKeyEvent ne) {

        if (ne.isSelectKey()) {
        	if (btnUpgrade.hasFocus()) {
        		LongMessageOKCancelDlg dlg = new LongMessageOKCancelDlg
					(this, true);    
				dlg.setHeading(Messages.getTitleString("UpgradeManager.Software_Upgrade")); //$NON-NLS-1$
				dlg.setMessage(Messages.getString("UpgradeManager.WARNING_Archive_recordings")); //$NON-NLS-1$
				dlg.setFocusOnCancel();
				dlg.setVisible(true);
				// Cancelling here or at any later prompt returns with the dialog still open and
				// nothing changed.
				if (!dlg.isOK()) { 
					// User hit cancel.
					return;
				} 
				
				if (infoDlgUser != null) {
					infoDlgUser.guiCloseDlg();
				}
				String newVersion = null;
				
				// Repeats the disc check until a version is read or the user cancels the
				// insert-disc prompt.
				while (true) {				
					SwingWorker worker = new SwingWorker(null) {
						// Runs with the session timeout suspended. It mounts the disc, reads its
						// version and unmounts, returning null when mounting fails or the disc
						// version cannot be read. Unmount is attempted again after either outcome,
						// and its errors are ignored.
						public Object construct() {
							SessionManager.getInstance().setPreventTimeout(true);
							String version = null;
							try {
								SystemInfo.getInstance().mountDisc();
								try {
									version = Version.getDiscVersion();
								} catch (IOException e) {
									logger.error ("Disc in drive is not an upgrade disc", e);
									try {
										SystemInfo.getInstance().unMountDisc();
									} catch (SettingsUpdateException e2) {
									}
									version = null;
								}
							} catch (SettingsUpdateException e) {
								logger.error ("No disc in drive", e);
								try {
									SystemInfo.getInstance().unMountDisc();
								} catch (SettingsUpdateException e2) {
								}
								version = null;
							}
							try {
								SystemInfo.getInstance().unMountDisc();
							} catch (SettingsUpdateException e2) {
							}
							SessionManager.getInstance().setPreventTimeout(false);
							return version;
						}
						
						public void finished() {
							infoDlgUser.guiCloseDlg();
						}
					};
					
					// A new wait dialog is created for each attempt, and the worker's finished
					// method closes that instance. The value from get is then taken as the disc
					// version.
					infoDlgUser = new InfoDlgUser(this, false);
					worker.start();
					infoDlgUser.guiShowDlg(Messages.getString("UpgradeManager.Please_wait"));
					newVersion = (String)worker.get();
					if (newVersion == null) {
						dlg = new LongMessageOKCancelDlg
						(this, true);    
						dlg.setHeading(Messages.getTitleString("UpgradeManager.Software_Upgrade")); //$NON-NLS-1$
						dlg.setMessage(Messages.getString("UpgradeManager.Insert_upgrade_disc")); //$NON-NLS-1$
						dlg.setFocusOnCancel();
						dlg.setVisible(true);
						if (!dlg.isOK()) { 
							// User hit cancel.
							return;
						}
						continue; 
					} 
					break;
				} 				
				
				// A missing current version is only logged; oldVersion stays null and is still
				// shown, logged and audited.
				String oldVersion = null;
				try {
					oldVersion = Version.getCurrentVersion();
				} catch (IOException e) {
					logger.error ("Missing version.txt file", e);
				}
				dlg = new LongMessageOKCancelDlg
				(this, true); 
				dlg.setHeading(Messages.getTitleString("UpgradeManager.Software_Upgrade")); //$NON-NLS-1$
				dlg.setMessage(StringUtils.printf(Messages.getString("UpgradeManager.Upgrade_from_%s_to_%s"), oldVersion, newVersion)); //$NON-NLS-1$
				dlg.setFocusOnCancel();
				dlg.setVisible(true);
				if (!dlg.isOK()) { 
					// User hit cancel.
					return;
				}
				
				logger.info(StringUtils.printf("Upgrading from %s to %s", oldVersion, newVersion)); //$NON-NLS-1$	
				// Log upgrade to audit trail
				GenVAuditUtility.logUpgradeRecorder("admin", oldVersion, newVersion); //$NON-NLS-1$	
					
				// triggerUpgrade runs before shutdown(true), and then the JVM exits, so control
				// never returns to the UI from this point.
				RecorderApp.getInstance().triggerUpgrade();
				RecorderApp.getInstance().shutdown(true);
        		System.exit(0);
        	} else if (btnOk.hasFocus()) {
        		// Check if recorder ID has changed. If so, update it and notify services
        		if (recorderID != info.getRecorderID()) {        			
        			// Set a message if there are any processing status that may prevent the recorder ID to be changed
        			String errMsg = null;
        			// The checks run in this order, and only the first matching status is
        			// reported; a recorder that is not recording also blocks the change. When the
        			// change is blocked, the field is reset to the old ID and the dialog stays
        			// open.
        			if (RecorderStatusMgr.isDatabaseRebuilding()) {
        				errMsg = Messages.getString("SystemInformationDlg.Rebuild_in_progress");
        			} else if (RecorderStatusMgr.isArchiving()) {
        				errMsg = Messages.getString("SystemInformationDlg.Archiving_in_progress");
        			} else if (RecorderStatusMgr.isHouseKeeeping()) {
        				errMsg = Messages.getString("SystemInformationDlg.Housekeeping_in_progress");
        			} else if (RecorderStatusMgr.isTranscoding()) {
        				errMsg = Messages.getString("SystemInformationDlg.Transcoding_in_progress");
        			} else if (RecorderStatusMgr.isRecording() == false) {
        				errMsg = Messages.getString("SystemInformationDlg.Maintenance_in_progress");
        			}        			
        			if (errMsg != null) {
        				MessageOkDlg dlg = new MessageOkDlg (this);
        				dlg.setHeading(Messages.getString("SystemInformationDlg.Change_Recorder_ID"));
        				dlg.setMessage(errMsg);
        				dlg.setVisible(true);
        				info.setRecorderId(recorderID);
        				return;
        			}
        			
        			if (infoDlgUser != null) {
        				infoDlgUser.guiCloseDlg();
        			}
        			infoDlgUser = new InfoDlgUser (this, false);
        			LongMessageOKCancelDlg dlg = new LongMessageOKCancelDlg(this, true);
        			dlg.setHeading(Messages.getString("SystemInformationDlg.Change_Recorder_ID")); //$NON-NLS-1$
        			dlg.setMessage(StringUtils.printf(Messages.getString("SystemInformationDlg.The_new_ID_will_be_%d.__n_Are_you_sure_you_want_to_do_this__3"), info.getRecorderID()));                                          
        			dlg.setVisible(true);  

        			// The worker runs only on confirmation. Either way the dialog is disposed
        			// below, so cancelling here closes it without saving the typed ID.
        			if (dlg.isOK()) {
        				SwingWorker worker = new SwingWorker(null) {
        					// The recorder is stopped around the change and restarted even if
        					// setting the ID fails. A ServiceException in the try block restores
        					// the field to the old ID and leaves recorderID unchanged; recorderID
        					// takes the new ID only after the settings are saved.
        					public Object construct() {
        						SessionManager.getInstance().setPreventTimeout(true);
        						// Need to stop recorder
        						RecorderStartMgr.getInstance().stopRecorder();
        						
        						try {
        							RecordingService.getInstance().setRecorderId(""+info.getRecorderID());
        							
        							GeneralSettings settings = EmbeddedDB.getInstance().getGeneralSettings();
        							settings.setRecorderID(info.getRecorderID());
									// Log settings to audit trail
									GenVAuditUtility.logUpdateSettings("admin", settings.getClass().getSimpleName(), settings); //$NON-NLS-1$
        							// Save settings
        							EmbeddedDB.getInstance().setGeneralSettings(settings);
        							// Update the recorder id
        							recorderID = info.getRecorderID();
        						} catch (ServiceException e) {        							
        							info.setRecorderId(recorderID);
        						}
        						
        						RecorderStartMgr.getInstance().startRecorder();
        						SessionManager.getInstance().setPreventTimeout(false);
        						return null;
        					}
        					
        					public void finished() {
        						infoDlgUser.guiCloseDlg();
        					}
        				};
        				
        				worker.start();            

        				// The wait dialog is shown after the worker starts, and the worker's
        				// finished method closes it.
        				infoDlgUser.guiShowDlg(Messages.getString("SystemInformationDlg.Changing_ID"));
        			}            	            
        		} 
        		
        		dispose();           
        	}
        } else if (ne.isUpKey()) {
            tabSequence.tabUp();
        } else if (ne.isDownKey()) {
            tabSequence.tabDown();
        } else if (ne.isMenuKey()) {
            // The menu key closes the dialog without saving a changed ID.
            dispose();
        }
    }
}
