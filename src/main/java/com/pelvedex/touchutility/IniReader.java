/*
 * Loads every key=value pair of the file into one map at construction, keyed by section and key.
 * getValue only looks pairs up, so later changes to the file are not seen.
 */
package com.pelvedex.touchutility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;

/**
 * Reads an ini file of [Section] headers and key=value lines. Keys and values are trimmed; a
 * missing section or key reads as "". A file that cannot be read leaves every value "".
 */
public class IniReader {
	private HashMap<String, String> values = new HashMap<String, String>();

	public IniReader(String path) {
		String section = "";
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("[") && line.endsWith("]")) {
					section = line.substring(1, line.length() - 1).trim();
				} else if (line.indexOf('=') > 0 && !line.startsWith(";") && !line.startsWith("#")) {
					int eq = line.indexOf('=');
					// The newline joins section and key, and readLine never returns one, so no
					// section-and-key pair can collide with another. The split is at the first
					// '=', so a value may itself contain '='. A repeated key in a section keeps
					// its last value, and keys before any header go under section "".
					values.put(section + "\n" + line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				}
			}
		} catch (Exception e) {
			// An exception ends the read: pairs read before it are kept, and everything after it
			// reads as "".
			ShowLog.d("PELVEDEX", "IniReader Exception " + e.toString());
		}
	}

	public String getValue(String section, String key) {
		String value = values.get(section + "\n" + key);
		return value == null ? "" : value;
	}
}
