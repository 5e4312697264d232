/*
 * Lays out a marked-up string as wrapped, paged text and draws one page at a time. configure must
 * run first, because setText uses its width, font and lines per page to wrap the text into the
 * fixed char and line-start buffers. justifyLine then strips the '_' marks from each line. draw
 * takes the current page's lines and colours the runs that start at '*' and end at '|', while
 * updatePage lets the game change the page.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextBlock
{
    /**
     * setText copies into this buffer, so the text must not exceed 1600 chars.
     */
    private char[] chars = new char[1600];
    private int length;
    private short[] lineStarts = new short[200];
    private int lineCount;
    private int page;
    private Object font;
    private int textColor;
    private int highlightColor;
    private int x;
    private int baseY;
    private int wrapWidth;
    private int pageHeight;
    private int linesPerPage;
    private int lineHeight;

    final int getPageCount()
    {
        // Rounds up, e.g. 23 lines at 10 per page gives 3 pages.
        return (lineCount + linesPerPage - 1) / linesPerPage;
    }

    final int getPage()
    {
        return page;
    }

    final void configure(
        int x,
        int y,
        int width,
        int pageHeight,
        int fontStyle,
        int textColor,
        int highlightColor)
    {
        this.x = x;
        this.baseY = y;
        this.wrapWidth = width;
        this.pageHeight = pageHeight;
        this.font = Main.getFont(fontStyle);
        this.lineHeight = Main.getFontHeight(font);
        // Each line takes its height plus 2, e.g. page height 100 and font height 14 give 6 lines;
        // this must be at least 1 for getPageCount.
        linesPerPage = pageHeight / (lineHeight + 2);
        this.textColor = textColor;
        this.highlightColor = highlightColor;
    }

    final void setText(String s)
    {
        length = s.length();

        for (int i = 0; i < length; i++) {
            chars[i] = s.charAt(i);
        }

        lineCount = Main.wrapText(
            chars, length, wrapWidth, lineStarts, font, linesPerPage);

        for (int i = 0; i < lineCount; i++) {
            justifyLine(i);
        }

        page = 0;
    }

    final void updatePage(Main game)
    {
        int before = page;
        page = game.scrollPage(page, getPageCount(), false);
        if (page != before) {
            GameFlow.resetState();
            GameFlow.requestRedraw(false);
        }
    }

    final void draw(Graphics g)
    {
        if (font instanceof Font) {
            g.setFont((Font) font);
        }

        int start = page * linesPerPage;
        int endLine = Main.min(start + linesPerPage, lineCount) - 1;
        int drawY = baseY;
        // A page may start inside a run opened on an earlier page, so the highlight state is found
        // by scanning back.
        boolean highlight = isHighlighted(start);

        for (int i = start; i <= endLine; i++) {
            int drawStart = getLineStart(i);
            int drawEnd = getLineEnd(i);

            // Leading '|' marks are skipped; if they reach the end of the text, nothing more is
            // drawn.
            while (chars[drawStart] == '|') {
                drawStart++;
                if (drawStart == length) {
                    return;
                }
            }

            // '*' starts a highlighted run, '|' ends it
            if (chars[drawStart] == '*') {
                drawStart++;
                highlight = true;
            }

            g.setColor(highlight ? highlightColor : textColor);

            // A line ending in '|' is still drawn highlighted, and the run ends for the lines
            // after it.
            if (chars[drawEnd - 1] == '|') {
                drawEnd--;
                highlight = false;
            }

            if (drawEnd > drawStart) {
                g.drawChars(
                    chars,
                    drawStart,
                    drawEnd - drawStart,
                    x,
                    drawY,
                    Graphics.TOP | Graphics.LEFT);
            }

            drawY += lineHeight + 2;
        }
    }

    private boolean isHighlighted(int line)
    {
        int i = getLineStart(line);

        // The nearest marker at or before the line start decides, and no marker means plain text.
        do {
            if (chars[i] == '*') return true;
            if (chars[i] == '|') return false;
            i--;
        } while (i >= 0);

        return false;
    }

    private final int getLineStart(int index)
    {
        return lineStarts[index];
    }

    private final int getLineEnd(int index)
    {
        if (index + 1 < lineCount) {
            return lineStarts[index + 1];
        } else {
            return length;
        }
    }

    // drops '_' marks from a line, turning one at the line end into '-', and pads with spaces
    private void justifyLine(int lineIndex)
    {
        int limit = getLineEnd(lineIndex);
        int j = getLineStart(lineIndex);
        int i = j;

        while (j < limit) {
            // Reads past the line's end yield spaces, so the line keeps its length and later line
            // starts stay valid; e.g. "ab_c_" becomes "abc- ".
            char c = i < limit ? chars[i] : ' ';
            if (c == '_') {
                if (i != limit - 1) {
                    i++;
                    continue;
                }
                c = '-';
            }
            chars[j] = c;
            i++;
            j++;
        }
    }
}
