/*
 * A Properties map that keeps the layout of the file it was loaded from, so that comments, blank
 * lines and the order of entries survive a load and store round trip. load fills two parallel
 * vectors, one position per input entry: a comment or blank line keeps its raw text with an empty
 * key, while a property line keeps an empty text and its key. store walks those positions in order
 * and writes raw lines unchanged, while each key line is rebuilt from the map's current value.
 * delete, add and addLine edit the map and both vectors together so their positions stay aligned.
 */
package com.esri.arcgis.discovery.admin.system.platformservices.zookeeper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

public class CommentedProperties extends Properties {

	private static final long serialVersionUID = 3783688062878441618L;

	/**
	 * Raw text per position, and an empty string for property entries; it always has the same size
	 * as keyData.
	 */
	public Vector<String> lineData = new Vector<String>(0, 1);

	/**
	 * Key per position, and an empty string for comment and blank lines; store treats any
	 * non-empty entry as a property line.
	 */
	public Vector<String> keyData = new Vector<String>(0, 1);

	/**
	 * Seven entries filled by the static initializer; load reads the charset name at index 6, and
	 * store and appendEscaped read the others.
	 */
	private static final String[] strings;

	// Decodes the string table used by this class
	static {
		// The default case runs first and fills index 0, then slots 0 through 5 fill indexes 1 to
		// 6, and case 5 publishes the array.
		String[] decoded = new String[7];
		String[] target = decoded;
		int index = 0;
		String encoded = "";
		int nextSlot = -1;
		decode: while (true) {
			int slot = nextSlot;
			char[] source = encoded.toCharArray();
			int length = source.length;
			int pos = 0;
			int limit = length;
			char[] chars = source;
			int state;
			if (length <= 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] work = chars;
					int at = pos;
					while (at < work.length) {
						char ch = work[at];
						int key;
						switch (pos % 5) {
						case 0:
							key = 27;
							break;
						case 1:
							key = 72;
							break;
						case 2:
							key = 111;
							break;
						case 3:
							key = 39;
							break;
						default:
							key = 51;
							break;
						}
						work[at] = (char) (ch ^ key);
						pos++;
						if ((limit = limit) != 0) {
							break;
						}
						work = chars;
						at = limit;
					}
					state = 1;
					continue;
				}
				if ((limit = limit) <= pos) {
					String value = new String(chars).intern();
					int end = limit;
					switch (slot) {
					case 0:
						target[index] = value;
						target = decoded;
						index = 2;
						encoded = "";
						nextSlot = 1;
						continue decode;
					case 1:
						target[index] = value;
						target = decoded;
						index = 3;
						encoded = "";
						nextSlot = 2;
						continue decode;
					case 2:
						target[index] = value;
						target = decoded;
						index = 4;
						encoded = "";
						nextSlot = 3;
						continue decode;
					case 3:
						target[index] = value;
						target = decoded;
						index = 5;
						encoded = "";
						nextSlot = 4;
						continue decode;
					case 4:
						target[index] = value;
						target = decoded;
						index = 6;
						encoded = "";
						nextSlot = 5;
						continue decode;
					case 5:
						target[index] = value;
						strings = decoded;
						break decode;
					default:
						target[index] = value;
						target = decoded;
						index = 1;
						encoded = "";
						nextSlot = 0;
						continue decode;
					}
				}
				state = 0;
			}
		}
	}

	public CommentedProperties() {
		super();
	}

	/**
	 * Replaces the Properties parser so that every line is also recorded in lineData and keyData;
	 * it reads until the end of the stream and does not close it.
	 */
	@Override
	public void load(InputStream inStream) throws IOException {

		BufferedReader in = new BufferedReader(new InputStreamReader(inStream,
				strings[6]));

		while (true) {

			// Get next line
			String line = in.readLine();
			if (line == null) {
				return;
			}

			// Find start of key
			int len = line.length();
			char c = '\0';
			int keyStart;
			// After this loop keyStart is the first non-whitespace character, or len if the whole
			// line is whitespace.
			for (keyStart = 0; keyStart < len; keyStart++) {
				c = line.charAt(keyStart);
				if (Character.isWhitespace(c)) {
					continue;
				}
				break;
			}

			// Blank lines are kept as plain lines
			if (len - keyStart == 0) {
				lineData.add(line);
				keyData.add("");
				continue;
			}

			// Parse key and value unless the line is a comment
			char firstChar = line.charAt(keyStart);
			if ((firstChar != '#') && (firstChar != '!')) {
				int keyBegin = keyStart;
				int i = line.indexOf('\\', keyStart);
				// A backslash anywhere after the key start, even one that is only in the value,
				// sends both the key and the value through the escape-decoding path.
				boolean precedingBackslash = (i != -1);
				StringBuffer outBuffer = null;
				if (precedingBackslash) {
					outBuffer = new StringBuffer();
				}

				// For "a = b" the loop stops on the space with keyStart at 2, so the key is "a";
				// for "x:1" it stops on ':' with keyStart at 2 and hasSeparator is set.
				while (keyStart < len) {
					c = line.charAt(keyStart++);

					if ((Character.isWhitespace(c)) || (c == '=') || (c == ':')) {
						break;
					}

					if (precedingBackslash && (c == '\\')) {
						// A backslash at the end of the line continues the key on the next line,
						// with its leading whitespace skipped; at end of stream the key simply
						// ends.
						if (keyStart == len) {
							line = in.readLine();
							if (line == null) {
								line = "";
							}
							len = line.length();

							for (keyStart = 0; keyStart < len; keyStart++) {
								if (Character.isWhitespace(line
										.charAt(keyStart))) {
									continue;
								}
								break;
							}
							continue;
						}

						char d = line.charAt(keyStart++);
						switch (d) {
						case 'n':
							outBuffer.append('\n');
							break;
						case 't':
							outBuffer.append('\t');
							break;
						case 'r':
							outBuffer.append('\r');
							break;
						case 'u':
							// With fewer than four characters left, the escape adds nothing;
							// non-hex digits make Integer.parseInt throw NumberFormatException,
							// which leaves load.
							if (keyStart + 4 <= len) {
								char hex = (char) Integer.parseInt(line
										.substring(keyStart, keyStart + 4), 16);
								outBuffer.append(hex);
								keyStart += 4;
							}
							break;
						default:
							outBuffer.append(d);
							break;
						}
					} else if (precedingBackslash) {
						outBuffer.append(c);
					}
				}

				// Whether the key loop already consumed the separator
				boolean hasSeparator = (c == ':') || (c == '=');
				String key = null;
				if (precedingBackslash) {
					key = outBuffer.toString();
				} else if (hasSeparator
						|| (Character.isWhitespace(c))) {
					// keyStart is one past the character that ended the key, so 1 is subtracted to
					// leave that separator or space out of the key.
					key = line.substring(keyBegin, keyStart - 1);
				} else {
					key = line.substring(keyBegin, keyStart);
				}
				while (keyStart < len) {
					c = line.charAt(keyStart);
					if (Character.isWhitespace(c))
						keyStart++;

					else {
						break;
					}
				}
				// Handles a separator that comes after whitespace, as in "a = b", and then skips
				// any whitespace before the value.
				if (!hasSeparator && ((c == ':') || (c == '='))) {
					keyStart++;
					while (keyStart < len) {
						if (Character.isWhitespace(line.charAt(keyStart))) {
							keyStart++;
							continue;
						}
						break;
					}
				}
				if (precedingBackslash) {
					outBuffer = new StringBuffer(len - keyStart);
					while (keyStart < len) {
						c = line.charAt(keyStart++);
						if (c == '\\') {
							// Value continuation lines join with their leading whitespace removed;
							// at end of stream the value ends with what has been decoded so far.
							if (keyStart == len) {
								line = in.readLine();

								if (line == null) {
									break;
								}
								len = line.length();
								for (keyStart = 0; keyStart < line.length(); keyStart++) {
									c = line.charAt(keyStart);
									if (Character.isWhitespace(c)) {
										continue;
									}
									break;
								}
								outBuffer
										.ensureCapacity(line.length()
												- keyStart
												+ outBuffer.length());
								continue;
							}
							c = line.charAt(keyStart++);
							switch (c) {
							case 'n':
								outBuffer.append('\n');
								break;
							case 't':
								outBuffer.append('\t');
								break;
							case 'r':
								outBuffer.append('\r');
								break;
							case 'u':
								if (keyStart + 4 <= len) {
									char hex = (char) Integer.parseInt(line
											.substring(keyStart, keyStart + 4),
											16);
									outBuffer.append(hex);
									keyStart += 4;
								}
								break;
							default:
								outBuffer.append(c);
								break;
							}
						} else {
							outBuffer.append(c);
						}
					}
					put(key, outBuffer.toString());
				} else {
					put(key, line.substring(keyStart));
				}

				// Only the key is recorded for a property line, so its original spacing and
				// escapes are not kept; store writes it again in its own escaped form.
				lineData.add("");
				keyData.add(key);
			} else {
				// Comments are kept as plain lines
				lineData.add(line);
				keyData.add("");
			}
		}
	}

	/**
	 * Writes entries in the order load and the edit methods recorded them, using the charset name
	 * at index 0 of the table, and flushes without closing the stream.
	 */
	@Override
	public void store(OutputStream out, String header)
			throws IOException {
		PrintWriter outWriter = new PrintWriter(new OutputStreamWriter(out,
				strings[0]));
		StringBuffer lineBuffer = new StringBuffer();

		for (int i = 0; i < lineData.size(); i++) {
			String curLine = lineData.get(i);
			String curKey = keyData.get(i);

			if (curKey.length() > 0) {
				// Escaping the key first clears lineBuffer, so the value call that follows appends
				// after the '=' on the same reused buffer.
				appendEscaped(curKey, lineBuffer, true);
				lineBuffer.append('=');
				// The value is read from the map when it is written, so put calls made after load
				// show up in the output.
				String escapedCurVal = (String) get(curKey);
				appendEscaped(escapedCurVal, lineBuffer, false);
				outWriter.println(lineBuffer);
			} else {
				outWriter.println(curLine);
			}
		}
		outWriter.flush();
	}

	/**
	 * When escapespace is true the buffer is reset and every space is escaped; when false it
	 * appends, and only the spaces before the first other character are escaped.
	 */
	private void appendEscaped(String s, StringBuffer buf, boolean escapespace) {
		if (escapespace) {
			buf.setLength(0);
			buf.ensureCapacity(s.length());
		} else {
			buf.ensureCapacity(buf.length() + s.length());
		}
		boolean prevws = true;

		for (int i = 0, n = s.length(); i < n; i++) {
			char c = s.charAt(i);
			switch (c) {
			case 10:
				buf.append(strings[4]);
				break;
			case 9:
				buf.append(strings[1]);
				break;
			case 13:
				buf.append(strings[3]);
				break;
			case 32:
				buf.append(prevws ? strings[5] : " ");
				break;
			case '!':
			case '#':
			case ':':
			case '=':
			case '\\':
				buf.append('\\').append(c);
				break;
			default:
				if ((c < ' ') || (c > '~')) {
					String hexString = Integer.toHexString(c);
					// For char 0x7F, toHexString gives "7f", so the first four characters of the
					// table entry come before it and the escape is six characters long.
					buf.append(strings[2].substring(0, 6 - hexString.length()));
					buf.append(hexString);
				} else {
					buf.append(c);
				}
				break;
			}
			// Spaces leave prevws unchanged, so a run of leading spaces stays in escaped form
			// until another character is seen.
			if (c != ' ') {
				prevws = escapespace;
			}
		}
	}

	/**
	 * Removes the map entry and, only when it had a value, every position holding that key in both
	 * vectors; returns the old value, or null.
	 */
	public String delete(String keyString) {
		String oldValue = (String) remove(keyString);
		for (int ki; oldValue != null && (ki = keyData.indexOf(keyString)) >= 0;) {
			keyData.remove(ki);
			lineData.remove(ki);
		}
		return oldValue;
	}

	/**
	 * Puts the value and appends a new position at the end, so store writes this entry after every
	 * line already recorded.
	 */
	public void add(String keyString, String value) {
		put(keyString, value);
		lineData.add("");
		keyData.add(keyString);
	}

	/**
	 * The line is written by store exactly as given, so it should already be a comment or blank
	 * line.
	 */
	public void addLine(String line) {
		lineData.add(line);
		keyData.add("");
	}
}
