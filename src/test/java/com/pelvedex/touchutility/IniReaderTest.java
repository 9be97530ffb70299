/*
 * Writes one small ini file and checks IniReader against it: trimmed values and section names, the
 * same key in two sections, a value that contains '=', a key absent from its section, and a path
 * that does not exist.
 */
package com.pelvedex.touchutility;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IniReaderTest {
	@Test
	public void valuesAreFoundBySectionAndKeyOnly() throws Exception {
		File ini = File.createTempFile("setting", ".ini");
		try (FileWriter out = new FileWriter(ini)) {
			// The leading comment line has no '=' and is skipped, and "[ Sensor_Test ]" is trimmed
			// to Sensor_Test.
			out.write("; comment\n[Main]\nMode = RDMode \n[ Sensor_Test ]\nMode=Other\nProfile_Path=/a=b.ini\n");
		}
		IniReader reader = new IniReader(ini.getPath());
		assertEquals("RDMode", reader.getValue("Main", "Mode"));
		assertEquals("Other", reader.getValue("Sensor_Test", "Mode"));
		assertEquals("/a=b.ini", reader.getValue("Sensor_Test", "Profile_Path"));
		assertEquals("", reader.getValue("Main", "Profile_Path"));
		assertEquals("", new IniReader(ini.getPath() + ".missing").getValue("Main", "Mode"));
		ini.delete();
	}
}
