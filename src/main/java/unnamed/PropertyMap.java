/*
 * Keeps properties under dotted names and reads them back as typed values. Keys form a hierarchy
 * joined by '.', so subtable and putSubtable move whole groups of entries under a prefix, and
 * putVector and getVector spread a list over "key.length", "key.0", "key.1" and so on. The int and
 * color readers parse numbers with parseNumber, which accepts hex, octal, percent and decimal
 * forms.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PropertyMap extends Hashtable {

	/**
	 * Keeps each entry whose key begins with key plus a dot, with that prefix removed. For key
	 * "font", "font.size" is copied as "size", while "fontsize" and "font" itself are skipped.
	 */
	public final PropertyMap subtable(String key) {
		key += ".";
		final PropertyMap map = new PropertyMap();
		final Enumeration keys = keys(), elements = elements();
		while (keys.hasMoreElements() && elements.hasMoreElements()) {
			final String k = keys.nextElement().toString();
			final Object obj = elements.nextElement();
			if (k.startsWith(key)) {
				map.put(k.substring(key.length()), obj);
			}
		}
		return map;
	}

	/**
	 * With a null prefix the keys are copied unchanged; otherwise prefix "p" and key "x" become
	 * "p.x". It returns this so calls can be chained.
	 */
	public final PropertyMap putSubtable(final String prefix, final Hashtable hashtable) {
		final Enumeration keys = hashtable.keys();
		final Enumeration values = hashtable.elements();
		while (keys.hasMoreElements() && values.hasMoreElements()) {
			put(prefix == null ? keys.nextElement() : prefix + "." + keys.nextElement(), values.nextElement());
		}
		return this;
	}

	/**
	 * "rgb(r, g, b)" is split at its commas and closing parenthesis, and each trimmed channel must
	 * lie in 0..255 before being packed as 0xRRGGBB. So "rgb(255, 0x10, 0)" gives 0xFF1000, and
	 * any other text is read as one number.
	 */
	public final int getColor(final String key) {
		final String value = getString(key);
		if (value.startsWith("rgb(")) {
			int r, g, b, i, i2;
			if ((r = parseNumber(value.substring(4, i = value.indexOf(',', 4)).trim())) > 255 || r < 0) throw new IllegalArgumentException("color channel value must be 0..255");
			if ((g = parseNumber(value.substring(i + 1, i2 = value.indexOf(',', i + 1)).trim())) > 255 || g < 0) throw new IllegalArgumentException("color channel value must be 0..255");
			if ((b = parseNumber(value.substring(i2 + 1, value.indexOf(')', i2 + 1)).trim())) > 255 || b < 0) throw new IllegalArgumentException("color channel value must be 0..255");
			return r << 16 | g << 8 | b;
		} else {
			return parseNumber(value);
		}
	}

	public final String getString(final String key) {
		Object value;
		if ((value = get(key)) == null) return null;
		return value.toString();
	}

	public final int getInt(final String key) {
		return parseNumber(getString(key));
	}

	/**
	 * Case-insensitive, so "Yes" reads as true and "NO" as false; anything else throws
	 * IllegalArgumentException.
	 */
	public final boolean getBoolean(final String key) {
		final String value = getString(key), value2 = value.toLowerCase();
		if (value2.equals("true") || value2.equals("yes")) return true;
		else if (value2.equals("false") || value2.equals("no")) return false;
		else throw new IllegalArgumentException("illegal boolean value");
	}

	/**
	 * Writing a shorter vector over a longer one leaves the old higher-index entries in place but
	 * past the new length.
	 */
	public final Vector putVector(final String key, final Vector vector) {
		put(key + ".length", String.valueOf(vector.size()));
		for (int i = 0; i < vector.size(); i++) {
			put(key + "." + i, vector.elementAt(i));
		}
		return vector;
	}

	/**
	 * Without a "key.length" entry the result is empty; an index with no entry is added as null.
	 */
	public final Vector getVector(final String key) {
		final Vector vector = new Vector();
		if (containsKey(key + ".length")) {
			for (int i = 0, length = getInt(key + ".length"); i < length; i++) {
				vector.addElement(get(key + "." + i));
			}
		}
		return vector;
	}

	/**
	 * Prefixes are checked in order: "0x1F" is hex 31, "010" is octal 8 (a lone "0" stays
	 * decimal), "50%" gives 50, and the rest is decimal.
	 */
	private static int parseNumber(final String number) {
		if (number.startsWith("0x") || number.startsWith("0X")) return Integer.parseInt(number.substring(2), 16);
		else if (number.startsWith("0") && number.length() > 1) return Integer.parseInt(number.substring(1), 8);
		else if (number.endsWith("%")) return Integer.parseInt(number.substring(0, number.length() - 1));
		else return Integer.parseInt(number);
	}

	/**
	 * Empty pieces before or between separators are kept, but a trailing one is not, because the
	 * loop stops once begin reaches the end. So split(",", "a,,b,") gives ["a", "", "b"].
	 */
	public static String[] split(String separator, String target) {
		Vector vector = new Vector();
		int i, begin = 0;
		while (begin < target.length()) {
			if ((i = target.indexOf(separator, begin)) < 0) {
				if (begin < target.length()) vector.addElement(target.substring(begin));
				begin = target.length();
			} else {
				vector.addElement(target.substring(begin, i));
				begin = i + separator.length();
			}
		}
		String[] args = new String[vector.size()];
		vector.copyInto(args);
		return args;
	}


}
