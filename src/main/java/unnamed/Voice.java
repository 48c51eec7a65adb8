package unnamed;

public final class Voice {

	int titleId;
	Track text;
	short lines[];
	int topLine;
	int visibleLines;

	private int width;
	int height;
	Object font;
	Object titleFont;

	int lineHeight = 10;
	int scrollOffset = 0;
	private int scrollTime = 0;

	int scrollDelay = 0;

	public Voice(Track track, Object font, int height) {
		this.width = 0x7c;
		this.height = height;
		this.font = font;
		setup(track, true);
	}

	public Voice(int titleId, Object titleFont, Track track, Object font, int width, int height) {
		this.titleId = titleId;
		this.titleFont = titleFont;
		this.width = width;
		this.height = height;
		this.font = font;
		setup(track, false);

		scrollTime = 0;
		scrollDelay = 2000;
	}

	/**
	 * The 500-entry buffer always replaces the 50-entry one, whatever block is.
	 */
	private void setup(Track track, boolean block) {
		lines = null;
		if (block) {
			lines = new short[50];
		}
		lines = new short[500];

		Decoder.bind(font);
		lineHeight = Decoder.blockSize();

		// lines[0] holds the count of loaded entries; data starts at index 1.
		lines = Decoder.load(track, lines, width, (short)124);
		text = track;

		if (lines[0] > 0) {
			// Example: height 1000 with lineHeight 10 gives visibleLines 100.
			visibleLines = height / lineHeight;
		} else {
			visibleLines = 0;
		}
		topLine = 0;
	}

	public final void advanceBlock() {
		if (canAdvance() == false) {
			return;
		}
		topLine += visibleLines - 1;
		scrollDelay = 2000;
	}

	public final void advance() {
		if (canAdvance() == false) {
			return;
		}
		topLine += visibleLines;
		scrollDelay = 2000;
	}

	public final void retreat() {
		if (canRetreat() == false) {
			return;
		}

		topLine -= visibleLines;
		if (topLine < 0) {
			topLine = 0;
		}
		scrollDelay = 2000;
	}

	public final int render(int x, int y, int anchor) {
		Decoder.bind(font);
		int start = topLine + 1;
		// Clamped so mixing never reads past the lines[0] entries; start is topLine + 1 because
		// index 0 is the count.
		int count = Math.min(visibleLines, lines[0] - topLine);
		Decoder.mix(text, lines, start, count, x, y - this.scrollOffset, anchor);
		return count * Decoder.blockSize();
	}

	public final void tick(int elapsed) {
		// While scrollDelay runs, playback holds still with scrollOffset and scrollTime reset.
		if (scrollDelay > 0) {
			scrollDelay = scrollDelay - elapsed;
			scrollOffset = 0;
			scrollTime = 0;
			return;
		}
		scrollTime = scrollTime + elapsed;
		// Each 1000 of accumulated elapsed time moves topLine by one.
		if (scrollTime >= 1000) {
			topLine += scrollTime / 1000;
		}
		if (topLine >= lines[0]) {
			topLine = 0;
			scrollOffset = 0;
			scrollTime = 0;
			scrollDelay = 2000;
		}
		scrollTime %= 1000;
		// Example: scrollTime 500 with lineHeight 10 gives scrollOffset 5.
		scrollOffset = scrollTime * lineHeight / 1000;
	}

	public final boolean canAdvance() {
		return topLine < (lines[0] - visibleLines);
	}

	public final boolean canRetreat() {
		return topLine > 0;
	}
}
