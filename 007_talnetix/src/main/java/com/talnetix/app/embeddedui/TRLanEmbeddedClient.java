/*
 * Builds the main window of the embedded recorder UI and starts the application. main queues
 * createAndShowGUI on the event-dispatching thread; that method configures logging and the look
 * and feel, initializes RecorderApp, shows the frame and launches the command-line thread. The
 * frame stacks the system info, option, search and log views in a CardLayout. The last three views
 * come from a TRLanEmbeddedControl, which also receives the frame's navigation events. All view
 * switching goes through showView, which stores the shown card name in the static currentView; the
 * is*View, showNext and setDefaultFocus methods compare that name against the view names.
 */
package com.talnetix.app.embeddedui;

import com.talnetix.app.RecorderApp;
import com.talnetix.app.common.property.Environment;
import com.talnetix.app.common.property.LanguageBundle;
import com.talnetix.app.common.property.LanguageChangeListener;
import com.talnetix.app.common.property.Messages;
import com.talnetix.app.embeddedui.common.CursorHandler;
import com.talnetix.app.embeddedui.common.SessionState;
import com.talnetix.app.embeddedui.common.SwFrame;
import com.talnetix.app.embeddedui.common.SwSystemInfo;
import com.talnetix.app.embeddedui.log.LogView;
import com.talnetix.app.embeddedui.option.OptionView;
import com.talnetix.app.embeddedui.search.SearchView;
import com.talnetix.dom.status.RecorderStatusMgr;
import com.talnetix.os.SystemInfo;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.URI;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TRLanEmbeddedClient 
		extends SwFrame
		implements LanguageChangeListener {    
	private static final long serialVersionUID = -3353945325655892580L;
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.app.embeddedui");	
	/**
	 * Name of the card last passed to showView. It is static, so every instance of this frame
	 * shares it, and it stays null until the constructor's first showView call.
	 */
	private static String currentView;
	
	private SwSystemInfo iView;
	private LogView lView;	
	private SearchView sView;
	private OptionView oView;
	
	private TRLanEmbeddedControl control;
	
    public TRLanEmbeddedClient() {
        super(Messages.getString("TRLanEmbeddedClient.Total_Recall_1")); //$NON-NLS-1$
        
        Dimension s = Environment.getEmbeddedScreenResolution(); 
        
        setSize(s);
        logger.debug ("Screen size " + s.width + " X " + s.height);
        
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        
        // Centres the frame on the screen. For example, a 1024x768 screen and a 320x240 frame give
        // x = 512 - 160 = 352 and y = 384 - 120 = 264.
        int x = (d.width / 2) - (s.width / 2);
        int y = (d.height / 2) - (s.height / 2);
        
        this.setLocation(x, y);
        
        //Capture close events
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window ends the whole JVM, not just this frame.
                System.exit(0);
            }
        });
        
        CursorHandler.getInstance().hideCursor(this);   
        SystemInfo.getInstance().lockCDDraw();

        // Create a MVC control for this frame

        control = new TRLanEmbeddedControl(this); 
        // The control is registered as the navigate listener, so key navigation on this frame is
        // handled there.
        this.addNavigateListener(control);
        
        Messages.setReplaceCD(RecorderStatusMgr.isDvdDriveInstalled());
        
        // The option, search and log views belong to their sub-controls and the frame only keeps
        // references to them; the system info view is the only one created here.
        oView = control.getOptionControl().getView();        
        sView = control.getSearchControl().getView();
        lView = control.getLogControl().getView();
               
        iView = new SwSystemInfo(true);
             
        Container p = this.getContentPane();
        p.setLayout(new CardLayout());
        p.add(iView,iView.getName());
        p.add(oView,oView.getName());
        p.add(sView,sView.getName());
        p.add(lView,lView.getName());
        
        // The system info view is shown first and its timer is started; the other three views are
        // reached later through showView or showNext.
        showView(iView.getName());  
        
        control.startSystemInfoViewTimer();
        
        // The listener is registered after all views exist, so actionLanguageChanged always has
        // views to rebuild.
        LanguageBundle.getInstance().addLanguageChangeListener(this);
    }
    
    /**
     * Rebuilds the card stack after a language change: the control regenerates its views, which
     * are fetched again, re-added and then the option view is shown. The system info card is not
     * re-added, so iView stays referenced but is no longer a card of the content pane.
     */
    public void actionLanguageChanged() {
    	 Container p = this.getContentPane();
    	 p.removeAll();
    	 control.languageChanged();
    	 
    	 oView = control.getOptionControl().getView();        
         sView = control.getSearchControl().getView();
         lView = control.getLogControl().getView();
              
         p.setLayout(new CardLayout());
         p.add(oView,oView.getName());
         p.add(sView,sView.getName());
         p.add(lView,lView.getName());        
         
         showView(oView.getName());
    }
   
    /**
     * This method should be called AFTER a view has finished setting up
     * and has been shown.
     */
    public void setDefaultFocus() {
    	SwingUtilities.invokeLater(new Runnable() {     		
    		public void run() {
    			// Deferred with invokeLater so it runs after events already queued. When the
    			// system info view is current, no branch matches and focus is left alone.
    			if (currentView.equals(oView.getName())) {
                    oView.setDefaultFocus();
                } else if (currentView.equals(sView.getName())) {
                    sView.setDefaultFocus();
                } else if (currentView.equals(lView.getName())) {
                    lView.setDefaultFocus();
                }
    		}
    	});
    }

    /**
     * Use this method to show a particular view. The view name should be the 
     * name of one of the views added to the frame's main panel.
     *  
     * @param name
     */
    public void showView(String name) {
        // The cast relies on the content pane keeping the CardLayout set in the constructor or in
        // actionLanguageChanged. CardLayout.show ignores a name that was never added, but
        // currentView is still set to it.
        CardLayout cl = (CardLayout) this.getContentPane().getLayout();        
        cl.show(this.getContentPane(), name);
        currentView = name;
    }
    
    public void showLogView() {
    	showView(lView.getName());
    }
    
    /**
     * Show the next view depending on the current view.
     *
     */
    public void showNext(){
        // Cycles option to log to search. From search, admin users go to the option view and
        // everyone else goes back to log, so non-admins skip the option view. From the system info
        // view no branch matches and nothing changes.
        if (currentView.equals(oView.getName())) {
        	showView(lView.getName());
        } else if (currentView.equals(sView.getName())) {
        	if (SessionState.getInstance().isAdminUser()) {
        		showView(oView.getName());
        	} else {
        		showView(lView.getName());
        	}            
        } else if (currentView.equals(lView.getName())) {
        	showView(sView.getName());
        }
    }    
    
    public boolean isSystemInfoView() {
    	return currentView.equals(iView.getName());
    }
    
    public boolean isLogView() {
    	// The null checks let these methods be called before the views are assigned;
    	// isSystemInfoView has no such check.
    	if (currentView != null && lView != null) {
    		return currentView.equals(lView.getName());
    	} else {
    		return false;
    	}
    }
    
    public boolean isSearchView() {
    	if (currentView != null && sView != null) {
    		return currentView.equals(sView.getName());
    	} else {
    		return false;
    	}
    }
    
    public boolean isOptionView() {
    	if (currentView != null && oView != null) {
    		return currentView.equals(oView.getName());
    	} else {
    		return false;
    	}    	
    }
    
    public void lockViews(boolean flag) {    	
    	// Blocks the calling thread and polls once per second until all three views are assigned;
    	// interruptions are swallowed and the wait continues.
    	while (oView == null || lView == null || sView == null) {
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
    	}
    	oView.setLock(flag);
    	sView.setLock(flag);
    	lView.setLock(flag);
    }
    
    /**
     * Create the GUI and show it.  For thread safety,
     * this method should be invoked from the
     * event-dispatching thread.
     */
    private static void createAndShowGUI() {
    	try {
            LoggerContext loggerContext = (LoggerContext)(Object) LogManager.getContext(false);

			
			// Points log4j2 at log4j2.xml before the recorder services start logging.
			loggerContext.setConfigLocation(new URI("log4j2.xml"));
			

			
			JFrame.setDefaultLookAndFeelDecorated(true);
			JDialog.setDefaultLookAndFeelDecorated(true);
	        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    		
    		// Mark that the recorder startup is in progress
    		RecorderStatusMgr.setStartupInProgress(true);
    		
    		// Initialize all services that don't depend on the frame
    		RecorderApp.getInstance();
    		    		
    		//Create and set up the window.
    		TRLanEmbeddedClient appFrame = new TRLanEmbeddedClient();
    		
    		// The command-line thread starts only after the frame has been made visible.
    		appFrame.setVisible(true);
    		
    		appFrame.new CmdLineThread().start();
    	} catch (Throwable t) {
    		// Any failure during startup, including an Error, is logged, the recorder is shut down
    		// with shutdown(false) and the JVM exits.
    		logger.error("Exception during startup: ", t);
    		RecorderApp.getInstance().shutdown(false);
    		System.exit(0);
    	}
    }
    
    /**
     * Runs RecorderApp's command line on its own thread rather than the event-dispatching thread;
     * an exception there only prints its stack trace and ends this thread.
     */
    class CmdLineThread extends Thread {
    	public void run() {
    		try {
    			RecorderApp.getInstance().startCommandLine();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException{  	
        //Schedule a job for the event-dispatching thread:
        //creating and showing this application's GUI.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
        	public void run() {
        		createAndShowGUI();
        	}
        });
    }    
}
