/*
 * Renders and measures text with a bitmap font whose glyphs live in a shared sprite sheet. load
 * reads the font header and a table of per-character entries, then builds charSet, the ordered
 * list of supported characters; a character's position in charSet is its index into that table.
 * mapChar turns a character into such an index, or into a packed base-plus-accent pair.
 * measureText, measureChars and wrapText use only glyph widths, while drawText fills a shared
 * vertex array with one quad per glyph (two for accented ones) and hands it to a TextBatch. load
 * must run before any other method.
 */
package mojo;

public final class BitmapFont extends Font {

  private String chars;
  private int ascent;
  private int baseline;
  private int descent;
  private int spacing;
  /**
   * Index in charSet where the lowercase accented block starts; it is set only when the font has
   * accents.
   */
  private int altStart;

  /**
   * Two shorts per charSet position: a vertical offset added to the baseline, then an index into
   * glyphMetrics.
   */
  private short[] charMap;
  /**
   * Four shorts per glyph, read at offsets 0 to 3: x, y, width and height in the texture.
   */
  private short[] glyphMetrics;
  private Image texture;

  /**
   * Copied to each batch in drawText; load also forces it on when the view and frame areas differ.
   */
  private boolean needsScale;
  /**
   * Pixel offsets that drawText adds only to accent quads.
   */
  private int offsetX, offsetY;

  /**
   * Supported characters in entry order: uppercase, lowercase and digits as flagged, then the
   * extra chars, then the accented blocks.
   */
  private String charSet;

  /**
   * Length of charSet before the accented blocks; any position at or past it is an accented
   * character.
   */
  private int accentStart;

  private boolean hasNumbers;
  private boolean hasAccents;
  private boolean hasUppercase;
  private boolean hasLowercase;

  // Vertex buffer shared by all fonts.
  private static int[] sharedBuffer;

  /**
   * Example: with accentStart 40, an accented character at position 41 reads the base letter and
   * digit at table position 1; digit d gives accent index 40 + d, so the result is ((40 + d) <<
   * 16) | the base letter's charSet position. Both tables are indexed by position within the
   * uppercase or lowercase accented block, so their order must follow the blocks built in load.
   */
  private int mapChar(char ch, boolean toUppercase) {
    // Returns -2 for spaces and -1 for unknown characters. Otherwise the glyph index;
    // accented characters carry the base glyph index in the low 16 bits
    // and the accent glyph index in the high bits.

    if(ch == ' ' || ch == (char) 160) return -2;
    // This fold only runs for uppercase-only fonts, so a lowercase letter, plain or accented, can
    // still find a glyph through the character at the same position in the matching uppercase
    // string.
    if(toUppercase) { // Transform lowercase to uppercase if necessary
      int altIndex = "abcdefghijklmnopqrstuvwxyz".indexOf(ch);
      if(altIndex != -1) {
        ch = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(altIndex);
      } else {
        final String altChars = "ëãõäüöňáéíóúàèìòùâêîôűěščřŕžýůňñďťľĺźśćńżïãõû";
        altIndex = altChars.indexOf(ch);
        if(altIndex != -1) {
          ch = "ËÃÕÄÜÖŇÁÉÍÓÚÀÈÌÒÙÂÊÎÔŰĚŠČŘŔŽÝŮŇÑĎŤĽĹŹŚĆŃŻÏÃÕÛ".charAt(altIndex);
        }
      }
    }
    // The charSet position doubles as the charMap entry number; characters outside the set give
    // -1, and callers skip them.
    int index = charSet.indexOf(ch);
    if(index == -1) return -1;
    if(index < accentStart) {
      return index;
    } else {
      char basechar;
      int ac;
      int baseindex;
      // Positions before altStart belong to the uppercase accented block and the rest to the
      // lowercase one; without uppercase, altStart equals accentStart, so every accented position
      // takes the lowercase path.
      if(index < altStart) {
        baseindex = index - accentStart;
        basechar = "EAOAUONAEIOUAEIOUAEIOUESCRRZYUNNDTLLZSCNZIAOU".charAt(baseindex);
        final String accentStr = "477444200000111116666522220203272210000084776"; // length of this string should be like basechar'string length
        // The digit's char code minus '0' picks the accent entry, counted from accentStart.
        ac = accentStart + ((int) accentStr.charAt(baseindex)) - '0';
      } else {
        baseindex = index - altStart;
        basechar = "eaoauonae\u0131ouae\u0131ouae\u0131ouescrrzyunndtllzscnz\u0131aou".charAt(baseindex);
        final String accentStr = "477444200000111116666522220203272210000084776";
        ac = accentStart + ((int) accentStr.charAt(baseindex)) - '0';
      }
      // The accent index goes in the high 16 bits and the base letter's charSet position in the
      // low 16 bits.
      return (ac << 16) | charSet.indexOf(((char) basechar));
    }
  }

  /**
   * Sums each glyph's width from glyphMetrics plus spacing, adds spaceWidth for spaces and skips
   * unknown characters, then removes the one trailing spacing. Example: widths 5 and 7 with
   * spacing 1 give (5+1)+(7+1)-1 = 13. An accented character counts only its base glyph's width.
   * With len 0 the result is -spacing.
   */
  @Override
  public final int measureText(String text, int start, int len) {
    int advance = 0;
    final int spac = spacing;
    final short[] glyphMet = glyphMetrics;
    // Lowercase is folded to uppercase only when the font has uppercase but no lowercase glyphs;
    // drawText applies the same rule, so measured and drawn sizes match.
    final boolean uproc = hasUppercase && !hasLowercase;
    for(int i=0; i < len; i++) {
      int _ch = mapChar(text.charAt(start + i), uproc);
      if(_ch == -1) continue;
      if(_ch == -2) advance += spaceWidth;
      else advance += glyphMet[charMap[(_ch & 0xFFFF) * 2 + 1] * 4 + 2] + spac;
    }
    return advance - spac;
  }

  /**
   * Same sum as measureText over a char array; drawText calls it to center each line.
   */
  @Override
  public final int measureChars(char[] chars, int start, int len) {
    int advance = 0;
    final int spac = spacing;
    final short[] glyphMet = glyphMetrics;
    final boolean uproc = hasUppercase && !hasLowercase;
    for(int i=0; i < len; i++) {
      int _ch = mapChar(chars[start + i], uproc);
      if(_ch == -1) continue;
      if(_ch == -2) advance += spaceWidth;
      else advance += glyphMet[charMap[(_ch & 0xFFFF) * 2 + 1] * 4 + 2] + spac;
    }
    return advance - spac;
  }

  /**
   * Height of one line: baseline, ascent and descent together. drawText moves down only by ascent
   * plus descent for each newline.
   */
  @Override
  public final int getHeight() {
    return baseline + ascent + descent;
  }

  /**
   * Measures the first buffer.length chars of the buffer's array.
   */
  @Override
  public final int measure(TextBuffer buffer) {
    return measureChars(buffer.chars, 0, buffer.length);
  }

  /**
   * Each call returns a new TextBatch bound to this font.
   */
  @Override
  public final FontRenderer newRenderer() {
    return new TextBatch(this);
  }

  @Override
  public final String wrapText(final int width, final String text) {
    return wrapText(width, text, 0, text.length());
  }

  @Override
  public final String wrapText(final int width, final String text, final int start, final int len) {
    // Words are measured one by one; a line break is inserted when the next word
    // would not fit. Newlines in the text are kept, extra whitespace is dropped.
    // The text is read from index start, len characters.

    int currentWidth = 0;
    int lastPos = start;
    final int end = start + len;

    final TextBuffer writer = new TextBuffer(len);
    while(true) {
      char lookupChar = ' ';
      // Skips every char up to and including ' ', so tabs and runs of spaces vanish. Each '\n' is
      // copied and resets the line width to 0, so the next word gets no leading space.
      while((lastPos < end) && ((lookupChar = text.charAt(lastPos)) <= ' ')) {
        if(lookupChar == '\n') {
          writer.appendChar('\n');
          currentWidth = 0;
        }
        lastPos++;
      }

      // EOF
      if(lastPos >= end) break;

      final int nextPos = lastPos;
      // Moves lastPos to the word's last non-whitespace char; the increment after the loop turns
      // it into the exclusive end.
      for(int i = lastPos + 1; i < end; i++) {
        lookupChar = text.charAt(i);
        if(lookupChar > ' ') lastPos = i;
        else break;
      }
      lastPos++;

      final int cWidth = measureText(text, nextPos, lastPos - nextPos);
      // The test always reserves a space before the word, even at line start. Example: width 100,
      // spaceWidth 4, line width 60, word 40: 60+4+40 = 104 >= 100, so the word starts a new line.
      // A word wider than width is still written whole, on its own line.
      if(currentWidth + spaceWidth + cWidth >= width) {
        if(currentWidth > 0) writer.appendChar('\n');
        currentWidth = cWidth;
      } else {
        if(currentWidth > 0) writer.appendChar(' ');
        // currentWidth now includes a space after this word.
        currentWidth += cWidth + spaceWidth;
      }
      writer.appendRange(text, nextPos, lastPos);
    }
    return writer.toString();
  }

  /**
   * Lays out chars[_start, _start+_len) in sharedBuffer and tracks the widest line and the
   * leftmost line start, so the result fits a box starting at x 0. It then passes the buffer, the
   * box size and the quad count to the batch. Bit 0x10 of direction centers every line on x 0.
   */
  final void drawText(final TextBatch batch, final char[] chars, final int _start, final int _len, final int direction) {
    final boolean uproc = hasUppercase && !hasLowercase;

    int start = _start;
    final int end = start + _len;
    // A local copy, moved down at each newline; the field keeps the first line's baseline.
    int baseline = this.baseline;
    int vertexBufferPos = 0;
    final int spac = spacing;
    final Image tex = texture;
    final short[] glyphMet = glyphMetrics;

    int lookupVal;
    char lookupChar;

    int cursorX;
    if((direction & 0x10) != 0) { // horizontally centered
      // Centering starts the pen at minus half the line's width, measured up to the index
      // findLineEnd returns.
      cursorX = -measureChars(chars, start, findLineEnd(chars, start, end) - start) / 2;
    } else {
      cursorX = 0;
    }
    int minX = cursorX;
    int textWidth = cursorX;

    // Accented characters emit two quads, so the room is doubled when the font has accents.
    // Example: 10 chars with accents need 20*16 = 320 ints, rounded up to 512.
    final int sbLen = _len << (hasAccents ? 1 : 0);
    final int limit = sbLen * 16; // vertexBufferPos grows by 16 (4 vertices x 4 values).
    if(sharedBuffer == null || sharedBuffer.length < limit) {
      // The array is static and only grows, so the next drawText call on any font writes over it.
      sharedBuffer = new int[(limit + 255) & ~0xFF]; // Ceil to next multiple of 256.
    }
    final int[] buf = sharedBuffer;

    for(; start < end; start++) {
      lookupChar = chars[start];
      if(lookupChar == '\n') {
        cursorX = 0;
        // Each new line starts ascent plus descent lower and, when centered, at minus its own
        // half-width; minX keeps the leftmost start of any line.
        baseline += ascent + descent;
        if((direction & 0x10) != 0) {
          cursorX = -measureChars(chars, start + 1, findLineEnd(chars, start + 1, end) - start - 1) / 2;
        }
        minX = Math.min(minX, cursorX);
        continue;
      }
      lookupVal = mapChar(lookupChar, uproc);
      if(lookupVal == -1) {
        continue;
      } else if(lookupVal == -2) { // space
        cursorX += spaceWidth;
        continue;
      } else if(lookupVal < accentStart) {
        int glyph = charMap[lookupVal * 2];
        int glyphIdx = charMap[lookupVal * 2 + 1];
        short glX = glyphMet[glyphIdx * 4 + 0];
        short glY = glyphMet[glyphIdx * 4 + 1];
        short gw = glyphMet[glyphIdx * 4 + 2];
        short gh = glyphMet[glyphIdx * 4 + 3];
        int glWidth = gw;
        // The charMap offset moves the glyph vertically relative to the line's baseline.
        int posy = baseline + ((glyph));
        Geometry.putQuad(buf, vertexBufferPos, 4, cursorX, posy, cursorX + gw, posy + gh);
        Geometry.putTexCoords(buf, vertexBufferPos + 2, 4, tex, glX, glY, gw, gh);
        // textWidth records the right edge of the furthest glyph, so trailing spacing is left out.
        textWidth = Math.max(textWidth, cursorX + gw);

        vertexBufferPos += 16;
        cursorX += glWidth + spac;
      } else {
        final int baseVal = lookupVal & 0xFFFF;
        int glyph = charMap[baseVal * 2];
        int glyphIdx = charMap[baseVal * 2 + 1];
        short glX = glyphMet[glyphIdx * 4 + 0];
        short glY = glyphMet[glyphIdx * 4 + 1];
        short gw = glyphMet[glyphIdx * 4 + 2];
        short gh = glyphMet[glyphIdx * 4 + 3];
        int glWidth = gw;
        int posy = glyph + baseline;
        Geometry.putQuad(buf, vertexBufferPos, 4, cursorX, posy, cursorX + gw, posy + gh);
        Geometry.putTexCoords(buf, vertexBufferPos + 2, 4, tex, glX, glY, gw, gh);
        vertexBufferPos += 16;

        // Accent glyph, centered above the base glyph, in 16.16 fixed point.
        int accentIdx = charMap[(lookupVal >> 16) * 2 + 1];
        short accentGlX = glyphMet[accentIdx * 4 + 0];
        short accentGlY = glyphMet[accentIdx * 4 + 1];
        short accentGw = glyphMet[accentIdx * 4 + 2];
        short accentGh = glyphMet[accentIdx * 4 + 3];
        // In 16.16 fixed point, (gw - accentGw) << 15 is half the width difference, which centers
        // the accent. Example: gw 10 and accentGw 4 give 3 << 16, so the accent starts three
        // pixels right of the pen.
        int accentX = ((offsetX + cursorX) << 16) + ((gw - accentGw) << 15);
        // The accent's bottom sits one pixel above the top of the base glyph.
        int accentY = (offsetY + posy - accentGh - 1) << 16;
        Geometry.writeQuad(buf, vertexBufferPos, 4, accentX, accentY, accentX + (accentGw << 16), accentY + (accentGh << 16));
        Geometry.putTexCoords(buf, vertexBufferPos + 2, 4, tex, accentGlX, accentGlY, accentGw, accentGh);
        vertexBufferPos += 16;

        // The pen advances by the base glyph only, so the accent never widens the character.
        textWidth = Math.max(textWidth, cursorX + gw);
        cursorX += glWidth + spac;
      }
    }
    // drawWidth spans from the leftmost line start to the rightmost glyph edge; drawHeight is the
    // last line's baseline plus ascent.
    int drawWidth = textWidth - minX;
    int drawHeight = baseline + ascent;

    // Shift vertices to the left
    if(minX != 0) {
      // minX is put into 16.16 and subtracted from the first int of each 4-int vertex, so centered
      // lines, which began at negative x, end up starting at 0.
      minX <<= 16;
      final int len = vertexBufferPos / 4;
      for(int i = 0; i < len; i++) {
        final int idx = i * 4;
        buf[idx] -= minX;
      }
    }

    batch.scaled = needsScale;
    // The quad count is vertexBufferPos / 16, since each quad is four vertices of 4 ints.
    batch.setGeometry(tex, drawWidth, drawHeight, buf, vertexBufferPos / (4 * 4));
  }

  /**
   * Reads the font in a fixed order that must match the data: a skipped string, four flags, the
   * extra chars, seven shorts, the scale flag and the entry count, then the charMap shorts.
   */
  @Override
  public final void load(final DataReader dis) {
    dis.readString(); // skipped
    hasNumbers = dis.readBoolean();
    hasAccents = dis.readBoolean();
    hasUppercase = dis.readBoolean();
    hasLowercase = dis.readBoolean();
    chars = dis.readString();
    this.ascent = dis.readShort();
    this.baseline = dis.readShort();
    this.descent = dis.readShort();
    this.spacing = dis.readShort();
    this.spaceWidth = dis.readShort();
    this.offsetX = dis.readShort();
    this.offsetY = dis.readShort();
    this.needsScale = dis.readBoolean();
    final int len = dis.readInt();

    // Each entry is two shorts, so len entries fill len*2 shorts; entry i belongs to charSet
    // position i.
    charMap = new short[len * 2];
    dis.readShorts(charMap, 0, len * 2);

    // charSet is built in the same order as the charMap entries so that positions line up:
    // uppercase, lowercase and digits as flagged, then chars.
    final TextBuffer sb = new TextBuffer();
    if(hasUppercase) sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    if(hasLowercase) sb.append("abcdefghijklmnopqrstuvwxyz");
    if(hasNumbers) sb.append("0123456789");

    sb.append(chars);
    accentStart = sb.length;
    if(hasAccents) {
      // The uppercase accented block. mapChar indexes its base-letter and accent-digit tables by
      // position within this block, so the order here must match them.
      if(hasUppercase) sb.append(
        "\u00cb" +
            ("\u00c3") +
            "\u00d5" + "\u00c4" + "\u00dc" + "\u00d6" +
            "\u0147" +
            "\u00c1" + "\u00c9" + "\u00cd" +
            "\u00d3" + "\u00da" +
            "\u00c0" + "\u00c8" + "\u00cc" + "\u00d2" + "\u00d9" +
            "\u00c2" + "\u00ca" + "\u00ce" + "\u00d4" + "\u0170" +
            "\u011a" + "\u0160" + "\u010c" + "\u0158" +
            "\u0154" + "\u017d" + "\u00dd" +
            "\u016e" + "\u0147" + "\u00d1" +
            "\u010e" + "\u0164" + "\u013d" +
            ("\u0139" + "\u0179" +
                "\u015a" + "\u0106" +
                "\u0143" + "\u017b" +
                "\u00cf" + "\u00c3" + "\u00d5" + "\u00db"));
      // altStart is set after the uppercase block, or equals accentStart when the font has no
      // uppercase, so mapChar sends every position from here on to the lowercase tables.
      altStart = sb.length;
      if(hasLowercase) sb.append("\u00eb" +
            ("\u00e3") +
            "\u00f5" + "\u00e4" + "\u00fc" + "\u00f6" +
            "\u0148" +
            "\u00e1" + "\u00e9" + "\u00ed" +
            "\u00f3" + "\u00fa" +
            "\u00e0" + "\u00e8" + "\u00ec" + "\u00f2" + "\u00f9" +
            "\u00e2" + "\u00ea" + "\u00ee" + "\u00f4" + "\u0171" +
            "\u011b" + "\u0161" + "\u010d" + "\u0159" +
            "\u0155" + "\u017e" + "\u00fd" +
            "\u016f" + "\u0148" + "\u00f1" +
            "\u010f" + "\u0165" + "\u013e" +
            ("\u013a" + "\u017a" +
                "\u015b" + "\u0107" +
                "\u0144" + "\u017c" +
                "\u00ef" + "\u00e3" + "\u00f5" + "\u00fb"));
    }
    charSet = sb.toString();

    SpriteSheet res = SpriteSheet.get("font");
    // The texture is the sprite-sheet region numbered by the first entry's glyph index, and all
    // glyph coordinates come from the same sheet's metrics.
    texture = res.getRegion(charMap[1]);
    this.glyphMetrics = res.getMetrics();

    // Scaling is forced on when the view and frame areas differ, and a flag already read from the
    // font stays set.
    needsScale = Platform.getViewWidth() * Platform.getViewHeight() != Platform.getFrameWidth() * Platform.getFrameHeight() | needsScale;
  }

}
