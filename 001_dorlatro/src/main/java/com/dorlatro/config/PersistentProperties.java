package com.dorlatro.config;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages and caches a properties file on disk.
 *  <LI> Applications can easily access the last saved configuration.
 *  <LI> A properties file may be "merged" with incoming configuration properties files,
 *        perhaps during an upgrade, so that (for example) deprecated or missing properties are added,
 *        removed or converted transparently (<I>i.e. to the application</I>).
 *
 */
public class PersistentProperties extends Properties {
	/**
	 * Serialized form is tied to this value; changing it breaks reading of previously serialized
	 * instances.
	 */
	private static final long serialVersionUID = -6542542211754418535L;
	
	private static Logger logger=LoggerFactory.getLogger(PersistentProperties.class);
	
	/**
	 * Used when no properties file can be loaded.
	 * Applications can override this method to extend (or not) the defaults added by PersistentProperties
	 */
	protected void initDefaults() {}

	/**
	 * Used when a properties file (typically in the directory <FONT color="blue">etc</FONT>) may be "merged" with incoming configuration properties files.
	 * The incoming properties are found in files having the suffix <FONT color="blue">.rpmnew</FONT> - which is the extension given to files copied into a
	 * filesystem by the <FONT color="blue">rpm</FONT> command-line package manager with the <FONT color="blue">--replacepkgs</FONT> option.<br>
	 * Applications can override this method to support "merging" with a properties file.
	 * Overriding this method allows an application to convert (for example) deprecated or missing properties in this "old" configuration properties file,
	 * so that an automated <I>rpm</I> upgrade can be performed transparently (<I>i.e. to the application</I>).
	 * <P>
	 * @param mp The "merge" properties, to be merged into this properties.
	 * @return If this properties has been modified, this method should return true.
	 */
	protected boolean mergeWith(Properties mp) {
		return false;
	}
	
	/**
	 * Used to provide a layout for property files
	 * @return the layout, or null
	 */
	protected PropertyFileLayout getLayout() {
		return null;
	}
	
	/**
	 * Set once by the constructor; both load() and store() read and write this same path.
	 */
	private String fileName;
	
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * load the properties from disk, merging if needed
	 */
	public void load() {
		// Loads this file, then applies any ".rpmnew" file beside it; the merged result is written
		// back only if mergeWith reports a change.
		FileReader fr=null;
		try {
			fr=new FileReader(fileName); // the original/existing properties file
			// Properties.load(Reader) adds the file's entries to this object.
			load(fr);
		}
		catch (IOException e) {
			// Only a warning, giving the calling application an opportunity to overcome problems (<i>e.g. the etc directory is missing</i>)
			logger.warn("Failed to load configuration from "+fileName,e);
			// Use defaults if possible ...
			initDefaults(); // this also overrides any defaults defined in this PersistentProperties class
			logger.info("Using defaults: "+super.toString());
			return;
    }
		finally {
			// Close failures are ignored; the properties are already in memory.
			if (fr!=null) try { fr.close(); } catch (IOException e) {}
		}
		
		/* Merge incoming properties file (if any) */
		fr=null;
		// For example "runtime.properties" is merged with "runtime.properties.rpmnew".
		String mergeFileName=fileName+".rpmnew"; // See comment above
		boolean storeOnMerge=false;
		// A missing merge file raises FileNotFoundException, caught and ignored, so storeOnMerge
		// stays false.
		try {
		  fr=new FileReader(mergeFileName); // the merge properties file
			Properties mp=new Properties();
			mp.load(fr);
			storeOnMerge=mergeWith(mp); // override method to merge properties here
			if (storeOnMerge) logger.info("Merged configuration with "+mergeFileName);
    }
		catch (FileNotFoundException e) { }
		catch (IOException e) {
			logger.warn("Failed to merge configuration with "+mergeFileName,e);
			// The only IOException sources here come before mergeWith, so nothing has been merged
			// yet.
			return; // i.e. don't store the merged properties
    }
		finally {
			if (fr!=null) try { fr.close(); } catch (IOException e) {}
		}
	  // The merge file is never removed here, so mergeWith runs again on every load while it
	  // exists.
	  if (storeOnMerge) {
	  	// apply
	  	store();
	  }
	}
	
	/**
	 * save to disk
	 */
	public void store() {
		FileWriter fw=null;
		try {
			// Opening the writer truncates the existing file before anything is written.
			fw=new FileWriter(fileName);
		}
		catch (IOException e) {
			logger.error("Failed to save properties to "+fileName,e);
			return;
		}
		
		PropertyFileLayout layout=getLayout();
		try {
			if (layout==null) {
				logger.warn("Properties layout will be lost");
				// Properties.store writes an empty comment line and a timestamp, then entries in
				// hash order, so ordering and spacing are not kept.
				store(fw,"");
			}
			else {
				Date now=new Date();
				fw.write("# "+now.toString()+System.lineSeparator());
				// Each string is written as is, so line separators must come from the layout.
				Iterator<String> i=layout.iterable(this).iterator();
				while (i.hasNext()) fw.write(i.next());
			}
    }
		catch (IOException e) {
			logger.error("Failed to save properties to "+fileName,e);
    }
		finally {
			// fw is non-null here; a failed open has already returned.
			try { fw.close(); } catch (IOException e) {}
		}
	}
	
	/**
	 * load() runs inside the constructor, so overrides of initDefaults, mergeWith and getLayout
	 * run before subclass field initialisers.
	 */
	public PersistentProperties(String fileName) {
		this.fileName=fileName;
		load();
	}

}
