import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Test;

// the game's bitmap text: GameUtil encodes a string into glyph entries and draws them from the font's sheet
public class TextDrawingTest {
    // a font sheet that keeps where each glyph was put
    static class Sheet extends Texture {
        /**
         * Positions in call order: entry 0 is the first glyph placed.
         */
        final List<int[]> placed = new ArrayList<int[]>();

        public void setPosition(int x, int y) {
            placed.add(new int[]{x, y});
        }
    }

    static Sheet drawCentered(String text, int cellWidth) {
        Sheet sheet = new Sheet();
        // The sheet goes in slot 1 only, so every placement recorded must come from that slot.
        GameUtil.glyphSprites = new Texture[]{null, sheet, null};
        Graphics screen = new Graphics() {
            // Clipping is ignored so that no real screen is needed.
            public void setClip(int x, int y, int width, int height) {
            }
        };
        GameUtil.drawEncodedTextCentered(screen, GameUtil.encodeText(text, GameUtil.FONT_SMALL_PLAIN), cellWidth, 0, 40);
        return sheet;
    }

    @After
    public void clear() {
        GameUtil.glyphSprites = null;
    }

    // a line break in text drawn at its own width is kept: two lines, as wide as the wider one
    @Test
    public void unwrappedTextKeepsItsLineBreaks() {
        int[] encoded = GameUtil.encodeText("AB\nC", GameUtil.FONT_SMALL_PLAIN);
        // The line break is kept as an entry of its own rather than being dropped.
        assertEquals(GameUtil.CODE_NEWLINE, encoded[4]);
        assertEquals(1, encoded[0] >> 16 & 0xFF);
        // The width is that of the wider line "AB"; the shorter line "C" adds nothing to it.
        assertEquals(GameUtil.glyphWidthsA[0] + GameUtil.glyphWidthsA[1] + 2 + 2, GameUtil.getTextLength(encoded));
    }

    // centred text: a space takes a cell of its own, and the next line starts a whole row lower
    @Test
    public void centredTextAdvancesOverSpacesAndStepsByRows() {
        Sheet words = drawCentered("A A", 10);
        // With a 10-pixel cell, the space takes a cell of its own, so the second A lands two
        // cells, or 20 pixels, to the right.
        assertEquals(20, words.placed.get(1)[0] - words.placed.get(0)[0]);
        Sheet lines = drawCentered("A\nA", 10);
        // The row step is the glyph height plus the spacing plus one pixel.
        assertEquals(GameUtil.GLYPH_HEIGHT_A + GameUtil.GLYPH_SPACING_A + 1, lines.placed.get(1)[1] - lines.placed.get(0)[1]);
        // Both lines hold the same text, so centring puts them at the same x.
        assertEquals(lines.placed.get(0)[0], lines.placed.get(1)[0]);
    }
}
