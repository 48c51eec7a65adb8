package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Efficiently encoded text string. The string can contain parameter placeholders
 * like this: "The value is \0 and \1 is the bill.", where \0 marks the placeholder
 * with index 0 and \1 - the placeholder with index 1.
 */
public final class EncodedText {

	/* character encoding names:
	* UTF-16BE is Java signed short, as is used by String class
	* US-ASCII is 7-bit characters
	* ISO-8859-x is Latin charset containing additional characters from the character indeces 128-255
	*/
	private static String ENCODING_NAMES[] = null;

	/**
	 * Byte representation of the text's characters.
	 */
	byte[] bytes;
	/**
	 * Offset of the first character in {@link #bytes}.
	 */
	int offset;
	/**
	 * Numbers of characters.
	 */
	short length;
	
	/**
	 * Encoding index (lower 7 bits):<br>
	 * 0 means double-byte characters (UTF-16BE);<br>
	 * any other value means single byte character encoding.
	 */
	byte flags;
	
	/**
	 * Keeps the low byte of each char, with the high byte before it for encoding index 0; the
	 * index is stored as the flags.
	 */
	private EncodedText(String p, int encodingIndex) {
		this.flags = (byte)encodingIndex;
		this.offset = 0;
		this.length = (short)p.length();
		int charSize = encodingIndex == 0 ? 2 : 1;
		this.bytes = new byte[length * charSize];
		for (int i=0; i<length; i++) {
			bytes[i * charSize + charSize - 1] = (byte)p.charAt(i);
			if (charSize == 2)
				bytes[i * 2] = (byte)(p.charAt(i) >> 8);
		}
	}

	/**
	 * Encodes the text as single byte US-ASCII; the encoding index is not used.
	 */
	public static EncodedText fromString(String p, int encodingIndex) {
		if (ENCODING_NAMES == null) {
			ENCODING_NAMES = new String[] { "UTF-16BE", "US-ASCII", "ISO-8859-1", "ISO-8859-2", "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-6", "ISO-8859-7", "ISO-8859-8", "ISO-8859-9", "ISO-8859-10", "ISO-8859-11", "ISO-8859-12", "ISO-8859-13", "ISO-8859-14", "ISO-8859-15", "ISO-8859-16", "KOI8-R" };
		}
		
		EncodedText et = new EncodedText();
		
		et.offset = 0;
		et.flags = 1;
		try {
			// Index 1 is US-ASCII, so every text built here has flags 1 and one byte per
			// character.
			et.bytes = p.getBytes(ENCODING_NAMES[1]);
		} catch (UnsupportedEncodingException e) {
			byte[] bytes = p.getBytes();
			// Fallback when US-ASCII is missing: the default encoding is accepted only if it gave
			// one byte per character, none above 127; otherwise the length is 0 and the text is
			// empty.
			if (bytes.length != p.length()) {
				// encoding unsupported on this platform
				et.length = 0;
				return et;
			}
			for(int i = 0; i < bytes.length; i++) {
				if (bytes[i] > 127) {
					// encoding unsupported on this platform
					et.length = 0;
					return et;
				}
			}
			et.bytes = bytes;
		}
		et.length = (short)p.length();
		
		return et;
	}

	EncodedText() {}

	/**
	 * Returns the character code at the given index.
	 */
	public final short charAt(int index) {
		int charSize = 0;
		byte cs = (byte)(flags & 0x7F);

		if (cs != 0)
			charSize = 1; // single byte
		else
			charSize = 2; // UTF-16BE
		
		// Offset is in bytes, the index in characters; for UTF-16BE, index 3 with offset 4 reads
		// bytes 10 and 11.
		index = offset + (index * charSize);
		
		if (cs == 0)
			return (short) ( ((bytes[index] & 0xFF) << 8) | (bytes[index+1] & 0xFF) );
		return (short) (bytes[index] & 0xFF);
	}
	
	/**
	 * Expands \x placeholders by the given parameters. 
	 */
	private EncodedText expandArgs(EncodedText[] parameters) {
		// State 2 is plain text, state 1 follows a backslash.
		int transitionIndex = 2;
		short newSize = 0;
		boolean foundPlaceholder = false;
		char eChar;
		for (int i=0; i<length; i++) {
			eChar = (char)charAt(i);
			switch (transitionIndex) {
			case 2:
				if (eChar != '\\') {
					newSize++;
					break;
				}
				transitionIndex = 1;
				break;
			case 1:
				transitionIndex = 2;
				if (eChar == '\\') {
					newSize++;
					// escaped backslash
					foundPlaceholder = true;
					break;
				}
				if (eChar >= '0' && eChar <= '9') {
					// A digit with no matching parameter throws ArrayIndexOutOfBoundsException.
					newSize += parameters[eChar - 48].length;
					foundPlaceholder = true;
					break;
				}
				// An unknown escape keeps both the backslash and the character, two output
				// characters.
				newSize += 2;
			}
		}
		
		// Without a digit placeholder or an escaped backslash the same object is returned, not a
		// copy.
		if (!foundPlaceholder)
			return this;

		EncodedText s = new EncodedText();
		s.offset = 0;
		s.flags = this.flags;
		int charSize = 0;
		
		boolean differentParamEncodings = false;
		for (int i=0; i<parameters.length; i++) {
			if ((parameters[i].flags) != this.flags) {
				differentParamEncodings = true;
				break;
			}
		}
		// If any parameter's flags differ, the result shares this text's bytes and has length 0.
		if (differentParamEncodings) {
			s.bytes = this.bytes;
			return s;
		}
		
		if ((s.flags) != 0)
			charSize = 1; // single byte
		else
			charSize = 2; // UTF-16BE

		s.length = newSize;
		s.bytes = new byte[newSize * charSize];
		
		// The second pass starts in the plain text state.
		transitionIndex = 2;
		int index = 0;
		int paramPos = -1;
		for (int i=0; i<length; i++) {
			eChar = (char)charAt(i);
			switch (transitionIndex) {
			case 2:
				if (eChar != '\\') {
					// For two-byte text the high byte goes first, the order charAt reads.
					s.bytes[index*charSize + charSize - 1] = (byte)eChar;
					if (charSize == 2) {
						s.bytes[index * 2] = (byte)(eChar >> 8);
					}
					index++;
					break;
				} else {
					transitionIndex = 1;
					break;
				}
			case 1:
				// a backslash not followed by a placeholder digit is written as it is
				transitionIndex = 2;
				
				// escaped backslash
				if (eChar == '\\') {
					s.bytes[index*charSize + charSize - 1] = (byte)eChar;
					index++;
					break;
				} else {
					if (eChar < '0' || eChar > '9') {
						s.bytes[index*charSize + charSize - 1] = (byte)'\\';
						index++;
						s.bytes[index*charSize + charSize - 1] = (byte)eChar;
						if (charSize == 2) {
							s.bytes[index * 2] = (byte)(eChar >> 8);
						}
						index++;
						break;
					}
				}

				paramPos = eChar - 48;
				for (int j=0; j<parameters[paramPos].length; j++) {
					// newSize is reused as a character holder; the size count is already stored in
					// s.length.
					newSize = parameters[paramPos].charAt(j);
					s.bytes[index*charSize + charSize - 1] = (byte)newSize;
					if (charSize == 2) {
						s.bytes[index * 2] = (byte)(newSize >> 8);
					}
					index++;
				}
			}
		}
		
		return s;
	}

	/**
	 * Concatenates strings.
	 */
	public final EncodedText concat(EncodedText other) {
		// a double-byte text is not appended to a single byte one
		byte cs = (byte)(this.flags & 0x7F);
		// Only a UTF-16BE argument is checked against single byte text; in that case this text
		// comes back unchanged.
		if (other.flags == 0) {
			if (cs != 0)
				return this;
		}
			
		int charSize = 0;
		if (cs != 0)
			charSize = 1; // single byte
		else
			charSize = 2; // UTF-16BE
		
		EncodedText s = new EncodedText();
		s.length = (short)(this.length + other.length);
		s.bytes = new byte[s.length * charSize];
		s.offset = 0;
		s.flags = cs;
		
		System.arraycopy(this.bytes, this.offset, s.bytes, 0, length * charSize);

		// A single byte argument appended to UTF-16BE text becomes two bytes per character, a 0
		// high byte then the byte.
		if (cs != other.flags &&
			charSize == 2) {
			int index = this.length << 1;
			for(int i = other.offset; i < (other.offset + other.length); i++) {
				s.bytes[index] = 0;
				s.bytes[1 + index] = other.bytes[i];
				index += 2;
			}
		} else {
			System.arraycopy(other.bytes, other.offset, s.bytes, length * charSize, other.length * charSize);
		}
		
		return s;
	}
	
	/**
	 * Converts back to String.
	 */
	public final String toString() {
		StringBuffer p = new StringBuffer();
		for (int i=0; i<length; i++)
			p.append((char)charAt(i));
		
		return p.toString();
	}

	public final String getContent() {
		return toString();
	}

	/**
	 * Returns the encoding index, not a byte count, and is passed back as that index.
	 */
	public final int getCharSize() {
		return flags & 0x7F;
	}

	/**
	 * Concatenates external string.
	 */
	public final EncodedText appendText(String s) {
		return concat(new EncodedText(s, getCharSize()));
	}

	/**
	 * Expands \x placeholders by the given external string.
	 */
	public final EncodedText formatWithText(String s) {
		return expandArgs(new EncodedText[] { new EncodedText(s, getCharSize()) });
	}

	/**
	 * Expands \x placeholders by the given text.
	 */
	public final EncodedText formatWithValue(EncodedText s) {
		return expandArgs(new EncodedText[] { s });
	}
}
