/*
 * Provides an abstract vehicle with position and bounds state plus a static sprite cache shared by
 * every instance. loadAllImages requests resources from Assets, reads anchor offsets from byte
 * streams and fills the front, body, edge, cloud and arrow image arrays, adding shrunken copies of
 * the front and body sets and horizontally mirrored copies of edge and arrow images. The draw
 * methods place an image so that its stored anchor lands on the given point, so loadAllImages must
 * have completed before any of them is called. Per instance, loadConfig reads eight integers,
 * setConfig turns that array into segment widths, speeds and scaled steps, and subclasses supply
 * the update, apply and paint logic.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses must implement updateState, applyState and paintAt; all image arrays and draw helpers
 * are static, so every vehicle shares one sprite cache.
 */
public abstract class Vehicle implements AudioControl {

	public int             centerX;
	public int             offsetB;
	public int             scrollY;
	public int             midY;
	protected int          frameCount;
	protected int          frameIndex;
	private int            leftBound;
	private int            rightBound;
	public int             leftEdge;
	public int             rightEdge;
	public int             prevLeftBound;
	public int             prevRightBound;
	public int             prevLeftEdge;
	public int             prevRightEdge;
	protected int          tileSize;
	protected int          tileStep;
	protected int          rowCount;
	protected int          colCount;
	protected int          pixelScale;
	protected int          speedX;
	protected int          speedY;
	protected int          timer;
	protected int          phase;
	protected int          offsetX;
	protected int          offsetY;
	protected int          levelIndex;
	protected boolean      isWide;
	public int             halfWidth;
	public int             scaleFactor;
	protected int          baseOffset;
	protected int          sideCount;
	protected int          segmentCount;
	protected int          lastIndex;
	protected int          sampleCount;
	protected int          ringIndex;
	protected int          ringOffset;
	protected int          ringCount;
	protected int          ringStep;
	protected int          ringMax;
	protected int          pending = 0;
	protected int[]        config;
	protected int[]        scaledSteps;
	protected boolean      ready = false;
	protected int[]        segmentWidths;
	protected int[]        segmentSpeeds;
	/**
	 * These are 10-bit fixed-point fractions that setConfig multiplies by halfWidth and shifts
	 * right by 10; with halfWidth 200 they give 200, 175, 125, 75, 0 and 0, since the last two
	 * entries round to zero for any halfWidth below 1024.
	 */
	private static int[]   baseScales = new int[]
	{
		1024,
		896,
		640,
		384,
		1,
		0
	};
	
	// Remembers the previous edges and bounds, then recomputes them around the current position
	protected void shiftBounds()
	{
		prevLeftEdge = leftEdge;
		// The edges lie 128 either side of midY when isWide is set and 99 otherwise, while the
		// bounds below lie 85 either side of centerX.
		leftEdge = midY - (isWide ? 128 : 99);
		prevRightEdge = rightEdge;
		rightEdge = midY + (isWide ? 128 : 99);
		prevLeftBound = leftBound;
		leftBound = centerX + 85;
		prevRightBound = rightBound;
		rightBound = centerX - 85;
	}
	
	public abstract void updateState(boolean flag, boolean flag1);
	
	public abstract void applyState(boolean flag, boolean flag1);
	
	public abstract void paintAt(Graphics g, int i, int j);
	
	/**
	 * Reads eight big-endian ints from the resource's bytes; any exception, including a stream
	 * shorter than 32 bytes, makes it return null, so callers must check before passing the result
	 * to setConfig.
	 */
	public static int[] loadConfig(int index)
	{
		try
		{
			int[] config = new int[8];
			Assets.loadAllImages();
			Assets.requestResource(index, 1);
			Assets.loadAllImages();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getBytes(index)));
			for (int i = 0; i < config.length; i++)
			{
				config[i] = in.readInt();
			}
			in.close();
			// The resource is released only after all eight values have been read from its bytes.
			Assets.releaseResource(index, 3);
			return config;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Maps any type below 3 (negatives included) to 3, any type above 8 to 1, and 3 through 8 to
	 * 2; for example, 0 gives 3, 5 gives 2 and 9 gives 1.
	 */
	public static int categoryOf(int type)
	{
		if (type < 3)
		{
			return 3;
		}
		if (type > 8)
		{
			return 1;
		}
		return 2;
	}
	
	/**
	 * Keeps a reference to the array rather than a copy, so later changes to it show through
	 * config; config[3] must be at least 1, otherwise the array allocation or the write at
	 * lastIndex throws.
	 */
	protected final void setConfig(int[] config)
	{
		this.config = config;
		halfWidth = config[0] / 2;
		segmentWidths = new int[config[3]];
		segmentSpeeds = new int[config[3]];
		switch (config[6])
		{
			// Any config[6] value other than 1 or 2 falls through to the same 1536 as 0.
			default:
			case 0:
				scaleFactor = 1536;
				break;
			case 1:
				scaleFactor = 1843;
				break;
			case 2:
				scaleFactor = 1228;
				break;
		}
		lastIndex = segmentWidths.length - 1;
		// The outermost segment is 24/21 of halfWidth and each inner one is narrower by halfWidth
		// / config[3]. With config[0] 400, config[3] 4 and config[1] 10, halfWidth is 200 and the
		// widths become 78, 128, 178 and 228.
		segmentWidths[lastIndex] = halfWidth * 24 / 21;
		segmentSpeeds[lastIndex] = config[1];
		// The post-decrement loop leaves lastIndex at -1 once it finishes, not at the last segment
		// index.
		while (lastIndex-- > 0)
		{
			segmentWidths[lastIndex] = segmentWidths[lastIndex + 1] - halfWidth / config[3];
			// Each inner speed is the outer speed scaled by the width ratio, truncated at each
			// step; continuing the example, the speeds are 26, 16, 12 and 10. A halfWidth of 0
			// makes every width 0, so with two or more segments this division throws
			// ArithmeticException.
			segmentSpeeds[lastIndex] = segmentSpeeds[lastIndex + 1] * segmentWidths[lastIndex + 1] / segmentWidths[lastIndex];
		}
		scaledSteps = new int[baseScales.length];
		int idx = scaledSteps.length;
		while (idx-- > 0)
		{
			scaledSteps[idx] = baseScales[idx] * halfWidth >> 10;
		}
		// scaledSteps[0] equals halfWidth because baseScales[0] is 1024, so tileStep is halfWidth
		// / 24; halfWidth 200 gives 8.
		tileStep = scaledSteps[0] / 24;
	}
	
	public static final int[][] frameTableA = new int[][]
	{
		{
			191,
			458993,
			0,
			0,
			131282,
			366,
			289,
			7
		},
		{
			192,
			459001,
			0,
			0,
			131282,
			367,
			290,
			2
		},
		{
			193,
			459009,
			1,
			1,
			131282,
			365,
			291,
			3
		},
		{
			197,
			458993,
			0,
			0,
			131282,
			366,
			289,
			4
		},
		{
			198,
			459001,
			0,
			0,
			131282,
			367,
			290,
			5
		},
		{
			199,
			459009,
			1,
			1,
			131282,
			365,
			291,
			6
		},
		{
			197,
			459017,
			0,
			0,
			131282,
			368,
			292,
			10
		},
		{
			198,
			459025,
			0,
			0,
			131282,
			370,
			294,
			1
		},
		{
			199,
			459033,
			1,
			2,
			131282,
			369,
			293,
			9
		},
		{
			203,
			458993,
			0,
			0,
			131282,
			366,
			289,
			8
		},
		{
			204,
			459001,
			0,
			0,
			131282,
			367,
			290,
			9
		},
		{
			205,
			459009,
			1,
			1,
			131282,
			365,
			291,
			7
		},
		{
			203,
			459017,
			0,
			0,
			131282,
			368,
			292,
			1
		},
		{
			204,
			459025,
			0,
			0,
			131282,
			370,
			294,
			2
		},
		{
			205,
			459033,
			1,
			2,
			131282,
			369,
			293,
			3
		}
	};
	public static final int[][] frameTableB = new int[][]
	{
		{
			194,
			458993,
			0,
			0,
			131282,
			366,
			289,
			7
		},
		{
			195,
			459001,
			0,
			0,
			131282,
			367,
			290,
			2
		},
		{
			196,
			459009,
			1,
			1,
			131282,
			365,
			291,
			3
		},
		{
			200,
			458993,
			0,
			0,
			131282,
			366,
			289,
			4
		},
		{
			201,
			459001,
			0,
			0,
			131282,
			367,
			290,
			5
		},
		{
			202,
			459009,
			1,
			1,
			131282,
			365,
			291,
			6
		},
		{
			200,
			459017,
			0,
			0,
			131282,
			368,
			292,
			10
		},
		{
			201,
			459025,
			0,
			0,
			131282,
			370,
			294,
			1
		},
		{
			202,
			459033,
			1,
			2,
			131282,
			369,
			293,
			9
		},
		{
			206,
			458993,
			0,
			0,
			131282,
			366,
			289,
			8
		},
		{
			207,
			459001,
			0,
			0,
			131282,
			367,
			290,
			0
		},
		{
			208,
			459009,
			1,
			1,
			131282,
			365,
			291,
			7
		},
		{
			206,
			459017,
			0,
			0,
			131282,
			368,
			292,
			1
		},
		{
			207,
			459025,
			0,
			0,
			131282,
			370,
			294,
			2
		},
		{
			208,
			459033,
			1,
			2,
			131282,
			369,
			293,
			3
		}
	};
	/**
	 * The two top-level entries differ only in their first group, which lists 12 to 21 in the
	 * second entry instead of 0 to 9; groups three to five each hold a single empty array.
	 */
	public static int[][][][] animTable = new int[][][][]
	{
		{
			{
				{
					0,
					1
				},
				{
					2
				},
				{
					3,
					4,
					5
				},
				{
					6
				},
				{
					7,
					8,
					9
				}
			},
			{
				{
					0,
					1
				},
				{
					2
				},
				{
					3,
					4,
					5
				},
				{
					6
				},
				{
					7,
					8,
					9
				}
			},
			{
				{
					10
				},
				{
					11
				}
			},
			{
				new int[0]
			},
			{
				new int[0]
			},
			{
				new int[0]
			}
		},
		{
			{
				{
					12,
					13
				},
				{
					14
				},
				{
					15,
					16,
					17
				},
				{
					18
				},
				{
					19,
					20,
					21
				}
			},
			{
				{
					0,
					1
				},
				{
					2
				},
				{
					3,
					4,
					5
				},
				{
					6
				},
				{
					7,
					8,
					9
				}
			},
			{
				{
					10
				},
				{
					11
				}
			},
			{
				new int[0]
			},
			{
				new int[0]
			},
			{
				new int[0]
			}
		}
	};
	/**
	 * Three entries of six arrays each, where only the first two arrays carry values and the
	 * remaining four are empty.
	 */
	public static int[][][] animCounts = new int[][][]
	{
		{
			{
				0,
				1,
				2
			},
			{
				0,
				1,
				2
			},
			new int[0],
			new int[0],
			new int[0],
			new int[0]
		},
		{
			{
				3,
				4,
				5
			},
			{
				0,
				1,
				2
			},
			new int[0],
			new int[0],
			new int[0],
			new int[0]
		},
		{
			{
				3,
				4,
				5
			},
			{
				3,
				4,
				5
			},
			new int[0],
			new int[0],
			new int[0],
			new int[0]
		}
	};
	
	/**
	 * Every array below stays null until loadAllImages runs, and the draw methods read them
	 * without null checks.
	 */
	private static int[][]    edgeOffsets;
	private static Image[][]  edgeImages;
	private static Image[][]  frontImages;
	private static int[][][]  frontOffsets;
	private static Image[][]  bodyImages;
	private static int[][][]  bodyOffsets;
	private static Image[]    cloudImages;
	private static int[]      cloudOffsets;
	private static Image[]    arrowImages;
	private static int[]      arrowOffsets;
	
	public static void drawFront(Graphics g, int x, int y, int idx)
	{
		// The index wraps modulo the set size, so positive indices cycle through the frames, while
		// a negative idx leaves a negative remainder and indexes out of bounds.
		idx %= frontImages[0].length;
		// Subtracting the stored offset puts the image's reference point at (x, y).
		g.drawImage(frontImages[0][idx], x - frontOffsets[0][idx][0], y - frontOffsets[0][idx][1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Set 0 holds the loaded images and sets 1 to 3 the shrunken copies built in loadAllImages.
	 */
	public static void drawFrontSet(Graphics g, int x, int y, int idx, int set)
	{
		idx %= frontImages[set].length;
		g.drawImage(frontImages[set][idx], x - frontOffsets[set][idx][0], y - frontOffsets[set][idx][1], Graphics.TOP | Graphics.LEFT);
	}

	public static void drawBody(Graphics g, int x, int y, int idx)
	{
		idx %= bodyImages[0].length;
		g.drawImage(bodyImages[0][idx], x - bodyOffsets[0][idx][0], y - bodyOffsets[0][idx][1], Graphics.TOP | Graphics.LEFT);
	}

	public static void drawBodySet(Graphics g, int x, int y, int idx, int set)
	{
		idx %= bodyImages[set].length;
		g.drawImage(bodyImages[set][idx], x - bodyOffsets[set][idx][0], y - bodyOffsets[set][idx][1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Fills eleven slots from six loaded sets; at i = 5 the mirror index equals i, so set 5 gets
	 * no mirrored copy and slots 6 to 10 mirror sets 4 down to 0.
	 */
	private static void loadEdgeImages() throws IOException
	{
		final int[][] edgeIds =
		{
			{
				173,
				174,
				175
			},
			{
				173,
				174,
				175
			},
			{
				172
			},
			{
				171
			},
			{
				169,
				170
			},
			{
				166,
				167,
				168
			}
		};
		final int count = 6;
		edgeImages = new Image[11][];
		edgeOffsets = new int[11][];
		// The stream holds one (x, y) offset pair per image, in set order then image order. The
		// edgeIds table must match that layout.
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getBytes(176)));
		for (int i = 0; i < count; i++)
		{
			// Sets 0..5 are loaded, sets 10..6 are their horizontal mirrors
			int mirror = 10 - i;
			edgeImages[i] = new Image[edgeIds[i].length];
			edgeOffsets[i] = new int[edgeImages[i].length << 1];
			if (mirror != i)
			{
				edgeOffsets[mirror] = new int[edgeOffsets[i].length];
				edgeImages[mirror] = new Image[edgeIds[i].length];
			}
			for (int j = 0; j < edgeImages[i].length; j++)
			{
				edgeOffsets[i][j << 1] = in.readInt();
				edgeOffsets[i][(j << 1) + 1] = in.readInt();
				edgeImages[i][j] = Assets.getImage(edgeIds[i][j]);
				if (mirror != i)
				{
					edgeImages[mirror][j] = mirrorImage(edgeImages[i][j]);
					// Flipping horizontally moves the x anchor to width minus x; an image 40 wide
					// with x offset 10 gets mirrored offset 30, and y is unchanged.
					edgeOffsets[mirror][j << 1] = edgeImages[i][j].getWidth() - edgeOffsets[i][j << 1];
					edgeOffsets[mirror][(j << 1) + 1] = edgeOffsets[i][(j << 1) + 1];
				}
			}
		}
		in.close();
		Assets.releaseRange(655526, 3);
		Assets.loadAllImages();
	}

	public static void drawEdge(Graphics g, int x, int y, int idx, int set)
	{
		idx %= edgeImages[set].length;
		// Offsets are kept flat, with the pair for image idx at positions idx*2 and idx*2+1.
		g.drawImage(edgeImages[set][idx], x - edgeOffsets[set][idx << 1], y - edgeOffsets[set][(idx << 1) + 1], Graphics.TOP | Graphics.LEFT);
	}

	private static void loadCloudImages() throws IOException
	{
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(Assets.getBytes(180)));
		final int[] cloudIds =
		{
			177,
			178,
			179
		};
		cloudImages = new Image[cloudIds.length];
		cloudOffsets = new int[cloudIds.length << 1];
		// Offsets are read in the same order as cloudIds, one (x, y) pair per image.
		for (int i = 0; i < cloudImages.length; i++)
		{
			cloudImages[i] = Assets.getImage(cloudIds[i]);
			cloudOffsets[i << 1] = in.readInt();
			cloudOffsets[(i << 1) + 1] = in.readInt();
		}
		in.close();
		Assets.releaseRange(196785, 3);
		Assets.loadAllImages();
	}

	public static void drawCloud(Graphics g, int x, int y, int idx)
	{
		idx %= cloudImages.length;
		g.drawImage(cloudImages[idx], x - cloudOffsets[idx << 1], y - cloudOffsets[(idx << 1) + 1], Graphics.TOP | Graphics.LEFT);
	}

	private static void loadArrowImages()
	{
		final int[] arrowIds =
		{
			181,
			182,
			183,
			184
		};
		// First half holds the loaded arrows, second half their mirrored copies
		arrowImages = new Image[arrowIds.length << 1];
		arrowOffsets = new int[arrowImages.length << 1];
		for (int i = 0; i < arrowIds.length; i++)
		{
			arrowImages[i] = Assets.getImage(arrowIds[i]);
			// Loaded arrows are anchored at their right edge and vertical centre; the mirrored
			// copies are anchored at x 0, and an image 20 high gets a y offset of 10 either way.
			arrowOffsets[i << 1] = arrowImages[i].getWidth();
			arrowOffsets[(i << 1) + 1] = arrowImages[i].getHeight() / 2;
			arrowImages[arrowIds.length + i] = mirrorImage(arrowImages[i]);
			// Addition binds tighter than shift, so this indexes (arrowIds.length + i) * 2, the
			// pair for the mirrored copy.
			arrowOffsets[arrowIds.length + i << 1] = 0;
			arrowOffsets[(arrowIds.length + i << 1) + 1] = arrowImages[i].getHeight() / 2;
		}
		Assets.releaseRange(196789, 3);
		Assets.loadAllImages();
	}

	public static void drawArrow(Graphics g, int x, int y, int idx, boolean mirror)
	{
		// The index first wraps within the four loaded arrows, and mirror then moves it into the
		// second half of the array.
		idx %= arrowImages.length / 2;
		if (mirror)
		{
			idx += arrowImages.length / 2;
		}
		g.drawImage(arrowImages[idx], x - arrowOffsets[idx << 1], y - arrowOffsets[(idx << 1) + 1], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * All resources are requested before the single Assets.loadAllImages call, and only then read;
	 * any exception is swallowed, leaving later arrays null or partly filled.
	 */
	public static void loadAllImages()
	{
		try
		{
			DataInputStream in;
			final int mainSet = 2;
			Assets.requestRange(327840, mainSet);
			Assets.requestResource(165, mainSet - 1);
			final int edgeSet = 2;
			Assets.requestRange(655526, edgeSet);
			Assets.requestResource(176, edgeSet - 1);
			final int cloudSet = 2;
			Assets.requestRange(196785, cloudSet);
			Assets.requestResource(180, cloudSet - 1);
			final int arrowSet = 2;
			Assets.requestRange(196789, arrowSet);
			Assets.requestResource(209, arrowSet);
			Assets.loadAllImages();
			frontImages = new Image[4][2];
			frontOffsets = new int[4][2][];
			bodyImages = new Image[4][3];
			bodyOffsets = new int[4][3][];
			in = new DataInputStream(new ByteArrayInputStream(Assets.getBytes(165)));
			frontImages[0][0] = Assets.getImage(163);
			frontOffsets[0][0] = new int[]
			{
				in.readInt(),
				in.readInt()
			};
			frontImages[0][1] = Assets.getImage(164);
			frontOffsets[0][1] = new int[]
			{
				in.readInt(),
				in.readInt()
			};
			bodyImages[0][0] = Assets.getImage(160);
			bodyOffsets[0][0] = new int[]
			{
				in.readInt(),
				in.readInt()
			};
			bodyImages[0][1] = Assets.getImage(161);
			bodyOffsets[0][1] = new int[]
			{
				in.readInt(),
				in.readInt()
			};
			bodyImages[0][2] = Assets.getImage(162);
			bodyOffsets[0][2] = new int[]
			{
				in.readInt(),
				in.readInt()
			};
			in.close();
			Assets.releaseRange(327840, 3);
			Assets.loadAllImages();
			// Entry 0 is never used because the loop starts at set 1; sets 1 to 3 use about two
			// thirds, one half and one quarter size.
			int[] scales =
			{
				1024,
				682,
				512,
				256
			};
			for (int i = 1; i < 4; i++)
			{
				int idx = frontImages[i].length;
				while (idx-- > 0)
				{
					frontImages[i][idx] = scaleImage(frontImages[0][idx], scales[i]);
					// Anchors scale with the image and truncate, so an offset of 30 at scale 682
					// becomes 30 * 682 >> 10 = 19.
					frontOffsets[i][idx] = new int[]
					{
						frontOffsets[0][idx][0] * scales[i] >> 10,
						frontOffsets[0][idx][1] * scales[i] >> 10
					};
				}
				idx = bodyImages[i].length;
				while (idx-- > 0)
				{
					bodyImages[i][idx] = scaleImage(bodyImages[0][idx], scales[i]);
					bodyOffsets[i][idx] = new int[]
					{
						bodyOffsets[0][idx][0] * scales[i] >> 10,
						bodyOffsets[0][idx][1] * scales[i] >> 10
					};
				}
			}
			loadEdgeImages();
			loadCloudImages();
			loadArrowImages();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Uses the shared Buffers.pixelBuffer, which must hold width * height ints; each row swaps
	 * width / 2 pixel pairs from the outside in, so the middle column of an odd-width image stays
	 * put, and alpha is kept.
	 */
	public static Image mirrorImage(Image original)
	{
		int rowStart;
		int rowsLeft;
		final int width;
		final int height;
		final int[] scanline = Buffers.pixelBuffer;
		width = original.getWidth();
		height = original.getHeight();
		original.getRGB(scanline, 0, width, 0, 0, width, height);
		rowStart = 0;
		rowsLeft = height;
		while (rowsLeft-- > 0)
		{
			int left = rowStart;
			int right = rowStart + width - 1;
			int mirrorHalf = width / 2;
			while (mirrorHalf-- > 0)
			{
				int temp = scanline[left];
				scanline[left++] = scanline[right];
				scanline[right--] = temp;
			}
			rowStart += width;
		}
		return Image.createRGBImage(scanline, width, height, true);
	}

	// Scale is a 10-bit fixed-point factor (1024 = original size)
	private static Image scaleImage(Image original, int scale)
	{
		final int width = original.getWidth();
		final int height = original.getHeight();
		final int[] scanline = Buffers.pixelBuffer;
		final int newWidth = width * scale >> 10;
		final int newHeight = height * scale >> 10;
		// Source pixels are stored behind the area the scaled result is written to
		final int srcBase = newWidth * newHeight;
		original.getRGB(scanline, srcBase, width, 0, 0, width, height);
		int dstOffset = 0;
		for (int y = 0; y < newHeight; y++)
		{
			int srcOffset = srcBase + y * height / newHeight * width;
			dstOffset = y * newWidth;
			for (int x = 0; x < newWidth; x++)
			{
				// Nearest-neighbour sampling: with width 60 and scale 512, newWidth is 30 and
				// destination x 7 reads source x 7 * 60 / 30 = 14, and rows map the same way via y
				// * height / newHeight.
				scanline[dstOffset++] = scanline[srcOffset + x * width / newWidth];
			}
		}
		return Image.createRGBImage(scanline, newWidth, newHeight, true);
	}

	public static Image loadImage(int id, int index)
	{
		byte[] data;
		// The resource bytes are run through MathUtil.transform with the first three entries of
		// row index of RaceScene.rivalSpawnTable, and that same array is then decoded into the
		// image.
		MathUtil.transform(data = Assets.getBytes(id), RaceScene.rivalSpawnTable[index][0], RaceScene.rivalSpawnTable[index][1], RaceScene.rivalSpawnTable[index][2]);
		return Image.createImage(data, 0, data.length);
	}
}
