package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
	public SpriteSet spriteSet;

	/*
	 * CONTROL DATA:
	 */

	/**
	 * 0 loops the sequence, anything else stops at its end.
	 */
	private byte loopMode;
	/**
	 * Number of frames in the current sequence.
	 */
	private byte frameCount;
	/**
	 * Frame table of the current sequence, 5 bytes per frame.
	 */
	private byte[] frameData;
	/**
	 * Index of the current sequence.
	 */
	public byte sequenceIndex;
	/**
	 * Index of the current frame in the sequence.
	 */
	public byte frameIndex;
	/**
	 * +1 animates forwards, -1 animates backwards.
	 */
	private byte direction;
	/**
	 * Frame duration in msec
	 */
	private int frameDuration;
	private int elapsed;

	/*
	 * VIEW DATA:
	 */

	private byte imageIndex;
	public boolean finished;

	public SpriteAnimator(SpriteSet spriteSet) {
		this.spriteSet = spriteSet;
	}

	public final void setSequence(byte idx, byte startFrame, byte direction) {
		sequenceIndex = idx;
		this.direction = direction;
		loopMode = spriteSet.loopModes[idx];
		frameCount = spriteSet.frameCounts[idx];
		frameData = spriteSet.frameTables[idx];
		// Adding frameCount keeps the index in range for negative starts, for example -1 with 4
		// frames gives 3.
		frameIndex = (byte)((startFrame + frameCount) % frameCount);

		finished = false;
		// Each frame has 5 bytes: image, x offset, y offset, duration in 50 ms units, and one more
		// not read here.
		imageIndex = frameData[frameIndex * 5];
		frameDuration = frameData[frameIndex * 5 + 3] * 50;
		elapsed = 0;
	}

	private void setFrame(byte aIndex) {
		frameIndex = aIndex;
		frameDuration = 0;
		frameDuration = frameData[frameIndex * 5 + 3] * 50;
		imageIndex = frameData[frameIndex * 5];
		finished = false;
	}

	public final void advance(int msDt) {
		// A sequence of one frame never advances or finishes.
		if (finished || frameCount == 1)
			return;
		elapsed += msDt;
		// Only one frame steps per call; extra time carries over in elapsed.
		if (elapsed > frameDuration) {
			elapsed -= frameDuration;
			if ((frameIndex == frameCount - 1) && (direction > 0)) {
				// Stop or loop at last frame while animating forwards
				if (loopMode == 0)
					setFrame((byte)0);
				else
					finished = true;
			} else if ((frameIndex == 0) && (direction < 0)) {
				// Stop or loop at first frame while animating backwards
				if (loopMode == 0)
					setFrame((byte)(frameCount - 1));
				else
					finished = true;
			} else {
				// Wraps in either direction, for example 0 with direction -1 and 4 frames gives 3.
				frameIndex = (byte)((frameIndex + direction + frameCount) % frameCount);
				frameDuration = frameData[frameIndex * 5 + 3] * 50;
				imageIndex = frameData[frameIndex * 5];
			}
		}
	}

	public final void draw(Graphics g, int x, int y) {
		spriteSet.paintImage(g, x + frameData[frameIndex * 5 + 1], y + frameData[frameIndex * 5 + 2], spriteSet.images[imageIndex]);
	}
}
