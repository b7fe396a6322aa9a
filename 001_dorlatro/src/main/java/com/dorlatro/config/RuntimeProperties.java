package com.dorlatro.config;

/**
 * The class for loading <FONT color="blue">runtime.properties</FONT> - which gives us a jump-start to the full application configuration.
 * <P>
 * <u>sample</u><br>
 * <FONT color="blue">dir.etc:/etc</FONT><br>
 * <FONT color="blue">dir.log:/log</FONT><br>
 * <FONT color="blue">dir.db:/run/db</FONT><br>
 * <FONT color="blue">cfg.app:${dir.etc}/myapp.properties</FONT><br>
 * <FONT color="blue">cfg.log:${dir.etc}/log4j2.properties</FONT>
 *
 */
public class RuntimeProperties extends PersistentProperties {
	private static final long serialVersionUID = -4920546125715172611L;
	private static final String FILE_NAME="runtime.properties";
	public static final String DIR_ETC="dir.etc"; // -- etc directory
	public static final String DIR_LOG="dir.log"; // -- log directory
	public static final String DIR_DB="dir.db"; // -- DB directory
  public static final String CFG_APP="cfg.app"; // -- application properties file
  public static final String CFG_LOG="cfg.log"; // -- log properties file
  
  @Override
	protected void initDefaults() {
		// Called only when the file cannot be read; these values are not saved to disk.
		setProperty(DIR_ETC,"./etc");
		setProperty(DIR_LOG,"./log");
		setProperty(DIR_DB,"./db");
		setProperty(CFG_APP,"./etc/app.properties");
		setProperty(CFG_LOG,"./etc/log4j.properties");
	}
  
  @Override
  protected PropertyFileLayout getLayout() {
  	// This can run from the superclass constructor, before the initialiser below; that initialiser
  	// then resets layout to null, and it is rebuilt on the next call.
  	if (layout==null) {
  		layout=new PropertyFileLayout();
	  	layout.property(DIR_ETC);
			layout.property(DIR_LOG);
			layout.property(DIR_DB);
			layout.spacer();
			layout.property(CFG_APP);
			layout.property(CFG_LOG);
			layout.spacer();
  	}
  	return layout;
  }
  private PropertyFileLayout layout=null;
  
  public RuntimeProperties() {
  	// A relative name, resolved against the working directory.
  	super(FILE_NAME);
  }
  
  public RuntimeProperties(String f) {
  	super(f);
  }
}
