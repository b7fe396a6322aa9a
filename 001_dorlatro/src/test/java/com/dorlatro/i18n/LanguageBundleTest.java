package com.dorlatro.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Test;

/**
 * C11: LanguageBundleGenerator turns spreadsheets into the main and core bundles, which LanguageBundle
 * then serves per language, falling back from the main to the core bundle.
 */
public class LanguageBundleTest {

	enum Colour { RED }

	private static void writeXls(File f, String[][] rows) throws Exception {
		WritableWorkbook wb = Workbook.createWorkbook(f);
		WritableSheet sheet = wb.createSheet("phrases", 0);
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++) sheet.addCell(new Label(c, r, rows[r][c]));
		wb.write();
		wb.close();
	}

	@Test
	public void generateAndLookUp() throws Exception {
		File xlsDir = Files.createTempDirectory("lbg").toFile();
		// the generated bundles go ahead of the shipped ones on the class path
		File outDir = new File(LanguageBundleTest.class.getResource("/").toURI());
		String[] suffixes = { "", "_en", "_en_AU", "_mk_MK" };
		Locale saved = Locale.getDefault();
		try {
			File main = new File(xlsDir, "main.xls"), core = new File(xlsDir, "core.xls");
			writeXls(main, new String[][] {
				{ "# main texts", "", "" },
				{ "" },
				{ "greeting", " Hello %s, %s ", "\u0417\u0434\u0440\u0430\u0432\u043e %s, %s" } });
			writeXls(core, new String[][] {
				{ "greeting", "core greeting", "core greeting" },
				{ Colour.class.getName() + ".RED", "Red", "\u0426\u0440\u0432\u0435\u043d\u0430" } });
			LanguageBundleGenerator.main(new String[] {
				main.getPath(), outDir.getPath(), "languageBundle", core.getPath(), outDir.getPath(), "languageBundle_core" });

			List<String> lines = Files.readAllLines(new File(outDir, "languageBundle_mk_MK.properties").toPath());
			assertEquals(List.of("# main texts", "", "greeting=\\u0417\\u0434\\u0440\\u0430\\u0432\\u043E %s, %s"), lines);

			ResourceBundle.clearCache();
			LanguageBundle lb = LanguageBundle.getInstance();
			AtomicInteger changes = new AtomicInteger();
			LanguageChangeListener l = changes::incrementAndGet;
			lb.addLanguageChangeListener(l);
			lb.setLanguage(null);
			assertEquals(LanguageBundle.DEFAULT_LOCALE, lb.getLocale());
			assertEquals("Hello a$1, \\b", lb.getText("greeting", "a$1", "\\b"));
			assertEquals("Red", new EnumI18NFormat<Colour>().format(Colour.RED));
			assertEquals("no.such.key", lb.getText("no.such.key"));

			lb.setLanguage(new Locale("mk", "MK"));
			assertEquals("\u0417\u0434\u0440\u0430\u0432\u043e x, ", lb.getText("greeting", "x", null));
			assertEquals("\u0426\u0440\u0432\u0435\u043d\u0430", new EnumI18NFormat<Colour>().format(Colour.RED));
			lb.removeLanguageChangeListener(l);
			lb.setLanguage(null);
			assertEquals(2, changes.get());
		} finally {
			for (String s : suffixes) {
				new File(outDir, "languageBundle" + s + ".properties").delete();
				new File(outDir, "languageBundle_core" + s + ".properties").delete();
			}
			for (File f : xlsDir.listFiles()) f.delete();
			assertTrue(xlsDir.delete());
			ResourceBundle.clearCache();
			Locale.setDefault(saved);
		}
	}
}
