/*
 * Renders and lays out strings with a fixed bitmap font whose glyphs sit in 11-pixel cells, 16 to
 * a row, in an image fetched from GameCore by id. initCharset must run before any other call,
 * because every width lookup and glyph draw goes through charTable via indexOfChar. Measuring,
 * truncating, drawing and wrapping all read widths row 2, so a string is drawn as wide as it was
 * measured. wrapText splits a paragraph into lines that drawLines then draws as a scrolling
 * window, one drawText call per line.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws game text from a small bitmap font held in the {@link GameCore} image cache. Strings are measured and drawn glyph-by-glyph
 * against a per-character display-size table, and may embed the {@code \tN<space>} tab escape to align a column to stop {@code N}.
 */
public class TextRenderer {
    /** The set of characters this font can draw; a character's position here is also its image-cell index. */
    private static char[] charTable;

    /** Glyph widths in pixels, one row per font size; only row 2 is used. */
    private static final int[][] widths = {
            { 7, 3, 6, 7, 7, 7, 7, 3, 3, 3, 6, 3, 5, 3, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 3,
                    3, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7,
                    7, 7, 5, 7, 7, 6, 7, 7, 7, 7, 7, 7, 7, 6, 7, 7, 7, 7, 7, 7, 3, 7, 7, 7, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
                    7, 5, 5, 5, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 5, 5, 5, 7, 7, 7, 7, 7, 7, 7, 7,
                    7, 7, 7, 7, 6, 0, 0, 0, 0, 0 },
            { 8, 3, 6, 8, 8, 8, 8, 3, 4, 4, 7, 3, 5, 3, 8, 8, 7, 8, 8, 8, 8, 8, 8, 8, 8, 3, 3, 8, 8, 8, 8, 8, 8, 8, 8, 8,
                    8, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 7, 8, 7, 8, 8, 8, 8,
                    8, 8, 8, 7, 8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 5, 5, 5, 8, 8, 8, 8, 8,
                    8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 5, 5, 5, 5, 8, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 8, 6, 0, 0, 0, 0, 0 },
            { 9, 3, 6, 9, 9, 9, 9, 3, 4, 4, 7, 3, 5, 3, 9, 9, 6, 9, 9, 9, 9, 8, 9, 9, 9, 3, 3, 9, 9, 9, 9, 9, 9, 9, 9, 9,
                    9, 5, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 6, 9, 9, 9, 9, 9, 7, 9, 9, 5, 8, 9, 7, 9, 9, 9, 9,
                    9, 9, 9, 7, 9, 9, 9, 9, 9, 9, 3, 9, 9, 9, 9, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 5, 5, 9, 9, 9, 9, 9,
                    9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 5, 5, 5, 5, 9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 9, 6, 0, 0, 0, 0, 0 },
            { 18, 6, 12, 18, 18, 18, 18, 6, 8, 8, 14, 6, 10, 6, 18, 18, 12, 18, 18, 18, 18, 16, 18, 18, 18, 6, 6, 18, 18,
                    18, 18, 18, 18, 18, 18, 18, 18, 10, 16, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 12,
                    18, 18, 18, 18, 18, 14, 18, 18, 10, 16, 18, 14, 18, 18, 18, 18, 18, 18, 18, 14, 18, 18, 18, 18, 18, 18, 6,
                    18, 18, 18, 18, 12, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 10, 10, 10, 18, 18, 18, 18, 18, 18, 18,
                    18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 10, 10, 10, 10, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18, 18,
                    18, 12, 0, 0, 0, 0, 0 } };

    public static void initCharset() {
        // The table is built once; later calls only fetch the font images again.
        if ( charTable == null ) {

            charTable = " !\"#$%&'()+,-./0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz\u00a1\u00a3\u00a9\u00aa\u00ab\u00ba\u00bb\u00bf\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf\u00d1\u00d2\u00d3\u00d4\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u201c\u201e\u20ac*     \u0082\u200b\n\u00a0\u00ad".toCharArray(); }

        GameCore.getImage( 18 );
        GameCore.getImage( 19 );
        GameCore.getImage( 20 );
    }

    /** Maps a character to its index in {@link #charTable}, or {@code -1} if the font cannot draw it. */
    private static final int indexOfChar( char ch ) {
        // Linear scan where the first match wins, so a space always maps to index 0.
        char[] table = charTable;
        for ( int i = 0; i < table.length; i++ ) {
            if ( ch == table[ i ] ) {
                return i;
            }
        }

        return -1;
    }

    public static final int getCharWidth( char ch ) {
        int col = 0, charCode = indexOfChar( ch );

        switch ( charCode ) {
        case 144:
        case 145:
        case 146:
        case 148:
            charCode = -1;
            break;

        case 147:
            charCode = 0;
            break;
        }
        if ( charCode != -1 ) {

            col = widths[ 2 ][ charCode ];
        }

        return col;
    }

    public static final int getTextWidth( String text ) {
        return measureText( text, 0, text.length() );
    }

    /** Measures the width of {@code text}; a {@code \tN<space>} tab escape sets the width so far to {@code N} space widths. */
    public static final int measureText( String text, int startPos, int endPos ) {
        // The tab escape sets x absolutely, counted from the start of the measured range, rather
        // than adding to it. For example, a backslash, t, 12 and a space, followed by c, measure
        // 12 * 9 = 108 plus the width of c.
        int x = 0, len = text.length(), pos = startPos;

        if ( endPos > len ) {
            endPos = len;
        }

        while ( pos < endPos ) {
            char ch = text.charAt( pos );
            // A backslash consumes the next character; any escape other than t adds no width, so a
            // backslash-n newline escape measures 0.
            if ( ch == '\\' ) {
                pos++;
                switch ( text.charAt( pos ) ) {
                case 't': {
                    int i = 0;

                    pos++;
                    ch = text.charAt( pos );
                    // Digits are read up to the terminating space; an escape cut off before that
                    // space makes charAt throw. The pos++ at the end of the outer loop then skips
                    // the space itself.
                    do {
                        i = ( i * 10 ) + ( ch - '0' );

                        pos++;
                        ch = text.charAt( pos );
                    } while ( ch != ' ' );

                    x = i * widths[ 2 ][ 0 ];
                }
                    break;
                }

            } else {
                int charWidth = getCharWidth( ch );

                if ( charWidth > 0 ) {
                    x += charWidth;
                }
            }

            pos++;
        }

        return x;
    }

    public static final int getGlyphSize() {
        // Side of one square glyph cell in the font image, used both for the clip and for the cell
        // offsets in drawTextRange.
        return 11;
    }

    public static final int getLineHeight() {
        return 16;
    }

    /** If {@code text} is wider than {@code w} pixels, cuts it so that it fits together with {@code append} and appends that. */
    public static final String truncateText( String text, int w, String append ) {
        int textWidth = getTextWidth( text );

        if ( textWidth > w ) {
            int appendWidth = getTextWidth( append );
            int len = text.length();

            // Drops characters from the end until the remainder plus append fits. append must be
            // no wider than w, or len passes 0 and charAt throws. Example: text 100 wide, w 80,
            // append "..." at 9 pixels: characters are removed until the text is at most 71 wide.
            while ( textWidth + appendWidth > w ) {
                textWidth -= getCharWidth( text.charAt( len - 1 ) );
                len--;
            }

            StringBuffer sb = new StringBuffer( text );

            // append overwrites the characters after the cut and extends the buffer when it runs
            // past the original end; setLength then drops any leftover tail.
            for ( int i = 0; i < append.length(); i++ ) {
                if ( len < sb.length() ) {
                    sb.setCharAt( len, append.charAt( i ) );

                } else {
                    sb.append( append.charAt( i ) );
                }

                len++;
            }

            sb.setLength( len );

            text = sb.toString();
        }

        return text;
    }

    /** Draws {@code text} left-aligned at ({@code x},{@code y}). */
    public static void drawText( String text, Graphics g, int x, int y, int id ) {
        drawTextRange( text, g, x, y, id, 0, 0, 0, text.length() );
    }

    /** Draws {@code text} with {@code anchor} (left, right, or centre) applied to {@code x}. */
    public static void drawTextAligned( String text, Graphics g, int x, int y, int id, int anchor ) {
        drawTextRange( text, g, x, y, id, anchor, 0, 0, text.length() );
    }

    /**
     * Draws a range of {@code text} using the font image found under {@code id}, applying a horizontal {@code anchor} and stepping
     * successive glyphs apart by their configured width plus {@code ext}.
     */
    public static void drawTextRange( String text, Graphics g, int x, int y, int id, int anchor, int ext, int startPos,
            int endPos ) {
        // The clip is saved because each glyph narrows it to its own cell, and it is restored
        // after every glyph.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

        // Anchor 1 right-aligns and 2 centres on x, using the width of the whole string even when
        // only startPos to endPos is drawn; other values keep x as the left edge. Example: a width
        // of 60 with anchor 2 moves x left by 30.
        switch ( anchor ) {
        case 1:
            x -= getTextWidth( text );
            break;
        case 2:
            x -= getTextWidth( text ) >> 1;
            break;
        default:
            break;
        }

        int x0 = x;
        Image gc = GameCore.getImage( id );
        int[] charGlyphWidth = widths[ 2 ];

        if ( endPos > text.length() ) {
            endPos = text.length();
        }

        for ( int pos = startPos; pos < endPos; pos++ ) {
            char ch = text.charAt( pos );
            // As in measureText, a backslash consumes the next character and only the t escape has
            // an effect, here moving x to a tab stop counted from the anchored start x0.
            if ( ch == '\\' ) {
                pos++;
                switch ( text.charAt( pos ) ) {
                case 't': {
                    int i = 0;

                    pos++;
                    ch = text.charAt( pos );
                    do {
                        i = ( i * 10 ) + ( ch - '0' );

                        pos++;
                        ch = text.charAt( pos );
                    } while ( ch != ' ' );

                    x = x0 + ( i * charGlyphWidth[ 0 ] );
                }
                    break;
                }

            } else {
                int id2 = indexOfChar( ch );

                // Same special cases as getCharWidth: break and control marks draw nothing, and a
                // no-break space draws as cell 0.
                switch ( id2 ) {
                case 144:
                case 145:
                case 146:
                case 148:
                    id2 = -1;
                    break;

                case 147:
                    id2 = 0;
                    break;

                default:
                    break;
                }
                if ( id2 != -1 ) {
                    int cw = charGlyphWidth[ id2 ];

                    if ( cw > 0 ) {
                        // Cells are laid out 16 per row. For example, index 29 (A) is column 13,
                        // row 1, so the image is drawn 143 pixels left of and 11 above the glyph
                        // position, and only that cell shows through the clip.
                        int cx = id2 & 0xF;
                        int cy = id2 >> 4;
                        int sx = x;
                        int sy = y;

                        g.clipRect( sx, sy, getGlyphSize(), getGlyphSize() );

                        g.drawImage( gc, sx - ( cx * getGlyphSize() ), sy - ( cy * getGlyphSize() ),
                                Graphics.TOP | Graphics.LEFT );
                        g.setClip( clipX, clipY, clipWidth, clipHeight );

                        // Glyphs advance by their table width plus ext, not by the 11-pixel cell
                        // size, so adjacent glyphs can sit closer than a cell apart.
                        x += cw + ext;
                    }
                }
            }
        }
    }

    /** Draws a window of {@code lines}, starting {@code offset} lines in, optionally centring each line across {@code w}. */
    public static void drawLines( String[] lines, int offset, int yRel, Graphics g, int x, int y, int w, int h, int id,
            boolean center ) {
        // The +5 lets a height just short of a whole line still count that line; for example, h =
        // 91 gives 96 / 16 = 6 lines.
        int lines2 = ( h + 5 ) / getLineHeight();
        int yPosYTmp;

        // A nonzero yRel scrolls the text up by that many pixels, so one extra line is drawn to
        // fill the gap it leaves at the bottom.
        if ( yRel != 0 ) {
            lines2++;
            yPosYTmp = y - yRel;

        } else {
            yPosYTmp = y;
        }

        int remaining = lines.length - offset;
        if ( remaining < lines2 ) {
            lines2 = remaining;
        }

        for ( int i = 0; i < lines2; i++ ) {
            String line = lines[ offset ];
            int drawX = x;

            if ( center ) {
                drawX = x + ( ( w - getTextWidth( line ) ) >> 1 );
            }

            drawText( line, g, drawX, yPosYTmp, id );

            yPosYTmp += getLineHeight();
            offset++;
        }
    }

    /**
     * Wraps {@code text} to fit {@code width} pixels, breaking preferably after spaces. A first pass counts the lines to size the
     * result, a second pass fills it in.
     */
    public static String[] wrapText( String text, int width ) {
        // Pass one only counts lines so the result array can be allocated exactly. Pass two
        // repeats the same decisions and fills it, so any change to the breaking rules has to be
        // made in both loops.
        int lines = 0;
        char prevChar = '\0';
        int currWidth = 0, i = 0, pos = 0, startPos = 0;
        // width must be at least the widest glyph: a character that cannot fit on an empty line
        // leaves i where it is, and the loop never ends.
        int[] charGlyphWidth = widths[ 2 ];
        int len = text.length();
        if ( len == 0 ) {
            return new String[ 0 ];
        }

        do {
            int canBreak = 0;
            int breakLine = 0;
            int charCode = 0;
            char ch = text.charAt( i );

            // a literal "\n" escape counts as a line break
            if ( ch == '\\' && text.charAt( i + 1 ) == 'n' ) {
                // charCode = 1 makes a break skip the n as well as the backslash; a trailing
                // backslash makes charAt(i + 1) throw.
                charCode = 1;
                ch = '\n';
            }

            int id = indexOfChar( ch );
            int charWidth = 0;

            // A space is a break point unless the next character is ?, ! or », or the previous one
            // was «, which keeps such punctuation with its word. Newline (146) forces a break.
            // Indices 144, 145 and 148 are zero-width break points. A no-break space (147) has a
            // space's width but is never a break point.
            switch ( id ) {
            case -1:
                break;

            case 0:
                if ( i + 1 < len ) {
                    char c = text.charAt( i + 1 );
                    if ( c != '?' && c != '!' && c != '»' && prevChar != '«' ) {
                        canBreak = 1;
                    }
                }
                id = 0;
                charWidth = charGlyphWidth[ id ];
                break;

            case 146:
                breakLine = 1;
            case 144:
            case 145:
            case 148:
                canBreak = 1;
                break;

            case 147:
                id = 0;
                charWidth = charGlyphWidth[ id ];
                break;

            default:
                charWidth = charGlyphWidth[ id ];
                break;
            }

            // A leading space (id 0 at currWidth 0) adds no width, so a line loses no room to the
            // space it starts with; pos records the latest break point.
            if ( currWidth + charWidth <= width && breakLine == 0 ) {
                if ( currWidth > 0 || id != 0 ) {

                    currWidth += charWidth;
                }
                if ( canBreak != 0 ) {
                    pos = i;
                }

                i++;

            } else {
                // An overflowing ordinary character ends the line at the last break point, and i
                // resumes just after it, so the break character is dropped. pos is never reset, so
                // comparing it with startPos ignores a break point left from an earlier line. With
                // no usable break point the word is cut at i.
                if ( breakLine == 0 && canBreak == 0 ) {
                    if ( pos > startPos ) {
                        i = pos + 1;
                    }

                } else {
                    // An overflowing break character or a forced newline ends the line before it
                    // and is skipped, together with the n of an escape.
                    i += 1 + charCode;
                }

                startPos = i;
                currWidth = 0;
                lines++;
            }

            prevChar = ch;
        } while ( i < len );

        if ( i > startPos ) {
            lines++;
        }

        String[] results = new String[ lines ];

        i = 0;
        currWidth = 0;
        pos = 0;
        startPos = 0;
        lines = 0;
        prevChar = '\0';

        do {
            int canBreak = 0;
            int breakLine = 0;
            int charCode = 0;
            char ch = text.charAt( i );
            if ( ch == '\\' && text.charAt( i + 1 ) == 'n' ) {
                charCode = 1;

                ch = '\n';
            }

            int id = indexOfChar( ch );
            int charWidth = 0;

            switch ( id ) {
            case -1:
                break;

            case 0:
                if ( i + 1 < len ) {
                    char c = text.charAt( i + 1 );

                    if ( c != '?' && c != '!' && c != '»' && ( prevChar != '«' ) ) {
                        canBreak = 1;
                    }
                }
                id = 0;
                charWidth = charGlyphWidth[ id ];
                break;

            case 146:
                breakLine = 1;
            case 144:
            case 145:
            case 148:
                canBreak = 1;
                break;

            case 147:
                id = 0;
                charWidth = charGlyphWidth[ id ];
                break;

            default:
                charWidth = charGlyphWidth[ id ];
                break;
            }

            if ( currWidth + charWidth <= width && breakLine == 0 ) {
                if ( currWidth > 0 || id != 0 ) {
                    currWidth += charWidth;
                }

                if ( canBreak != 0 ) {
                    pos = i;
                }

                i++;

            } else {
                // Example with width 30 and 9-pixel letters: in "ab cd" the space fits at 27 and
                // becomes pos 2, then c overflows at 36, so "ab" is stored and i restarts at 3;
                // "cd" then fits and is stored after the loop.
                if ( breakLine == 0 && canBreak == 0 ) {
                    if ( pos <= startPos ) {
                        results[ lines ] = text.substring( startPos, i );

                    } else {
                        results[ lines ] = text.substring( startPos, pos );

                        i = pos + 1;
                    }

                } else {
                    results[ lines ] = text.substring( startPos, i );
                    i += 1 + charCode;
                }

                startPos = i;
                currWidth = 0;
                lines++;
            }
            prevChar = ch;
        } while ( i < len );

        // Stores the last line; pass one counted the same lines, so results is filled exactly.
        if ( i > startPos ) {
            results[ lines ] = text.substring( startPos, i );
        }

        return results;
    }
}
