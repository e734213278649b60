package unnamed;

/**
 * Typed-slot container for the cursor state of a menu page. Slot 0 holds an
 * int[10] of counters: [0]=kind, [1]=style (low 9 bits) plus layout flags,
 * [2]=current page index, [3] and [4]=values stored with the first and
 * second labels, [5]=time limit, [6]=timer period, [7]=current line index.
 * Slot 1 holds the page texts, slot 2 their entry ids, slot 3 their target
 * states, slots 4 and 5 the two labels, slot 6 the header and slot 7 an
 * application-managed object.
 */
public final class CursorState extends SlotArray
{
  /**
     * Allocates a cursor state with eight slots and a counter array of size 10.
     */
  public CursorState()
  {
    super(8);
    this.setItem(0, new int[10]);
  }

  /**
     * Allocates page and cursor storage for the given number of lines.
     */
  public final void allocateLines(int count)
  {
    // Targets start at -1 for every line, while entry ids start at 0.
    this.setItem(1, new char[count][0][0]);
    this.setItem(2, new int[count]);
    int[] arr = new int[count];
    for (int i = 0; i < count; ++i)
      arr[i] = -1;
    this.setItem(3, arr);
  }

  /**
     * Returns the integer counter array (game-specific indexing).
     */
  public final int[] getCounters()
  {
    return (int[])this.getItem(0);
  }

  /**
     * Sets an entry of the target states array.
     */
  public final void setTarget(int index, int value)
  {
    ((int[])this.getItem(3))[index] = value;
  }

  /**
     * Returns the target states array.
     */
  public final int[] getTargets()
  {
    return (int[])this.getItem(3);
  }

  /**
     * Sets the page content and entry id for a given index.
     */
  public final void setPageLines(int index, char[][] newPages, int entryId)
  {
    char[][][] p = (char[][][])this.getItem(1);
    p[index] = newPages;
    int[] entryIds = (int[])this.getItem(2);
    entryIds[index] = entryId;
  }

  /**
     * Sets the cursor title (header row).
     */
  public final void setHeader(char[][] header)
  {
    this.setItem(6, header);
  }

  /**
     * Returns the cursor title.
     */
  public final char[][] getHeader()
  {
    return (char[][])this.getItem(6);
  }

  /**
     * Sets the first menu item label and the value stored with it.
     */
  public final void setFirstLabel(char[] label, int target)
  {
    this.getCounters()[3] = target;
    this.setItem(4, label);
  }

  /**
     * Returns the first menu item label.
     */
  public final char[] getFirstLabel()
  {
    return (char[])this.getItem(4);
  }

  /**
     * Sets the second menu item label and the value stored with it.
     */
  public final void setSecondLabel(char[] label, int target)
  {
    this.getCounters()[4] = target;
    this.setItem(5, label);
  }

  /**
     * Returns the second menu item label.
     */
  public final char[] getSecondLabel()
  {
    return (char[])this.getItem(5);
  }

  /**
     * Returns the value stored with the given label (first or second).
     * Returns -3 if it is neither.
     */
  public final int indexOfLabel(char[] s)
  {
    int[] counters = this.getCounters();
    Object firstLabel = this.getItem(4);
    Object secondLabel = this.getItem(5);
    // Labels are matched by reference, not by content, so an equal but separate array returns -3.
    if (firstLabel == s) return counters[3];
    if (secondLabel == s) return counters[4];
    return -3;
  }

  /**
     * Sets the time limit counter.
     */
  public final void setTimeLimit(int v)
  {
    this.getCounters()[5] = v;
  }

  /**
     * Returns the time limit counter.
     */
  public final int getTimeLimit()
  {
    return this.getCounters()[5];
  }

  /**
     * Sets the timer period counter.
     */
  public final void setTimerPeriod(int v)
  {
    this.getCounters()[6] = v;
  }

  /**
     * Returns the timer period counter.
     */
  public final int getTimerPeriod()
  {
    return this.getCounters()[6];
  }

  /**
     * Sets the style word: the low 9 bits are the menu style, the higher
     * bits are layout flags.
     */
  public final void setStyle(int style)
  {
    this.getCounters()[1] = style;
  }

  /**
     * Returns the masked menu style (low 9 bits).
     */
  public final int getStyle()
  {
    return this.getCounters()[1] & 511;
  }

  /**
     * Returns the raw style value including the layout-flag high bits.
     */
  public final int getRawStyle()
  {
    return this.getCounters()[1];
  }

  /**
     * Returns the cursor kind.
     */
  public final int getKind()
  {
    return this.getCounters()[0];
  }

  /**
     * Returns the current page index.
     */
  public final int getCurrentIndex()
  {
    return this.getCounters()[2];
  }

  /**
     * Sets the current page index.
     */
  public final void setCurrentIndex(int index)
  {
    int[] c = this.getCounters();
    c[2] = index;
    // This compares the raw style word, including its flags, with 2. When it is 2, the line index
    // is left unchanged.
    if (c[1] != 2)
      c[7] = this.countLinesBefore(c[2]);
  }

  /**
     * Convenience: the entry id of the current page.
     */
  public final int getCurrentEntryId()
  {
    int[] entryIds = (int[])this.getItem(2);
    return entryIds[this.getCurrentIndex()];
  }

  /**
     * Returns the pages array.
     */
  public final char[][][] getPages()
  {
    return (char[][][])this.getItem(1);
  }

  /**
     * Sets an opaque extra reference (application-managed per usage).
     */
  public final void setExtra(Object ref)
  {
    this.setItem(7, ref);
  }

  /**
     * Returns the current line index counter.
     */
  public final int getCurrentLine()
  {
    return this.getCounters()[7];
  }

  /**
     * Total line count across all pages.
     */
  public final int getTotalLines()
  {
    return this.countLinesBefore(this.getPages().length);
  }

  private int countLinesBefore(int index)
  {
    char[][][] pages = this.getPages();
    int sum = 0;
    for (int iix = 0; iix < index; ++iix)
      sum += pages[iix].length;
    return sum;
  }

  /**
     * Advances to the next page, wrapping around; in style 2 moves the line
     * index forward instead.
     */
  public final void nextPage()
  {
    char[][][] pages = this.getPages();
    int[] c = this.getCounters();
    int i = c[2];
    if (c[1] != 2)
    {
      c[2] = (i + 1 >= pages.length) ? 0 : i + 1;
      c[7] = this.countLinesBefore(c[2]);
    }
    else
    {
      int total = this.getTotalLines();
      // In style 2 the line index moves one line forward, capped at the last line.
      c[7] = Math.min(total - 1, c[7] + 1);
    }
  }

  /**
     * Moves to the previous page, wrapping around; in style 2 moves the line
     * index back instead.
     */
  public final void previousPage()
  {
    char[][][] pages = this.getPages();
    int[] c = this.getCounters();
    if (c[1] != 2)
    {
      // Subtracting 0 here is intentional: the outer "- 1" does the decrement, and the wrap to
      // pages.length - 1 happens at index 0.
      c[2] = ((c[2] - 1 >= 0) ? c[2] - 0 : pages.length) - 1;
      c[7] = this.countLinesBefore(c[2]);
    }
    else
    {
      // Like nextPage, the line index moves one line back, and it is clamped at 0.
      c[7] = Math.max(0, c[7] - 1);
    }
  }

  /**
     * Resets the page index and the line index to zero.
     */
  public final void reset()
  {
    int[] c = this.getCounters();
    c[2] = 0;
    c[7] = 0;
  }
}
