/*
 * Draws text with two bitmap font sheets laid out as grids of equal cells. charIndex gives a
 * character's cell, and charWidth, charHeight and glyphImage pick the cell size and sheet:
 * upper-case letters, and every character in small mode, use the 9 by 8 cells of fontImage, all
 * others the 5 by 10 cells of lowerFontImage. drawWrapped lays words out from the given point and
 * wraps against maxWidth, and centerX and rightX align a line against that width. init must run
 * first, since it loads both sheets and sets maxWidth.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer
{
    private static Image fontImage;
    private static Image lowerFontImage;

    private static int maxWidth;
    private static boolean smallText;

    public static boolean      skipDraw;


    public static final int charIndex(
            char ch)
    {
        int index = 0;

        // Upper- and lower-case letters share cells 0 to 25; the case is told apart by which sheet
        // glyphImage picks. Any unlisted character, including the space drawWrapped adds, maps to
        // cell 50.
        if (ch >= 'A' &&
            ch <= 'Z')
        {
            index = ch - 'A';
        }
        else if (ch >= 'a' &&
                ch <= 'z')
        {
            index = ch - 'a';
        }
        else if (ch >= '0' &&
                ch <= '9')
        {
            // The digits follow the 26 letters and three punctuation marks in the sheet, so
            // '0'..'9' map to cells 29..38.
            index = ch - '0' + 29;
        }
        else if (ch == '!')
        {
            index = 26;
        }
        else if (ch == '.')
        {
            index = 27;
        }
        else if (ch == '\'')
        {
            index = 28;
        }
        else if (ch == '-')
        {
            index = 39;
        }
        else if (ch == '%')
        {
            index = 40;
        }
        else if (ch == '#')
        {
            index = 41;
        }
        else if (ch == ',')
        {
            index = 42;
        }
        else if (ch == '\u00E0')
        {
            index = 43;
        }
        else if (ch == '\u00E9')
        {
            index = 44;
        }
        else if (ch == '\u00E4')
        {
            index = 45;
        }
        else if (ch == '\u00F6')
        {
            index = 46;
        }
        else if (ch == '\u00E5')
        {
            index = 47;
        }
        else if (ch == '\u00EB')
        {
            index = 48;
        }
        else if (ch == '\u00FC')
        {
            index = 49;
        }
        else
        {
            index = 50;
        }

        return index;
    }


    public static final void draw(
            Graphics graphics,
            String text,
            int x,
            int y)
    {
        drawWrapped(graphics,
                    text,
                    x,
                    y);
    }


    private static void drawWrapped(
            Graphics g,
            String text,
            int offsetX,
            int offsetY)
    {
        if (skipDraw)
        {
            return;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipH = g.getClipHeight();
        int clipW = g.getClipWidth();
        int wordW = 0;
        int curX = offsetX;
        int curY = offsetY;
        int cellIdx = 1;
        int cellCols;
        int rowHeight = 0;
        int wordStart = 0;
        // A trailing space is added so the last word is also ended by a space and gets drawn.
        text = text.concat(" ");
        Image curImg = null;

        for (cellIdx = 1; cellIdx <= text.length(); cellIdx++)
        {
            String wordBuf = text.substring(
                    wordStart,
                    cellIdx);
            char ch = text.charAt(
                    cellIdx - 1);
            int charW = charWidth(
                    ch);

            // Characters are only measured until a space ends the word; then the whole word, space
            // included, is drawn in one pass.
            if (wordBuf.endsWith(" "))
            {
                wordStart = cellIdx;

                if (curX + wordW > maxWidth)
                {
                    curX = offsetX;
                    curY += 10;
                }

                for (int i = 0; i < wordBuf.length(); i++)
                {
                    ch = wordBuf.charAt(i);

                    charW = charWidth(ch);
                    int charH = charHeight(ch);
                    // clipRect narrows the existing clip to this one cell, so only the glyph shows
                    // when the whole sheet is drawn; the saved clip is restored after each glyph.
                    g.clipRect(
                        curX,
                        curY,
                        charW,
                        charH);
                    curImg = glyphImage(ch);
                    int cellIndex = charIndex(ch);

                    // rowHeight holds the cell's row and baseCellX its x in the sheet, and the
                    // sheet is shifted so that cell lands at curX, curY. Example: cell 30 in a
                    // 100-pixel-wide sheet of 5 by 10 cells is row 1, column 10, so the sheet is
                    // drawn at curX - 50, curY - 10.
                    cellCols = curImg.getWidth() / charW;
                    rowHeight = cellIndex / cellCols;
                    int baseCellX = (cellIndex % cellCols) * charW;

                    g.drawImage(
                            curImg,
                            curX - baseCellX,
                            curY - (rowHeight * charH),
                            Graphics.LEFT | Graphics.TOP);
                    curX += charW;
                    g.setClip(clipX,
                            clipY,
                            clipW,
                            clipH);
                }

                wordW = 0;
            }
            else
            {
                wordW += charW;
            }
        }
    }


    public static final int centerX(
            String text)
    {
        int totalW = 0;

        for (int i = 0; i < text.length(); i++)
        {
            totalW += charWidth(
                    text.charAt(i));
        }

        // The shift applies to the difference: for maxWidth 176 and text 50 pixels wide this
        // returns 63. Every character's width counts, spaces included.
        return maxWidth - totalW >> 1;
    }


    private static int charHeight(
            char ch)
    {
        int result = 0;

        if (!smallText &&
            (ch < 'A' || ch > 'Z'))
        {
            result = 10;
        }
        else
        {
            result = 8;
        }

        return result;
    }


    private static int charWidth(
            char ch)
    {
        int result = 0;

        if (!smallText &&
            (ch < 'A' || ch > 'Z'))
        {
            result = 5;
        }
        else
        {
            result = 9;
        }

        return result;
    }


    private static Image glyphImage(
            char ch)
    {
        Image image = null;

        if (!smallText &&
            (ch < 'A' || ch > 'Z'))
        {
            image = lowerFontImage;
        }
        else
        {
            image = fontImage;
        }

        return image;
    }


    public static final int rightX(
            String text)
    {
        int totalW = 0;

        for (int i = 0; i < text.length(); i++)
        {
            totalW += charWidth(
                    text.charAt(i));
        }

        // The result is the x at which the text ends flush with maxWidth, and is negative for text
        // wider than it.
        return maxWidth - totalW;
    }


    public static final void init(
            int width)
            throws Exception
    {
        fontImage = Image.createImage("/ab.o");
        lowerFontImage = Image.createImage("/as.o");
        maxWidth = width;
        smallText = false;
        skipDraw = false;
    }


    public static final void setSmallText(
            boolean small)
    {
        smallText = small;
    }

}
