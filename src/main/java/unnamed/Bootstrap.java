/*
 * Renders text in a bitmap font and loads localized string tables, all through static state.
 * parseData unpacks a font blob into a header, a character lookup, per-glyph offsets and packed
 * glyph segments. setData installs these along with a glyph atlas, which is either a 4444 ARGB
 * short[] or an Image. renderText walks a character range, finds each glyph and draws its segments
 * onto the Graphics given to setGraphics; with drawing switched off it only measures. splitString
 * builds line-break tables that renderLines consumes. loadTextIndex must run before setLocale,
 * openBlock and getText, which read strings from per-locale resources into shared slot buffers.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Bootstrap
{
	/**
	 * The array last passed to setData, laid out as atlas, header, lookup, glyph offsets and glyph
	 * data.
	 */
	private static Object data;
	private static Object image;
	/**
	 * Seven bytes from parseData: font type, flags, then the values read as ascent (2), baseline
	 * (3) and descent (4), the maximum line width, and a spacing byte at index 6 that parseData
	 * always sets to 0.
	 */
	private static byte header[];
	/**
	 * Used only when header[0] is 0: sorted character codes searched by searchForGlyphIndex, whose
	 * last entry is never searched.
	 */
	private static short charIndexList[];
	private static short glyphOffsets[];
	private static byte glyphData[];
	/**
	 * Used for other font types: a 256-entry map from character byte to glyph index, in which
	 * unmapped entries hold the fallback index.
	 */
	private static byte charToGlyphIndex[];
	/**
	 * Equals the glyph offset count, which is the character count plus one, so numChars - 1 is
	 * always the fallback glyph.
	 */
	private static int numChars;
	private static int imageScanLength;
	private static int renderTextStart = 0;
	/**
	 * A length of -1 means "to the end of the text".
	 */
	private static int renderTextLen = -1;
	/**
	 * True means renderText draws; renderMeasureText clears it to get a width without drawing.
	 */
	private static boolean drawEnabled = true;
	private static int renderTextWidth;
	/**
	 * A reusable 100-entry table for splitString when the caller passes none.
	 */
	private static short scratchLineTable[];
	private static byte blockData[][];
	/**
	 * Per slot, the string start offsets of the loaded block; slot 0 holds the common-string
	 * offsets of every locale.
	 */
	private static short stringOffsets[][];
	private static byte blockSlots[];
	private static byte blockFlags[];
	private static byte blockLoadMode;
	/**
	 * Indexed by locale and then block; the values are read as unsigned.
	 */
	private static short blockByteSizes[][];
	private static short blockStringCounts[];
	/**
	 * Per slot, the largest size of any block or locale mapped to it, so one buffer fits whichever
	 * block is opened there.
	 */
	private static short maxBlockByteSizes[];
	private static short maxOffsetCounts[];
	/**
	 * Per slot, the block number last read into it; setLocale uses this to decide which blocks to
	 * reload.
	 */
	private static byte loadedBlocks[];
	private static byte localeEncodings[];
	private static String localeCodes[];
	private static byte localeFlags[];
	/**
	 * Stays -1 until setLocale receives a valid index.
	 */
	private static byte activeLocaleIndex = -1;
	private static Graphics graphics;
	static MIDlet midlet;

	public static void setMidlet(MIDlet parentMidlet)
	{
		midlet = parentMidlet;
	}

	/**
	 * Also sets imageScanLength as a side effect; returns null when the font blob lacks the 0x11
	 * marker, otherwise the five-element array that setData expects.
	 */
	public static Object createData(short imageData[], byte fontData[], int scanLength)
	{
		imageScanLength = scanLength;
		Object fontDataArray[] = parseData(fontData);
		if (fontDataArray == null)
		{
			return null;
		}
		Object data[] =
		{
			imageData, fontDataArray[0], fontDataArray[1], fontDataArray[2], fontDataArray[3]
		};
		return data;
	}

	public static void loadBytes(byte p[])
	{
		data = null;
		header = null;
		charIndexList = null;
		charToGlyphIndex = null;
		glyphOffsets = null;
		glyphData = null;
		Object fontDataArray[] = parseData(p);
		// Built before setData runs, because setData clears image and the current atlas has to be
		// carried over.
		Object data[] =
		{
			image, fontDataArray[0], fontDataArray[1], fontDataArray[2], fontDataArray[3]
		};
		setData(data);
	}

	/**
	 * Passing null clears all font state; header[0] decides whether element 2 is the sorted code
	 * list or the byte map.
	 */
	public static void setData(Object p)
	{
		data = null;
		header = null;
		image = null;
		charIndexList = null;
		charToGlyphIndex = null;
		glyphOffsets = null;
		glyphData = null;
		numChars = 0;
		if (p != null)
		{
			header = (byte[])((Object[])p)[1];
			image = ((Object[])p)[0];
			if (header[0] == 0)
			{
				charIndexList = (short[])((Object[])p)[2];
			}
			else
			{
				charToGlyphIndex = (byte[])((Object[])p)[2];
			}
			glyphOffsets = (short[])((Object[])p)[3];
			glyphData = (byte[])((Object[])p)[4];
			numChars = glyphOffsets.length;
		}
		data = p;
	}

	public static Object getData()
	{
		return data;
	}

	public static int getFontAscent()
	{
		return header[2];
	}

	public static int getFontLineHeight()
	{
		// Line height is unsigned bytes 4 and 3 plus signed byte 2; for example 2 + 9 + 3 gives
		// 14.
		return (header[4] & 0xff) + (header[3] & 0xff) + header[2];
	}

	/**
	 * Recursive binary search over charIndexList; a code that is not found yields the fallback
	 * glyph. For example, with codes {65, 66, 67, fallback} and numChars 4, searching 66 over 0..2
	 * hits center 1.
	 */
	private static int searchForGlyphIndex(int charIndex, int left, int right)
	{
		if (left > right)
		{
			return numChars - 1;
		}
		int center = left + right >> 1;
		int midIndex = charIndexList[center] & 0xffff;
		if (charIndex == midIndex)
		{
			return center;
		}
		else if (charIndex < midIndex)
		{
			return searchForGlyphIndex(charIndex, left, center - 1);
		}
		return searchForGlyphIndex(charIndex, center + 1, right);
	}

	/**
	 * Alignment bits in anchor: RIGHT (8) subtracts the full width and HCENTER (1) half of it;
	 * BASELINE (64) moves y up by the baseline and BOTTOM (32) by a whole line height. They apply only when
	 * drawing.
	 */
	public static void renderText(EncodedText text, int startX, int startY, int anchor)
	{
		byte fontType = header[0];
		int baseline = header[3] & 0xff;
		int spacing = header[6] & 0xff;
		int lineHeight = getFontLineHeight();
		boolean isImage = image instanceof short[];
		if (drawEnabled)
		{
			if ((anchor & Graphics.RIGHT) != 0)
			{
				startX -= renderMeasureText(text);
			}
			else if ((anchor & Graphics.HCENTER) != 0)
			{
				startX -= renderMeasureText(text) >> 1;
			}
			if ((anchor & Graphics.BASELINE) != 0)
			{
				startY -= baseline;
			}
			else if ((anchor & Graphics.BOTTOM) != 0)
			{
				startY -= lineHeight;
			}
		}
		int penX = startX;
		int penY = startY;
		// On an encoding mismatch nothing is drawn and renderTextWidth keeps its previous value,
		// which a measurement then returns.
		if (fontType != text.getCharSize() && text.getCharSize() != 1)
		{
			return;
		}
		int i = renderTextStart;
		int end = renderTextStart + renderTextLen;
		// With the default range (0, -1), end becomes -1, and this selects the whole text.
		if (end < 0)
		{
			end = text.length;
		}
		for (; i < end; i++)
		{
			short c = text.charAt(i);
			// soft hyphens are only drawn at the end of the range
			if (c != 173 || i == end - 1)
			{
				int glyph;
				if (fontType == 0)
				{
					glyph = searchForGlyphIndex(c, 0, numChars - 2);
				}
				else
				{
					glyph = charToGlyphIndex[c] & 0xff;
				}
				int pointer = glyphOffsets[glyph];
				// the last glyph is the fallback; only spaces may use it silently
				if (glyph == numChars - 1 && c != 32 && c != 160)
				{
					glyph = -1;
				}
				// A glyph record is a width byte, a segment count, and six bytes per segment. The
				// fallback glyph draws only a green box with a red cross of that width.
				int charWidth = glyphData[pointer++] & 0xff;
				if (drawEnabled)
				{
					if (glyph == -1)
					{
						int previousColour = graphics.getColor();
						graphics.setColor(0, 255, 0);
						graphics.fillRect(penX, penY, charWidth, lineHeight);
						graphics.setColor(255, 0, 0);
						graphics.drawLine(penX, penY, penX + charWidth, penY + lineHeight);
						graphics.drawLine(penX, penY + lineHeight, penX + charWidth, penY);
						graphics.setColor(previousColour);
					}
					else
					{
						int numSegments = glyphData[pointer++] & 0xff;
						for (int s = 0; s < numSegments; s++)
						{
							int startXs = glyphData[pointer++] & 0xff;
							int startYs = glyphData[pointer++] & 0xff;
							byte offsetXs = glyphData[pointer++];
							byte offsetYs = glyphData[pointer++];
							int segmentWidth = glyphData[pointer++] & 0xff;
							int segmentHeight = glyphData[pointer++] & 0xff;
							if (isImage)
							{
								// The atlas source is at (startXs, startYs) with size segmentWidth
								// by segmentHeight; the top edge is baseline - offsetYs - height
								// below penY. For example, baseline 9, offset 0 and height 7 puts
								// the top at penY + 2, so the segment sits on the baseline.
								drawPixels((short[])image, imageScanLength, startXs, startYs, segmentWidth, segmentHeight, 0, penX + offsetXs, penY - offsetYs + baseline - segmentHeight);
							}
							else
							{
								Image atlas = (Image)image;
								int segmentY = penY - offsetYs + baseline - segmentHeight;
								int segmentX = penX + offsetXs;
								DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
								int ox = graphics.getClipX();
								int oy = graphics.getClipY();
								int w = graphics.getClipWidth();
								int h = graphics.getClipHeight();
								// The clip becomes the segment rectangle intersected with the
								// caller's clip, so that drawing the whole atlas shifted by the
								// source position shows only this segment; the original clip is
								// restored afterwards.
								graphics.setClip(segmentX, segmentY, segmentWidth, segmentHeight);
								graphics.clipRect(ox, oy, w, h);
								if (!atlas.isMutable())
								{
									dg.drawImage(atlas, segmentX - startXs, segmentY - startYs, 0, 0);
								}
								else
								{
									graphics.drawImage(atlas, segmentX - startXs, segmentY - startYs, 0);
								}
								graphics.setClip(ox, oy, w, h);
							}
						}
					}
				}
				// The pen advances in both modes, but a soft hyphen in mid-range adds nothing.
				penX = penX + charWidth + spacing;
			}
		}
		// The width includes the spacing after the last glyph; for example, two 5-pixel glyphs
		// with spacing 1 give 12.
		renderTextWidth = penX - startX;
	}

	/**
	 * lineTable is a splitString table: [0] is the line count, the line starts follow from index 1,
	 * then the end index, then a marker character. Line i reads entries i and i+1, so line numbers
	 * start at 1.
	 */
	public static void renderLines(EncodedText text, short lineTable[], int start, int num, int startX, int startY, int anchor)
	{
		int h = getFontLineHeight();
		if ((anchor & Graphics.VCENTER) != 0)
		{
			// Bit 2 centres the block vertically by lifting it by half of (lines times height
			// minus byte 2).
			startY -= (lineTable[0] * h - header[2]) >> 1;
		}
		for (int i = start; i < start + num; i++)
		{
			int startIndex = lineTable[i] & 0xffff;
			int len = (lineTable[i + 1] & 0xffff) - startIndex;
			// A line that ends in the marker character has it trimmed, so a '|' break is never
			// drawn.
			if (text.charAt((lineTable[i + 1] & 0xffff) - 1) == lineTable[(lineTable[0] & 0xffff) + 2])
			{
				len--;
			}
			setRenderTextRange(startIndex, len);
			renderText(text, startX, startY, anchor);
			startY += h;
		}
		// Restores the default whole-text range for later calls.
		setRenderTextRange(0, -1);
	}

	private static void setRenderTextRange(int start, int length)
	{
		renderTextStart = start;
		renderTextLen = length;
	}

	/**
	 * Fills lineTable in the layout renderLines reads. A '|' forces a break, and any prefix wider
	 * than width makes the code scan backwards for spaces or soft hyphens (173) at which to break.
	 */
	public static short[] splitString(EncodedText text, short lineTable[], int width, short dum)
	{
		boolean usesScratch = false;
		if (lineTable == null)
		{
			if (scratchLineTable == null)
			{
				scratchLineTable = new short[100];
			}
			lineTable = scratchLineTable;
			usesScratch = true;
		}
		// The caller's range is saved because measuring reuses setRenderTextRange; it is restored
		// after the loop.
		int rangeStart = renderTextStart;
		int previousLen = renderTextLen;
		int rangeLength = renderTextLen < 0 ? text.length : renderTextLen;
		int start = rangeStart;
		int breakIndex = 1;
		for (int i = rangeStart; i < (rangeLength + rangeStart); i++)
		{
			short c = text.charAt(i);
			if (c == '|')
			{
				lineTable[breakIndex++] = (short)start;
				start = i + 1;
				if (start == rangeLength)
				{
					lineTable[0] = (short)(breakIndex - 1);
					lineTable[breakIndex] = (short)(rangeLength + rangeStart);
					break;
				}
				continue;
			}
			setRenderTextRange(start, i - start + 1);
			if (renderMeasureText(text) > width)
			{
				boolean foundBreak = false;
				for (int j = i - 1; j > start; j--)
				{
					c = text.charAt(j);
					if (c == ' ' || c == 173)
					{
						lineTable[breakIndex++] = (short)start;
						start = j + 1;
					}
					if (j == start + 1)
					{
						foundBreak = true;
					}
				}
				if (foundBreak)
				{
					lineTable[breakIndex++] = (short)start;
					start = i - 1;
				}
			}
			if (i == ((rangeLength + rangeStart) - 1) && start <= i)
			{
				lineTable[breakIndex++] = (short)start;
			}
			// The end entry and the count are rewritten on every pass, so the table is consistent
			// wherever the loop stops.
			lineTable[breakIndex] = (short)(rangeLength + rangeStart);
			lineTable[0] = (short)(breakIndex - 1);
		}
		setRenderTextRange(rangeStart, previousLen);
		// Stores '|' (124) after the end entry as the marker that renderLines compares against.
		lineTable[(lineTable[0] & 0xffff) + 2] = 124;
		if (usesScratch)
		{
			// Only the scratch buffer is trimmed to count + 3 entries, so it can be reused; two
			// lines give [2, s1, s2, end, 124].
			short trimmed[] = new short[(lineTable[0] & 0xffff) + 3];
			System.arraycopy(lineTable, 0, trimmed, 0, trimmed.length);
			lineTable = trimmed;
		}
		return lineTable;
	}

	/**
	 * Measures the current render range at the origin with drawing off, then restores the flag.
	 */
	public static int renderMeasureText(EncodedText text)
	{
		drawEnabled = false;
		renderText(text, 0, 0, 0);
		drawEnabled = true;
		return renderTextWidth;
	}

	/**
	 * Reads a block's string count + 1 big-endian offsets, then its data bytes, into the block's
	 * slot. Slot buffers are sized to the slot maximum, so they are reused across blocks. An
	 * IOException is ignored and leaves loadedBlocks unchanged.
	 */
	public static void openBlock(int bnum)
	{
		InputStream is = null;
		try
		{
			if (blockLoadMode == 0)
			{
				// all blocks of a locale share one resource; skip the preceding ones
				is = "".getClass().getResourceAsStream("/t_" + localeCodes[activeLocaleIndex]);
				for (int i = 1; i < bnum; i++)
				{
					// In mode 0 each earlier block takes (count + 1) * 2 offset bytes plus its
					// size for the active locale; a block 1 with count 3 and size 40 means 48
					// bytes are skipped before block 2.
					is.skip((blockStringCounts[i] + 1) << 1);
					is.skip(blockByteSizes[activeLocaleIndex][i] & 0xffff);
				}
			}
			else if (blockLoadMode == 1)
				is = "".getClass().getResourceAsStream("/t_" + localeCodes[activeLocaleIndex] + bnum);
			byte[] buffer = new byte[2];
			int offsetCount = blockStringCounts[bnum] + 1;
			byte slot = blockSlots[bnum];
			if (stringOffsets[slot] == null)
			{
				stringOffsets[slot] = new short[maxOffsetCounts[slot]];
			}
			for (int b = 0; b < offsetCount; b++)
			{
				buffer[0] = (byte)is.read();
				buffer[1] = (byte)is.read();
				stringOffsets[slot][b] = bytesToShort(buffer, 0);
			}
			if (blockData[slot] == null)
			{
				blockData[slot] = new byte[maxBlockByteSizes[slot] & 0xffff];
			}
			for (int b = 0; b < (blockByteSizes[activeLocaleIndex][bnum] & 0xffff); b++)
			{
				blockData[slot][b] = (byte)is.read();
			}
			// Records which block now holds the slot; setLocale checks this.
			loadedBlocks[slot] = (byte) bnum;
			is.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Frees the slot's buffers so that openBlock reallocates them; block 0, the common strings, is
	 * never freed, and loadedBlocks is left as it was.
	 */
	public static void closeBlock(int bnum)
	{
		if (bnum > 0)
		{
			blockData[(blockSlots[bnum])] = null;
			stringOffsets[(blockSlots[bnum])] = null;
		}
	}

	/**
	 * Reads the text index and returns the number of locales, or 0 for an
	 * unsupported version.
	 */
	public static int loadTextIndex(byte p[])
	{
		if (p[0] != 0)
		{
			return 0;
		}
		// Header layout: version, load mode, common count (2 bytes), locale count, slot count and
		// block count. The increments below add index 0 for the common strings.
		blockLoadMode = p[1];
		short commonCount = bytesToShort(p, 2);
		byte numLocales = p[4];
		int numSlots = p[5];
		int numBlocks = p[6];
		int offset = 7;
		numSlots++;
		numBlocks++;
		localeEncodings = new byte[numLocales];
		localeCodes = new String[numLocales];
		localeFlags = new byte[numLocales];
		blockStringCounts = new short[numBlocks];
		blockFlags = new byte[numBlocks];
		blockSlots = new byte[numBlocks];
		blockByteSizes = new short[numLocales][numBlocks];
		maxBlockByteSizes = new short[numBlocks];
		maxOffsetCounts = new short[numBlocks];
		loadedBlocks = new byte[numBlocks];
		blockData = new byte[numSlots][];
		stringOffsets = new short[numSlots][];
		blockStringCounts[0] = commonCount;
		short stride = (short)(commonCount + 1);
		for (int l = 0; l < numLocales; l++)
		{
			// Each locale entry is a 5-byte space-padded code, an encoding byte, a flags byte,
			// then commonCount + 1 offsets into the shared common data.
			localeCodes[l] = new String(p, offset, 5).trim();
			offset += 5;
			localeEncodings[l] = p[offset++];
			localeFlags[l] = p[offset++];
			if (commonCount > 0)
			{
				if (stringOffsets[0] == null)
				{
					stringOffsets[0] = new short[numLocales * stride];
				}
				for (int s = 0; s < stride; s++)
				{
					stringOffsets[0][l * stride + s] = bytesToShort(p, offset);
					offset += 2;
				}
			}
		}
		if (commonCount > 0)
		{
			// The last offset of the last locale is the total size of the common data.
			short size = stringOffsets[0][numLocales * stride - 1];
			blockData[0] = new byte[size];
			System.arraycopy(p, offset, blockData[0], 0, size);
			offset += size;
		}
		for (int b = 1; b < numBlocks; b++)
		{
			// The top two bits are flags and the low six bits are the slot.
			blockFlags[b] = (byte)(p[offset] & 0xc0);
			blockSlots[b] = (byte)(p[offset] & 0x3f);
			offset++;
			blockStringCounts[b] = bytesToShort(p, offset);
			offset += 2;
			if (blockStringCounts[b] + 1 > maxOffsetCounts[blockSlots[b]])
			{
				maxOffsetCounts[blockSlots[b]] = (short)(blockStringCounts[b] + 1);
			}
			for (int l = 0; l < numLocales; l++)
			{
				blockByteSizes[l][b] = bytesToShort(p, offset);
				if ((blockByteSizes[l][b] & 0xffff) > (maxBlockByteSizes[blockSlots[b]] & 0xffff))
				{
					maxBlockByteSizes[blockSlots[b]] = blockByteSizes[l][b];
				}
				offset += 2;
			}
		}
		return numLocales;
	}

	public static EncodedText getCommonString(int locale, int index, EncodedText text)
	{
		// Each locale owns commonCount + 1 offsets; for example, common count 4, locale 1 and
		// index 2 give position 7. The length is halved because encoding 0 uses two bytes per
		// character.
		int pos = index + (blockStringCounts[0] + 1) * locale;
		if (text == null)
		{
			text = new EncodedText();
		}
		text.bytes = blockData[0];
		text.offset = stringOffsets[0][pos];
		text.length = (short)(stringOffsets[0][pos + 1] - stringOffsets[0][pos] >> 1);
		text.flags = 0;
		return text;
	}

	/**
	 * The block is found by summing string counts, block 0 included; for counts {4, 10, 6}, id 12
	 * falls in block 1 at index 8. The block must already be loaded in its slot.
	 */
	public static EncodedText getText(int id, EncodedText text)
	{
		int block = -1;
		int total = 0;
		for (int b = 0; b < blockStringCounts.length; b++)
		{
			total += blockStringCounts[b];
			if (id < total)
			{
				block = b;
				break;
			}
		}
		int index = id - (total - blockStringCounts[block]);
		byte slot = blockSlots[block];
		if (text == null)
		{
			text = new EncodedText();
		}
		text.bytes = blockData[slot];
		text.offset = stringOffsets[slot][index] & 0xffff;
		text.length = (short)((stringOffsets[slot][index + 1] & 0xffff) - (stringOffsets[slot][index] & 0xffff));
		byte encoding = localeEncodings[activeLocaleIndex];
		// The flag in bit 7 forces two-byte encoding whatever the locale's encoding is.
		if ((blockFlags[block] & ~0x7f) != 0)
		{
			encoding = 0;
		}
		// encoding 0 stores two bytes per character
		if (encoding == 0)
		{
			text.length >>= 1;
		}
		text.flags = encoding;
		return text;
	}

	public static int getLocale()
	{
		return activeLocaleIndex;
	}

	/**
	 * An invalid index leaves the locale unchanged, and the call returns false unless that locale
	 * was already active.
	 */
	public static boolean setLocale(int locale)
	{
		byte previousLocale = activeLocaleIndex;
		if (localeCodes != null && locale >= 0 && locale < localeCodes.length)
		{
			activeLocaleIndex = (byte) locale;
		}
		if (activeLocaleIndex != previousLocale)
		{
			// reload the blocks that are currently held for the old locale
			for (int b = 1; b < blockSlots.length; b++)
			{
				byte slot = blockSlots[b];
				// Only blocks that still occupy their slot are reread, and flag bit 64 excludes a
				// block from reloading.
				if (blockData[slot] != null && loadedBlocks[slot] == b && (blockFlags[b] & 64) == 0)
				{
					openBlock(b);
				}
			}
		}
		if (activeLocaleIndex == locale)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns a locale index without applying it; a def other than -1 is returned as given. In
	 * menu mode a match k comes back as -1 - k, so -1 means no suggestion.
	 */
	public static int findLocaleFromHints(int def)
	{
		if (localeCodes.length == 1)
		{
			return 0;
		}
		String forced = midlet.getAppProperty("Force-Locale");
		String codes[] = new String[localeCodes.length];
		System.arraycopy(localeCodes, 0, codes, 0, codes.length);
		if (def == -1)
		{
			// 1: choose in menu, 2: platform locale, 3: platform then forced, 4: forced then platform
			int mode;
			if (forced == null)
			{
				mode = 2;
			}
			else if ((forced = forced.toLowerCase().trim()).length() < 2)
			{
				mode = 2;
			}
			else if (forced.equals("menu"))
			{
				mode = 1;
			}
			else if (forced.startsWith("auto-"))
			{
				mode = 3;
				forced = forced.substring(5);
			}
			else
			{
				mode = 4;
			}
			// shorten codes to their language part where that is unambiguous
			for (int b = 0; b < codes.length; b++)
			{
				if (codes[b].length() > 2)
				{
					String prefix = codes[b].substring(0, 2);
					boolean unique = true;
					for (int o = 0; o < codes.length; o++)
					{
						if (b != o && codes[o].startsWith(prefix))
						{
							unique = false;
							break;
						}
					}
					if (unique)
					{
						codes[b] = prefix;
					}
				}
			}
			if (mode == 2 || mode == 3 || mode == 1)
			{
				def = findBestFitLocaleID(codes);
				if (mode == 1 && def > -1)
				{
					def = -1 - def;
				}
			}
			if (mode == 4 || mode == 3 && def == -1)
			{
				for (int b = 0; b < codes.length; b++)
				{
					// The forced value is matched by prefix against the possibly shortened codes.
					if (forced.startsWith(codes[b]))
					{
						def = b;
						break;
					}
				}
			}
			if (mode == 4 && def == -1)
			{
				def = findBestFitLocaleID(codes);
			}
		}
		return def;
	}

	public static void setGraphics(Graphics graphics)
	{
		Bootstrap.graphics = null;
		// Every drawing method here renders to this Graphics, so it must be set before any text is
		// drawn.
		Bootstrap.graphics = graphics;
	}

	public static short bytesToShort(byte p[], int offset)
	{
		// Big-endian: {0x01, 0x2C} gives 300.
		return (short)((p[offset] & 0xff) << 8 | (p[offset + 1] & 0xff));
	}

	/**
	 * Returns the index of the locale code matching the platform locale, or -1.
	 */
	private static byte findBestFitLocaleID(String phoneLangs[])
	{
		// Returns -1 when some code is longer than the platform locale and starts with it, since
		// "en" cannot pick between "en-gb" and "en-us". Otherwise it returns the first code that
		// prefixes the platform locale: "fr-ca" against {"en", "fr"} gives 1.
		String phoneLang = System.getProperty("microedition.locale");
		byte hint = -1;
		if (phoneLang != null)
		{
			phoneLang = phoneLang.toLowerCase().trim();
			int platformLangsLength = phoneLang.length();
			if (platformLangsLength < 2)
			{
				return -1;
			}
			for (int b = 0; b < phoneLangs.length; b++)
			{
				if (phoneLangs[b].length() > platformLangsLength && phoneLangs[b].startsWith(phoneLang))
				{
					return -1;
				}
				if (phoneLang.startsWith(phoneLangs[b]))
					return (byte) b;
			}
			return hint;
		}
		return hint;
	}

	public static void drawPixels(short[] buffer, int scanlength, int srcX, int srcY, int width, int height, int transform, int x, int y)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		int manipulation;
		// flip flags and rotation in degrees
		switch (transform)
		{
			case 1:
				manipulation = DirectGraphics.FLIP_VERTICAL;
				break;
			case 2:
				manipulation = DirectGraphics.FLIP_HORIZONTAL;
				break;
			case 3:
				manipulation = 180;
				break;
			case 4:
				manipulation = DirectGraphics.FLIP_HORIZONTAL | 270;
				break;
			case 5:
				manipulation = 270;
				break;
			case 6:
				manipulation = 90;
				break;
			case 7:
				manipulation = DirectGraphics.FLIP_HORIZONTAL | 90;
				break;
			default:
				manipulation = 0;
				break;
		}
		// The source start is srcX + srcY * scanlength inside the 4444 ARGB buffer, with alpha
		// processing enabled.
		dg.drawPixels(buffer, true, srcX + srcY * scanlength, scanlength, x, y, width, height, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	/**
	 * Layout: marker 0x11, then font type, flags, the three metric bytes, maximum width, and
	 * big-endian character, skipped-glyph and segment counts. A character table, count + 1 glyph
	 * offsets and the glyph data follow.
	 */
	private static Object[] parseData(byte p[])
	{
		if (p[0] != 0x11)
		{
			return null;
		}
		byte fontType = p[1];
		byte fdcFlags = p[2];
		byte fdcAscent = p[3];
		byte fdcBaseline = p[4];
		byte fdcDescent = p[5];
		byte fdcMaxLineWidth = p[6];
		short fdcCharCount = bytesToShort(p, 7);
		short fdcSkippedGlyphs = bytesToShort(p, 9);
		short fdcSegmentCount = bytesToShort(p, 11);
		int offset = 13;
		byte fdcHeader[] =
		{
			fontType, fdcFlags, fdcAscent, fdcBaseline, fdcDescent, fdcMaxLineWidth, 0
		};
		byte charList[] = null;
		short[] charIndexList = null;
		int dCharCount = fdcCharCount + 1;
		if (fontType == 0)
		{
			charIndexList = new short[dCharCount];
			for (int i = 0; i < dCharCount; i++)
			{
				charIndexList[i] = bytesToShort(p, offset);
				offset += 2;
			}
		}
		else
		{
			charList = new byte[dCharCount];
			System.arraycopy(p, 13, charList, 0, dCharCount);
			offset = dCharCount + 13;
		}
		int gdCharCount = fdcCharCount + 1;
		short[] fdcGlyphIndexList = new short[gdCharCount];
		for (int i = 0; i < gdCharCount; i++)
		{
			fdcGlyphIndexList[i] = bytesToShort(p, offset);
			offset += 2;
		}
		// Two bytes per glyph that is not skipped, six per segment, plus eight; 10 characters, 2
		// skipped and 20 segments give 144.
		int gdGlyphDataSize = ((fdcCharCount - fdcSkippedGlyphs) << 1) + fdcSegmentCount * 6 + 8;
		byte[] glyphDataChunk = new byte[gdGlyphDataSize];
		System.arraycopy(p, offset, glyphDataChunk, 0, gdGlyphDataSize);

		Object data[];
		if (fontType == 0)
		{
			data = new Object[]
			{
				fdcHeader, charIndexList, fdcGlyphIndexList, glyphDataChunk
			};
		}
		else
		{
			byte charToGlyphIndexMap[] = new byte[256];
			for (int i = 0; i < 256; i++)
			{
				// Every byte starts on the fallback glyph; a duplicated character keeps its last
				// index.
				charToGlyphIndexMap[i] = (byte) fdcCharCount;
			}
			for (int i = 0; i < fdcCharCount; i++)
			{
				charToGlyphIndexMap[charList[i] & 0xff] = (byte) i;
			}
			data = new Object[]
			{
				fdcHeader, charToGlyphIndexMap, fdcGlyphIndexList, glyphDataChunk
			};
		}
		return data;
	}

	public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color)
	{
		// The alpha is forced to opaque whatever the top byte of color holds.
		DirectUtils.getDirectGraphics(graphics).fillTriangle(x1, y1, x2, y2, x3, y3, color | 0xff000000);
	}
}
