package com.dorlatro.license.l4j;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Activation license factory
 */
public class ProductLicenseFactory {

	private static Logger logger = LoggerFactory.getLogger(ProductLicenseFactory.class);

    /** Property name for {@link #licenseClass} specification */
    public static final String PROP_PRODUCT_LICENSE_CLASS = "product.license.class";

    /**
     * Product activation license class 
     */
	private Class<?> licenseClass;

    /**
     * Get product activation class if specified
     * @return null in case of errors
     */
	private Class<?> getLicenseClass() {
		// The class is cached once found or set. A failed lookup leaves it null, so the system
		// property is read again on the next call.
		if ( licenseClass != null ) {
			return licenseClass;
		}
		// An unset property and an empty value are treated the same way.
		String licenseClazzName = System.getProperty(PROP_PRODUCT_LICENSE_CLASS, "");
		if ( licenseClazzName.isEmpty() ) {
			logger.error("Specify " + PROP_PRODUCT_LICENSE_CLASS);
			return null;
		}
		logger.info("Activation license class: " + licenseClazzName);
		try {
			licenseClass = Class.forName(licenseClazzName);
		} catch (ClassNotFoundException e) {
			logger.error("Cannot find " + licenseClazzName, e);
			licenseClass = null;
		}
		return licenseClass;
	}
	
	/**
	 * Create factory with null product activation class.
	 * User can set class via {@link #setLicenseClass(Class)} or via property and {@link #PROP_PRODUCT_LICENSE_CLASS}
	 */
	public ProductLicenseFactory() {
		this(null);
	}

	/**
	 * Create factory with predefined product activation class
	 * @param licenseClass predefined product activation class
	 * If null then the user should set class via {@link #setLicenseClass(Class)} or via property and {@link #PROP_PRODUCT_LICENSE_CLASS}
	 */
	public ProductLicenseFactory(Class<?> licenseClass) {
		setLicenseClass(licenseClass);
	}

	/**
	 * Set class for product activation 
	 * @param licenseClass product activation class
	 */
	public void setLicenseClass(Class<?> licenseClass) {
		// Passing null clears the class, so the next create falls back to the system property.
		this.licenseClass = licenseClass;
		if ( licenseClass != null ) {
			logger.info("Activation license class: " + licenseClass.getName());
		}
	}

	/**
	 * Create empty product activation instance.
	 * @return new product activation instance
	 */
	public ProductLicense create() {
		// The empty string still goes through the class's String constructor. Construction is not
		// skipped.
		return create("");
	}

	/**
	 * Create product activation instance from string.
	 * @param licenseString an activation or request string
	 * @return new product activation instance
	 */
	public ProductLicense create(String licenseString) {
		
		// Every create variant returns null instead of throwing when the class, the matching
		// public constructor or the instantiation fails. The error is only logged.
		Class<?> licenseClazz = getLicenseClass();
		if ( licenseClazz == null ) {
			return null;
		}
		
		Constructor<?> licenseConstrutor = null;
		try {
			// Only a public constructor taking exactly (String) matches. Each create variant needs
			// its own matching constructor in the license class.
			licenseConstrutor = licenseClazz.getConstructor(String.class);
		} catch (NoSuchMethodException | SecurityException e) {
			logger.error("Bad constructors in " + licenseClazz.getName(), e);
			return null;
		}
		
		ProductLicense productLicense = null;
		try {
			// The catch below does not cover the cast, so the class must extend ProductLicense. An
			// exception thrown inside the constructor arrives as InvocationTargetException.
			productLicense = (ProductLicense) licenseConstrutor.newInstance(licenseString);
		} catch (IllegalArgumentException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
			logger.error("Cannot create instance of " + licenseClazz.getName(), e);
			return null;
		}
		
		return productLicense;
	}

	/**
	 * Create empty product activation instance bound to hardware ids.
	 * @param hardwareIds hardware ids used to bind product to this PC
	 * @return new product activation instance
	 */
	public ProductLicense create(Properties hardwareIds) {
		return create("", hardwareIds);
	}

	/**
	 * Create product activation instance from string and bound to hardware ids.
	 * @param licenseString an activation or request string
	 * @param hardwareIds bound to hardware ids
	 * @return new product activation instance
	 */
	public ProductLicense create(String licenseString, Properties hardwareIds) {
		
		Class<?> licenseClazz = getLicenseClass();
		if ( licenseClazz == null ) {
			return null;
		}
		
		Constructor<?> licenseConstrutor = null;
		try {
			// Requires a public (String, Properties) constructor.
			licenseConstrutor = licenseClazz.getConstructor(String.class, Properties.class);
		} catch (NoSuchMethodException | SecurityException e) {
			logger.error("Bad constructors in " + licenseClazz.getName(), e);
			return null;
		}
		
		ProductLicense productLicense = null;
		try {
			productLicense = (ProductLicense) licenseConstrutor.newInstance(licenseString, hardwareIds);
		} catch (IllegalArgumentException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
			logger.error("Cannot create instance of " + licenseClazz.getName(), e);
			return null;
		}
		
		return productLicense;
	}

	/**
	 * Create product activation instance from file.
	 * @param licenseFilePath product activation file path
	 * @return new product activation instance
	 */
	public ProductLicense create(Path licenseFilePath) {
		
		Class<?> licenseClazz = getLicenseClass();
		if ( licenseClazz == null ) {
			return null;
		}
		
		// This is logged before the constructor lookup, so the path appears even when construction
		// fails.
		logger.info("Activation license file: " + licenseFilePath.toAbsolutePath());
		
		Constructor<?> licenseConstrutor = null;
		try {
			// Requires a public (Path) constructor. An IOException from it is wrapped in
			// InvocationTargetException, so the result is null.
			licenseConstrutor = licenseClazz.getConstructor(Path.class);
		} catch (NoSuchMethodException | SecurityException e) {
			logger.error("Bad constructors in " + licenseClazz.getName(), e);
			return null;
		}
		
		ProductLicense productLicense = null;
		try {
			productLicense = (ProductLicense) licenseConstrutor.newInstance(licenseFilePath);
		} catch (IllegalArgumentException | InvocationTargetException | InstantiationException | IllegalAccessException e) {
			logger.error("Cannot create instance of " + licenseClazz.getName(), e);
			return null;
		}
		
		return productLicense;
	}

}
