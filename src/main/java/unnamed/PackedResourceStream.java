package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PackedResourceStream extends InputStream {

	private static final byte[] PLTE = new byte[] { 80, 76, 84, 69 };

	private static boolean indexLoaded = false;
	private static int entryCount, offsetWidth, variantCount;
	private static String[] entryNames;
	private static int[] entryStarts;
	private static int[][] entryOffsets;
	private static int[] entryDivisors;
	private static int[] entryFlags;
	private static byte[] entryKinds;
	private static int rowCount;
	private static boolean[][] rowMasks;
	private static int[] rowBases;
	private static int[][] rowValues;
	private static int currentVariant = 0;

	// State of the shared underlying stream, reused between consecutive reads of the same file
	private static int cachedEntry = -1, cachedStart = -1, cachedLength = -1;
	private static InputStream stream;
	private static int position = 0;
	private static int dataOffset, dataLength, currentEntry;
	private static String resourcePath;
	private static byte[] imageBytes = null;
	private static int cachedImageId = -1;

	private static int readLittleEndian(final InputStream stream, final int byteCount)
			throws IOException {
		int result = 0;
		final int end = byteCount << 3;
		for (int i = 0; i < end; i += 8)
			result |= (stream.read() & 0xff) << i;
		return result;
	}

	public static boolean setVariant(final int variant) {
		if (variant < 0 || variant > variantCount)
			return false;
		currentVariant = variant;
		return true;
	}

	private static boolean loadIndex() {
		if (indexLoaded)
			return true;
		final InputStream indexStream;
		if ((indexStream = "".getClass().getResourceAsStream("/index")) == null)
			return false;
		try {
			entryCount = readLittleEndian(indexStream, 2);
			offsetWidth = readLittleEndian(indexStream, 1);
			variantCount = readLittleEndian(indexStream, 1);
			entryNames = new String[entryCount];
			entryStarts = new int[entryCount];
			entryOffsets = new int[entryCount][variantCount + 1];
			entryDivisors = new int[entryCount];
			entryKinds = new byte[entryCount];
			entryFlags = new int[entryCount];
			// Each index record: 1-byte name length, name bytes, 2-byte start row, variantCount+1
			// offsets, a divisor, a 1-byte kind and 2-byte flags; offsets and divisors use
			// offsetWidth bytes.
			for (int i, j = 0; j < entryCount; j++) {
				final byte[] nameBytes = new byte[i = readLittleEndian(indexStream, 1)];
				indexStream.read(nameBytes, 0, i);
				entryNames[j] = new String(nameBytes, 0, i);
				entryStarts[j] = readLittleEndian(indexStream, 2);
				for (i = 0; i < variantCount + 1; i++)
					entryOffsets[j][i] = readLittleEndian(indexStream, offsetWidth);
				entryDivisors[j] = readLittleEndian(indexStream, offsetWidth);
				entryKinds[j] = (byte) readLittleEndian(indexStream, 1);
				entryFlags[j] = readLittleEndian(indexStream, 2);
			}
			rowCount = readLittleEndian(indexStream, 2);
			// Mask bytes round up to whole bytes, e.g. 9 variants need 2 bytes; readLittleEndian
			// packs them into an int, so more than 32 variants cannot be represented.
			int variantByteCount = variantCount / 8;
			if (variantCount % 8 > 0)
				variantByteCount++;
			rowMasks = new boolean[rowCount][variantCount];
			rowBases = new int[rowCount];
			rowValues = new int[rowCount][];
			for (int maskBits, markedCount, j = 0; j < rowCount; j++) {
				maskBits = readLittleEndian(indexStream, variantByteCount);
				markedCount = 0;
				for (int k = 0; k < variantCount; k++) {
					// Bit k of the mask marks that variant k+1 has its own value for this row;
					// rowValues holds only the marked ones, in variant order.
					rowMasks[j][k] = (maskBits & 1 << k) != 0;
					if (rowMasks[j][k])
						markedCount++;
				}
				rowBases[j] = readLittleEndian(indexStream, offsetWidth);
				rowValues[j] = new int[markedCount];
				int l = 0;
				for (int k = 0; k < variantCount; k++)
					if (rowMasks[j][k])
						rowValues[j][l++] = readLittleEndian(indexStream, offsetWidth);
			}
		} catch (final IOException ex) {
			return false;
		} finally {
			try {
				indexStream.close();
			} catch (final IOException ex) {
			}
		}
		indexLoaded = true;
		return true;
	}

	private static Object[] resolveEntry(final int startIndex) {
		final int startRow, baseOffset;
		int variant = currentVariant;
		if (variant == 0)
			startRow = rowBases[startIndex];
		else if (rowMasks[startIndex][variant - 1]) {
			int slot = 0;
			// Count the marked variants before this one to find its slot in the compacted
			// rowValues array, e.g. mask 1,0,1 and variant 3 gives slot 1.
			for (int i = 0; i < variant - 1; i++)
				if (rowMasks[startIndex][i])
					slot++;
			startRow = rowValues[startIndex][slot];
		} else {
			// A variant with no value for this row falls back to the base variant, and the path
			// letter then becomes 'A'.
			startRow = rowBases[startIndex];
			variant = 0;
		}
		int entryIndex = 0;
		for (int i = 0; i < entryCount; i++)
			if (entryStarts[i] >= startIndex && i > 0 && entryStarts[i - 1] < startIndex) {
				entryIndex = i;
				break;
			}
		// For a row that is not an entry's first row, the length runs to the next row that has a
		// value for this variant, or to the entry's end offset.
		if (startIndex != entryStarts[entryIndex]) {
			int offset = 0;
			for (int k = startIndex + 1; k < rowCount; k++)
				if (k - 1 == entryStarts[entryIndex]) {
					offset = entryOffsets[entryIndex][variant] - startRow;
					break;
				} else if (variant == 0) {
					offset = rowBases[k] - startRow;
					break;
				} else if (rowMasks[k][variant - 1]) {
					int l = -1;
					for (int m = 0; m < variant; m++)
						if (rowMasks[k][m])
							l++;
					offset = rowValues[k][l] - startRow;
					break;
				}
			baseOffset = offset;
		} else
			baseOffset = entryOffsets[entryIndex][variant] - startRow;
		String resourcePath = "_" + entryNames[entryIndex];
		if (entryDivisors[entryIndex] > 0)
			resourcePath = startRow / entryDivisors[entryIndex] + resourcePath;
		if (variantCount > 0)
			resourcePath = (char) (65 + variant) + resourcePath;
		resourcePath = "/" + resourcePath;
		return new Object[] {
				new int[] {
						entryIndex, startRow, baseOffset, variant },
				resourcePath };
	}

	public PackedResourceStream(final int entryIndex) throws IOException {
		if (!indexLoaded)
			loadIndex();
		Object[] indexInfo;
		final int[] entryInfo = (int[]) (indexInfo = resolveEntry(entryIndex))[0];
		currentEntry = entryInfo[0];
		dataOffset = entryInfo[1];
		// entryInfo[1] is the start row (used as byte offset) and entryInfo[2] the length, so
		// dataOffset and dataLength take those values.
		dataLength = entryInfo[2];
		resourcePath = (String) indexInfo[1];
		// Only unsplit files keep the shared stream open; the cached stream is reused when the
		// next read starts at or after where the previous slice ended, skipping forward, and
		// reopened only when it must go backwards. A split file holds the bytes from its number
		// times the divisor on and is opened each time.
		if (entryDivisors[currentEntry] == 0)
			if (cachedEntry != currentEntry || stream == null) {
				cachedEntry = currentEntry;
				if (stream != null)
					stream.close();
				stream = SDKMIDlet.instance.getClass().getResourceAsStream(resourcePath);
				if (dataOffset > 0)
					stream.skip(dataOffset);
			} else {
				// End of the previous slice, which assumes the previous slice was read fully
				// before this constructor ran.
				final int previousEnd = cachedLength + cachedStart;
				if (dataOffset > previousEnd)
					stream.skip(dataOffset - previousEnd);
				else if (dataOffset < previousEnd) {
					stream.close();
					stream = SDKMIDlet.instance.getClass().getResourceAsStream(resourcePath);
					if (dataOffset > 0)
						stream.skip(dataOffset);
				}
			}
		else {
			cachedEntry = -1;
			if (stream != null)
				stream.close();
			stream = SDKMIDlet.instance.getClass().getResourceAsStream(resourcePath);
			stream.skip(dataOffset % entryDivisors[currentEntry]);
		}
		// All state is static, so a new instance resets the position of every other open instance
		// too.
		position = 0;
		cachedStart = dataOffset;
		cachedLength = dataLength;
	}

	public final void close() throws IOException {
		stream.close();
		cachedEntry = -1;
		cachedStart = -1;
		cachedLength = -1;
		stream = null;
	}

	public final int read() throws IOException {
		if (position >= dataLength)
			return -1;
		position++;
		return stream.read();
	}

	public final int read(final byte[] b) throws IOException {
		// Clamps to the remaining slice so a full-buffer read never runs into the next resource in
		// the shared file.
		int length = b.length;
		if (position + length > dataLength)
			length = dataLength - position;
		return read(b, 0, length);
	}

	public final int read(final byte[] b, final int off, final int len) throws IOException {
		if (position >= dataLength)
			return -1;
		int remainingLength = len;
		if (position + remainingLength > dataLength)
			remainingLength = dataLength - position;
		final int bytesRead;
		if ((bytesRead = stream.read(b, off, remainingLength)) != -1)
			position += bytesRead;
		return bytesRead;
	}

	public final byte readByte() throws IOException {
		return (byte) read();
	}

	/**
	 * Reads the shared stream directly and does not advance position, so it is not bounded by the
	 * slice length.
	 */
	public static short readUnsignedByte() throws IOException {
		return (short) (stream.read() & 0xff);
	}

	public final short readShort() throws IOException {
		return (short) (read() & 0xff | (read() & 0xff) << 8);
	}

	public final int available() {
		return dataLength - position;
	}

	public final long skip(final long n) throws IOException {
		final long result = stream.skip(n);
		// skip is not clamped to the slice; position may pass dataLength, after which read returns
		// -1.
		position += result;
		return result;
	}

	public final void reset() throws IOException {
		if (stream != null)
			stream.close();
		(stream = SDKMIDlet.instance.getClass().getResourceAsStream(resourcePath)).skip(dataOffset);
		position = 0;
	}

	public static byte[] loadBytes(final int resourceId) {
		try {
			PackedResourceStream res = new PackedResourceStream(resourceId);
			// Uses the static dataLength set by the constructor just above, i.e. this entry's
			// length.
			byte[] data = new byte[dataLength];
			res.read(data);
			return data;
		} catch (final IOException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public static Image loadImage(final int imageId) {
		try {
			if (cachedImageId != imageId || imageBytes == null) {
				PackedResourceStream res = new PackedResourceStream(imageId);
				imageBytes = new byte[res.available()];
				res.read(imageBytes);
				cachedImageId = imageId;
				res.close();
			}
			final Image img = Image.createImage(imageBytes, 0, imageBytes.length);
			// The cached bytes are dropped after every decode, so the imageId cache only helps if
			// a previous call failed before this line.
			imageBytes = null;
			cachedImageId = -1;
			return img;
		} catch (final Throwable ex) {
			ex.printStackTrace();
			return null;
		}
	}

}
