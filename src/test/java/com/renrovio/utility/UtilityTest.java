/*
 * Unit checks for LogUtility, ParaUtility, MathUtility, ValueUtility, ImageUtility and a few Druid
 * SQL classes, each building its inputs in memory or in a temporary folder. The logging test ends
 * by calling initconfig(null) on the shared LogUtility.
 */
package com.renrovio.utility;

import static org.junit.Assert.*;

import com.alibaba.druid.VERSION;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.hive.visitor.HiveSchemaStatVisitor;
import com.alibaba.druid.util.JdbcConstants;
import com.renrovio.utility.config.Log4jConfig;
import com.renrovio.utility.image.ImageUtility;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void logWritesTheFileOnlyWhenConfigured() throws Exception {
		// The trailing separator is needed because the log is read from folder + "name.log".
		String folder = tmp.newFolder().getPath() + File.separator;
		LogUtility log = LogUtility.getInstance().initconfig(new Log4jConfig().setWritelog(true).setLogfold(folder));
		// The second argument picks the file, name.log, and each line carries the calling object's
		// class name.
		log.log(this, "name", "第一条");
		log.log(this, "name", "second");
		String text = new String(Files.readAllBytes(new File(folder + "name.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains(UtilityTest.class.getName()));
		// Both messages are appended in call order.
		assertTrue(text.indexOf("第一条") < text.indexOf("second"));

		String quiet = tmp.newFolder().getPath() + File.separator;
		// Writing switched off, and then no config at all, must each leave the folder empty.
		log.initconfig(new Log4jConfig().setWritelog(false).setLogfold(quiet)).log(this, "name", "x");
		log.initconfig(null).log(this, "name", "x");
		assertEquals(0, new File(quiet).list().length);
	}

	@Test
	public void parameters() {
		// A key that is missing reads as an empty string.
		Map<String, String> map = ParaUtility.GetParaMap("a=1&b=2");
		assertEquals("1", ParaUtility.GetPara(map, "a"));
		assertEquals("", ParaUtility.GetPara(map, "c"));
		// GetParaStr joins the values, here 1 and 2, into "12".
		assertEquals("12", ParaUtility.GetParaStr("a=1&b=2"));
		assertEquals("2", ParaUtility.GetParaFromStr("a=1&b=2", "b"));
		// Null or empty input gives null from the map and string builders, but "" from the single
		// lookups.
		assertNull(ParaUtility.GetParaMap(null));
		assertNull(ParaUtility.GetParaStr(""));
		assertEquals("", ParaUtility.GetPara(null, "a"));
		assertEquals("", ParaUtility.GetParaFromStr("", "a"));
	}

	@Test
	public void numbers() {
		// 3.6 rounds up to 4, and a non-numeric string gives 0.
		assertEquals(4, MathUtility.float2int(3.6));
		assertEquals(0, MathUtility.float2int("abc"));
		// Each of 200 draws must fall within 1..3.
		for (int i = 0; i < 200; i++) {
			int v = MathUtility.getrandint(1, 3);
			assertTrue(v >= 1 && v <= 3);
		}
		assertEquals(42, ValueUtility.GetIntValue("42", 7));
		// A decimal string does not parse as an int, so the default 7 comes back, as it does for
		// null.
		assertEquals(7, ValueUtility.GetIntValue("4.2", 7));
		assertEquals(7, ValueUtility.GetIntValue(null, 7));
		// Scales to hundredths as an int. As doubles, 19.99 × 100 is 1998.9999999999998 and 0.29 ×
		// 100 is 28.999999999999996, so plain truncation would give 1998 and 28, not 1999 and 29.
		assertEquals(314, ValueUtility.formatDouble(3.14159));
		assertEquals(1999, ValueUtility.formatDouble(19.99));
		assertEquals(29, ValueUtility.formatDouble(0.29));
	}

	@Test
	public void images() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 40×30 RGB image, encoded to PNG in memory.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		Map<String, Integer> size = ImageUtility.getWidthAndHeight(new ByteArrayInputStream(png.toByteArray()));
		assertEquals(40, (int) size.get("width"));
		assertEquals(30, (int) size.get("height"));
		// Bytes that are not an image give an empty map, not an exception.
		assertTrue(ImageUtility.getWidthAndHeight(new ByteArrayInputStream(new byte[] { 1, 2, 3 })).isEmpty());

		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The output must be exactly 20×25, so the 4:3 shape of the source is not kept.
		ImageUtility.resize(png.toByteArray(), jpeg, 20, 25);
		BufferedImage resized = ImageIO.read(new ByteArrayInputStream(jpeg.toByteArray()));
		assertEquals(20, resized.getWidth());
		assertEquals(25, resized.getHeight());
	}

	@Test
	public void druidClasses() {
		// Pins the Druid library version found on the class path.
		assertEquals("1.1.6", VERSION.getVersionNumber());

		SQLStatement create = SQLUtils.parseStatements("create table t_hive (id int, name string)", JdbcConstants.HIVE).get(0);
		HiveSchemaStatVisitor visitor = new HiveSchemaStatVisitor();
		// The visitor collects the table names of the parsed statement.
		create.accept(visitor);
		assertTrue(visitor.containsTable("t_hive"));

		String hive = SQLUtils.format("create table t_hive (id int, name string)", JdbcConstants.HIVE);
		// The formatted text is passed as the failure message, and upper-casing makes the check
		// ignore keyword case.
		assertTrue(hive, hive.toUpperCase().contains("CREATE TABLE T_HIVE"));
		// The ODPS dialect must format an insert overwrite statement.
		String odps = SQLUtils.format("insert overwrite table t_odps select id from src where id > 1", JdbcConstants.ODPS);
		assertTrue(odps, odps.toUpperCase().contains("INSERT OVERWRITE TABLE T_ODPS"));
	}
}
