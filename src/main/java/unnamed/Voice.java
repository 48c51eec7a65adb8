package unnamed;

public final class Voice {

	int channel;
	Track source;
	short buffer[];
	int position;
	int step;

	private int mode;
	int bitrate;
	Object input;
	Object output;

	int scale = 10;
	int offset = 0;
	private int subPosition = 0;

	int countdown = 0;

	public Voice(Track track, Object decoder, int bitrate) {
		this.mode = 0x7c;
		this.bitrate = bitrate;
		input = decoder;
		setup(track, true);
	}

	public Voice(int offset, Object search, Track track, Object decoder, int mode, int bitrate) {
		this.channel = offset;
		this.output = search;
		this.mode = mode;
		this.bitrate = bitrate;
		input = decoder;
		setup(track, false);

		subPosition = 0;
		countdown = 2000;
	}

	/**
	 * The 500-entry buffer always replaces the 50-entry one, whatever block is.
	 */
	private void setup(Track track, boolean block) {
		buffer = null;
		if (block) {
			buffer = new short[50];
		}
		buffer = new short[500];

		Decoder.bind(input);
		scale = Decoder.blockSize();

		// buffer[0] holds the count of loaded entries; data starts at index 1.
		buffer = Decoder.load(track, buffer, mode, (short)124);
		source = track;

		if (buffer[0] > 0) {
			// Example: bitrate 1000 with scale 10 gives a step of 100.
			step = bitrate / scale;
		} else {
			step = 0;
		}
		position = 0;
	}

	public final void advanceBlock() {
		if (canAdvance() == false) {
			return;
		}
		position += step - 1;
		countdown = 2000;
	}

	public final void advance() {
		if (canAdvance() == false) {
			return;
		}
		position += step;
		countdown = 2000;
	}

	public final void retreat() {
		if (canRetreat() == false) {
			return;
		}

		position -= step;
		if (position < 0) {
			position = 0;
		}
		countdown = 2000;
	}

	public final int render(int offset, int rate, int distance) {
		Decoder.bind(input);
		int start = position + 1;
		// Clamped so mixing never reads past the buffer[0] entries; start is position + 1 because
		// index 0 is the count.
		int consumed = Math.min(step, buffer[0] - position);
		Decoder.mix(source, buffer, start, consumed, offset, rate - this.offset, distance);
		return consumed * Decoder.blockSize();
	}

	public final void tick(int frames) {
		// While countdown runs, playback holds still with offset and subPosition reset.
		if (countdown > 0) {
			countdown = countdown - frames;
			offset = 0;
			subPosition = 0;
			return;
		}
		subPosition = subPosition + frames;
		// Each 1000 accumulated frames moves position by one.
		if (subPosition >= 1000) {
			position += subPosition / 1000;
		}
		if (position >= buffer[0]) {
			position = 0;
			offset = 0;
			subPosition = 0;
			countdown = 2000;
		}
		subPosition %= 1000;
		// Example: subPosition 500 with scale 10 gives offset 5.
		offset = subPosition * scale / 1000;
	}

	public final boolean canAdvance() {
		return position < (buffer[0] - step);
	}

	public final boolean canRetreat() {
		return position > 0;
	}
}
