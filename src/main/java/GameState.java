import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public abstract class GameState implements Drawable {

	public int distance;
	public int swerve;
	public int lateralSpeed;
	public int lateral;
	protected int anchorX;
	protected int anchorY;
	private int nextFrontEdge;
	private int nextRearEdge;
	public int leftEdge;
	public int rightEdge;
	public int frontEdge;
	public int rearEdge;
	public int prevLeftEdge;
	public int prevRightEdge;
	protected int speed;
	protected int baseStep;
	protected int frameTick;
	protected int animDelay;
	protected int animTime;
	protected int animSpeed;
	protected int spriteFlags;
	protected int hitWidth;
	protected int hitHeight;
	protected int hitOffsetX;
	protected int hitOffsetY;
	protected int hitMargin;
	protected boolean isWide;
	public int unit;
	public int scaleFactor;
	protected int jumpHeight;
	protected int gravity;
	protected int fallSpeed;
	protected int gearIndex;
	protected int runSpeed;
	protected int[] config;
	protected int[] scaledValues;
	protected boolean isPaused = false;
	protected int[] gearSpeeds;
	protected int[] velocities;
	protected int hitLeft;
	protected int hitTop;
	protected int hitRight;
	protected int hitBottom;
	protected int hitTimer;
	protected int combo = 0;
	// 1 on the grid, 2 racing, 3 finished
	protected int state;
	// Side of the last hard hit, shown by the sparks while hitTimer runs
	protected boolean hitFromRight;
	// Start within the lap and summed rise of the segments before, of the segment segmentAt gave last
	protected static int segmentStart;
	protected static int segmentRise;
	private static int[] scaleTable = new int[] { 1024, 896, 640, 384, 1, 0};
	public static final int[][] frameDataA = new int[][]{new int[] { 186, 458988, 0, 0, 131277, 388, 308, 7}, new int[] { 187, 458996, 0, 0, 131277, 389, 309, 2}, new int[] { 188, 459004, 1, 1, 131277, 387, 310, 3}, new int[] { 192, 458988, 0, 0, 131277, 388, 308, 4}, new int[] { 193, 458996, 0, 0, 131277, 389, 309, 5}, new int[] { 194, 459004, 1, 1, 131277, 387, 310, 6}, new int[] { 192, 459012, 0, 0, 131277, 390, 311, 10}, new int[] { 193, 459020, 0, 0, 131277, 392, 313, 1}, new int[] { 194, 459028, 1, 2, 131277, 391, 312, 9}, new int[] { 198, 458988, 0, 0, 131277, 388, 308, 8}, new int[] { 199, 458996, 0, 0, 131277, 389, 309, 9}, new int[] { 200, 459004, 1, 1, 131277, 387, 310, 7}, new int[] { 198, 459012, 0, 0, 131277, 390, 311, 1}, new int[] { 199, 459020, 0, 0, 131277, 392, 313, 2}, new int[] { 200, 459028, 1, 2, 131277, 391, 312, 3}, new int[] { 199, 459036, 0, 0, 131277, 393, 314, 4}, new int[] { 198, 459044, 0, 0, 131277, 394, 315, 5}, new int[] { 200, 459052, 1, 1, 131277, 395, 316, 6}};
	public static final int[][] frameDataB = new int[][]{new int[] { 189, 458988, 0, 0, 131277, 388, 308, 7}, new int[] { 190, 458996, 0, 0, 131277, 389, 309, 2}, new int[] { 191, 459004, 1, 1, 131277, 387, 310, 3}, new int[] { 195, 458988, 0, 0, 131277, 388, 308, 4}, new int[] { 196, 458996, 0, 0, 131277, 389, 309, 5}, new int[] { 197, 459004, 1, 1, 131277, 387, 310, 6}, new int[] { 195, 459012, 0, 0, 131277, 390, 311, 10}, new int[] { 196, 459020, 0, 0, 131277, 392, 313, 1}, new int[] { 197, 459028, 1, 2, 131277, 391, 312, 9}, new int[] { 201, 458988, 0, 0, 131277, 388, 308, 8}, new int[] { 202, 458996, 0, 0, 131277, 389, 309, 0}, new int[] { 203, 459004, 1, 1, 131277, 387, 310, 7}, new int[] { 201, 459012, 0, 0, 131277, 390, 311, 1}, new int[] { 202, 459020, 0, 0, 131277, 392, 313, 2}, new int[] { 203, 459028, 1, 2, 131277, 391, 312, 3}, new int[] { 202, 459036, 0, 0, 131277, 393, 314, 4}, new int[] { 201, 459044, 0, 0, 131277, 394, 315, 5}, new int[] { 203, 459052, 1, 1, 131277, 395, 316, 6}};
	public static int[][][][] animationFrames = new int[][][][]{{{new int[] { 0, 1}, new int[] {2}, new int[] { 3, 4, 5}, new int[] {6}, new int[] { 7, 8, 9}}, {new int[] { 0, 1}, new int[] {2}, new int[] { 3, 4, 5}, new int[] {6}, new int[] { 7, 8, 9}}, {new int[] {10}, new int[] {11}}, new int[][] {new int[0]}, new int[][] {new int[0]}, new int[][] {new int[0]}}, {{new int[] { 12, 13}, new int[] {14}, new int[] { 15, 16, 17}, new int[] {18}, new int[] { 19, 20, 21}}, {new int[] { 0, 1}, new int[] {2}, new int[] { 3, 4, 5}, new int[] {6}, new int[] { 7, 8, 9}}, {new int[] {10}, new int[] {11}}, new int[][] {new int[0]}, new int[][] {new int[0]}, new int[][] {new int[0]}}};
	public static int[][][] animationSequences = new int[][][]{{new int[] {0, 1, 2}, new int[] {0, 1, 2}, new int[0], new int[0], new int[0], new int[0]}, {new int[] {3, 4, 5}, new int[] {0, 1, 2}, new int[0], new int[0], new int[0], new int[0]}, {new int[] {3, 4, 5}, new int[] {3, 4, 5}, new int[0], new int[0], new int[0], new int[0]}};
	private static int[][] frameOffsets;
	private static Image[][] frameImages;
	private static Image[][] scaledFrames;
	private static int[][][] scaledOffsets;
	private static Image[][] altFrames;
	private static int[][][] altOffsets;
	private static Image[] effectImages;
	private static int[] effectOffsets;
	private static Image[] shadowImages;
	private static int[] shadowOffsets;

	/**
	 * Maps below 3 to 3, 3..8 to 2 and above 8 to 1.
	 */
	public static int levelGroup(int value) {
		if(value < 3) {
			return 3;
		}

		return value > 8?1:2;
	}

	/**
	 * Each previous value is saved before its replacement is computed. The half height is 192 when
	 * wide and 149 otherwise; the half width is always 128.
	 */
	protected void updateBounds() {
		this.prevLeftEdge = this.leftEdge;
		this.leftEdge = this.lateral - (this.isWide?192:149);
		this.prevRightEdge = this.rightEdge;
		this.rightEdge = this.lateral + (this.isWide?192:149);
		this.frontEdge = this.nextFrontEdge;
		this.nextFrontEdge = this.distance + 128;
		this.rearEdge = this.nextRearEdge;
		this.nextRearEdge = this.distance - 128;
	}

	/**
	 * Stopped at distance and lateral on the grid. Bounds are set twice so that the previous
	 * step's bounds match too.
	 */
	public void reset(int distance, int lateral) {
		this.distance = distance;
		this.lateral = lateral;
		this.speed = 0;
		this.swerve = 0;
		this.lateralSpeed = 0;
		this.hitTimer = 0;
		this.updateBounds();
		this.updateBounds();
	}

	/**
	 * A hard side hit: sparks on that side, and the car behind loses speed.
	 */
	public void bounce(boolean right, boolean behind) {
		this.hitTimer = 8;
		this.hitFromRight = right;
		if(behind) {
			this.speed -= this.speed >> 4;
		}
	}

	/**
	 * Pushed apart from an overlapping car: the steering stops pressing towards it.
	 */
	public void bounceSide(boolean right, boolean behind) {
		if(right ? this.swerve > 0 : this.swerve < 0) {
			this.swerve = 0;
		}
	}

	public abstract void draw(Graphics g, int camDistance, int negCamLateral);

	public static int[] loadIntArray(int id) {
		try {
			int[] values = new int[8];
			// Loads anything already pending before queuing this id, so the getBytes below sees it
			// loaded.
			ResourceCache.load();
			ResourceCache.queue(id, 1);
			ResourceCache.load();
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(id)));

			for(int i = 0; i < 8; ++i) {
				values[i] = stream.readInt();
			}

			stream.close();
			ResourceCache.release(id, 3);
			return values;
		} catch (Exception ignored) {
			// Returns null on any failure, including data shorter than 8 ints.
			return null;
		}
	}

	/**
	 * config[3] must be at least 1 and sets the number of gears. The top gear's speed is unit*24/21,
	 * and each gear below is unit/config[3] lower, with velocity scaled so velocity*speed
	 * stays roughly constant. Example: config[0]=200, config[1]=10, config[3]=4 gives unit 100,
	 * gearSpeeds 39, 64, 89, 114 and velocities 26, 16, 12, 10. A gear speed reaching 0 would divide
	 * by zero.
	 */
	protected final void initFromConfig(int[] config) {
		this.config = config;
		this.unit = config[0] / 2;
		this.gearSpeeds = new int[config[3]];
		this.velocities = new int[config[3]];
		switch(config[6]) {
		case 0:
			this.scaleFactor = 1536;
			break;
		case 1:
			this.scaleFactor = 1843;
			break;
		case 2:
			this.scaleFactor = 1228;
			break;
		default:
			this.scaleFactor = 1536;
		}

		this.gearIndex = this.gearSpeeds.length - 1;
		this.gearSpeeds[this.gearIndex] = this.unit * 24 / 21;
		this.velocities[this.gearIndex] = config[1];

		// After this loop gearIndex is left at -1.
		while(this.gearIndex-- > 0) {
			this.gearSpeeds[this.gearIndex] = this.gearSpeeds[this.gearIndex + 1] - this.unit / config[3];
			this.velocities[this.gearIndex] = this.velocities[this.gearIndex + 1] * this.gearSpeeds[this.gearIndex + 1] / this.gearSpeeds[this.gearIndex];
		}

		this.scaledValues = new int[scaleTable.length];
		int i = this.scaledValues.length;

		while(i-- > 0) {
			// With unit 100 this gives 100, 87, 62, 37, 0, 0, and baseStep becomes 4.
			this.scaledValues[i] = scaleTable[i] * this.unit >> 10;
		}

		this.baseStep = this.scaledValues[0] / 24;
	}

	public static void drawScaledFrame(Graphics g, int x, int y, int frame) {
		frame %= scaledFrames[0].length;
		// The anchor is Graphics.TOP | Graphics.LEFT, so the offsets move the image's top-left
		// corner. The same applies to every draw method here.
		g.drawImage(scaledFrames[0][frame], x - scaledOffsets[0][frame][0], y - scaledOffsets[0][frame][1], Graphics.TOP | Graphics.LEFT);
	}

	public static void drawScaledFrameRow(Graphics g, int x, int y, int frame, int row) {
		frame %= scaledFrames[row].length;
		g.drawImage(scaledFrames[row][frame], x - scaledOffsets[row][frame][0], y - scaledOffsets[row][frame][1], Graphics.TOP | Graphics.LEFT);
	}

	public static void drawAltFrame(Graphics g, int x, int y, int frame) {
		frame %= altFrames[0].length;
		g.drawImage(altFrames[0][frame], x - altOffsets[0][frame][0], y - altOffsets[0][frame][1], Graphics.TOP | Graphics.LEFT);
	}

	public static void drawAltFrameRow(Graphics g, int x, int y, int frame, int row) {
		frame %= altFrames[row].length;
		g.drawImage(altFrames[row][frame], x - altOffsets[row][frame][0], y - altOffsets[row][frame][1], Graphics.TOP | Graphics.LEFT);
	}

	private static void loadFrameImages() {
		try {
			int[][] imageIds = new int[][] { { 168, 169, 170}, { 168, 169, 170}, { 167}, { 166}, { 164, 165}, { 161, 162, 163}};
			frameImages = new Image[11][];
			frameOffsets = new int[11][];
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(171)));

			// rows 0..5 are loaded, rows 10..6 hold their mirrored copies
			for(int i = 0; i < 6; ++i) {
				// mirrorRow = 10 - i, so row 5 maps onto itself and is never mirrored; only rows 0..4 get
				// copies in 10..6.
				int mirrorRow = 10 - i;
				frameImages[i] = new Image[imageIds[i].length];
				frameOffsets[i] = new int[frameImages[i].length << 1];
				if(mirrorRow != i) {
					frameOffsets[mirrorRow] = new int[frameOffsets[i].length];
					frameImages[mirrorRow] = new Image[imageIds[i].length];
				}

				for(int j = 0; j < frameImages[i].length; ++j) {
					// Offsets are stored interleaved as x at 2j and y at 2j+1. The data stream
					// must list the pairs in the same order as imageIds.
					frameOffsets[i][j << 1] = stream.readInt();
					frameOffsets[i][(j << 1) + 1] = stream.readInt();
					frameImages[i][j] = ResourceCache.getImage(imageIds[i][j]);
					if(mirrorRow != i) {
						frameImages[mirrorRow][j] = GameState.mirrorImage(frameImages[i][j]);
						// A mirrored x offset is measured from the other edge: width - x. Example:
						// width 30 with x offset 10 gives 20.
						frameOffsets[mirrorRow][j << 1] = frameImages[i][j].getWidth() - frameOffsets[i][j << 1];
						frameOffsets[mirrorRow][(j << 1) + 1] = frameOffsets[i][(j << 1) + 1];
					}
				}
			}

			stream.close();
			ResourceCache.releaseGroup(655521, 3);
			ResourceCache.load();
		}catch (Throwable cause) {
			throw rethrow(cause);
		}
	}

	public static void drawFrame(Graphics g, int x, int y, int row, int frame) {
		frame %= frameImages[row].length;
		g.drawImage(frameImages[row][frame], x - frameOffsets[row][frame << 1], y - frameOffsets[row][(frame << 1) + 1], Graphics.TOP | Graphics.LEFT);
	}

	private static void loadEffectImages() throws Exception {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(175)));
		int[] imageIds = new int[] { 172, 173, 174};
		effectImages = new Image[imageIds.length];
		effectOffsets = new int[imageIds.length << 1];

		for(int i = 0; i < effectImages.length; ++i) {
			effectImages[i] = ResourceCache.getImage(imageIds[i]);
			effectOffsets[i << 1] = stream.readInt();
			effectOffsets[(i << 1) + 1] = stream.readInt();
		}

		stream.close();
		ResourceCache.releaseGroup(196780, 3);
		ResourceCache.load();
	}

	public static void drawEffect(Graphics g, int x, int y, int frame) {
		frame %= effectImages.length;
		g.drawImage(effectImages[frame], x - effectOffsets[frame << 1], y - effectOffsets[(frame << 1) + 1], Graphics.TOP | Graphics.LEFT);
	}

	private static void loadShadowImages() throws Exception {
		int[] imageIds = new int[] { 176, 177, 178, 179};
		shadowImages = new Image[imageIds.length << 1];
		shadowOffsets = new int[shadowImages.length << 1];

		for(int i = 0; i < imageIds.length; ++i) {
			shadowImages[i] = ResourceCache.getImage(imageIds[i]);
			shadowOffsets[i << 1] = shadowImages[i].getWidth();
			shadowOffsets[(i << 1) + 1] = shadowImages[i].getHeight() / 2;
			shadowImages[imageIds.length + i] = mirrorImage(shadowImages[i]);
			// Operator precedence makes this (4 + i) << 1, the pair slot of the mirrored copy. Its
			// x offset is 0, so its left edge sits at x, while the unmirrored copy's right edge
			// sits at x.
			shadowOffsets[imageIds.length + i << 1] = 0;
			shadowOffsets[(imageIds.length + i << 1) + 1] = shadowImages[i].getHeight() / 2;
		}

		ResourceCache.releaseGroup(196784, 3);
		ResourceCache.load();
	}

	public static void drawMirrored(Graphics g, int x, int y, int frame, boolean mirrored) {
		// The first half of shadowImages holds the originals and the second half their mirrors. A
		// negative frame stays negative after %, which would index out of range.
		frame %= shadowImages.length / 2;

		if(mirrored) {
			frame += shadowImages.length / 2;
		}

		g.drawImage(shadowImages[frame], x - shadowOffsets[frame << 1], y - shadowOffsets[(frame << 1) + 1], Graphics.TOP | Graphics.LEFT);
	}

	public static void loadAllImages() {
		try {
			// Every group and resource is queued before the single load, because getBytes and
			// getImage below expect them already loaded.
			ResourceCache.queueGroup(327835, 2);
			ResourceCache.queue(160, 1);
			ResourceCache.queueGroup(655521, 2);
			ResourceCache.queue(171, 1);
			ResourceCache.queueGroup(196780, 2);
			ResourceCache.queue(175, 1);
			ResourceCache.queueGroup(196784, 2);
			ResourceCache.queue(204, 2);
			ResourceCache.load();
			scaledFrames = new Image[4][2];
			scaledOffsets = new int[4][2][];
			altFrames = new Image[4][3];
			altOffsets = new int[4][3][];
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(ResourceCache.getBytes(160)));
			scaledFrames[0][0] = ResourceCache.getImage(158);
			scaledOffsets[0][0] = new int[] { stream.readInt(), stream.readInt()};
			scaledFrames[0][1] = ResourceCache.getImage(159);
			scaledOffsets[0][1] = new int[] { stream.readInt(), stream.readInt()};
			altFrames[0][0] = ResourceCache.getImage(155);
			altOffsets[0][0] = new int[] { stream.readInt(), stream.readInt()};
			altFrames[0][1] = ResourceCache.getImage(156);
			altOffsets[0][1] = new int[] { stream.readInt(), stream.readInt()};
			altFrames[0][2] = ResourceCache.getImage(157);
			altOffsets[0][2] = new int[] { stream.readInt(), stream.readInt()};
			stream.close();
			// Releasing the group is done only after the base images have been fetched; scaling
			// below works from the Image references.
			ResourceCache.releaseGroup(327835, 3);
			ResourceCache.load();
			// scale factors in 1/1024 units
			int[] scales = new int[] {1024, 682, 512, 256};

			for(int i = 1; i < 4; ++i) {
				int j = scaledFrames[i].length;

				while(j-- > 0) {
					scaledFrames[i][j] = scaleImage(scaledFrames[0][j], scales[i]);
					scaledOffsets[i][j] = new int[] { scaledOffsets[0][j][0] * scales[i] >> 10, scaledOffsets[0][j][1] * scales[i] >> 10};
				}

				j = altFrames[i].length;

				while(j-- > 0) {
					altFrames[i][j] = scaleImage(altFrames[0][j], scales[i]);
					altOffsets[i][j] = new int[] { altOffsets[0][j][0] * scales[i] >> 10, altOffsets[0][j][1] * scales[i] >> 10};
				}
			}

			// These read resources 171 and 175 queued above, so they must run before anything
			// releases them.
			GameState.loadFrameImages();
			GameState.loadEffectImages();
			GameState.loadShadowImages();
		}catch (Exception ignored) {
		}

	}

	// flips the image horizontally
	public static Image mirrorImage(Image image) {
		// Works in place in the shared Game.framePixels buffer, which must hold width*height ints.
		// Each row swaps width/2 pairs, so on odd widths the middle column stays put.
		int[] framePixels = Game.framePixels;
		int width = image.getWidth();
		int height = image.getHeight();
		image.getRGB(framePixels, 0, width, 0, 0, width, height);
		int i = 0;

		for(int j = height; j-- > 0; i += width) {
			int left = i;
			int right = i + width - 1;

			for(int m = width / 2; m-- > 0; ) {
				int pixel = framePixels[left];
				framePixels[left++] = framePixels[right];
				framePixels[right--] = pixel;
			}
		}

		return Image.createRGBImage(framePixels, width, height, true);
	}

	// nearest-neighbour scaling, factor in 1/1024 units
	private static Image scaleImage(Image src, int factor) {
		int sw = src.getWidth();
		int sh = src.getHeight();
		int[] framePixels = Game.framePixels;
		int w = sw * factor >> 10;
		int h = sh * factor >> 10;
		int srcBase = w * h;
		src.getRGB(framePixels, srcBase, sw, 0, 0, sw, sh);

		for(int i = 0; i < h; ++i) {
			int srcRow = srcBase + i * sh / h * sw;
			int dst = i * w;

			for(int j = 0; j < w; ++j) {
				framePixels[dst++] = framePixels[srcRow + j * sw / w];
			}
		}

		return Image.createRGBImage(framePixels, w, h, true);
	}

	public static Image loadImage(int id, int paintRow) {
		byte[] data = ResourceCache.getBytes(id);
		// The cached byte array itself is passed to decode, using the three values of the
		// paintTable row, before the image is built from it.
		Random.decode(data, GameScene.paintTable[paintRow][0], GameScene.paintTable[paintRow][1], GameScene.paintTable[paintRow][2]);
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Throws any Throwable, checked or not, without declaring it; the cast is unchecked because of
	 * erasure. The return type lets callers write throw rethrow(x).
	 */
	private static <T extends java.lang.Throwable> RuntimeException rethrow(Throwable x) throws T{
		throw (T)x;
	}

	public int getState() {
		return this.state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Returns the segment under a race distance, which wraps at the lap length.
	 */
	protected static TrackSegment segmentAt(int distance) {
		distance %= TrackSegment.getTotalLength();
		int index = 0;
		TrackSegment segment = TrackSegment.getSegment(0);
		segmentStart = 0;
		segmentRise = 0;
		while(segmentStart + segment.length <= distance) {
			segmentStart += segment.length;
			segmentRise += segment.rise;
			segment = TrackSegment.getSegment(++index);
		}

		return segment;
	}

	/**
	 * Loads a car's sprite group (frameDataA column 1, 8 images) in the paint of a
	 * GameScene.paintTable row: images 0..3 show the car from behind at the sizes 1024, 682, 512
	 * and 256 of 1024 (the rows of the shared sets), 4..7 the same turning right.
	 */
	protected static Image[] loadCarImages(int car, int paintRow) throws Exception {
		int group = frameDataA[car][1];
		Image[] images = new Image[(group >> 16) + 1];
		ResourceCache.load();
		ResourceCache.queueGroup(group, 1);
		ResourceCache.load();

		for(int i = 0; i < images.length; ++i) {
			images[i] = loadImage((group & 0xFFFF) + i, paintRow);
		}

		// Released before the next car, since loadImage recolours the cached bytes in place.
		ResourceCache.releaseGroup(group, 3);
		ResourceCache.load();
		return images;
	}

	/**
	 * Draws the car on the road. The segments are walked to the car's depth as GameScene's road
	 * pass walks them, which gives the screen point under the car; the size row follows the depth.
	 * Then come the wheels (altFrames, turning with the distance), the body (turn < 0 mirrors the
	 * turning image), the lights (scaledFrames, frame 1 when braking), dust off the road and the
	 * sparks of a hit. A car past the last road row (behind a crest) is clipped at that row.
	 */
	protected final void drawCar(Graphics g, int camDistance, int negCamLateral, Image[] images, int turn, boolean braking) {
		int z = TrackSegment.wrapDistance(camDistance, this.distance);

		// Past 3072 even the smallest row would be drawn three times too large.
		if(z < GameScene.nearDepth || z >= 3072) {
			return;
		}

		int zPos = GameScene.nearDepth;
		int lastZ = zPos;
		int segIdx = 0;
		TrackSegment seg = TrackSegment.getSegment(0);
		int segStart = 0;
		int segEnd = seg.length;

		while(zPos + camDistance > segEnd) {
			segStart = segEnd;
			seg = TrackSegment.getSegment(segIdx = (segIdx + 1) % TrackSegment.getSegmentCount());
			segEnd = segStart + seg.length;
		}

		int horizonShift = seg.rise * ((8192 - Random.cos(4096 * (zPos + camDistance - segStart) / seg.length)) >> 3) >> 11;
		int accum = 0;
		int lateralAcc = 0;
		int riseAcc = 0;

		while(z + camDistance > segEnd) {
			int dz = segEnd - lastZ - camDistance;
			accum += (seg.curve * (8192 - Random.cos(dz << 11 >> 13)) >> 13) + (dz * lateralAcc >> 10);
			lateralAcc += (Random.sin(dz << 11 >> 13) >> 3) * seg.curve << 1 >> 13;
			lastZ = segEnd - camDistance;
			riseAcc += seg.rise;
			segStart = segEnd;
			seg = TrackSegment.getSegment(segIdx = (segIdx + 1) % TrackSegment.getSegmentCount());
			segEnd = segStart + seg.length;
		}

		int dz = z - lastZ;
		int x = 64 + (negCamLateral + this.lateral + accum + (seg.curve * (8192 - Random.cos(dz << 11 >> 13)) >> 13) + (dz * lateralAcc >> 10)) * 42 / z;
		int y = 96 + (GameScene.horizonY - ((seg.rise * (8192 - Random.cos(4096 * (z + camDistance - segStart) / seg.length)) >> 14) - horizonShift + riseAcc)) * 42 / z;
		int row = z < 320 ? 0 : z < 448 ? 1 : z < 768 ? 2 : 3;

		if(z > GameScene.lastRoadDepth) {
			g.setClip(0, 0, 128, GameScene.lastRoadRow);
		}

		drawAltFrameRow(g, x, y, this.distance >> 7, row);
		Image body = images[(turn != 0 ? 4 : 0) + row];

		if(turn < 0) {
			g.drawRegion(body, 0, 0, body.getWidth(), body.getHeight(), Sprite.TRANS_MIRROR, x - body.getWidth() / 2, y - body.getHeight(), Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawImage(body, x - body.getWidth() / 2, y - body.getHeight(), Graphics.TOP | Graphics.LEFT);
		}

		drawScaledFrameRow(g, x, y, braking?1:0, row);

		if((this.lateral > 1440 || this.lateral < -1440) && this.speed > 0) {
			drawEffect(g, x, y, this.distance >> 8);
		}

		if(this.hitTimer > 0) {
			int half = (this.isWide?192:149) * 42 / z;
			drawMirrored(g, this.hitFromRight?x + half:x - half, y - half / 2, this.hitTimer, this.hitFromRight);
		}

		g.setClip(0, 0, 128, 160);
	}

}
