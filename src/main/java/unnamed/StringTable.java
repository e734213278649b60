/*
 * Loads one page of strings from a resource that holds a page count, a string count per page and
 * then every string in order, and maps page-qualified ids onto that page's array. loadStrings must
 * run before getString, since it fills the page offsets that getString subtracts. wrapText fills
 * "$n" placeholders, then calls itself with no replacements to split the text into lines that fit
 * a width under a BitmapFont.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public abstract class StringTable extends Component {
  /**
   * Cumulative string counts: entry p is the global index of page p's first string, and the last
   * entry is the total.
   */
  private int[] pageOffsets;

  public final char[] getString(int id, char[][] arr) {
    char[] result = null;
    if (id >= 0) {
      // The top 16 bits of id pick the page and the low 16 bits hold a global string index, so
      // subtracting the page start gives the slot in arr; any other page's index falls outside arr
      // and yields null.
      int index = (id & 0xFFFF) - this.pageOffsets[id >>> 16];
      if (index >= 0 && index < arr.length) {
        result = arr[index];
      }
    }
    return result;
  }

  public final int getPageCount() {
    return pageOffsets == null ? 0 : this.pageOffsets.length - 1;
  }

  public final char[][] loadStrings(String resourcePath, int pageIndex) {
    char[][] result = (char[][]) null;
    try {
      DataInputStream dataIn = ResourceLoader.openResource(resourcePath);
      try {
        // With per-page counts 3 and 5, the offsets become {0, 3, 8}, and page 1 covers strings 3
        // to 7.
        int totalPages = dataIn.readUnsignedByte();
        this.pageOffsets = new int[totalPages + 1];
        int cumulative = 0;
        for (int i = 0; i < totalPages; i++) {
          cumulative += dataIn.readShort();
          this.pageOffsets[i + 1] = cumulative;
        }
        int pageStart = this.pageOffsets[pageIndex];
        int pageEnd = this.pageOffsets[pageIndex + 1];
        result = new char[pageEnd - pageStart][];
        int resultIdx = 0;
        // Strings are stored back to back, so all strings before the page must be read and dropped
        // to reach it; reading stops at the page end.
        for (int i = 0; i < pageEnd; i++) {
          String str = dataIn.readUTF();
          if (str == null)
            break;
          if (i >= pageStart) {
            result[resultIdx++] = str.toCharArray();
          }
        }
      } finally {
        dataIn.close();
      }
    } catch (Exception e) {
    }
    // Null if the resource cannot be opened or the header fails; a failure after allocation leaves
    // the remaining slots null.
    return result;
  }

  public static char[][] wrapText(BitmapFont font, char[] text, int maxWidth, char[][] replacements) {
    if (replacements != null && replacements.length > 0) {
      int textLen = text.length;
      boolean isReplacementMode = false;
      StringBuffer replaced = new StringBuffer();
      int pos = 0;

      // "$n" is replaced by replacements[n]
      for (int i = 0; i < textLen; i++) {
        char ch = text[i];
        if (ch == '$') {
          isReplacementMode = true;
        } else {
          // A '$' not followed by a digit below replacements.length is copied through as plain
          // text.
          if (!isReplacementMode || ch < '0' || ch > '9' || ch - '0' >= replacements.length) {
            isReplacementMode = false;
            continue;
          }
          isReplacementMode = false;
          int idx = ch - '0';
          // For "a$1b" with replacements {"x", "yz"}: at i = 2, len = 1 copies "a", then "yz" is
          // added and pos moves to 3, and the tail adds "b", giving "ayzb".
          int len = i - 1 - pos;
          if (text.length != 0) {
            replaced.append(text, pos, len);
          }
          char[] rep = replacements[idx];
          if (rep.length != 0) {
            replaced.append(rep, 0, rep.length);
          }
          pos = i + 1;
        }
      }

      int remaining = textLen - pos;
      if (text.length != 0) {
        replaced.append(text, pos, remaining);
      }
      char[] result = new char[replaced.length()];
      if (replaced.length() != 0) {
        replaced.getChars(0, replaced.length(), result, 0);
      }
      return wrapText(font, result, maxWidth, null);
    } else {
      int len = text.length;
      Vector lines = new Vector(10);
      // Empty text still yields one empty line.
      if (text.length == 0) {
        lines.addElement(text);
      } else {
        StringBuffer line = new StringBuffer();
        int lineStartPos = 0;
        int wordStartPos = 0;
        int wordStartInBuf = 0;

        for (int j = 0; j < len; j++) {
          char ch = text[j];
          boolean addLine = false;
          // break hints and line feeds are not copied to the output
          if (ch != '\n'
              && ch != '\u0082'
              && ch != '\u200b'
              && ch != '\u00ad') {
            line.append(ch);
          }

          // A word ends at a space, a line feed or the last character, and only then is the buffer
          // measured; the trailing space is left out of the measured width.
          if (ch == ' ' || j == len - 1 || ch == '\n') {
            int wordLen = line.length();
            if (ch == ' ') {
              wordLen--;
            }

            char[] word = new char[wordLen];
            if (wordLen != 0) {
              line.getChars(0, wordLen, word, 0);
            }

            int wordWidth = font.measure(word, 0, wordLen);
            if (wordWidth > maxWidth) {
              // wordStartPos 0 means the line has no earlier word break, so the overlong run must
              // be split inside itself.
              if (wordStartPos == 0) {
                // single overlong word: try to break it at a break hint
                boolean broke = false;
                int removed = 0;
                // Scans back from j for a break hint; removed counts the characters after it,
                // which are cut from the buffer so they start the next line.
                for (int wi = 0; wi < j - lineStartPos - wordStartPos; wi++) {
                  if (text[j - wi] != '\u0082'
                      && text[j - wi] != '\u200b'
                      && text[j - wi] != '\u00ad') {
                    removed++;
                    continue;
                  }
                  // A soft hyphen breaks only if the kept part plus a '-' still fits.
                  if (text[j - wi] == '\u00ad') {
                    char[] hyphen = new char[] { '-' };
                    int hyphenWidth = font.measure(hyphen, 0, hyphen.length);
                    if (font.measure(word, 0, line.length() - removed) <= maxWidth - hyphenWidth) {
                      line.delete(line.length() - removed, line.length());
                      line.append('-');
                      j -= wi;
                      broke = true;
                      break;
                    }
                  } else if (font.measure(word, 0, line.length() - removed) <= maxWidth) {
                    line.delete(line.length() - removed, line.length());
                    j -= wi;
                    broke = true;
                    break;
                  }
                }

                if (!broke) {
                  // Without a usable hint, the buffer is cut where a measured prefix first exceeds
                  // maxWidth, and j is rewound so the cut characters are read again.
                  for (int ci = wordStartPos; ci < line.length() - wordStartInBuf - 1; ci++) {
                    int chunkWidth = font.measure(word, 0, ci);
                    if (chunkWidth > maxWidth) {
                      line.delete(ci - 1, j - lineStartPos + 1);
                      j = lineStartPos + (ci - 1) - 1;
                    }
                  }
                }
              } else {
                // Otherwise the last word is dropped back to the previous space and j returns to
                // that space, so the word is rescanned onto the next line.
                line.delete(wordStartInBuf, line.length());
                j = wordStartPos;
              }
              addLine = true;
            } else if (j == len - 1 || ch == '\n') {
              addLine = true;
            } else {
              // The line still fits: remember the space's position in the text and in the buffer
              // as the fallback break point.
              wordStartPos = j;
              wordStartInBuf = line.length() - 1;
            }
          }

          if (addLine) {
            char[] lineData = new char[line.length()];
            if (line.length() != 0) {
              line.getChars(0, lineData.length, lineData, 0);
            }

            line.delete(0, line.length());
            lines.addElement(lineData);
            wordStartInBuf = 0;
            wordStartPos = 0;
            // The next line starts after j, which may have been rewound above.
            lineStartPos = j + 1;
          }
        }
      }

      char[][] result = new char[lines.size()][];
      for (int i = 0; i < lines.size(); i++) {
        result[i] = (char[]) lines.elementAt(i);
      }
      return result;
    }
  }
}
