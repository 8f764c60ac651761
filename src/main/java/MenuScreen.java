/*
 * Builds and paints the menu-style screens of an 800x480 display: item lists, scrolling text,
 * sectioned entry lists, option pickers, a centred text page and a list under a dialog, chosen by
 * the mode given to the constructor. Callers fill a screen with the add methods, pass input to
 * handleKey and call paint each frame. paint draws the shared background, runs the layout for the
 * mode, then draws the soft-key labels and clears the static touchZonesPending flag. Layout
 * metrics, shadow masks, stripe images, the scroll-animation timer and the particle array are
 * static and shared by every instance. loadAssets and loadTiles must run before painting, because
 * layout reads the values they set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen implements Drawable
{

  /**
   * Index into items of the highlighted row; handleKey moves it and skips disabled rows.
   */
  private int selected;
  /**
   * items, itemIds and itemStates are parallel vectors that share each index.
   */
  private Vector items;
  private Vector itemIds;
  /**
   * Each state is int[2]: [0] is 0 when enabled and -1 when disabled; [1] is 1 for headings, which
   * draw in the highlight font, and -1 for normal items.
   */
  private Vector itemStates;
  /**
   * Wrapped text lines, created lazily by addText; modes 1 and 4 draw them, and mode 6 uses the
   * first as a dialog caption.
   */
  private Vector lines;
  /**
   * Allocated only in mode 2. Each element is an Object[]: an Image or a String with an int[]{x,
   * height} (Strings also carry a Font), an Integer spacing of 0 or more, or Integer -1 as a
   * section divider.
   */
  private Vector entries;
  private Vector options;
  private Vector optionLabels;
  /**
   * Mode 5 only, parallel: options holds String[] choices, optionIndices an int[1] with the
   * current choice (an array so it can be changed in place), optionLabels the caption.
   */
  private Vector optionIndices;
  /**
   * Pixel scroll for modes 1 and 2; each paint clamps it to the range 0..overflow.
   */
  private int scrollOffset;
  /**
   * Sum of addSpacing heights only; drawEntryList uses it as the content height for the scroll
   * range.
   */
  private int totalHeight;
  private int currentOption;
  /**
   * First row drawn by the windowed list in modes 0 and 3.
   */
  private int firstVisible;
  /**
   * Arrow nudge counter: handleKey sets it to 1 or -1, and each list paint steps it 1,2,3,4,0 (or
   * -1..-4,0). Java's remainder keeps the sign of the dividend, so -4 - 1 = -5 gives 0.
   */
  private int pendingScroll;
  private String title;
  private String softKeyLeft;
  private String softKeyRight;
  /**
   * Caption pixel width plus 7 px padding; drawTitle sizes the title tab from it.
   */
  private int titleWidth = 0;
  /**
   * The three masks keep only the alpha byte of images 17, 18 and 19, stored row by row with the
   * matching width.
   */
  private static int[] topShadow;
  private static int topShadowWidth;
  private static int[] midShadow;
  private static int midShadowWidth;
  private static int[] bottomShadow;
  private static int bottomShadowWidth;
  /**
   * Vertical inset: (46 - regular font height) / 2. Twice this value is taken from the list
   * heights.
   */
  public static int margin;
  /**
   * Half the width of image 32, the header's left cap; drawDialog insets its caption by this
   * amount on each side.
   */
  private static int halfCapWidth;
  /**
   * y where the title tab starts: the height of top-bar image 7 plus 7.
   */
  private static int titleTop;
  private static int rowHeight;
  /**
   * Translucent 800x16 tiles that fillPanel repeats down a panel; light and dark alternate between
   * sections.
   */
  private static Image stripeLight;
  private static Image stripeDark;
  /**
   * When true, the next paint registers touch zones for what it draws; paint resets it at the end.
   */
  private static boolean touchZonesPending = false;
  /**
   * 0 idle, 1 scrolling up, 2 scrolling down; modes 1 and 2 move 4 px per paint until an end is
   * reached.
   */
  private int scrollState;
  private final int mode;
  /**
   * Particles as int[6]: [0] x, [1] x step, [2] y, [3] y step, [4] set only by initStars, [5]
   * colour.
   */
  private static int[][] stars;
  private static int smallStarCount = 32;
  private static int largeStarCount = 64;
  /**
   * Milliseconds since startTime, refreshed by updateAnimTimer; drawScrollingText derives its
   * offset from it.
   */
  private static int scrollTicks;
  private static long startTime;
  /**
   * Per-instance shimmer phase, lowered by 20 each time the selected row is drawn.
   */
  private int waveOffset;

  public static void loadAssets()
  {
    try
    {
      // Loads the group holding the images read below (17, 18, 19, 15 and 7).
      ResourceCache.queueGroup(786439, 2);
      ResourceCache.load();
      Image shade = ResourceCache.getImage(17);
      topShadowWidth = shade.getWidth();
      topShadow = new int[topShadowWidth * shade.getHeight()];
      shade.getRGB(topShadow, 0, topShadowWidth, 0, 0, topShadowWidth, shade.getHeight());
      // Strips colour from every pixel and keeps alpha only, so drawRow can AND it with the
      // animated wave alpha.
      int i = topShadow.length;
      while ( i-- > 0 )
      {
        topShadow[i] = topShadow[i] & 0xFF000000;
      }
      // The source image is released; drawRow reads only the int array from then on.
      ResourceCache.release(17, 3);
      shade = ResourceCache.getImage(18);
      midShadowWidth = shade.getWidth();
      midShadow = new int[midShadowWidth * shade.getHeight()];
      shade.getRGB(midShadow, 0, midShadowWidth, 0, 0, midShadowWidth, shade.getHeight());
      i = midShadow.length;
      while ( i-- > 0 )
      {
        midShadow[i] = midShadow[i] & 0xFF000000;
      }
      ResourceCache.release(18, 3);
      shade = ResourceCache.getImage(19);
      bottomShadowWidth = shade.getWidth();
      bottomShadow = new int[bottomShadowWidth * shade.getHeight()];
      shade.getRGB(bottomShadow, 0, bottomShadowWidth, 0, 0, bottomShadowWidth, shade.getHeight());
      i = bottomShadow.length;
      while ( i-- > 0 )
      {
        bottomShadow[i] = bottomShadow[i] & 0xFF000000;
      }
      ResourceCache.release(19, 3);
      rowHeight = ResourceCache.getImage(15).getHeight();
      titleTop = ResourceCache.getImage(7).getHeight() + 7;
      // Centres regular text in the 46 px bottom bar; for example, a 30 px font gives 8.
      margin = (46 - Font.regular.height) / 2;
    }
    catch ( Exception e ) { }
  }

  public static void loadTiles()
  {
    try
    {
      // Game.framePixels serves as scratch space and must hold at least 800 * 16 = 12800 ints;
      // drawRow writes the same buffer later.
      int[] buffer = Game.framePixels;
      int i = 12800;
      while ( i-- > 0 )
      {
        buffer[i] = 0xD086868A;
      }
      stripeLight = Image.createRGBImage(buffer, 800, 16, true);
      i = 12800;
      while ( i-- > 0 )
      {
        buffer[i] = 0xD066666A;
      }
      // The same buffer is refilled with the darker value for the second stripe.
      stripeDark = Image.createRGBImage(buffer, 800, 16, true);
      ResourceCache.queueGroup(1769501, 2);
      ResourceCache.queueGroup(459372, 2);
      ResourceCache.load();
      // Images 32 to 34 come from the groups queued above and are used by drawHeader.
      halfCapWidth = ResourceCache.getImage(32).getWidth() / 2;
    }
    catch ( Exception e ) { }
  }

  public static void releaseResources()
  {
    try
    {
      stripeLight = null;
      // Drops the two groups that loadTiles queued, then runs load again, as the loaders do after
      // queueing.
      ResourceCache.releaseGroup(1769501, 3);
      ResourceCache.releaseGroup(459372, 3);
      ResourceCache.load();
    }
    catch ( Exception e ) { }
  }

  public MenuScreen(String text, int type)
  {
    // Only modes 2 and 5 allocate their extra vectors, so addImage, addTextRow, addSpacing,
    // addDivider and addOption need the matching mode or they throw NullPointerException.
    mode = type;
    items = new Vector();
    itemIds = new Vector();
    itemStates = new Vector();
    selected = 0;
    firstVisible = 0;
    pendingScroll = 0;
    title = text;
    if ( text != null )
    {
      titleWidth = Font.regular.stringWidth(text) + 7;
    }
    scrollOffset = 0;
    scrollState = 0;
    if ( mode == 2 )
    {
      entries = new Vector();
    }
    if ( mode == 5 )
    {
      options = new Vector();
      optionIndices = new Vector();
      optionLabels = new Vector();
    }
    currentOption = 0;
  }

  /**
   * New items start enabled with normal styling ({0, -1}).
   */
  public final void addItem(String text, int id)
  {
    items.addElement(text);
    itemIds.addElement(new Integer(id));
    itemStates.addElement(new int[]
    {
      0, -1
    });
  }

  /**
   * All headings share id 6, so id lookups, which scan from the end, find the last row with that
   * id.
   */
  public final void addHeading(String text)
  {
    items.addElement(text);
    itemIds.addElement(new Integer(6));
    itemStates.addElement(new int[]
    {
      0, 1
    });
  }

  /**
   * A single '|' becomes a space, while a "||" pair is kept as two bars. For example, "a|b||c"
   * becomes "a b||c".
   */
  public static String replaceBars(String text)
  {
    String result = "";
    for ( int i = 0; i < text.length(); )
    {
      char c = text.charAt(i);
      if ( c == '|' )
      {
        if ( i < text.length() - 1 && text.charAt(i + 1) == '|' )
        {
          result = result + "" + c + "" + text.charAt(i + 1);
          i += 2;
        }
        else
        {
          result = result + " ";
          i++;
        }
      }
      else
      {
        result = result + c;
        i++;
      }
    }

    return result;
  }

  /**
   * Greedy word wrap by pixel width into lines. '\r', '\n' or '|' ends a paragraph, and "\r\n"
   * counts as one break. A word wider than width is never split and gets a line to itself.
   */
  public static void wrapText(String input, Vector lines, int width, Font font)
  {
    int textLength = input.length();
    String word = "";
    String line = "", paragraphEnd = "";
    int lineWidth = 0, wordLength = 0;
    int spaceWidth = font.stringWidth(" ");
    for ( int i = 0; i < textLength; i++ )
    {
      char ch = input.charAt(i);
      if ( ch == '\r' || ch == '\n' || ch == '|' )
      {
        // Consumes the '\n' of a "\r\n" pair so it does not produce an empty line.
        if ( input.charAt(i) == '\r' && i + 1 < textLength && input.charAt(i + 1) == '\n' )
        {
          i++;
        }
        // The space width is always added to the check, so a word fits only with room for a space.
        // For example, width 600 with a 560 px line, a 40 px word and a 5 px space gives 605, so
        // the line and the word go out as two lines.
        if ( lineWidth + wordLength + spaceWidth > width )
        {
          lines.addElement(line);
          lines.addElement(word);
        }
        else if ( line.length() == 0 )
        {
          lines.addElement(word);
        }
        else
        {
          lines.addElement(line + " " + word);
        }
        word = line = paragraphEnd = "";
        lineWidth = wordLength = 0;
      }
      else if ( ch == ' ' && (i == 0 || input.charAt(i - 1) != '«') && i < textLength - 1 && input.charAt(i + 1) != '»' )
      {
        if ( lineWidth + wordLength + spaceWidth > width )
        {
          lines.addElement(line);
          line = word;
          lineWidth = wordLength;
        }
        else if ( line.length() == 0 )
        {
          line = word;
          lineWidth = wordLength;
        }
        else
        {
          line = line + " " + word;
          lineWidth = lineWidth + wordLength + spaceWidth;
        }
        word = "";
        wordLength = 0;
      }
      else
      {
        word = word + ch;
        // The word is measured whole after each character, so kerning-aware widths stay exact.
        wordLength = font.stringWidth(word);
      }
    }

    // Flushes the last line. An empty input still adds one empty string.
    if ( lineWidth + wordLength + spaceWidth > width )
    {
      lines.addElement(line);
      if ( wordLength > 0 )
        lines.addElement(word);
    }
    else
    {
      if ( wordLength > 0 && line.length() != 0 )
      {
        paragraphEnd = line + " " + word;
      }
      else
      {
        paragraphEnd = line + word;
      }
      lines.addElement(paragraphEnd);
    }
  }

  /**
   * Wraps to 600 px in the small font and appends to any earlier lines, so repeated calls add to
   * the text.
   */
  public final void addText(String input)
  {
    if ( lines == null )
    {
      lines = new Vector();
    }
    wrapText(input, lines, 600, Font.small);
  }

  public final void setRightLabel(String text)
  {
    softKeyRight = text;
  }

  public final void setLeftLabel(String text)
  {
    softKeyLeft = text;
  }

  public static void requestTouchZones()
  {
    touchZonesPending = true;
  }

  /**
   * Keys with bit 0x4000 carry an item id in their low 8 bits. The result is true only when some
   * item with that id is enabled; all other keys give false.
   */
  public final boolean isEnabled(int keyCode)
  {
    if ( (keyCode & 0x4000) > 0 )
    {
      int found = 0;
      for ( int index = itemIds.size(); --index >= 0; )
      {
        if ( (Integer) itemIds.elementAt(index) == (keyCode & 0xff) && ((int[]) itemStates.elementAt(index))[0] == 0 )
        {
          found = 1;
        }
      }

      if ( found != 0 )
      {
        return true;
      }
    }
    return false;
  }

  public final void setCaption(String title)
  {
    this.title = title;
    if ( title != null )
    {
      titleWidth = Font.regular.stringWidth(title) + 7;
    }
  }

  /**
   * An id-carrying key first selects the highest-index enabled item with that id. The full key
   * value is then matched in the switch below.
   */
  public final void handleKey(int key)
  {
    int previous;
    if ( (key & 0x4000) > 0 )
    {
      for ( int index = itemIds.size(); --index >= 0; )
      {
        if ( (Integer) itemIds.elementAt(index) == (key & 0xff) && ((int[]) itemStates.elementAt(index))[0] == 0 )
        {
          selected = index;
          break;
        }
      }
    }
    switch ( key )
    {
    case 16514:
    case 386:
      if ( (mode == 0 || mode == 3 || mode == 6) && items.size() > 0 )
      {
        previous = selected;
        do
        {
          // Steps back with wrap-around and skips disabled rows, so at least one row must be
          // enabled or this loop never ends.
          selected = (selected + items.size() - 1) % items.size();
        } while ( ((int[]) itemStates.elementAt(selected))[0] == -1 );
        // An upward move that lands on a higher index has wrapped past the top, so it is undone
        // without a sound. For example, 0 of 3 moves to 2, which is then restored to 0.
        if ( selected > previous )
        {
          selected = previous;
        }
        else
        {
          Sound.play(11, false);
          pendingScroll = 1;
        }
      }
      else if ( mode == 5 )
      {
        do
        {
          // Skips options with fewer than two choices; at least one option must have two or more.
          currentOption = (currentOption + options.size() - 1) % options.size();
        } while ( ((String[]) options.elementAt(currentOption)).length <= 1 );
      }
      else
      {
        // Modes without a row selection start the continuous scroll instead.
        scrollState = 1;
      }
      break;

    case 16515:
    case 387:
      if ( (mode == 0 || mode == 3 || mode == 6) && items.size() > 0 )
      {
        previous = selected;
        do
        {
          selected = (selected + 1) % items.size();
        } while ( ((int[]) itemStates.elementAt(selected))[0] == -1 );
        // A downward move that lands on a lower index wrapped past the bottom and is cancelled, so
        // selection stops at the ends.
        if ( selected < previous )
        {
          selected = previous;
        }
        else
        {
          Sound.play(11, false);
          pendingScroll = -1;
        }
      }
      else if ( mode == 5 )
      {
        do
        {
          currentOption = (currentOption + 1) % options.size();
        } while ( ((String[]) options.elementAt(currentOption)).length <= 1 );
      }
      else
      {
        scrollState = 2;
      }
      break;

    case 4096:
    case 643:
    case 642:
      if ( mode == 0 || mode == 3 || mode == 6 )
      {
        break;
      }
      // In the scrolling modes these keys stop the continuous scroll; list modes ignore them.
      scrollState = 0;
      break;

    case 384:
      if ( mode == 5 )
      {
        int[] cycleState = (int[]) optionIndices.elementAt(currentOption);
        String[] choices = (String[]) options.elementAt(currentOption);
        // Cycles back with wrap-around: with 3 choices, 0 becomes (0 - 1 + 3) % 3 = 2.
        // resetAnimTimer restarts the new value's scroll from the left.
        cycleState[0] = (cycleState[0] - 1 + choices.length) % choices.length;
        resetAnimTimer();
      }
      break;

    case 385:
      if ( mode == 5 )
      {
        int[] cycleState = (int[]) optionIndices.elementAt(currentOption);
        String[] choices = (String[]) options.elementAt(currentOption);
        cycleState[0] = (cycleState[0] + 1) % choices.length;
        resetAnimTimer();
      }
      break;

    case 33023:
      if ( mode == 1 || mode == 2 )
      {
        // The drag amount is applied once and zeroed so the same drag is not counted twice; paint
        // clamps the result.
        scrollOffset += Game.scrollDelta;
        Game.scrollDelta = 0;
      }
      break;

    case 388:
      if ( mode == 5 )
      {
        int[] cycleState = (int[]) optionIndices.elementAt(currentOption);
        String[] choices = (String[]) options.elementAt(currentOption);
        cycleState[0] = (cycleState[0] + 1) % choices.length;
        resetAnimTimer();
      }
      break;

    }
    // Touch keys for mode 5: the low byte / 2 is the option index, as registered by drawOptions.
    // The 0x2000 and 0x8000 bits only focus that option.
    if ( mode == 5 )
    {
      if ( (key & 0x2000) > 0 || (key & 0x8000) > 0 )
      {
        if ( (key & 0xff) / 2 < options.size() )
        {
          currentOption = (key & 0xff) / 2;
        }
      }
      else if ( (key & 0x4000) > 0 && (key & 0xff) / 2 < options.size() )
      {
        currentOption = (key & 0xff) / 2;
        int[] cycleState = (int[]) optionIndices.elementAt(currentOption);
        String[] choices = (String[]) options.elementAt(currentOption);
        // Odd codes come from the right-half zone and step forward; even codes come from the left
        // half and step back. For example, low byte 5 is option 2, next choice.
        if ( (key & 1) > 0 )
        {
          cycleState[0] = (cycleState[0] + 1) % choices.length;
        }
        else
        {
          cycleState[0] = (cycleState[0] - 1 + choices.length) % choices.length;
        }
        resetAnimTimer();
      }
    }
  }


  public final int getSelectedIndex()
  {
    return selected;
  }

  public final int getSelectedId()
  {
    // Throws if there are no items, since elementAt(0) on an empty Vector fails.
    return (Integer) itemIds.elementAt(selected);
  }

  public final void selectItemById(int id)
  {
    // Scans from the end, so the last row with the id wins. No match leaves the selection as it
    // is, and disabled rows can be chosen.
    for ( int index = itemIds.size(); index-- > 0; )
    {
      if ( (Integer) itemIds.elementAt(index) == id )
      {
        selected = index;
        break;
      }
    }

  }

  /**
   * Marks only the last row with the id as disabled; handleKey then skips it, and drawRow uses
   * images 29 to 31 for it.
   */
  public final void disableItem(int id, boolean flag)
  {
    int index = itemIds.size();
    while ( index-- > 0 )
    {
      if ( (Integer) itemIds.elementAt(index) == id )
      {
        ((int[]) itemStates.elementAt(index))[0] = -1;
        return;
      }
    }

  }

  /**
   * Replaces the text of the last row with the id; an unknown id changes nothing.
   */
  public final void setItemText(int id, String text)
  {
    for ( int i = itemIds.size(); i-- > 0; )
    {
      if ( (Integer) itemIds.elementAt(i) == id )
      {
        items.setElementAt(text, i);
        return;
      }
    }

  }

  private void drawRow(Graphics graphics, int y, boolean selectedItem, int[] itemState)
  {
    // Images 11 to 13 draw the selected row and 14 to 16 the others; a disabled state replaces
    // either set.
    int id = selectedItem ? 11 : 14;
    Image leftCap, middle, rightCap;
    leftCap = ResourceCache.getImage(id);
    id = selectedItem ? 12 : 15;
    middle = ResourceCache.getImage(id);
    id = selectedItem ? 13 : 16;
    rightCap = ResourceCache.getImage(id);
    if ( itemState[0] == -1 )
    {
      leftCap = ResourceCache.getImage(29);
      middle = ResourceCache.getImage(30);
      rightCap = ResourceCache.getImage(31);
    }
    graphics.drawImage(leftCap, 100, y, Graphics.TOP | Graphics.LEFT);
    int middleX = 100 + leftCap.getWidth();
    // The row spans x 100 to 700: the left cap starts at 100 and the right cap ends at 700.
    int rightCapX = middleX + 600 - rightCap.getWidth() - leftCap.getWidth();
    // The clip keeps the last middle tile from spilling past where the right cap starts.
    graphics.setClip(middleX, 0, rightCapX - middleX, 480);
    for ( ; middleX < rightCapX; middleX += middle.getWidth() )
    {
      graphics.drawImage(middle, middleX, y, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setClip(0, 0, 800, 480);
    graphics.drawImage(rightCap, rightCapX, y, Graphics.TOP | Graphics.LEFT);
    if ( selectedItem )
    {
      // animated shimmer over the selected row, built from the shadow alpha masks
      int[] framePixels = Game.framePixels;
      int srcTopPos = 0;
      int srcBottomPos = 0;
      int srcMidPos = 0;
      int pos = 0;

      int midPixels = 600 - topShadowWidth - bottomShadowWidth;
      // Lowering the phase each draw moves the shimmer bands along the row from frame to frame.
      waveOffset -= 20;
      int waveStart = waveOffset;

      for ( int row = 0; row < rowHeight; row++ )
      {
        // Each screen row starts one step earlier than the row above, which tilts the bands
        // diagonally.
        int wave = waveStart--;
        int remaining = topShadowWidth;

        while ( remaining-- > 0 )
        {
          wave += 2;

          // wave rises by 2 per pixel. Alpha is wave & 0xfe only while bits 0x300 are clear, which
          // gives a 128 px ramp in every 512 px; elsewhere it is 0. For example, wave 0x40 gives
          // alpha 0x40, and 0x140 gives 0.
          int waveMask = (wave & 0x300) == 0 ? wave & 0xfe : 0;
          int srcShadowPixel = topShadow[srcTopPos++];

          srcShadowPixel &= 0xFF000000;
          srcShadowPixel &= (waveMask << 24);
          // Each pixel gets the fixed colour 0x550000 under the masked alpha.
          srcShadowPixel |= 0x550000;

          framePixels[pos++] = srcShadowPixel;
        }

        // Each row writes topShadowWidth + midPixels + bottomShadowWidth = 600 pixels, which
        // matches the 600 scan length used in drawRGB. So Game.framePixels must hold 600 * rowHeight
        // ints, and the top and bottom masks must have at least rowHeight rows, because they are read
        // in sequence.
        remaining = midPixels;
        while ( remaining-- > 0 )
        {
          wave += 2;
          int waveMask = (wave & 0x300) == 0 ? wave & 0xfe : 0;
          // The middle mask is sampled only at column 0 of each of its rows and stretched across
          // the gap. srcMidPos advances by one mask row per screen row.
          int srcShadowPixel = midShadow[srcMidPos];

          srcShadowPixel &= 0xFF000000;
          srcShadowPixel &= (waveMask << 24);
          srcShadowPixel |= 0x550000;

          framePixels[pos++] = srcShadowPixel;
        }

        srcMidPos += midShadowWidth;

        remaining = bottomShadowWidth;

        while ( remaining-- > 0 )
        {
          wave += 2;
          int waveMask = (wave & 0x300) == 0 ? wave & 0xfe : 0;
          int srcShadowPixel = bottomShadow[srcBottomPos++];

          srcShadowPixel &= 0xFF000000;
          srcShadowPixel &= (waveMask << 24);
          srcShadowPixel |= 0x550000;

          framePixels[pos++] = srcShadowPixel;
        }
      }

      // Draws the 600 x rowHeight buffer over the row at x 100, where the caps start.
      Game.drawRGB(graphics, framePixels, 0, 600, 100, y, 600, rowHeight);
    }
  }


  /**
   * Always uses the plain fill, even when a backdrop image is enabled.
   */
  public static void drawPlainBackground(Graphics graphics)
  {
    drawBackground(graphics, false);
  }



  /**
   * The bottom bar always covers y 434-480 (46 px); the layouts subtract this 46 from the height.
   * A false useBackdrop forces the plain fill even when a backdrop image is enabled.
   */
  public static void drawBackground(Graphics graphics, boolean useBackdrop)
  {
    graphics.setClip(0, 0, 800, 480);
    Image topBar = ResourceCache.getImage(7);
    graphics.drawImage(topBar, 0, 0, Graphics.TOP | Graphics.LEFT);
    Image bgImage = null;
    // The backdrop needs both the cache setting and the caller's request.
    if ( ResourceCache.isBackdropEnabled() && useBackdrop )
    {
      bgImage = ResourceCache.getImage(44);
    }
    if ( bgImage != null )
    {
      graphics.drawImage(bgImage, 0, topBar.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      graphics.setColor(14211296);
      // The plain fill covers from the top bar's bottom edge down to the bottom bar at 434.
      graphics.fillRect(0, topBar.getHeight(), 800, 434 - topBar.getHeight());
    }
    graphics.setColor(5570560);
    graphics.fillRect(0, 434, 800, 46);
    graphics.setColor(5049600);
    // Three 1 px lines form the top edge of the bottom bar.
    graphics.fillRect(0, 434, 800, 1);
    graphics.setColor(14335164);
    graphics.fillRect(0, 435, 800, 1);
    graphics.setColor(12459776);
    graphics.fillRect(0, 436, 800, 1);
  }

  /**
   * Intersects the panel with the current clip, sets the clip to that result and tiles the
   * 800-wide stripe from x 0 every 16 px. The clip is left narrowed, so callers reset it. For
   * example, a clip of x 93 to 707 with a panel at x 4, 792 wide, gives x 93, 614 wide.
   */
  public static void fillPanel(Graphics graphics, int x, int y, int width, int height, boolean light)
  {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    if ( clipX > x )
    {
      width -= clipX - x;
      x = clipX;
    }
    if ( clipY > y )
    {
      height -= clipY - y;
      y = clipY;
    }
    if ( clipX + graphics.getClipWidth() < x + width )
    {
      width -= x + width - (clipX + graphics.getClipWidth());
    }
    if ( clipY + graphics.getClipHeight() < y + height )
    {
      height -= y + height - (clipY + graphics.getClipHeight());
    }
    graphics.setClip(x, y, width, height);
    int bottom = y + height;
    Image stripe = light ? stripeLight : stripeDark;
    for ( ; y < bottom; y += 16 )
    {
      graphics.drawImage(stripe, 0, y, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Tiles the centre image from the left cap to the end, with the right cap aligned to the end,
   * then lays a shadow strip underneath. Returns the centre height, the same value getHeaderHeight
   * gives, so callers can plan their layout. The clip is left at x..x+width.
   */
  public static int drawHeader(Graphics graphics, int x, int y, int width)
  {
    Image left = ResourceCache.getImage(32);
    Image center = ResourceCache.getImage(33);
    Image right = ResourceCache.getImage(34);
    graphics.setClip(x, 0, width, 480);
    graphics.drawImage(left, x, y, Graphics.TOP | Graphics.LEFT);
    int centerX = x + left.getWidth();

    int end = width + x;
    for ( ; centerX < end; centerX += center.getWidth() )
    {
      graphics.drawImage(center, centerX, y, Graphics.TOP | Graphics.LEFT);
    }

    graphics.drawImage(right, end - right.getWidth(), y, Graphics.TOP | Graphics.LEFT);
    int shadowY = y + center.getHeight();
    Image shadow = ResourceCache.getImage(35);
    // Shadow tiles start at a multiple of their width, so the strips of different headers line up.
    for ( int shadowX = x - x % shadow.getWidth(); shadowX < end; shadowX += shadow.getWidth() )
    {
      graphics.drawImage(shadow, shadowX, shadowY, Graphics.TOP | Graphics.LEFT);
    }

    return center.getHeight();
  }

  public static void drawScrollingText(Graphics graphics, String text, int x, int y, int width)
  {
    drawScrollingText(graphics, text, x, y, width, Font.regular);
  }

  private static void drawScrollingText(Graphics graphics, String text, int x, int y, int width, Font font)
  {
    int textWidth;
    // Text that fits inside the 4 px padding on each side is centred and does not move.
    if ( (textWidth = font.stringWidth(text)) < width - 8 )
    {
      font.draw(text, x + width / 2 - textWidth / 2, y + 4 + 2, graphics);
      return;
    }
    graphics.setClip(x + 4, 0, width - 8, 480);
    // text too wide: pause, scroll left, pause, scroll back
    int overflow = textWidth - (width - 8);
    // Shift binds tighter than the operators around it, so this is (overflow + 40) * 2. For
    // example, overflow 60 gives period 200: hold at 0 for phases 0-39, slide to 59 over 40-99,
    // hold at 60 over 100-139, then return over 140-199.
    int period = overflow + 40 << 1;
    int phase;
    int offset;
    // scrollTicks counts milliseconds, so the text moves one pixel every 31 ms. resetAnimTimer
    // restarts the cycle at the left edge.
    if ( (phase = scrollTicks / 31 % period) < 40 )
    {
      offset = 0;
    }
    else if ( phase < overflow + 40 )
    {
      offset = phase - 40;
    }
    else if ( phase < overflow + 80 )
    {
      offset = overflow;
    }
    else
    {
      offset = overflow - (phase - 80 - overflow);
    }
    font.draw(text, x + 5 - offset, y + 4 + 2, graphics);
  }

  /**
   * Lets layouts reserve header space before any header is drawn.
   */
  public static int getHeaderHeight()
  {
    return ResourceCache.getImage(33).getHeight();
  }

  public static void drawDialog(Graphics graphics, String message, Image icon, int x, int y, int width, int height)
  {
    // The header spans the full width with message as its caption; the panel below then gets what
    // remains of height.
    int headerHeight = drawHeader(graphics, 0, y, 800);
    drawScrollingText(graphics, message, halfCapWidth, y, 800 - (halfCapWidth << 1));
    y += headerHeight;
    height -= headerHeight;
    graphics.setClip(0, 0, 800, 480);
    fillPanel(graphics, x, y, width, height, true);
    graphics.setColor(5570560);
    // Two offset rectangles give a 2 px border that starts one pixel up, under the header.
    graphics.drawRect(x, y - 1, width - 1, height);
    graphics.drawRect(x + 1, y - 1, width - 3, height - 1);
    graphics.setClip(0, 0, 800, 480);
  }

  /**
   * Called whenever an option value changes, so its text starts scrolling from the left edge.
   */
  public static void resetAnimTimer()
  {
    startTime = System.currentTimeMillis();
    scrollTicks = 0;
  }

  /**
   * Must be called each frame, or scrolling text stays still.
   */
  public static void updateAnimTimer()
  {
    scrollTicks = (int) (System.currentTimeMillis() - startTime);
  }

  /**
   * Gives the same y as drawMenuItems for row index when title is set: the title tab height plus 7
   * + 4, then a stride of rowHeight + 4.
   */
  public static int rowY(int index)
  {
    int listTop = titleTop + ResourceCache.getImage(9).getHeight() + 7 + 4;
    int rowStride = rowHeight + 4;
    return listTop + rowStride * index;
  }

  /**
   * drawEntryList moves down only on spacing entries, so an image or text row needs a following
   * addSpacing to push later entries down. The stored height is used only when searching for the
   * first visible entry.
   */
  public final void addImage(Image image)
  {
    entries.addElement(new Object[]
    {
      image, new int[]
      {
        0, image.getHeight()
      }
    });
  }

  public final void addTextRow(String text, int x, Font font)
  {
    entries.addElement(new Object[]
    {
      text, new int[]
      {
        x, font.height + 7
      }, font
    });
  }

  public final void addSpacing(int height)
  {
    entries.addElement(new Object[]
    {
      new Integer(height)
    });
    // Only spacers add to totalHeight, so the scroll range equals the sum of the spacings.
    totalHeight += height;
  }

  /**
   * -1 starts a new section; it takes no height of its own.
   */
  public final void addDivider()
  {
    entries.addElement(new Object[]
    {
      new Integer(-1)
    });
  }

  public final int drawTitle(Graphics graphics)
  {
    if ( title == null )
    {
      return 0;
    }
    Image titleLeft = ResourceCache.getImage(8);
    Image titleMiddle = ResourceCache.getImage(9);
    Image titleRight = ResourceCache.getImage(10);
    int titleHeight = titleMiddle.getHeight();
    // The tab is sized so the caption, drawn at a third of the left cap's width plus 7, fits
    // before the right cap.
    int titleAccentWidth = titleWidth + (titleLeft.getWidth() / 3) - (titleRight.getWidth() / 2);
    // The clip stops the middle tiles where the right cap begins, at titleAccentWidth + 4.
    graphics.setClip(0, titleTop, titleAccentWidth + 4, titleHeight);
    graphics.drawImage(titleLeft, 0, titleTop, Graphics.TOP | Graphics.LEFT);
    int middleX = 0 + titleLeft.getWidth();

    while ( middleX < titleAccentWidth  + 4)
    {
      graphics.drawImage(titleMiddle, middleX, titleTop, Graphics.TOP | Graphics.LEFT);
      middleX += titleMiddle.getWidth();
    }
    graphics.setClip(0, 0, 800, 480);
    graphics.drawImage(ResourceCache.getImage(10), titleAccentWidth  + 4, titleTop, Graphics.TOP | Graphics.LEFT);
    if ( title != null )
    {
      Font.regular.draw(title, titleLeft.getWidth() / 3 + 7, titleTop + (titleHeight - Font.regular.height) / 2, graphics);
    }
    // The 7 + 4 gap below the title is included here, and rowY relies on the same sum.
    return titleHeight + 7 + 4;
  }

  private void drawEntryList(Graphics graphics)
  {
    int top = titleTop;
    if ( title != null )
    {
      top += drawTitle(graphics);
    }
    int listY = top;
    // The list fills the space from below the title to the bottom bar, less margin above and
    // below.
    int listHeight = 480 - listY - 46 - (margin << 1);

    graphics.setColor(5570560);
    graphics.drawRect(93, listY, 620, listHeight);
    // Draws the double frame and the white scrollbar track at x 709 to 713.
    graphics.drawRect(92, listY - 1, 622, listHeight + 2);
    graphics.fillRect(707, listY, 2, listHeight);

    graphics.setColor(16777215);
    graphics.fillRect(709, listY + 1, 4, listHeight - 1);

    int visibleHeight = listHeight;
    int overflow = totalHeight < visibleHeight ? 0 : totalHeight - visibleHeight;
    if ( scrollOffset < 0 )
    {
      scrollOffset = 0;
    }
    if ( scrollOffset > overflow )
    {
      scrollOffset = overflow;
    }

    int scrollRegion = listHeight - 3;
    // The 32 px thumb travels scrollRegion - 32. For example, listHeight 300 gives a region of 297
    // and travel of 265; half of overflow places it at 132.
    int thumbOffset = overflow > 0 ? (scrollRegion - 32) * scrollOffset / overflow : 0;
    graphics.setColor(5570560);
    graphics.fillRect(710, listY + 2 + thumbOffset, 2, 32);

    int drawY = top - scrollOffset;
    int firstEntry = 0;
    int drawnSections = 0;

    int accumulatedHeight = 0;

    // find the section that contains the top of the viewport
    for ( int i = 0; i < entries.size(); i++ )
    {
      Object[] entry = (Object[]) entries.elementAt(i);

      if ( entry[0] instanceof Integer )
      {
        int spacing = (Integer) entry[0];

        if ( spacing < 0 )
        {
          // Passing a divider moves the start back to it, so a section whose top is above the view
          // still paints its background. drawnSections also counts skipped dividers, which keeps
          // the light/dark alternation fixed while scrolling.
          firstEntry = i;
          drawnSections++;
          drawY += accumulatedHeight;
          accumulatedHeight = 0;
        }
        else
        {
          if ( drawY + accumulatedHeight + spacing > top )
          {
            break;
          }
          accumulatedHeight += spacing;
        }

      }
      else
      {
        int[] rowBounds = (int[]) entry[1];
        if ( drawY + accumulatedHeight + rowBounds[1] > top )
        {
          break;
        }
      }
    }

    int entryY = drawY;
    // Drawing stops only after both this entry's y and the previous one have passed the bottom
    // plus 7 px.
    int viewportBottom = top + visibleHeight + 7;
    int previousY = drawY;

    graphics.setClip(93, listY, 614, listHeight);

    for ( int i = firstEntry; i < entries.size(); i++ )
    {
      Object[] entry = (Object[]) entries.elementAt(i);
      previousY = entryY;

      if ( entry[0] instanceof Integer )
      {
        int spacing = (Integer) entry[0];

        if ( spacing < 0 )
        {
          // A section's height is the sum of the spacers up to the next divider. dividerFollows
          // tells whether such a divider follows.
          int sectionHeight = 0;
          boolean dividerFollows = false;
          for ( int j = i + 1; j < entries.size(); j++ )
          {
            Object[] nextEntry = (Object[]) entries.elementAt(j);
            if ( (nextEntry[0] instanceof Integer) )
            {
              int nextHeight = (Integer) nextEntry[0];
              dividerFollows = nextHeight < 0;
              if ( dividerFollows )
              {
                break;
              }
              sectionHeight += nextHeight;
            }
          }

          graphics.setClip(93, listY, 614, listHeight);

          // Odd section counts get the light stripe and even counts the dark one.
          fillPanel(graphics, 93, entryY, 614, sectionHeight,
                      (drawnSections & 1) > 0);

          graphics.setClip(93, listY, 614, listHeight);
          Image divider = ResourceCache.getImage(35);
          for ( int x = 93; x < 707; x += divider.getWidth() )
          {
            graphics.drawImage(divider, x, entryY, Graphics.TOP | Graphics.LEFT);
          }

          // Three 1 px lines mark the bottom of a section that another section follows.
          if ( dividerFollows )
          {
            graphics.setColor(5898497);
            graphics.fillRect(93, entryY + sectionHeight - 3, 614, 1);
            graphics.setColor(8192257);
            graphics.fillRect(93, entryY + sectionHeight - 2, 614, 1);
            graphics.setColor(10224387);
            graphics.fillRect(93, entryY + sectionHeight - 1, 614, 1);
          }
          drawnSections++;
        }
        else
        {
          entryY += spacing;
        }
      }
      else if ( entry[0] instanceof Image )
      {
        // Content is placed from x 101, inside the frame at 93, plus the entry's own x.
        graphics.drawImage((Image) entry[0], 101 + ((int[]) entry[1])[0], entryY, Graphics.TOP | Graphics.LEFT);
      }
      else if ( entry[0] instanceof String )
      {
        String text = (String) entry[0];
        int textX = ((int[]) entry[1])[0];
        ((Font) entry[2]).draw(text, 101 + textX, entryY, graphics);
      }

      if ( entryY <= viewportBottom || previousY <= viewportBottom )
      {
        continue;
      }
      break;
    }

    graphics.setClip(0, 0, 800, 480);

    // Moves the continuous scroll 4 px per paint and goes idle at either end.
    switch ( scrollState )
    {
    case 1:
      if ( scrollOffset > 0 )
      {
        scrollOffset -= 4;
        if ( scrollOffset < 0 )
        {
          scrollOffset = 0;
        }
      }
      else
      {
        scrollState = 0;
      }
      break;

    case 2:
      if ( scrollOffset < overflow )
      {
        scrollOffset += 4;
        if ( scrollOffset > overflow )
        {
          scrollOffset = overflow;
        }
      }
      else
      {
        scrollState = 0;
      }
      break;

    }
  }

  private void drawTextPage(Graphics graphics)
  {
    int top = titleTop;
    int panelHeight = 16 + lines.size() * (Font.small.height + 7);
    // Centres the header and panel vertically between titleTop and the bottom bar.
    int startY = top + (480 - top - 46 - (panelHeight + getHeaderHeight())) / 2;
    int headerHeight = drawHeader(graphics, 4, startY, 800 - 8);

    // The title serves as the header caption here, not as a tab.
    drawScrollingText(graphics, title, 4, startY, 800 - 8);
    startY += headerHeight;
    fillPanel(graphics, 4, startY, 800 - 8, panelHeight, true);
    graphics.setColor(5570560);
    graphics.drawRect(4, startY - 1, 791, panelHeight);
    graphics.drawRect(5, startY - 1, 789, panelHeight - 1);
    graphics.setClip(0, 0, 800, 480);

    int lineY = startY + 8;
    for ( int i = 0; i < lines.size(); i++ )
    {
      String line = (String) lines.elementAt(i);
      // Lines are centered on x 400.
      Font.small.drawAnchored(line, 400, lineY, graphics, Graphics.TOP | Graphics.HCENTER);
      lineY += Font.small.height + 4;
    }
  }

  /**
   * index is the initial choice; drawOptions indexes choices with it directly, so it must be in
   * range.
   */
  public final void addOption(String label, String[] choices, int index)
  {
    options.addElement(choices);
    optionIndices.addElement(new int[]
    {
      index
    });
    optionLabels.addElement(label);
  }

  public final int getOptionValue(int option)
  {
    // Returns the current choice index for the option at that position.
    return ((int[]) optionIndices.elementAt(option))[0];
  }

  private void drawOptions(Graphics graphics)
  {
    int top = titleTop;
    if ( title != null )
    {
      top += drawTitle(graphics);
    }
    int boxHeight = Font.small.height + 28 + getHeaderHeight();
    // The start y is half the height left over after one boxHeight per option and 16 per gap,
    // which keeps the boxes off the bottom bar.
    int y = top + (480 - top - 46 - (boxHeight * options.size() + 16 * (options.size() - 1))) / 2;
    Image leftArrow = ResourceCache.getImage(45);
    Image rightArrow = ResourceCache.getImage(46);
    // The text area leaves room for both arrows, and scrolling text fits inside it.
    int textArea = 764 - leftArrow.getWidth() - rightArrow.getWidth();

    for ( int index = 0; index < options.size(); index++ )
    {
      String label = (String) optionLabels.elementAt(index);
      int headerHeight = drawHeader(graphics, 4, y, 792);
      drawScrollingText(graphics, label, 4, y, 792);
      int panelTop = y + headerHeight;
      int panelHeight = boxHeight - headerHeight;
      fillPanel(graphics, 4, panelTop, 792, panelHeight, true);
      graphics.setColor(5570560);
      graphics.drawRect(4, panelTop - 1, 791, panelHeight);
      graphics.drawRect(5, panelTop - 1, 789, panelHeight - 1);
      graphics.setClip(0, 0, 800, 480);
      String[] choices = (String[]) options.elementAt(index);
      int[] cycleState = (int[]) optionIndices.elementAt(index);
      String text = choices[cycleState[0]];
      int textWidth = Font.small.stringWidth(text);
      // The width is clamped so that long values still keep the arrows inside the screen.
      if ( textWidth > textArea )
      {
        textWidth = textArea;
      }
      drawScrollingText(graphics, text, (800 - textArea) / 2, panelTop + 7 - 2, textArea, Font.small);
      if ( touchZonesPending )
      {
        // The left half gets code index*2 and the right half index*2+1; handleKey decodes these
        // back into option and direction.
        Game.addTouchZone(0, panelTop + 7 - 2, 400, panelHeight, index << 1);
        Game.addTouchZone(400, panelTop, 400, panelHeight, (index << 1) + 1);
      }
      if ( currentOption == index )
      {
        graphics.setClip(0, 0, 800, 480);
        // The arrows sit 7 px outside the centred text and are centred on the small-font line.
        graphics.drawImage(leftArrow, (800 - textWidth) / 2 - 7 - leftArrow.getWidth(), panelTop + 7 + 4 - 1 + (Font.small.height - leftArrow.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(rightArrow, (textWidth + 800) / 2 + 7 - 1, panelTop + 7 + 4 - 1 + (Font.small.height - leftArrow.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      }
      // The next box starts 8 px below this panel.
      y = panelTop + (boxHeight - headerHeight + 8);
    }
  }

  private void drawMenuItems(Graphics graphics)
  {
    int top = titleTop;
    if ( title != null )
    {
      top += drawTitle(graphics);
    }

    // The first wrapped line becomes the dialog caption, and the rest are centred beneath it in
    // the small font.
    if ( lines != null )
    {
      int dialogHeight = (lines.size() - 1) * Font.regular.height + 8 + 8;
      drawDialog(graphics, (String)lines.elementAt(0), null, 16, top, 800 - 16*2, dialogHeight+ResourceCache.getImage(33).getHeight());

      graphics.setClip(0, 0, 800, 480);
      top += ResourceCache.getImage(33).getHeight() + 8;

      for ( int line = 1; line < lines.size(); line++ )
      {
        Font.small.draw((String) lines.elementAt(line), 800 - Font.small.stringWidth((String) lines.elementAt(line)) >> 1, top, graphics);
        top += 8 + Font.small.height;
      }
      top += 8;
    }

    // All items are drawn, with no windowing, at a stride of rowHeight + 4, the same stride rowY
    // uses.
    for ( int i = 0; i < items.size(); i++ )
    {
      int[] state = (int[]) itemStates.elementAt(i);
      drawRow(graphics, top, i == selected, state);
      if ( touchZonesPending )
      {
        // Each row registers its item id as its touch code.
        Game.addTouchZone(0, top, 800, rowHeight, (Integer) itemIds.elementAt(i));
      }
      String text = (String) items.elementAt(i);
      Font font = i == selected ? Font.bold : Font.regular;
      font.draw(text, 400 - font.stringWidth(text) / 2, top + (rowHeight - Font.regular.height) / 2 + 1, graphics);
      top += rowHeight + 4;
    }

  }

  public final void paint(Graphics graphics)
  {
    drawBackground(graphics, true);
    switch ( mode )
    {
    case 4:
      drawTextPage(graphics);
      break;

    case 6:
      drawMenuItems(graphics);
      break;

    case 5:
      drawOptions(graphics);
      break;

    case 2:
      drawEntryList(graphics);
      break;

    case 1:
    {
      int top = titleTop;
      if ( title != null )
      {
        top += drawTitle(graphics);
      }
      int panelTop = top;
      // Text is inset 14 px below the panel top; viewportHeight takes off 21 px of padding.
      top += 14;
      int listHeight = 480 - panelTop - 46 - (margin << 1);
      int viewportHeight = listHeight - 21;
      int totalTextHeight = lines.size() * (Font.small.height + 2);
      int overflow = totalTextHeight < viewportHeight ? 0 : totalTextHeight - viewportHeight;
      fillPanel(graphics, 93, panelTop, 614, listHeight, true);
      graphics.setClip(0, 0, 800, 480);
      graphics.setColor(5570560);
      graphics.drawRect(93, panelTop, 614, listHeight);
      graphics.drawRect(92, panelTop - 1, 616, listHeight + 2);
      if ( scrollOffset < 0 )
      {
        scrollOffset = 0;
      }
      if ( scrollOffset > overflow )
      {
        scrollOffset = overflow;
      }
      // The scrollbar is drawn only when the text is taller than the viewport.
      if ( overflow > 0 )
      {
        graphics.setColor(5570560);
        graphics.drawRect(707, panelTop, 6, listHeight);
        graphics.drawRect(707, panelTop - 1, 7, listHeight + 2);
        graphics.setColor(16777215);
        graphics.fillRect(709, panelTop + 1, 4, listHeight - 1);
        int scrollRegion = listHeight - 3;
        int thumbOffset = overflow > 0 ? (scrollRegion - 32) * scrollOffset / overflow : 0;
        graphics.setColor(5570560);
        graphics.fillRect(710, panelTop + 2 + thumbOffset, 2, 32);
      }
      int visibleLines = viewportHeight / (Font.small.height + 2) + 2;
      int firstLine = scrollOffset / (Font.small.height + 2);
      int lineShift = scrollOffset % (Font.small.height + 2);
      graphics.setClip(93 + 8, top - 7, 604, viewportHeight + 7 - 1);
      for ( int j = 0; j < visibleLines; j++ )
      {
        if ( j + firstLine < lines.size() )
        {
          String line = (String) lines.elementAt(j + firstLine);
          Font.small.draw(line, 93 + 8, top - lineShift + j * (Font.small.height + 2), graphics);
          continue;
        }
        break;
      }

      graphics.setClip(0, 0, 800, 480);
      switch ( scrollState )
      {
      case 1:
      {
        if ( scrollOffset > 0 )
        {
          scrollOffset -= 4;
          if ( scrollOffset < 0 )
          {
            scrollOffset = 0;
          }
        }
        else
        {
          scrollState = 0;
        }
        break;
      }

      case 2:
      {
        if ( scrollOffset < overflow )
        {
          scrollOffset += 4;
          if ( scrollOffset > overflow )
          {
            scrollOffset = overflow;
          }
        }
        else
        {
          scrollState = 0;
        }
        break;
      }

      }
      break;
    }

    case 0:
    case 3:
    {
      int top = titleTop;
      if ( title != null )
      {
        top += drawTitle(graphics);
      }

      int available = 480 - top - 46;
      // Rows take rowHeight + 8 each, within the available height less 16. When not all rows fit,
      // one fewer is shown to leave room for the arrows. For example, available 300 and rowHeight
      // 40 give 5, so 7 items show 4.
      int maxVisible = (available - 16) / (rowHeight + 8);
      int visibleCount = maxVisible < items.size() ? maxVisible - 1 : items.size();
      if ( visibleCount != 0 )
      {
        if ( mode == 3 )
        {
          // Mode 3 centres the visible rows in the spare height.
          int spare = available - 16 - visibleCount * (rowHeight + 8);
          top += spare / 2;
        }

        // Slides the window down until the selection is inside it. Each shift clears and
        // re-registers touch zones, because the rows move.
        while ( visibleCount + firstVisible < selected + 1 )
        {
          firstVisible++;
          Game.clearTouchZones();
          touchZonesPending = true;
        }
        // Moving up slides the window by one row only, which is enough for one-step moves.
        if ( firstVisible > selected )
        {
          firstVisible--;
          Game.clearTouchZones();
          touchZonesPending = true;
        }
        // Advances the arrow nudge each paint until it returns to 0.
        if ( pendingScroll > 0 )
        {
          pendingScroll = (pendingScroll + 1) % 5;
        }
        if ( pendingScroll < 0 )
        {
          pendingScroll = (pendingScroll - 1) % -5;
        }
        if ( visibleCount < items.size() )
        {
          // Image 40 is drawn unrotated on the left and rotated 180 degrees on the right.
          // pendingScroll shifts the matching arrow by up to 4 px.
          Sprite arrow = new Sprite(ResourceCache.getImage(40));
          int arrowWidth = arrow.getWidth();
          arrow.getWidth();
          // Only one arrow is shown on the first or last item, and both otherwise.
          if ( selected == 0 )
          {
            arrow.setTransform(Sprite.TRANS_NONE);
            int arrowY = 480 - 46 - 16 - rowHeight / 2;
            arrow.setPosition(400 - arrowWidth - arrowWidth / 2, arrowY + (pendingScroll < 0 ? -pendingScroll : 0));
            arrow.paint(graphics);
          }
          else if ( selected == 0 || selected == items.size() - 1 )
          {
            if ( selected == items.size() - 1 )
            {
              arrow.setTransform(Sprite.TRANS_ROT180);
              int arrowY = 480 - 46 - 16 - rowHeight / 2;
              arrow.setPosition(400 + arrowWidth / 2, arrowY + (pendingScroll > 0 ? -pendingScroll : 0));
              arrow.paint(graphics);
            }
          }
          else
          {
            arrow.setTransform(Sprite.TRANS_NONE);
            int arrowY = 480 - 46 - 16 - rowHeight / 2;
            arrow.setPosition(400 - arrowWidth - arrowWidth / 2, arrowY + (pendingScroll < 0 ? -pendingScroll : 0));
            arrow.paint(graphics);
            arrow.setTransform(Sprite.TRANS_ROT180);
            arrow.setPosition(400 + arrowWidth / 2, arrowY + (pendingScroll > 0 ? -pendingScroll : 0));
            arrow.paint(graphics);
          }
          if ( touchZonesPending )
          {
            // Touch bands to the left and right of x 400 send codes 131 and 130.
            int bandTop = 418 - rowHeight / 2;
            Game.addTouchBand(0, bandTop, 400, 426, 131);
            Game.addTouchBand(400, bandTop, 800, 426, 130);
          }
        }
        // Only the window from firstVisible is drawn, with rowHeight + 8 per row.
        for ( int idx = firstVisible; idx < visibleCount + firstVisible; idx++ )
        {
          int[] state = (int[]) itemStates.elementAt(idx);
          drawRow(graphics, top, idx == selected, state);
          if ( touchZonesPending )
          {
            Game.addTouchZone(0, top, 800, rowHeight, (Integer) itemIds.elementAt(idx));
          }
          String text = (String) items.elementAt(idx);
          Font font;
          // Headings use the highlight font unless selected.
          if ( state[1] == 1 )
          {
            font = idx == selected ? Font.bold : Font.highlight;
          }
          else
          {
            font = idx == selected ? Font.bold : Font.regular;
          }
          font.draw(text, 400 - font.stringWidth(text) / 2, top + (rowHeight - Font.regular.height - 4) / 2 + 1, graphics);
          top += rowHeight + 8;
        }
      }
      break;
    }

    }
    Game.drawSoftLabels(graphics, softKeyLeft, softKeyRight);
    // Touch zones are registered only during the one paint after a request or a window shift.
    touchZonesPending = false;
  }

  public static void drawProgressBar(Graphics graphics, int x, int y, int value, int max, boolean showStatus)
  {
    // Images 22..27 are the loading group Game loads (327702): frame 22-24, fill 25-27.
    Image left = ResourceCache.getImage(22);
    Image center = ResourceCache.getImage(23);
    Image right = ResourceCache.getImage(24);
    graphics.drawImage(left, 100, y, Graphics.TOP | Graphics.LEFT);
    int segmentX = 100 + left.getWidth();
    // The frame matches drawRow: 600 px starting at x 100.
    int segmentEnd = segmentX + 600 - left.getWidth() - right.getWidth();
    graphics.setClip(segmentX, y, segmentEnd - segmentX, center.getHeight());
    for ( ; segmentX < segmentEnd; segmentX += center.getWidth() )
    {
      graphics.drawImage(center, segmentX, y, Graphics.TOP | Graphics.LEFT);
    }
    graphics.setClip(0, 0, 800, 480);
    graphics.drawImage(right, segmentEnd, y, Graphics.TOP | Graphics.LEFT);
    y++;
    // The fill spans up to 596 px from x 102. For example, value 50 of 200 gives 149. A max of 0
    // throws ArithmeticException.
    int fillWidth = value * 596 / max;
    graphics.setClip(102, 0, fillWidth, 480);
    Image leftFill = ResourceCache.getImage(25);
    Image middleFill = ResourceCache.getImage(26);
    Image rightFill = ResourceCache.getImage(27);
    graphics.drawImage(leftFill, 102, y, Graphics.TOP | Graphics.LEFT);
    segmentX = 102 + leftFill.getWidth();
    segmentEnd = segmentX + 596 - leftFill.getWidth() - rightFill.getWidth();
    // The middle tiles stop at the fill's end; the clip hides the rest.
    if ( segmentEnd > fillWidth + 102 )
    {
      segmentEnd = fillWidth + 102;
    }
    graphics.setClip(segmentX, y, segmentEnd - segmentX, middleFill.getHeight());
    for ( ; segmentX < segmentEnd; segmentX += middleFill.getWidth() )
    {
      graphics.drawImage(middleFill, segmentX, y, Graphics.TOP | Graphics.LEFT);
    }

    graphics.setClip(102, 0, fillWidth, 480);
    graphics.drawImage(rightFill, segmentEnd, y, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, 800, 480);
    if ( Font.regular != null && showStatus )
    {
      // Status text is drawn in bold above the bar.
      y -= 8 + Font.regular.height - 1;
      Font.bold.draw(Game.statusText, 81, y, graphics);
    }
  }

  /**
   * Fills the shared array with the larger particle count, starting well above the screen with
   * fast downward steps.
   */
  public static void initStars()
  {
    stars = new int[largeStarCount][6];
    int i = stars.length;
    while ( i-- > 0 )
    {
      int[] star = stars[i];
      star[0] = Random.next() % 1600;
      star[1] = Random.next() % 3 - 1;
      star[2] = -480 - (Random.next() % 480 << 1);
      star[3] = Random.next() % 16 + 32;
      star[4] = Random.next() % 1024 / 2 + 64;
      star[5] = Random.blend(16711680, Random.next() % 1400, 0, 0);
    }
  }

  /**
   * Uses the smaller count, starting near or above the top of the screen with slow steps of 2 to 4
   * px.
   */
  public static void initSnow()
  {
    stars = new int[smallStarCount][6];
    int i = stars.length;
    while ( i-- > 0 )
    {
      int[] star = stars[i];
      star[0] = Random.next() % 810 - 5;
      star[1] = Random.next() % 3 - 1;
      star[2] = -Random.next() % 480;
      star[3] = Random.next() % 3 + 2;
      star[5] = Random.blend(16711680, Random.next() % 1400, 0, 0);
    }
  }

  public static void clearParticles()
  {
    // drawCelebration returns at once while the array is null.
    stars = null;
  }

  public static void drawCelebration(Graphics graphics)
  {
    if ( stars == null )
    {
      return;
    }
    graphics.setClip(0, 0, 800, 480);
    int i = stars.length;
    while ( i-- > 0 )
    {
      int[] star = stars[i];
      // Moves each particle by its steps; one that leaves the sides or falls past the bottom
      // respawns at y -5 with new random values.
      star[0] += star[1];
      star[2] += star[3];
      if ( star[0] < -5 || star[0] > 805 || star[2] > 480 )
      {
        star[0] = Random.next() % 810 - 5;
        star[1] = Random.next() % 3 - 1;
        star[2] = -5;
        star[3] = Random.next() % 3 + 2;
        star[5] = Random.blend(16728128, Random.next() % 1400, 0, 0);
      }
      graphics.setColor(star[5]);
      int x = star[0];
      int y = star[2];
      // triangle corner offsets oscillate with the fall position to make the flake spin
      int spinA = star[2] / 2 % 15;
      if ( spinA > 7 )
      {
        spinA = 14 - spinA;
      }
      int spinB = (star[2] / 2 + 4) % 15;
      if ( spinB > 7 )
      {
        spinB = 14 - spinB;
      }
      int spinC = (star[2] / 4 + 8) % 15;
      if ( spinC > 7 )
      {
        spinC = 14 - spinC;
      }
      int spinD = (star[2] / 4 + 12) % 15;
      if ( spinD > 7 )
      {
        spinD = 14 - spinD;
      }
      // Two triangles that share a corner pair form a four-sided flake.
      graphics.fillTriangle(x - spinA, y - spinB, x - spinC, y + spinD, x + spinB, y + spinA);
      graphics.fillTriangle(x - spinA, y - spinB, x + spinC, y - spinD, x + spinB, y + spinA);
    }

  }

}
