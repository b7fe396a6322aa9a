package com.dorlatro.i18n;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

public class LanguageBundleGenerator {

	private String xlsFileName;
	private String outDirName;
	private String bundleName;
	
	/**
	 * Assigned in writePropertyFiles before any call to writePropertyFile, which reads rows from
	 * it.
	 */
	private Sheet sheet;

	// -----------------------------------------------------------------------------------------------------------------

	private String escapeUnicodeString(String str, boolean escapeAscii) {
		// trim the string first
		String tStr = str.trim();
		// then start building the string
		String ostr = new String();
		for (int i=0;i<tStr.length();i++) {
			int cp = tStr.codePointAt(i);
			char c = tStr.charAt(i);
			// With escapeAscii true every character is escaped; otherwise only code points below
			// 32 or above 126 are.
			if (escapeAscii || cp < 32 || cp > 126) {
				ostr += "\\u";
				String hex = Integer.toHexString(cp);
				if (hex.length() == 1) {
					ostr += "000";
				} else if (hex.length() == 2) {
					ostr += "00";
				} else if (hex.length() == 3) {
					ostr += "0";
				}
				ostr += hex.toUpperCase(Locale.ENGLISH);
			}
			else {
				ostr += c;
			}
		}
		return ostr;
	}
	
	private void writePropertyFile(String name, int keyCol, int valueCol) throws IOException {
		FileWriter writer = new FileWriter(name);
		BufferedWriter bWriter = new BufferedWriter(writer);
		// An empty key writes a blank line, and a key starting with '#' is copied as a comment
		// line with its value dropped.
		for (int row=0;row<sheet.getRows();row++) {
			String key = sheet.getCell(keyCol,row).getContents();
			if (key != null) {
				if (key.equals("")) {
					bWriter.write("\n");
				}
				else {
					String value = sheet.getCell(valueCol,row).getContents();
					String cValue = escapeUnicodeString(value, false);
					// if the key starts with a hash, write it out as is
					if (key.startsWith("#")) {
						bWriter.write(key + "\n");
					}
					else { // otherwise use the conventional syntax
						bWriter.write(key + "=" + cValue + "\n");
					}
				}
			}
		}
		bWriter.flush();
		bWriter.close();
	}
	
	/**
	 * The loaded properties are discarded; only a failure to open or parse is reported, as a
	 * printed stack trace.
	 */
	public void checkPropertyFile(String name) {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(name);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		Properties properties = new Properties();
		try {
			properties.load(fis);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			try {
				fis.close();
			} catch (IOException e) { }
		}
	}

	public void writePropertyFiles() throws BiffException, IOException {

		Workbook workbook = Workbook.getWorkbook(new File(xlsFileName));

		final int keyCol = 0;
		
		/* Map of locale file suffixes to the spreadsheet column holding their translations */
		Map<String,Integer> localeMap = new Hashtable<String,Integer>();
		// Suffixes "", "_en" and "_en_AU" all read column 1, so the base bundle and both English
		// bundles hold identical text.
		localeMap.put("",1);
		localeMap.put("_en",1);
		localeMap.put("_en_AU",1);
		localeMap.put("_mk_MK",2);

		try {

			sheet = workbook.getSheet(0);
			
			System.out.println("Loaded phrases, rows: " + sheet.getRows() + ", columns: " + sheet.getColumns());
			
			Set<String> keySet = localeMap.keySet();
			for (String locale : keySet) {
				int valueCol = localeMap.get(locale).intValue();
				// For example, bundle name "languageBundle" with suffix "_mk_MK" gives
				// languageBundle_mk_MK.properties, filled from column 2.
				String fileName = outDirName + File.separator + bundleName + locale + ".properties";
				System.out.println("Writing " + fileName + ", data in column " + valueCol);
				writePropertyFile(fileName, keyCol, valueCol);
				// check
				checkPropertyFile(fileName);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		workbook.close();
	}
	
	public LanguageBundleGenerator(String xlsFileName, String outDirName, String bundleName) {
		this.xlsFileName = xlsFileName;
		this.outDirName = outDirName;
		this.bundleName = bundleName;
	}

	/**
	 * Main program
	 * 
	 * @param args
	 */
	static public void main(String args[]) {

		if (args.length < 3) {
			System.out.println("Check arguments");
			System.exit(1);
		}
		
		// Each pass consumes three arguments: workbook path, output directory and bundle name.
		for (int idx=0;idx<args.length;idx+=3) {
			File f = new File(args[idx]);
			if (!f.exists()) {
				System.out.println("Missing XLS file: " + args[idx]);
				System.exit(1);
			}
			f = new File(args[idx+1]);
			if (!f.exists()) {
				System.out.println("Missing output directory: " + args[idx+1]);
				System.exit(1);
			}
			
			LanguageBundleGenerator lbg = new LanguageBundleGenerator(args[idx], args[idx+1], args[idx+2]);
			
			try {
				lbg.writePropertyFiles();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
