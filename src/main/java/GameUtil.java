/*
 * Static helpers shared by the game, in three groups. The first tracks keypad state per frame,
 * with press detection, auto-repeat and a typed digit-sequence matcher. The second draws
 * bitmap-font text, either straight from a string or first packed into an int array, with optional
 * word wrapping, that several renderers then draw. The third does 16.16 fixed-point and float
 * vector math for collisions, plane intersections, angles and M3G node orientation. Key events
 * arrive through onKeyDown and onKeyUp, and updateKeyStates must run once per frame to turn them
 * into the held and pressed state the query methods read. Many methods write the shared static
 * scratch arrays (tmpVec*, tmpIntVec*, tmpMatrix), so calls must not overlap and those arrays must
 * not be passed into a method that also writes them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class GameUtil
{
    /**
     * Incremented once per intersectSegment call.
     */
    public static int callCount = 0;
    
    /**
     * Incremented once per collideBodies call, whether or not the bodies overlap.
     */
    public static int collisionChecks = 0;
    
    public static int tickCounter = 0;
    
    /**
     * Float π; angleFromVector uses it to turn radians into degrees.
     */
    public static final float PI = 3.14159274f;
    public static final float HALF_PI = 1.5707964f;
    /**
     * π in 16.16 fixed point (π × 65536); half of it, 102943, is the π/2 term in arcSinApprox.
     */
    public static final int PI_FIXED = 205887;
    public static final int DECIMAL_BASE = 10;
    public static final int SIX = 6;
    /**
     * Stopping tolerance for the per-step decrease in sqrtFloatNewton.
     */
    public static final float EPSILON = 1.0E-7f;
    /**
     * 2^52, returned by intersectSegment when either line is parallel to the plane; its hit path
     * returns an int shifted left 16 bits, which is always smaller in magnitude than this.
     */
    public static final long FIXED_LONG_LIMIT = 4503599627370496L;
    
    /**
     * Bitmask of key slots that went down this frame, bit i for slot i, rebuilt by
     * updateKeyStates; it includes auto-repeat presses.
     */
    public static int pressedKeys = 0;
    /**
     * Bitmask of key slots that were down as of the last updateKeyStates.
     */
    public static int heldKeys = 0;
    
    /**
     * Slot indices into keyCodeGroups and the per-slot arrays; slot n corresponds to mask bit 1 <<
     * n, the FLAG_BIT constant of that value.
     */
    public static final int KEY_SLOT_0 = 0;
    public static final int KEY_SLOT_1 = 1;
    public static final int KEY_SLOT_2 = 2;
    public static final int KEY_SLOT_3 = 3;
    public static final int KEY_SLOT_4 = 4;
    public static final int KEY_SLOT_5 = 5;
    public static final int KEY_SLOT_6 = 6;
    public static final int KEY_SLOT_7 = 7;
    public static final int KEY_SLOT_8 = 8;
    public static final int KEY_SLOT_9 = 9;
    public static final int KEY_SLOT_10 = 10;
    public static final int KEY_SLOT_11 = 11;
    public static final int KEY_SLOT_12 = 12;
    public static final int KEY_SLOT_13 = 13;
    public static final int KEY_SLOT_14 = 14;
    public static final int KEY_SLOT_15 = 15;
    public static final int KEY_SLOT_16 = 16;
    public static final int KEY_SLOT_17 = 17;
    
    /**
     * Single-bit masks for testing heldKeys and pressedKeys through isKeyMaskHeld and
     * isKeyMaskPressed; several may be or-ed together to test for any of them.
     */
    public static final int FLAG_BIT_1 = 1;
    public static final int FLAG_BIT_2 = 2;
    public static final int FLAG_BIT_4 = 4;
    public static final int FLAG_BIT_8 = 8;
    public static final int FLAG_BIT_16 = 16;
    public static final int FLAG_BIT_32 = 32;
    public static final int FLAG_BIT_64 = 64;
    public static final int FLAG_BIT_128 = 128;
    public static final int FLAG_BIT_256 = 256;
    public static final int FLAG_BIT_512 = 512;
    public static final int FLAG_BIT_1024 = 1024;
    public static final int FLAG_BIT_2048 = 2048;
    public static final int FLAG_BIT_4096 = 4096;
    public static final int FLAG_BIT_8192 = 8192;
    public static final int FLAG_BIT_16384 = 16384;
    public static final int FLAG_BIT_32768 = 32768;
    public static final int FLAG_BIT_65536 = 65536;
    public static final int FLAG_BIT_131072 = 131072;
    
    /**
     * Key codes that map to each slot, one inner array per slot. onKeyDown and onKeyUp scan every
     * group, so a code listed in several groups drives all of them. Slots 7 to 16 take the
     * character codes of '0' to '9'.
     */
    public static final int[][] keyCodeGroups = {
        {-3},
        {-4},
        {-1},
        {-2},
        {-5},
        {-6},
        {-7},
        {48},
        {49},
        {50},
        {51},
        {52},
        {53},
        {54},
        {55},
        {56},
        {57}
    };
    
    /**
     * When true, held slots flagged in keyRepeatable produce repeated presses in updateKeyStates.
     */
    public static boolean keyRepeatEnabled = false;
    
    /**
     * Per slot; only the first four slots auto-repeat.
     */
    public static final boolean[] keyRepeatable = {
        true, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false
    };
    
    /**
     * Language string ids for stringTable: 18 entries, one more than keyCodeGroups has slots.
     * getString falls back to the last one for ids past the end.
     */
    public static final int[] keyNameIds = {
        161, 162, 159, 160, 165, 163, 164, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 166
    };
    
    /**
     * Filled by initStrings; getString dereferences it, so initStrings must run first.
     */
    public static String[] stringTable = null;
    
    /**
     * Style selectors for getFontStyle and the text routines; the glyph-sheet renderers return -1
     * for FONT_LARGE_BOLD.
     */
    public static final int FONT_SMALL_PLAIN = 0;
    public static final int FONT_SMALL_BOLD = 1;
    public static final int FONT_LARGE_PLAIN = 2;
    public static final int FONT_LARGE_BOLD = 3;
    
    public static final int TEXT_ALIGN_CENTER = 4;
    
    /**
     * Maps five logical slots to keyCodeGroups indices for isKeyIndexPressed and isKeyIndexHeld;
     * loadKeyBindings overwrites these defaults from settings.
     */
    public static int[] keyBindings = {
        0, 1, 4, 15, 16
    };
    
    public static int digitCount = 0;
    
    /**
     * Three generations of key state. keyDownNow is written by key events whenever they arrive,
     * keyDownPrev is the snapshot from the latest updateKeyStates and keyDownBefore the one before
     * that. A press is Prev set while Before is clear.
     */
    public static boolean[] keyDownNow = new boolean[keyCodeGroups.length];
    public static boolean[] keyDownPrev = new boolean[keyCodeGroups.length];
    public static boolean[] keyDownBefore = new boolean[keyCodeGroups.length];
    
    /**
     * Per-slot auto-repeat countdowns, set to KEY_REPEAT_DELAY on key down and reduced by the
     * frame time while the key is held.
     */
    public static int[] keyRepeatTimers = new int[keyCodeGroups.length];
    
    /**
     * Most recent raw key code, consumed by the digit-sequence logic in updateKeyStates.
     */
    public static int pendingKeyCode = 0;
    /**
     * Slot index of the last key group matched by onKeyDown.
     */
    public static int lastKeyGroup = 0;
    
    /**
     * Enables collection of typed digits into sequenceDigits, which keeps up to eight.
     */
    public static boolean sequenceActive = false;
    public static int[] sequenceDigits = new int[8];
    public static int sequenceLength = 0;
    /**
     * Digits captured by wildcard positions in the last successful matchKeySequence, read back by
     * readSequenceValue.
     */
    public static int[] sequenceValues = new int[8];
    public static int sequenceValueCount = 0;
    
    /**
     * Time of the last key seen while collecting a sequence; after more than 4000 ms without a key
     * the buffer is cleared.
     */
    public static long sequenceTimestamp = 0L;
    
    /**
     * Hold time before the first auto-repeat, then the interval between repeats, both counted down
     * by MainCanvas.deltaMs.
     */
    public static final int KEY_REPEAT_DELAY = 500;
    public static final int KEY_REPEAT_RESET = 120;
    
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_MIDDLE = 1;
    public static final int ALIGN_RIGHT = 2;
    
    /**
     * Glyph sheets by font: [0] for FONT_SMALL_BOLD, [1] for FONT_SMALL_PLAIN and [2] for
     * FONT_LARGE_PLAIN. Each is drawn as a vertical strip with one row per glyph index, shifted so
     * the wanted row falls inside the clip.
     */
    public static Texture[] glyphSprites;
    
    /**
     * Scratch vectors shared by several methods. tmpVecA and tmpIntVecA are overwritten by the
     * cross products when they alias and by the dotDifference methods, and tmpVecB to D and
     * tmpIntVecB to D by the node-frame builders. Contents hold only until the next such call.
     */
    public static float[] tmpVecA = {0.0f, 0.0f, 0.0f};
    public static int[] tmpIntVecA = {0, 0, 0};
    public static float[] tmpVecB = {0.0f, 0.0f, 0.0f};
    public static float[] tmpVecC = {0.0f, 0.0f, 0.0f};
    public static float[] tmpVecD = {0.0f, 0.0f, 0.0f};
    public static int[] tmpIntVecB = {0, 0, 0};
    public static int[] tmpIntVecC = {0, 0, 0};
    public static int[] tmpIntVecD = {0, 0, 0};
    
    /**
     * Row-major 4x4 buffer passed to Transform.set and get, rewritten by loadTransform,
     * setNodeFrame, setNodeFrameFixed and setTransformFixed.
     */
    public static float[] tmpMatrix = {
        1.0f, 0.0f, 0.0f, 0.0f,
        0.0f, 1.0f, 0.0f, 0.0f,
        0.0f, 0.0f, 1.0f, 0.0f,
        0.0f, 0.0f, 0.0f, 1.0f
    };
    
    /**
     * Reused Transform filled by the node-frame builders.
     */
    public static Transform tmpTransform = new Transform();
    
    /**
     * Axis vectors kept in mutable arrays; writing into them would change every later use.
     */
    public static float[] UNIT_X = {1.0f, 0.0f, 0.0f};
    public static float[] UNIT_Y = {0.0f, 1.0f, 0.0f};
    public static float[] UNIT_Z = {0.0f, 0.0f, 1.0f};
    
    /**
     * The same axes in 16.16 fixed point, where 65536 means 1.0.
     */
    public static int[] FIXED_UNIT_X = {65536, 0, 0};
    public static int[] FIXED_UNIT_Y = {0, 65536, 0};
    public static int[] FIXED_UNIT_Z = {0, 0, 65536};
    
    /**
     * Coefficients and normaliser for cubicEase, set by initEaseCurves; cubicDivisor stays 0 until
     * then.
     */
    public static float cubicCoefA = 0.0f;
    public static float cubicCoefB = 0.0f;
    public static float cubicDivisor = 0.0f;
    
    /**
     * Integer counterparts for evalPolynomial. polyDivisor is 0 until initEaseCurves, and
     * evalPolynomial divides by it.
     */
    public static long polyCoefA = 0L;
    public static long polyCoefB = 0L;
    public static int polyDivisor = 0;
    
    /**
     * Glyph height and extra space above each row for the two glyph sets. The drawn row pitch is
     * height plus spacing, 18 px for set A and 26 for set B, plus one pixel between lines.
     */
    public static final int GLYPH_HEIGHT_A = 14;
    public static final int GLYPH_HEIGHT_B = 20;
    public static final int GLYPH_SPACING_A = 4;
    public static final int GLYPH_SPACING_B = 6;
    /**
     * Row heights that encodeTextWrapped uses to reject a maxWidth narrower than one row and to
     * estimate how many wrap breaks to allow for.
     */
    public static final int GLYPH_ROW_A = 16;
    public static final int GLYPH_ROW_B = 26;
    
    /**
     * Frame-counter bit that gates blinking glyphs: they draw only while MainCanvas.frameCounter
     * has this bit set, so the default 4 shows them for four frames and hides them for four.
     */
    public static int flagMask = FLAG_BIT_4;
    
    /**
     * Control entries in encoded text have bit 0x80000 set and a kind in bits 8 to 15: space
     * 0x80000, newline 0x80100, tab 0x80200, end 0x80300. CODE_CHAR_MASK (0x8FF00) keeps that bit
     * and the kind but drops the advance in the low byte and the 0x40000 blink bit, so any masked
     * space compares equal to CODE_SPACE.
     */
    public static final int CODE_SPACE = 524288;
    public static final int CODE_CHAR_MASK = 589568;
    public static final int CODE_NEWLINE_BASE = 524288;
    public static final int CODE_NEWLINE = 524544;
    public static final int CODE_TAB = 524800;
    public static final int CODE_END = 525056;
    /**
     * Blink flag or-ed into entries written while a '\b' toggle is active.
     */
    public static final int CODE_SPECIAL = 262144;
    
    /**
     * Tab positions in pixels from the line start. encodeTextWrapped takes the first entry beyond
     * the current line width, so keep them ascending. When the array is null or no stop lies
     * beyond, a tab becomes a line break.
     */
    public static int[] tabStops = null;
    
    /**
     * Set A widths by glyph index: 0 to 25 letters, 26 to 35 digits, 36 to 46 punctuation and 47
     * to 79 the characters from '¿' to 'ß'. The advance used is the width plus one.
     */
    public static final int[] glyphWidthsA = {
        14, 14, 14, 14, 14, 14, 14, 14, 2, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14,
        14, 14, 14, 14, 14, 14, 6, 14, 14, 14, 14, 14, 14, 14, 14, 2, 2, 2, 6, 6, 12, 2, 2, 4, 4, 2, 14, 14, 14, 14,
        14, 14, 14, 14, 14, 14, 14, 14, 14, 4, 4, 6, 6, 14, 14, 14, 14, 14, 14, 14, 10, 14, 14, 14, 14, 14, 14, 14,
        14
    };
    
    /**
     * Set B widths, with the same index layout as glyphWidthsA.
     */
    public static final int[] glyphWidthsB = {
        24, 24, 24, 24, 24, 24, 24, 24, 4, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24,
        24, 24, 24, 24, 24, 24, 10, 24, 24, 24, 24, 24, 24, 24, 24, 4, 4, 4, 10, 10, 20, 4, 4, 6, 6, 4, 24, 24, 24,
        24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 8, 8, 12, 12, 24, 24, 24, 24, 24, 24, 24, 20, 24, 24, 24, 24, 24,
        24, 24, 24
    };
    
    public static void resetVector(float[] v) 
    {}
    
    /**
     * Copies t into tmpMatrix; a null transform leaves tmpMatrix as it is.
     */
    public static void loadTransform(Transform t) 
    {
        if (t != null) {
            t.get(tmpMatrix);
            resetVector(tmpMatrix);
        }
    }
    
    /**
     * Sixteen lowercase hex digits, most significant nibble first. Each pass shifts right by 64 -
     * 4 × shift, so shift 1 reads bits 60 to 63 and shift 16 reads bits 0 to 3.
     */
    public static String toHex16(long value)
    {
        String result = "";
        for (int shift = 1; shift <= 16; shift++)
            result = result + "0123456789abcdef".charAt((int)(value >> 64 - (shift << 2) & 0xFL));
        return result;
    }
    
    /**
     * Eight-digit form of toHex16: 255 gives "000000ff", and a negative value shows its
     * two's-complement bits.
     */
    public static String toHex8(int value)
    {
        String result = "";
        for (int shift = 1; shift <= 8; shift++)
            result = result + "0123456789abcdef".charAt(value >> 32 - (shift << 2) & 0xF);
        return result;
    }
    
    /**
     * Requests garbage collection, then pauses; an interrupted or failed sleep is ignored.
     */
    public static void collectAndSleep(int millis)
    {
        System.gc();
        try { Thread.sleep(millis); }
        catch (Exception ignored) {}
    }
    
    /**
     * Needs Language to be ready, and must run before getString.
     */
    public static void initStrings()
    {
        stringTable = new String[keyNameIds.length];
        for (int i = 0; i < stringTable.length; i++)
            stringTable[i] = Language.getString(keyNameIds[i]);
    }
    
    /**
     * Reads the five bindings from Setup.settingsInts indices 3 to 7, in slot order.
     */
    public static void loadKeyBindings()
    {
        for (int i = 0; i < keyBindings.length; i++)
            keyBindings[i] = Setup.settingsInts[3 + i];
    }
    
    /**
     * An id at or past the table size returns the last entry instead of throwing.
     */
    public static String getString(int id)
    {
        if (id < stringTable.length)
            return stringTable[id];
        return stringTable[stringTable.length - 1];
    }
    
    /**
     * Clears every slot, so keys still physically held report nothing until pressed again; the
     * sequence buffer and pendingKeyCode are left alone.
     */
    public static void resetKeyStates()
    {
        pressedKeys = 0;
        heldKeys = 0;
        for (int i = 0; i < keyDownNow.length; i++) {
            keyDownNow[i] = keyDownBefore[i] = keyDownPrev[i] = false;
            keyRepeatTimers[i] = 0;
        }
    }
    
    /**
     * Run once per frame. The sequence step first consumes pendingKeyCode. Then each slot's state
     * moves one generation, Prev to Before and Now to Prev, and the held and pressed masks are
     * rebuilt from zero.
     */
    public static void updateKeyStates()
    {
        if (sequenceActive) {
            if (pendingKeyCode != 0) {
                sequenceTimestamp = MainCanvas.currentTimeMs;
                // Codes 48 to 63 append their low four bits, so '0' to '9' add digits 0 to 9;
                // digits past the eighth are dropped.
                if ((pendingKeyCode & 0xF0) == 48) {
                    if (sequenceLength < sequenceDigits.length)
                        sequenceDigits[sequenceLength++] = pendingKeyCode & 0xF;
                } else if (pendingKeyCode == 35) {
                    // Code 35, the '#' character, clears the typed sequence.
                    sequenceLength = 0;
                }
                // Clearing the pending code stops the same key from being appended again next
                // frame.
                pendingKeyCode = 0;
            } else if (MainCanvas.currentTimeMs - sequenceTimestamp > 4000L) {
                sequenceLength = 0;
            }
        }
        pressedKeys = 0;
        heldKeys = 0;
        for (int i = 0; i < keyDownNow.length; i++) {
            // Order matters: Before must take the old Prev before Prev takes Now, or no frame
            // would ever see Prev set with Before clear.
            keyDownBefore[i] = keyDownPrev[i];
            keyDownPrev[i] = keyDownNow[i];
            // While a repeatable key is held, its timer counts down by the frame time. When the
            // timer goes negative, clearing Before makes this frame count as a fresh press and the
            // timer restarts at KEY_REPEAT_RESET. With 50 ms frames, the first frame that sees the
            // key reports a press, the eleventh frame of holding reports the first repeat, and
            // every third frame after that repeats.
            if (keyDownPrev[i] && keyRepeatable[i] && keyRepeatEnabled) {
                keyRepeatTimers[i] = (int)(keyRepeatTimers[i] - MainCanvas.deltaMs);
                if (keyRepeatTimers[i] < 0) {
                    keyDownBefore[i] = false;
                    keyRepeatTimers[i] = KEY_REPEAT_RESET;
                }
            }
            // Bit i of both masks mirrors slot i.
            if (keyDownPrev[i]) heldKeys |= 1 << i;
            if (keyDownPrev[i] && !keyDownBefore[i]) pressedKeys |= 1 << i;
        }
    }
    
    /**
     * Compares the typed digits against expected, which must have exactly the same length. An
     * entry with bit 0x10 set matches any digit and records it in sequenceValues; every other
     * entry must equal its digit. Example: {1, 0x10, 0x10} matches typed 1, 4, 2 and captures 4
     * and 2. A failed match can leave sequenceValueCount holding a partial capture.
     */
    public static boolean matchKeySequence(int[] expected)
    {
        if (expected.length != sequenceLength) return false;
        sequenceValueCount = 0;
        for (int i = 0; i < expected.length; i++) {
            if ((expected[i] & 0x10) != 0) {
                sequenceValues[sequenceValueCount++] = sequenceDigits[i];
            } else if (expected[i] != sequenceDigits[i]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Combines the captured digits into a decimal number, first capture most significant: captures
     * 4 and 2 give 4 × 10 + 2 = 42. Returns 0 when nothing was captured.
     */
    public static int readSequenceValue()
    {
        if (sequenceValueCount > 0) {
            int result = 0;
            for (int i = 0; i < sequenceValueCount; i++)
                result = result + sequenceValues[i] * powInt(DECIMAL_BASE, sequenceValueCount - (i + 1));
            return result;
        }
        return 0;
    }
    
    /**
     * Looks the slot up in keyBindings; slots past its end report false.
     */
    public static boolean isKeyIndexPressed(int slot)
    {
        return (slot < keyBindings.length) && isKeyPressed(keyBindings[slot]);
    }
    
    public static boolean isKeyIndexHeld(int slot)
    {
        return (slot < keyBindings.length) && isKeyDown(keyBindings[slot]);
    }
    
    /**
     * keyIndex is a keyCodeGroups slot; indices past the end report false.
     */
    public static boolean isKeyDown(int keyIndex)
    {
        return (keyIndex < keyDownPrev.length) && keyDownPrev[keyIndex];
    }
    
    /**
     * True only on the frame a key goes down, or on an auto-repeat frame.
     */
    public static boolean isKeyPressed(int keyIndex)
    {
        return (keyIndex < keyDownPrev.length) && keyDownPrev[keyIndex] && !keyDownBefore[keyIndex];
    }
    
    /**
     * True if any slot in mask is held.
     */
    public static boolean isKeyMaskHeld(int mask)
    {
        return (heldKeys & mask) != 0;
    }
    
    public static boolean isKeyMaskPressed(int mask)
    {
        return (pressedKeys & mask) != 0;
    }
    
    /**
     * Records the code for sequence input, marks every slot whose group lists it, and restarts
     * that slot's hold timer at the repeat delay. Queries see the change after the next
     * updateKeyStates.
     */
    public static void onKeyDown(int code)
    {
        pendingKeyCode = code;
        for (int i = 0; i < keyCodeGroups.length; i++) {
            if (containsValue(code, keyCodeGroups[i])) {
                lastKeyGroup = i;
                keyDownNow[i] = true;
                keyRepeatTimers[i] = KEY_REPEAT_DELAY;
            }
        }
    }
    
    /**
     * Releases every slot whose group lists the code; queries see the release after the next
     * updateKeyStates.
     */
    public static void onKeyUp(int code)
    {
        for (int i = 0; i < keyCodeGroups.length; i++) {
            if (containsValue(code, keyCodeGroups[i]))
                keyDownNow[i] = false;
        }
    }
    
    private static boolean containsValue(int value, int[] arr)
    {
        for (int i = 0; i < arr.length; i++)
            if (arr[i] == value)
                return true;
        return false;
    }
    
    /**
     * In MIDP terms these ask for the proportional face; style 0 is plain and 1 bold, size 8 is
     * small and 0 medium. Unknown styles give null.
     */
    public static Font getFontStyle(int style)
    {
        switch (style) {
            case FONT_SMALL_PLAIN:
                return Font.getFont(64, 0, 8);
            case FONT_SMALL_BOLD:
                return Font.getFont(64, 1, 8);
            case FONT_LARGE_PLAIN:
                return Font.getFont(64, 0, 0);
            case FONT_LARGE_BOLD:
                return Font.getFont(64, 1, 0);
        }
        return null;
    }
    
    // value holds one decimal digit per nibble
    public static int drawDigits(Graphics g, long value, int digitCount, boolean leadingZeros, int[] glyphTable, int digitHeight, int x, int y, Texture texture)
    {
        // The clip is one digit high, so only the chosen row of the strip shows, and digitCount
        // cells wide.
        g.setClip(x, y, digitCount * (texture.getWidth2() + 1), digitHeight);
        
        for (int i = digitCount - 1; i >= 0; i--) {
            // Masks out nibble i and shifts it down; values outside 0 to 9 are neither drawn nor
            // advance x.
            int digit = (int)(value & 15 << (i << 2)) >> (i << 2);
            if (digit >= 0 && digit < DECIMAL_BASE) {
                if (!leadingZeros || digit != 0 || i == 0) {
                    leadingZeros = false;
                    // Moves the strip up by digit rows so that digit's row lands at y, inside the
                    // clip.
                    texture.setPosition(x, y - digit * digitHeight);
                    texture.paintUnchecked(g);
                    // The advance is the glyph table width plus one pixel of spacing.
                    x += glyphTable[digit] + 1;
                }
            }
        }
        
        return x;
    }
    
    /**
     * Draws one digit from the same kind of strip at a fixed advance; digit is not range-checked.
     */
    public static int drawSingleDigit(Graphics g, int digit, int digitWidth, int digitHeight, int x, int y, Texture texture)
    {
        g.setClip(x, y, digitWidth, digitHeight);
        
        texture.setPosition(x, y - digit * digitHeight);
        texture.paintUnchecked(g);
        
        return x + digitWidth;
    }
    
    /**
     * Sets flagMask to bit number bit, so a higher bit slows the blink: 3 gives eight frames on
     * and eight off.
     */
    public static void setFlagShift(int bit)
    {
        flagMask = 1 << bit;
    }
    
    /**
     * Encodes without wrapping; only explicit '\n' and tabs with no stop ahead start new lines.
     */
    public static int[] encodeText(String text, int fontType)
    {
        return encodeTextWrapped(text, fontType, 0);
    }
    
    // Result layout: [0] = (width + 2) | line breaks << 16, [1] = font type, then one entry per glyph
    // (glyph index << 8 | advance); entries with bit 0x80000 are spaces, line breaks or CODE_END,
    // bit 0x40000 marks blinking text toggled by '\b'.
    public static int[] encodeTextWrapped(String text, int fontType, int maxWidth)
    {
        try {
            int linePixels = 0;
            String original = null;
            int[] widths = null;
            int fontHeight = 0;
            int fontMode = 0;
            int[] output = null;
            
            // Both plain fonts use set A; any other type leaves widths null.
            switch (fontType) {
                case FONT_SMALL_PLAIN:
                case FONT_LARGE_PLAIN:
                    widths = glyphWidthsA;
                    fontHeight = GLYPH_ROW_A;
                    break;
                case FONT_SMALL_BOLD:
                    widths = glyphWidthsB;
                    fontHeight = GLYPH_ROW_B;
                    break;
            }
            
            if (maxWidth < 0) return null;
            
            // The array holds two header slots, one end marker and one slot per character. In wrap
            // mode it adds an estimate of inserted breaks: 30 characters in font 0 at maxWidth 100
            // add 30 × 16 / 100 = 4, giving 37. Unused slots stay 0 after CODE_END.
            if (maxWidth > 0) {
                if (maxWidth < fontHeight) return null;
                int estimatedLength = text.length() * fontHeight;
                output = new int[(estimatedLength / maxWidth + text.length()) + 3];
            } else {
                output = new int[text.length() + 3];
            }
            
            original = text;
            // Upper-casing lets one glyph set serve both cases; original is kept for the 'ß' check
            // below.
            text = text.toUpperCase();
            
            int lineIndex = 0;
            int outIndex = 2;
            int lineWidth = 0;
            int glyphWidth = 0;
            char c = '\000';
            int glyphCode = 0;
            
            for (int i = 0; i < text.length(); i++) {
                glyphCode = CODE_SPACE;
                c = text.charAt(i);
                
                // '\b' emits nothing and only toggles blinking for the characters that follow.
                if (c != '\b') {
                    if (c >= 'A' && c <= 'Z') {
                        glyphCode = c - 'A';
                    } else if (c >= '0' && c <= '9') {
                        glyphCode = 26 + (c - '0');
                    } else if (c == ',') {
                        glyphCode = 36;
                    } else if (c == '.') {
                        glyphCode = 37;
                    } else if (c == ':') {
                        glyphCode = 38;
                    } else if (c == '"') {
                        glyphCode = 39;
                    } else if (c == '/') {
                        glyphCode = 40;
                    } else if (c == '?') {
                        glyphCode = 41;
                    } else if (c == '!') {
                        glyphCode = 42;
                    } else if (c == '\'') {
                        glyphCode = 43;
                    } else if (c == '(') {
                        glyphCode = 44;
                    } else if (c == ')') {
                        glyphCode = 45;
                    } else if (c == '¡') {
                        glyphCode = 46;
                    } else if (c >= '¿' && c <= 'ß') {
                        if (original.charAt(i) == 'ß') c = original.charAt(i);
                        glyphCode = 47 + (c - '¿');
                    } else if (c == '\n') {
                        glyphCode = CODE_NEWLINE;
                    } else if (c == '\t') {
                        glyphCode = CODE_TAB;
                    }
                    
                    int finalCode = 0;
                    // Printable glyphs pack the index into bits 8 to 15 and the advance, width
                    // plus one, into the low byte.
                    if ((glyphCode & 0x80000) == 0) {
                        glyphWidth = widths[glyphCode] + 1;
                        finalCode = (glyphCode & 0xFF) << 8 | glyphWidth;
                    } else {
                        // Control codes: a space advances 4 px, a tab jumps to the next stop or
                        // becomes a line break, and a newline or any other code takes no width.
                        if (glyphCode == CODE_SPACE) {
                            glyphWidth = 4;
                        } else if (glyphCode == CODE_TAB) {
                            boolean moved = false;
                            if (tabStops != null) {
                                // Takes the first stop beyond the current width and turns the tab
                                // into a space that fills the gap: at width 30 with stops {40,
                                // 80}, the space is 10 px wide.
                                for (int k = 0; k < tabStops.length; k++) {
                                    if (lineWidth < tabStops[k]) {
                                        glyphWidth = tabStops[k] - lineWidth;
                                        glyphCode = CODE_SPACE;
                                        moved = true;
                                        break;
                                    }
                                }
                            }
                            if (!moved) {
                                glyphWidth = 0;
                                glyphCode = CODE_NEWLINE;
                            }
                        } else {
                            glyphWidth = 0;
                        }
                        finalCode = glyphCode;
                    }
                    
                    lineWidth += glyphWidth;
                    
                    if (maxWidth > 0) {
                        // Wrap mode: a break is needed when this glyph overflows maxWidth or is an
                        // explicit newline.
                        if (lineWidth > maxWidth || glyphCode == CODE_NEWLINE) {
                            boolean recoveredNewline = false;
                            if (glyphCode != CODE_NEWLINE) {
                                // The overflowing glyph leaves the line width and will start the
                                // next line. Walking back over this line's entries, wrapCost drops
                                // by each advance. At the first space it equals the width before
                                // that space, which becomes the finished line's width, and the
                                // remainder of lineWidth carries over to the new line.
                                lineWidth -= glyphWidth;
                                int wrapCost = lineWidth;
                                // turn the last space of the line into a line break
                                for (int k = outIndex - 1; k >= 2; k--) {
                                    wrapCost -= output[k] & 0xFF;
                                    if ((output[k] & CODE_CHAR_MASK) == CODE_SPACE) {
                                        output[k] = CODE_NEWLINE;
                                        recoveredNewline = true;
                                        if (wrapCost > linePixels) linePixels = wrapCost;
                                        lineWidth -= wrapCost;
                                        break;
                                    }
                                    // wrapCost reaching zero means the whole current line was
                                    // walked without finding a space.
                                    if (wrapCost <= 0) break;
                                }
                            }
                            // No space was found, or this is an explicit newline: a break goes in
                            // before the current glyph and the new line starts at zero.
                            if (!recoveredNewline) {
                                output[outIndex++] = CODE_NEWLINE;
                                if (lineWidth > linePixels) linePixels = lineWidth;
                                lineWidth = 0;
                            }
                            // The current glyph's width opens the new line; for a newline that
                            // width is 0.
                            lineWidth += glyphWidth;
                            // lineIndex counts breaks, so the line count is lineIndex + 1.
                            lineIndex++;
                        }
                    } else {
                        // Unwrapped mode: only explicit newlines and tabs with no stop break
                        // lines, and linePixels tracks the widest line.
                        if (lineWidth > linePixels) linePixels = lineWidth;
                        if (glyphCode == CODE_NEWLINE) {
                            output[outIndex++] = CODE_NEWLINE;
                            lineWidth = 0;
                            lineIndex++;
                        }
                    }
                    
                    // Spaces keep their computed width in the low byte. Newlines were already
                    // emitted above and are not written again. The blink flag is added while '\b'
                    // mode is on.
                    if ((finalCode & 0x80000) != 0) {
                        if (finalCode != CODE_NEWLINE) {
                            if (fontMode != 0) {
                                output[outIndex++] = finalCode | (glyphWidth & 0xFF | 0x40000);
                            } else {
                                output[outIndex++] = finalCode | glyphWidth & 0xFF;
                            }
                        }
                    } else if (fontMode != 0) {
                        output[outIndex++] = finalCode | 0x40000;
                    } else {
                        output[outIndex++] = finalCode;
                    }
                } else {
                    if (fontMode == 0) {
                        fontMode = 1;
                    } else {
                        fontMode = 0;
                    }
                }
            }
            
            // Counts the last line, which has no trailing break.
            if (lineWidth > linePixels) linePixels = lineWidth;
            
            // End marker: the drawing loops stop here, ignoring any unused slots after it.
            output[outIndex] = CODE_END;
            // Header: the low 16 bits hold the widest line's width plus 2, and bits 16 to 23 the
            // number of breaks; getTextLength and getTextHeight read them back.
            output[0] = (linePixels + 2 & 0xFFFF) | (lineIndex & 0xFF) << 16;
            output[1] = fontType & 0xFF;
            
            return output;
            
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Draws text straight from the string, with no encoding, wrapping or blinking; characters
     * without a glyph, newlines included, advance 4 px. Returns the x after the last character, or
     * -1 for FONT_LARGE_BOLD and unknown types.
     */
    public static int drawText(Graphics g, String text, int fontType, int x, int y)
    {
        int textLength = text.length();
        Texture texture = null;
        int charSpacing = 0;
        int lineGap = 0;
        int[] widths = null;
        
        switch (fontType) {
            case FONT_SMALL_PLAIN:
                widths = glyphWidthsA;
                texture = glyphSprites[1];
                charSpacing = GLYPH_HEIGHT_A;
                lineGap = GLYPH_SPACING_A;
                break;
            case FONT_SMALL_BOLD:
                widths = glyphWidthsB;
                texture = glyphSprites[0];
                charSpacing = GLYPH_HEIGHT_B;
                lineGap = GLYPH_SPACING_B;
                break;
            case FONT_LARGE_PLAIN:
                widths = glyphWidthsA;
                texture = glyphSprites[2];
                charSpacing = GLYPH_HEIGHT_A;
                lineGap = GLYPH_SPACING_A;
                break;
            default:
                return -1;
        }
        
        // Rows sit lineGap above y, and the strip's glyph rows are rowHeight apart: 18 px for set
        // A, 26 for set B.
        int rowTop = y - lineGap;
        int rowHeight = charSpacing + lineGap;
        
        if (texture == null) return x;
        if (widths == null) return x;
        
        // Clips to one row across the full screen width, so only the selected glyph row of the
        // strip is visible.
        g.setClip(0, rowTop, MainCanvas.screenWidth, rowHeight);
        
        char c = '\000';
        int glyphIndex = -1;
        String original = text;
        text = text.toUpperCase();
        
        for (int i = 0; i < textLength; i++) {
            glyphIndex = -1;
            c = text.charAt(i);
            
            if (c >= 'A' && c <= 'Z') {
                glyphIndex = c - 'A';
            } else if (c >= '0' && c <= '9') {
                glyphIndex = 26 + (c - '0');
            } else if (c == ',') {
                glyphIndex = 36;
            } else if (c == '.') {
                glyphIndex = 37;
            } else if (c == ':') {
                glyphIndex = 38;
            } else if (c == '"') {
                glyphIndex = 39;
            } else if (c == '/') {
                glyphIndex = 40;
            } else if (c == '?') {
                glyphIndex = 41;
            } else if (c == '!') {
                glyphIndex = 42;
            } else if (c == '\'') {
                glyphIndex = 43;
            } else if (c == '(') {
                glyphIndex = 44;
            } else if (c == ')') {
                glyphIndex = 45;
            } else if (c == '¡') {
                glyphIndex = 46;
            } else if (c >= '¿' && c <= 'ß') {
                if (original.charAt(i) == 'ß') c = original.charAt(i);
                glyphIndex = 47 + (c - '¿');
            }
            
            if (glyphIndex != -1) {
                // Shifts the strip up by glyphIndex rows so that glyph sits in the clipped row.
                texture.setPosition(x, rowTop - glyphIndex * rowHeight);
                texture.paintUnchecked(g);
                x += widths[glyphIndex] + 1;
            } else {
                x += 4;
            }
        }
        
        return x;
    }
    
    /**
     * Draws encodeTextWrapped output from (startX, y). Glyph entries use their stored index and
     * advance, so widths were fixed at encoding time. Each break moves down rowHeight + 1 and back
     * to startX. Returns the x at CODE_END, or -1 if encoded[1] names no sheet.
     */
    public static int drawEncodedText(Graphics g, int[] encoded, int startX, int y)
    {
        int x = startX;
        Texture texture = null;
        int charSpacing = 0;
        int lineGap = 0;
        
        switch (encoded[1]) {
            case FONT_SMALL_PLAIN:
                texture = glyphSprites[1];
                charSpacing = GLYPH_HEIGHT_A;
                lineGap = GLYPH_SPACING_A;
                break;
            case FONT_SMALL_BOLD:
                texture = glyphSprites[0];
                charSpacing = GLYPH_HEIGHT_B;
                lineGap = GLYPH_SPACING_B;
                break;
            case FONT_LARGE_PLAIN:
                texture = glyphSprites[2];
                charSpacing = GLYPH_HEIGHT_A;
                lineGap = GLYPH_SPACING_A;
                break;
            default:
                return -1;
        }
        
        // y becomes the top of the first row; the clip is set again for each row.
        y -= lineGap;
        int rowHeight = charSpacing + lineGap;
        
        g.setClip(0, y, MainCanvas.screenWidth, rowHeight);
        
        if (texture == null) return x;
        
        for (int i = 2; i < encoded.length; i++) {
            if ((encoded[i] & 0x80000) == 0) {
                // blinking glyphs are only drawn while the frame counter has the flag bit set
                if ((MainCanvas.frameCounter & flagMask) != 0 || (encoded[i] & 0x40000) == 0) {
                    texture.setPosition(x, y - (encoded[i] >> 8 & 0xFF) * rowHeight);
                    texture.paintUnchecked(g);
                }
                x += (encoded[i] & 0xFF);
                continue;
            }
            
            // Spaces, tab-derived ones included, only advance by their stored width.
            if ((encoded[i] & CODE_CHAR_MASK) == CODE_SPACE) {
                x += (encoded[i] & 0xFF);
                continue;
            }
            
            if (encoded[i] == CODE_NEWLINE) {
                y += rowHeight + 1;
                x = startX;
                g.setClip(0, y, MainCanvas.screenWidth, rowHeight);
                continue;
            }
            
            if (encoded[i] == CODE_END) {
                return x;
            }
        }
        
        return x;
    }
    
    /**
     * Like drawEncodedText, but align is used as a horizontal margin. Each row's clip starts align
     * pixels from the left edge and ends align pixels before the right edge, cutting off glyphs
     * outside it. The text is not moved; x still starts at startX.
     */
    public static int drawEncodedTextAligned(Graphics g, int[] encoded, int startX, int y, int align)
    {
        int x = startX;
        Texture texture = null;
        int charSpacing = 0;
        int lineGap = 0;
        
        switch (encoded[1]) {
            case FONT_SMALL_PLAIN:
                texture = glyphSprites[1];
                charSpacing = GLYPH_HEIGHT_A;
                lineGap = GLYPH_SPACING_A;
                break;
            case FONT_SMALL_BOLD:
                texture = glyphSprites[0];
                charSpacing = GLYPH_HEIGHT_B;
                lineGap = GLYPH_SPACING_B;
                break;
            case FONT_LARGE_PLAIN:
                texture = glyphSprites[2];
                charSpacing = GLYPH_HEIGHT_A;
                lineGap = GLYPH_SPACING_A;
                break;
            default:
                return -1;
        }
        
        int rowHeight = charSpacing + lineGap;
        y -= lineGap;
        
        // The clip width is screenWidth - 2 × align; with align 10 on a 240 px screen it spans x
        // 10 to 230.
        g.setClip(align, y, MainCanvas.screenWidth - (align << 1), rowHeight);
        
        if (texture == null) return x;
        
        for (int i = 2; i < encoded.length; i++) {
            if ((encoded[i] & 0x80000) == 0) {
                if ((MainCanvas.frameCounter & flagMask) != 0 || (encoded[i] & 0x40000) == 0) {
                    texture.setPosition(x, y - (encoded[i] >> 8 & 0xFF) * rowHeight);
                    texture.paintUnchecked(g);
                }
                x += (encoded[i] & 0xFF);
                continue;
            }
            
            if ((encoded[i] & CODE_CHAR_MASK) == CODE_SPACE) {
                x += (encoded[i] & 0xFF);
                continue;
            }
            
            if (encoded[i] == CODE_NEWLINE) {
                y += rowHeight + 1;
                x = startX;
                g.setClip(align, y, MainCanvas.screenWidth - (align << 1), rowHeight);
                continue;
            }
            
            if (encoded[i] == CODE_END) {
                return x;
            }
        }
        
        return x;
    }
    
    /**
     * Draws encoded text only inside the vertical band from clipTop to clipBottom. Each row's clip
     * is cut to the part inside the band. Rows wholly outside draw nothing, but x and the row
     * position still advance, so scrolled text keeps its layout.
     */
    public static int drawEncodedTextClipped(Graphics g, int[] encoded, int startX, int startY, int clipTop, int clipBottom)
    {
        int x = startX;
        Texture texture = null;
        int charSpacing = 0;
        int lineGap = 0;
        
        switch (encoded[1]) {
            case FONT_SMALL_PLAIN:
                texture = glyphSprites[1];
                charSpacing = GLYPH_HEIGHT_A;
                lineGap = GLYPH_SPACING_A;
                break;
            case FONT_SMALL_BOLD:
                texture = glyphSprites[0];
                charSpacing = GLYPH_HEIGHT_B;
                lineGap = GLYPH_SPACING_B;
                break;
            case FONT_LARGE_PLAIN:
                texture = glyphSprites[2];
                charSpacing = GLYPH_HEIGHT_A;
                lineGap = GLYPH_SPACING_A;
                break;
            default:
                return -1;
        }
        
        boolean inClip = true;
        int rowTop = startY - lineGap;
        int clipY = rowTop;
        int clipHeight = 0;
        int rowHeight = charSpacing + lineGap;
        
        // A row counts as visible when its bottom reaches clipTop and its top is not below
        // clipBottom. Example: row top 10, height 18 and band 20 to 100 give clip y 20 and height
        // 8.
        if (rowTop + rowHeight >= clipTop && rowTop <= clipBottom) {
            inClip = true;
            clipY = rowTop;
            clipHeight = rowHeight;
            
            if (rowTop < clipTop && rowTop + rowHeight >= clipTop) {
                clipY = clipTop;
                clipHeight = rowHeight - (clipTop - rowTop);
            }
            
            // A row crossing the bottom edge is cut to end at clipBottom, with the height measured
            // from rowTop.
            if (rowTop + rowHeight > clipBottom) {
                clipHeight = clipBottom - rowTop;
            }
        } else {
            inClip = false;
        }
        
        // Outside the band the previous clip is left in place, and the inClip test below
        // suppresses drawing.
        if (inClip) g.setClip(0, clipY, MainCanvas.screenWidth, clipHeight);
        
        if (texture == null) return x;
        
        for (int i = 2; i < encoded.length; i++) {
            if ((encoded[i] & 0x80000) == 0) {
                // Blinking entries follow the same frameCounter gate as in drawEncodedText.
                if (inClip && ((MainCanvas.frameCounter & flagMask) != 0 || (encoded[i] & 0x40000) == 0)) {
                    texture.setPosition(x, rowTop - (encoded[i] >> 8 & 0xFF) * rowHeight);
                    texture.paintUnchecked(g);
                }
                x += (encoded[i] & 0xFF);
                continue;
            }
            
            if ((encoded[i] & CODE_CHAR_MASK) == CODE_SPACE) {
                x += (encoded[i] & 0xFF);
                continue;
            }
            
            if (encoded[i] == CODE_NEWLINE) {
                // For the next row, the same band test runs again at the new position.
                rowTop += rowHeight + 1;
                x = startX;
                clipY = rowTop;
                clipHeight = rowHeight;
                
                if (rowTop + rowHeight >= clipTop && rowTop <= clipBottom) {
                    inClip = true;
                    clipY = rowTop;
                    clipHeight = rowHeight;
                    
                    if (rowTop < clipTop && rowTop + rowHeight >= clipTop) {
                        clipY = clipTop;
                        clipHeight = rowHeight - (clipTop - rowTop);
                    }
                    
                    if (rowTop + rowHeight > clipBottom) {
                        clipHeight = clipBottom - rowTop;
                    }
                } else {
                    inClip = false;
                }
                
                if (inClip) g.setClip(0, clipY, MainCanvas.screenWidth, clipHeight);
                continue;
            }
            
            if (encoded[i] == CODE_END) {
                return x;
            }
        }
        
        return x;
    }
    
    // Letters and digits are centred in cells of cellWidth; other glyphs use their own advance.
    public static int drawEncodedTextCentered(Graphics g, int[] encoded, int cellWidth, int x, int y)
    {
        int baseX = x;
        Texture texture = null;
        int charSpacing = 0;
        int lineGap = 0;
        
        switch (encoded[1]) {
            case FONT_SMALL_PLAIN:
                texture = glyphSprites[1];
                charSpacing = GLYPH_HEIGHT_A;
                lineGap = GLYPH_SPACING_A;
                break;
            case FONT_SMALL_BOLD:
                texture = glyphSprites[0];
                charSpacing = GLYPH_HEIGHT_B;
                lineGap = GLYPH_SPACING_B;
                break;
            case FONT_LARGE_PLAIN:
                texture = glyphSprites[2];
                charSpacing = GLYPH_HEIGHT_A;
                lineGap = GLYPH_SPACING_A;
                break;
            default:
                return -1;
        }
        
        y -= lineGap;
        int rowHeight = lineGap + charSpacing;
        
        g.setClip(0, y, MainCanvas.screenWidth, rowHeight);
        
        if (texture == null) return x;
        
        for (int i = 2; i < encoded.length; i++) {
            if ((encoded[i] & 0x80000) == 0) {
                int glyphIndex = encoded[i] >> 8 & 0xFF;
                int advance = encoded[i] & 0xFF;
                
                if (glyphIndex <= 35) {
                    if ((MainCanvas.frameCounter & flagMask) != 0 || (encoded[i] & 0x40000) == 0) {
                        texture.setPosition(x + (cellWidth - advance >> 1), y - (encoded[i] >> 8 & 0xFF) * rowHeight);
                        texture.paintUnchecked(g);
                    }
                    x += cellWidth;
                    continue;
                }
                
                if ((MainCanvas.frameCounter & flagMask) != 0 || (encoded[i] & 0x40000) == 0) {
                    texture.setPosition(x, y - (encoded[i] >> 8 & 0xFF) * rowHeight);
                    texture.paintUnchecked(g);
                }
                x += advance;
                continue;
            }
            
            if ((encoded[i] & CODE_CHAR_MASK) == CODE_SPACE) {
                x += cellWidth;
                continue;
            }
            
            if (encoded[i] == CODE_NEWLINE) {
                y += rowHeight + 1;
                x = baseX;
                g.setClip(0, y, MainCanvas.screenWidth, rowHeight);
                continue;
            }
            
            if (encoded[i] == CODE_END) {
                return x;
            }
        }
        
        return x;
    }
    
    /**
     * The stored width of the widest line plus 2, or 0 for null.
     */
    public static int getTextLength(int[] encoded)
    {
        return encoded != null ? encoded[0] & 0xFFFF : 0;
    }
    
    /**
     * Block height, using 18 px rows for set A and 26 for set B with one pixel between rows,
     * matching the drawEncoded row step. Two lines in FONT_SMALL_PLAIN give 18 × 2 + 1 = 37; null
     * or FONT_LARGE_BOLD gives 0.
     */
    public static int getTextHeight(int[] encoded)
    {
        if (encoded != null) {
            int lines = (encoded[0] >> 16 & 0xFF) + 1;
            switch (encoded[1] & 0xFF) {
                case FONT_SMALL_PLAIN: return 18 * lines + (lines - 1);
                case FONT_SMALL_BOLD:  return GLYPH_ROW_B * lines + (lines - 1);
                case FONT_LARGE_PLAIN: return 18 * lines + (lines - 1);
            }
        }
        return 0;
    }
    
    /**
     * Counts glyph height per line, the one-pixel gaps and the spacing above every row but the
     * first: two lines in set A give 14 × 2 + 1 + 4 = 33.
     */
    public static int getLineHeight(int[] encoded)
    {
        if (encoded != null) {
            int lines = (encoded[0] >> 16 & 0xFF) + 1;
            switch (encoded[1] & 0xFF) {
                case FONT_SMALL_PLAIN: return GLYPH_HEIGHT_A * lines + lines - 1 + (lines - 1) * GLYPH_SPACING_A;
                case FONT_SMALL_BOLD:  return GLYPH_HEIGHT_B * lines + lines - 1 + (lines - 1) * GLYPH_SPACING_B;
                case FONT_LARGE_PLAIN: return GLYPH_HEIGHT_A * lines + lines - 1 + (lines - 1) * GLYPH_SPACING_A;
            }
        }
        return 0;
    }
    
    /**
     * Linear blend of two RGB colours, with factor in 256ths: 0 or less returns color1, 256 or
     * more returns color2. Each channel moves (c2 - c1) × factor / 256 toward color2 through an
     * arithmetic shift, so blending 0x000000 to 0xFF0000 at 128 gives red 127. The top byte of
     * both colours is dropped.
     */
    public static int blendColor(int color1, int color2, int factor)
    {
        if (factor <= 0) return color1;
        if (factor >= 256) return color2;
        
        int r1 = (color1 & 0xFF0000) >> 16;
        int g1 = (color1 & 0x00FF00) >> 8;
        int b1 = color1 & 0x0000FF;
        
        int r2 = (color2 & 0xFF0000) >> 16;
        int g2 = (color2 & 0x00FF00) >> 8;
        int b2 = color2 & 0x0000FF;
        
        r1 = r1 + ((r2 - r1) * factor >> 8) & 0xFF;
        g1 = g1 + ((g2 - g1) * factor >> 8) & 0xFF;
        b1 = b1 + ((b2 - b1) * factor >> 8) & 0xFF;
        
        return r1 << 16 | g1 << 8 | b1 & 0xFF;
    }
    
    /**
     * Little-endian: data[0] is the low byte, the inverse of toBytesLE.
     */
    public static int readIntLE(byte[] data)
    {
        return ((data[3] & 0xFF) << 24 | (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8) | (data[0] & 0xFF);
    }
    
    /**
     * Four bytes, least significant first.
     */
    public static byte[] toBytesLE(int value)
    {
        byte[] result = new byte[4];
        result[0] = (byte)(value & 0xFF);
        result[1] = (byte)(value >> 8 & 0xFF);
        result[2] = (byte)(value >> 16 & 0xFF);
        result[3] = (byte)(value >> 24 & 0xFF);
        return result;
    }
    
    /**
     * Cuts the decimal text of value after decimals digits, without rounding: 3.14159f with 2
     * gives "3.14". Shorter text is returned whole; text with no '.' gives Language string 1.
     */
    public static String formatFloat(float value, int decimals)
    {
        String text = "" + value;
        int dot = text.indexOf(".");
        if (dot != -1) {
            if (text.length() > dot + decimals)
                return text.substring(0, dot + decimals + 1);
            return text;
        }
        return Language.getString(1);
    }
    
    /**
     * Sphere overlap test in 16.16 coordinates. Coincident centres count as no contact, which also
     * keeps dist nonzero for the division below. Returns true on any overlap, but the bodies are
     * pushed apart only when both are marked.
     */
    public static boolean collideBodies(Actor a, Actor b)
    {
        collisionChecks++;
        
        // radiusSum is 16.16; its square and distSq both carry 32 fractional bits, so they compare
        // directly.
        long radiusSum = a.radius + b.radius;
        long radiusSumSq = radiusSum * radiusSum;
        
        int[] delta = {0, 0, 0};
        subtractFixed(a.position, b.position, delta);
        long distSq = lengthSquaredFixed(delta);
        
        if (distSq < radiusSumSq && distSq > 0L) {
            if (a.marked && b.marked) {
                int[] push = {0, 0, 0};
                long dist = sqrtLongNewton(distSq);
                // Penetration depth as a 16.16 fraction of the centre distance. Each body's share
                // of the push is the other body's mass fraction, so the lighter body moves
                // further.
                long overlap = (radiusSum - dist << 16) / dist;
                int massSum = a.mass + b.mass;
                long shareB = ((long)b.mass << 16) / massSum;
                long shareA = ((long)a.mass << 16) / massSum;
                
                // Centres 3 apart on x with radii 2 and equal masses: overlap is about 1/3 and
                // each share 0.5, so a moves about 0.5 away from b and b 0.5 away from a, leaving
                // them 4 apart.
                scaleFixed(delta, (int)(overlap * shareB >> 16), push);
                addFixed(a.position, push, a.position);
                // Moving previousPosition by the same push keeps its difference from position
                // unchanged.
                addFixed(a.previousPosition, push, a.previousPosition);
                scaleFixed(delta, (int)(overlap * shareA >> 16), push);
                subtractFixed(b.position, push, b.position);
                subtractFixed(b.previousPosition, push, b.previousPosition);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Normalises both ease curves so that input 1, or 256, maps to itself. Each divisor is first
     * set to a neutral value so the curve's raw end value can be computed, then replaced by that
     * value. This must run before cubicEase or evalPolynomial is used. The float curve becomes
     * (-t³/6 + t²/4) × 12 = 3t² - 2t³, so cubicEase(0.5) = 0.5.
     */
    public static void initEaseCurves()
    {
        cubicDivisor = 1.0f;
        cubicCoefA = -0.16666667f;
        cubicCoefB = 0.25f;
        cubicDivisor = cubicEase(1.0f);
        polyDivisor = 256;
        polyCoefA = -42L;
        polyCoefB = 64L;
        // With divisor 256, the numerator at 256 is -10752 + 16384 = 5632, and 5632 / 256 gives
        // the final divisor 22. Afterwards evalPolynomial(256) = 256 and evalPolynomial(128) =
        // 2752 / 22 = 125.
        polyDivisor = evalPolynomial(256);
    }
    
    /**
     * Integer ease on a 0 to 256 scale: polyCoefA x³ / 65536 + polyCoefB x² / 256, divided by
     * polyDivisor; needs initEaseCurves first.
     */
    public static int evalPolynomial(int x)
    {
        long lx = x;
        long lx2 = lx * lx;
        long numerator = (polyCoefA * lx * lx2 >> 16) + (polyCoefB * lx2 >> 8);
        return (int)(numerator / polyDivisor);
    }
    
    public static float cubicEase(float t)
    {
        float t2 = t * t;
        float numerator = cubicCoefA * t2 * t + cubicCoefB * t2;
        return numerator / cubicDivisor;
    }
    
    // Intersects the line origin + s * dir1 with the plane through point with normal dir2.
    public static boolean intersectLinePlane(int[] origin, int[] dir1, int[] point, int[] dir2, int[] out)
    {
        int[] tmp = {0, 0, 0};
        int denom = dotFixed(dir1, dir2);
        
        if (denom != 0) {
            subtractFixed(point, origin, tmp);
            addScaledFixed(origin, dir1, divFixed(dotFixed(tmp, dir2), denom), out);
            return true;
        }
        return false;
    }
    
    /**
     * Uniform in [-1, 1) as 16.16, from -65536 up to but not including 65536.
     */
    public static int randomIntSigned()
    {
        return toFixed(randomSignedFloat());
    }
    
    public static float randomSignedFloat()
    {
        return Main.random.nextFloat() * 2.0f - 1.0f;
    }
    
    public static float randomUnitFloat()
    {
        return Main.random.nextFloat();
    }
    
    /**
     * Each component is uniform in [-scale, scale).
     */
    public static void randomizeVector(float[] v, float scale)
    {
        v[0] = randomSignedFloat() * scale;
        v[1] = randomSignedFloat() * scale;
        v[2] = randomSignedFloat() * scale;
    }
    
    /**
     * Same distribution as randomizeVector, stored as 16.16.
     */
    public static void randomizeFixedVector(int[] v, float scale)
    {
        float s = scale * 65536.0f;
        v[0] = (int)(randomSignedFloat() * s);
        v[1] = (int)(randomSignedFloat() * s);
        v[2] = (int)(randomSignedFloat() * s);
    }
    
    /**
     * Treats a and b as positions on a circle of size range and reports whether moving forward
     * from a to b takes at most half the circle. With range 360, a = 350 and b = 10 is 20 steps
     * forward, true; a = 10 and b = 350 is 340 steps, false.
     */
    public static boolean isWithinHalfRange(int a, int b, int range)
    {
        int half = range >> 1;
        if (b < a) {
            if (b + range - a > half) return false;
        } else if (b - a > half) {
            return false;
        }
        return true;
    }
    
    /**
     * Shorter distance between two positions on a circle of size range, taking the forward or
     * backward count that is at most half. With range 360, both (350, 10) and (10, 350) give 20.
     * Equal positions go through the forward branch and give range itself.
     */
    public static int wrapDistance(int from, int to, int range)
    {
        if (isWithinHalfRange(from, to, range)) {
            if (from < to) return to - from;
            return range - from + to;
        }
        if (to < from) return from - to;
        return range - to + from;
    }
    
    /**
     * (point - origin) · dir in 16.16. Each product is shifted before summing, so the three terms
     * round separately. Overwrites tmpIntVecA.
     */
    public static int dotDifference(int[] origin, int[] dir, int[] point)
    {
        tmpIntVecA[0] = point[0] - origin[0];
        tmpIntVecA[1] = point[1] - origin[1];
        tmpIntVecA[2] = point[2] - origin[2];
        
        return (int)(((long)tmpIntVecA[0] * dir[0] >> 16) + ((long)tmpIntVecA[1] * dir[1] >> 16) + ((long)tmpIntVecA[2] * dir[2] >> 16));
    }
    
    /**
     * Builds a plane through point, using planeNormal, or when that is null the unit direction
     * from the midpoint of the two starts to the midpoint of the two ends. The lines through
     * segments A and B meet that plane at tmp1 and tmp2. out gets the unit in-plane direction
     * perpendicular to the line from tmp1 to tmp2. The return is (point - tmp1) · out with 32
     * fractional bits, a signed distance of point from that line. If either line is parallel to
     * the plane, out is untouched.
     */
    public static long intersectSegment(int[] point, int[] planeNormal, int[] startA, int[] endA, int[] startB, int[] endB, int[] out)
    {
        MainCanvas.intersectCount++;
        callCount++;
        
        // Segment directions, end minus start.
        int[] dA = {endA[0] - startA[0], endA[1] - startA[1], endA[2] - startA[2]};
        int[] dB = {endB[0] - startB[0], endB[1] - startB[1], endB[2] - startB[2]};
        int[] normal = {0, 0, 0};
        
        if (planeNormal == null) {
            // Fixed-point midpoints, halved with a shift.
            int[] midA = {startA[0] + startB[0] >> 1, startA[1] + startB[1] >> 1, startA[2] + startB[2] >> 1};
            int[] midB = {endA[0] + endB[0] >> 1, endA[1] + endB[1] >> 1, endA[2] + endB[2] >> 1};
            normal[0] = midB[0] - midA[0];
            normal[1] = midB[1] - midA[1];
            normal[2] = midB[2] - midA[2];
            normalizeFixed(normal);
        } else {
            normal[0] = planeNormal[0];
            normal[1] = planeNormal[1];
            normal[2] = planeNormal[2];
        }
        
        int[] tmp1 = {0, 0, 0};
        int[] tmp2 = {0, 0, 0};
        
        if (intersectLinePlane(startA, dA, point, normal, tmp1) && intersectLinePlane(startB, dB, point, normal, tmp2)) {
            int[] diff = {0, 0, 0};
            diff[0] = tmp2[0] - tmp1[0];
            diff[1] = tmp2[1] - tmp1[1];
            diff[2] = tmp2[2] - tmp1[2];
            
            // diff × normal lies in the plane and is perpendicular to diff.
            crossFixed(diff, normal, out);
            normalizeFixed(out);
            
            return -((long)dotDifference(point, out, tmp1) << 16);
        }
        return FIXED_LONG_LIMIT;
    }
    
    /**
     * Float (dir2 - origin) · dir1; overwrites tmpVecA.
     */
    public static float dotDifferenceFloat(float[] origin, float[] dir1, float[] dir2)
    {
        tmpVecA[0] = dir2[0] - origin[0];
        tmpVecA[1] = dir2[1] - origin[1];
        tmpVecA[2] = dir2[2] - origin[2];
        return tmpVecA[0] * dir1[0] + tmpVecA[1] * dir1[1] + tmpVecA[2] * dir1[2];
    }
    
    public static void setFixedVector(int[] out, int x, int y, int z)
    {
        out[0] = x;
        out[1] = y;
        out[2] = z;
    }
    
    public static int dotFixed(int[] a, int[] b)
    {
        return (int)(((long)a[0] * b[0] >> 16) + ((long)a[1] * b[1] >> 16) + ((long)a[2] * b[2] >> 16));
    }
    
    /**
     * 16.16 cross product. When out is also an input, the result goes through tmpIntVecA first,
     * because writing out[0] early would corrupt an input the other components still need.
     */
    public static void crossFixed(int[] a, int[] b, int[] out)
    {
        if (a == out || b == out) {
            tmpIntVecA[0] = (int)(((long)a[1] * b[2] >> 16) - ((long)a[2] * b[1] >> 16));
            tmpIntVecA[1] = (int)(((long)a[2] * b[0] >> 16) - ((long)a[0] * b[2] >> 16));
            tmpIntVecA[2] = (int)(((long)a[0] * b[1] >> 16) - ((long)a[1] * b[0] >> 16));
            out[0] = tmpIntVecA[0];
            out[1] = tmpIntVecA[1];
            out[2] = tmpIntVecA[2];
        } else {
            out[0] = (int)(((long)a[1] * b[2] >> 16) - ((long)a[2] * b[1] >> 16));
            out[1] = (int)(((long)a[2] * b[0] >> 16) - ((long)a[0] * b[2] >> 16));
            out[2] = (int)(((long)a[0] * b[1] >> 16) - ((long)a[1] * b[0] >> 16));
        }
    }
    
    public static void addFixed(int[] a, int[] b, int[] out)
    {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
        out[2] = a[2] + b[2];
    }
    
    /**
     * out = a + b × scale, with scale in 16.16; out may be a.
     */
    public static void addScaledFixed(int[] a, int[] b, int scale, int[] out)
    {
        out[0] = a[0] + (int)((long)b[0] * scale >> 16);
        out[1] = a[1] + (int)((long)b[1] * scale >> 16);
        out[2] = a[2] + (int)((long)b[2] * scale >> 16);
    }
    
    public static void subtractFixed(int[] a, int[] b, int[] out)
    {
        out[0] = a[0] - b[0];
        out[1] = a[1] - b[1];
        out[2] = a[2] - b[2];
    }
    
    /**
     * Multiplies by a 16.16 scale, so 32768 halves the vector.
     */
    public static void scaleFixed(int[] a, int scale, int[] out)
    {
        out[0] = (int)((long)a[0] * scale >> 16);
        out[1] = (int)((long)a[1] * scale >> 16);
        out[2] = (int)((long)a[2] * scale >> 16);
    }
    
    /**
     * Squared length with 32 fractional bits, the form sqrtLongNewton expects; a long holds it
     * because squares of 16.16 values overflow int.
     */
    public static long lengthSquaredFixed(int[] v)
    {
        return (long)v[0] * v[0] + (long)v[1] * v[1] + (long)v[2] * v[2];
    }
    
    /**
     * Same units as lengthSquaredFixed.
     */
    public static long distanceSquaredFixed(int[] a, int[] b)
    {
        int[] delta = {0, 0, 0};
        delta[0] = b[0] - a[0];
        delta[1] = b[1] - a[1];
        delta[2] = b[2] - a[2];
        return (long)delta[0] * delta[0] + (long)delta[1] * delta[1] + (long)delta[2] * delta[2];
    }
    
    /**
     * Length in 16.16.
     */
    public static int lengthFixed(int[] v)
    {
        return sqrtLongNewton((long)v[0] * v[0] + (long)v[1] * v[1] + (long)v[2] * v[2]);
    }
    
    /**
     * Scales v to 16.16 unit length in place and returns the old length; a zero vector is left
     * unchanged and returns 0.
     */
    public static int normalizeFixed(int[] v)
    {
        int len = sqrtLongNewton((long)v[0] * v[0] + (long)v[1] * v[1] + (long)v[2] * v[2]);
        if (len > 0) {
            v[0] = divFixed(v[0], len);
            v[1] = divFixed(v[1], len);
            v[2] = divFixed(v[2], len);
        }
        return len;
    }
    
    public static void loadFixedStub(String filename, int[] out) 
    {}
    
    /**
     * Float cross product with the same aliasing guard as crossFixed, using tmpVecA.
     */
    public static void crossFloat(float[] a, float[] b, float[] out)
    {
        if (a == out || b == out) {
            tmpVecA[0] = a[1] * b[2] - a[2] * b[1];
            tmpVecA[1] = a[2] * b[0] - a[0] * b[2];
            tmpVecA[2] = a[0] * b[1] - a[1] * b[0];
            out[0] = tmpVecA[0];
            out[1] = tmpVecA[1];
            out[2] = tmpVecA[2];
        } else {
            out[0] = a[1] * b[2] - a[2] * b[1];
            out[1] = a[2] * b[0] - a[0] * b[2];
            out[2] = a[0] * b[1] - a[1] * b[0];
        }
    }
    
    public static void addFloat(float[] a, float[] b, float[] out)
    {
        out[0] = a[0] + b[0];
        out[1] = a[1] + b[1];
        out[2] = a[2] + b[2];
    }
    
    /**
     * result = out + dir × dist.
     */
    public static void addScaledFloat(float[] out, float[] dir, float dist, float[] result)
    {
        result[0] = out[0] + dir[0] * dist;
        result[1] = out[1] + dir[1] * dist;
        result[2] = out[2] + dir[2] * dist;
    }
    
    public static void subtractFloat(float[] out, float[] dir, float[] result)
    {
        result[0] = out[0] - dir[0];
        result[1] = out[1] - dir[1];
        result[2] = out[2] - dir[2];
    }
    
    public static void scaleFloat(float[] out, float scale, float[] result)
    {
        result[0] = out[0] * scale;
        result[1] = out[1] * scale;
        result[2] = out[2] * scale;
    }
    
    public static float lengthSquaredFloat(float[] v)
    {
        return v[0] * v[0] + v[1] * v[1] + v[2] * v[2];
    }
    
    public static float distanceSquaredFloat(float[] out, float[] dir)
    {
        float[] delta = {0.0f, 0.0f, 0.0f};
        delta[0] = dir[0] - out[0];
        delta[1] = dir[1] - out[1];
        delta[2] = dir[2] - out[2];
        return delta[0] * delta[0] + delta[1] * delta[1] + delta[2] * delta[2];
    }
    
    public static float lengthFloat(float[] v)
    {
        return (float)Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }
    
    /**
     * Returns the original length; a zero vector is left as it is.
     */
    public static float normalizeFloatInPlace(float[] v)
    {
        float len = (float)Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (len > 0.0f) {
            float inv = 1.0f / len;
            v[0] *= inv;
            v[1] *= inv;
            v[2] *= inv;
        }
        return len;
    }
    
    /**
     * Like normalizeFloatInPlace but writes to out, which is not written for a zero vector.
     */
    public static float normalizeFloatInto(float[] v, float[] out)
    {
        float len = (float)Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (len > 0.0f) {
            float inv = 1.0f / len;
            out[0] = v[0] * inv;
            out[1] = v[1] * inv;
            out[2] = v[2] * inv;
        }
        return len;
    }
    
    public static void fixedToFloatVector(int[] fixedVec, float[] out)
    {
        out[0] = fixedToFloat(fixedVec[0]);
        out[1] = fixedToFloat(fixedVec[1]);
        out[2] = fixedToFloat(fixedVec[2]);
    }
    
    public static void floatToFixedVector(float[] in, int[] out)
    {
        out[0] = toFixed(in[0]);
        out[1] = toFixed(in[1]);
        out[2] = toFixed(in[2]);
    }
    
    /**
     * Writes the 16.16 unit vector to result, which is not written when the length is 0.
     */
    public static int normalizeFixedInto(int[] out, int[] result)
    {
        int len = sqrtLongNewton((long)out[0] * out[0] + (long)out[1] * out[1] + (long)out[2] * out[2]);
        if (len > 0) {
            result[0] = (int)(((long)out[0] << 16) / len);
            result[1] = (int)(((long)out[1] << 16) / len);
            result[2] = (int)(((long)out[2] << 16) / len);
        }
        return len;
    }
    
    public static void loadFloatStub(String filename, float[] out) 
    {}
    
    /**
     * Float to 16.16, truncating toward zero: 1.5f gives 98304.
     */
    public static int toFixed(float value)
    {
        return (int)(value * 65536.0f);
    }
    
    /**
     * Float to 32.32; the factor is 2^32.
     */
    public static long toLongFixed(float value)
    {
        return (long)(value * 4.2949673E9f);
    }
    
    public static void floatVectorToFixed(float[] in, int[] out)
    {
        out[0] = (int)(in[0] * 65536.0f);
        out[1] = (int)(in[1] * 65536.0f);
        out[2] = (int)(in[2] * 65536.0f);
    }
    
    public static void floatVectorToLong(float[] in, long[] out)
    {
        out[0] = (long)(in[0] * 4.2949673E9f);
        out[1] = (long)(in[1] * 4.2949673E9f);
        out[2] = (long)(in[2] * 4.2949673E9f);
    }
    
    public static float fixedToFloat(int value)
    {
        return value / 65536.0f;
    }
    
    public static float longToFloat(long value)
    {
        return value / 4.2949673E9f;
    }
    
    public static void fixedVectorToFloat(int[] in, float[] out)
    {
        out[0] = in[0] / 65536.0f;
        out[1] = in[1] / 65536.0f;
        out[2] = in[2] / 65536.0f;
    }
    
    public static void longVectorToFloat(long[] in, float[] out)
    {
        out[0] = in[0] / 4.2949673E9f;
        out[1] = in[1] / 4.2949673E9f;
        out[2] = in[2] / 4.2949673E9f;
    }
    
    /**
     * 16.16 product through a long intermediate: mulFixed(98304, 131072) = 196608, that is 1.5 × 2
     * = 3.
     */
    public static int mulFixed(int a, int b)
    {
        return (int)((long)a * b >> 16);
    }
    
    public static long mulLong(long a, long b)
    {
        return a * b >> 32;
    }
    
    /**
     * 16.16 quotient, where b must be nonzero: divFixed(65536, 131072) = 32768, one half.
     */
    public static int divFixed(int a, int b)
    {
        return (int)(((long)a << 16) / b);
    }
    
    /**
     * Shifts a left 32 bits before dividing by the int b.
     */
    public static long divLong(long a, int b)
    {
        return (a << 32) / b;
    }
    
    /**
     * Square root of a 32.32 value, computed in floating point and returned as 16.16.
     */
    public static int sqrtLongToFixed(long value)
    {
        return (int)(Math.sqrt(value / 4.2949673E9f) * 65536.0);
    }
    
    /**
     * Square root of a 16.16 value, computed in floating point and returned as 16.16.
     */
    public static int sqrtFixedApprox(int value)
    {
        return (int)(Math.sqrt(value / 65536.0f) * 65536.0);
    }
    
    /**
     * At most six Newton steps on a 16.16 value, starting from half of it: 4.0 (262144) starts at
     * 2.0 and stays there. Inputs below 2 raw units start at 0 and return 0.
     */
    public static int sqrtFixedNewton(int value)
    {
        int x = value >> 1;
        for (int i = 0; i < 6 && x != 0; i++) {
            x = (int)(x + ((long)value << 16) / x >> 1);
        }
        return x;
    }
    
    // Square root of a squared 16.16 length (32 fractional bits), result in 16.16
    public static int sqrtLongNewton(long value)
    {
        // The guess starts near value / 2^17. For value 0 it starts at 1, the first step gives 0,
        // and the loop ends returning 0.
        long x = (value >> 17) + 1;
        // one step brings the guess to the root or above it, from where each step falls until it stops
        for (int i = 0; x != 0L; i++) {
            long next = x + value / x >> 1;
            if (i > 0 && next >= x) break;
            x = next;
        }
        return (int)x;
    }
    
    // square root of a squared 16.16 length, in whole units
    public static int isqrt(long value)
    {
        return sqrtLongNewton(value) >> 16;
    }
    
    public static String fixedToString(int value)
    {
        return "" + fixedToFloat(value);
    }
    
    public static String longToString(long value)
    {
        return "" + longToFloat(value);
    }
    
    /**
     * Newton iteration from value / 2. It stops when a step lowers the guess by less than EPSILON,
     * or after ten steps; 0 returns 0 at once.
     */
    public static float sqrtFloatNewton(float value)
    {
        float x = value * 0.5f;
        float prev = 0.0f;
        for (int i = 0; i < 10 && x != 0.0f; i++) {
            prev = x;
            x = (x + value / x) * 0.5f;
            if (prev - x < EPSILON) return x;
        }
        return x;
    }
    
    /**
     * Orients node at origin toward targetPos. It takes forward D = unit(target - origin), right B
     * = unit(D × up) and true up C = B × D, and puts B, C and -D in the columns of the row-major
     * matrix, so the node's local -Z axis faces the target. The matrix replaces the node's
     * transform before the translation is set to origin, and outDir, when given, gets D. up must
     * not be parallel to D, or B comes out zero. Uses tmpVecB to D and tmpMatrix.
     */
    public static void setNodeFrame(Node node, float[] origin, float[] targetPos, float[] up, float[] outDir)
    {
        subtractFloat(targetPos, origin, tmpVecD);
        normalizeFloatInPlace(tmpVecD);
        crossFloat(tmpVecD, up, tmpVecB);
        normalizeFloatInPlace(tmpVecB);
        crossFloat(tmpVecB, tmpVecD, tmpVecC);
        
        tmpMatrix[0] = tmpVecB[0];
        tmpMatrix[1] = tmpVecC[0];
        tmpMatrix[2] = -tmpVecD[0];
        tmpMatrix[3] = 0.0f;
        tmpMatrix[4] = tmpVecB[1];
        tmpMatrix[5] = tmpVecC[1];
        tmpMatrix[6] = -tmpVecD[1];
        tmpMatrix[7] = 0.0f;
        tmpMatrix[8] = tmpVecB[2];
        tmpMatrix[9] = tmpVecC[2];
        tmpMatrix[10] = -tmpVecD[2];
        tmpMatrix[11] = 0.0f;
        tmpMatrix[12] = 0.0f;
        tmpMatrix[13] = 0.0f;
        tmpMatrix[14] = 0.0f;
        tmpMatrix[15] = 1.0f;
        
        if (tmpTransform != null) {
            tmpTransform.set(tmpMatrix);
            node.setTransform(tmpTransform);
            node.setTranslation(origin[0], origin[1], origin[2]);
            if (outDir != null) {
                outDir[0] = tmpVecD[0];
                outDir[1] = tmpVecD[1];
                outDir[2] = tmpVecD[2];
            }
        }
    }
    
    /**
     * Fixed-point form of setNodeFrame. C is normalised too, to absorb rounding from the fixed
     * cross products. A nonzero roll, in degrees as Transform.postRotate takes it, turns the frame
     * about its own Z axis. outDir gets the 16.16 forward vector. Uses tmpIntVecB to D and
     * tmpMatrix.
     */
    public static void setNodeFrameFixed(Node node, int[] origin, int[] targetPos, int[] up, int[] outDir, float roll)
    {
        subtractFixed(targetPos, origin, tmpIntVecD);
        normalizeFixed(tmpIntVecD);
        crossFixed(tmpIntVecD, up, tmpIntVecB);
        normalizeFixed(tmpIntVecB);
        crossFixed(tmpIntVecB, tmpIntVecD, tmpIntVecC);
        normalizeFixed(tmpIntVecC);
        
        tmpMatrix[0] = fixedToFloat(tmpIntVecB[0]);
        tmpMatrix[1] = fixedToFloat(tmpIntVecC[0]);
        tmpMatrix[2] = fixedToFloat(-tmpIntVecD[0]);
        tmpMatrix[3] = 0.0f;
        tmpMatrix[4] = fixedToFloat(tmpIntVecB[1]);
        tmpMatrix[5] = fixedToFloat(tmpIntVecC[1]);
        tmpMatrix[6] = fixedToFloat(-tmpIntVecD[1]);
        tmpMatrix[7] = 0.0f;
        tmpMatrix[8] = fixedToFloat(tmpIntVecB[2]);
        tmpMatrix[9] = fixedToFloat(tmpIntVecC[2]);
        tmpMatrix[10] = fixedToFloat(-tmpIntVecD[2]);
        tmpMatrix[11] = 0.0f;
        tmpMatrix[12] = 0.0f;
        tmpMatrix[13] = 0.0f;
        tmpMatrix[14] = 0.0f;
        tmpMatrix[15] = 1.0f;
        
        if (tmpTransform != null) {
            tmpTransform.set(tmpMatrix);
            if (roll != 0.0f) {
                tmpTransform.postRotate(roll, 0.0f, 0.0f, 1.0f);
            }
            node.setTransform(tmpTransform);
            node.setTranslation(fixedToFloat(origin[0]), fixedToFloat(origin[1]), fixedToFloat(origin[2]));
            if (outDir != null) {
                outDir[0] = tmpIntVecD[0];
                outDir[1] = tmpIntVecD[1];
                outDir[2] = tmpIntVecD[2];
            }
        }
    }
    
    /**
     * Builds a row-major matrix with right, up and -forward as its rotation columns and offset as
     * its translation column, all converted from 16.16, and loads it into t.
     */
    public static void setTransformFixed(Transform t, int[] right, int[] up, int[] forward, int[] offset)
    {
        tmpMatrix[0] = fixedToFloat(right[0]);
        tmpMatrix[1] = fixedToFloat(up[0]);
        tmpMatrix[2] = fixedToFloat(-forward[0]);
        tmpMatrix[3] = fixedToFloat(offset[0]);
        
        tmpMatrix[4] = fixedToFloat(right[1]);
        tmpMatrix[5] = fixedToFloat(up[1]);
        tmpMatrix[6] = fixedToFloat(-forward[1]);
        tmpMatrix[7] = fixedToFloat(offset[1]);
        
        tmpMatrix[8] = fixedToFloat(right[2]);
        tmpMatrix[9] = fixedToFloat(up[2]);
        tmpMatrix[10] = fixedToFloat(-forward[2]);
        tmpMatrix[11] = fixedToFloat(offset[2]);
        
        tmpMatrix[12] = 0.0f;
        tmpMatrix[13] = 0.0f;
        tmpMatrix[14] = 0.0f;
        tmpMatrix[15] = 1.0f;
        
        t.set(tmpMatrix);
    }
    
    /**
     * Uses only each node's own translation, not its parents or other parts of its transform.
     */
    public static float distanceSquaredNodes(Node a, Node b)
    {
        float[] posA = {0.0f, 0.0f, 0.0f};
        float[] posB = {0.0f, 0.0f, 0.0f};
        float[] delta = {0.0f, 0.0f, 0.0f};
        
        a.getTranslation(posA);
        b.getTranslation(posB);
        
        delta[0] = posA[0] - posB[0];
        delta[1] = posA[1] - posB[1];
        delta[2] = posA[2] - posB[2];
        
        return lengthSquaredFloat(delta);
    }
    
    public static float distanceNodes(Node a, Node b)
    {
        return (float)Math.sqrt(distanceSquaredNodes(a, b));
    }
    
    // Packs up to seven decimal digits, one per nibble, least significant first
    public static long packDecimalDigits(int value)
    {
        int encoded = 0;
        for (int i = 0; i < 7; i++) {
            int digit = value % DECIMAL_BASE;
            encoded = encoded | digit << (i << 2);
            value /= DECIMAL_BASE;
            if (value == 0) break;
        }
        return encoded;
    }
    
    /**
     * Zero-padded decimal text of digitCount digits, most significant first: formatDigits(42, 4)
     * gives "0042". Higher digits beyond digitCount are dropped.
     */
    public static String formatDigits(int value, int digitCount)
    {
        String result = "";
        long encoded = packDecimalDigits(value);
        for (int i = 0; i < digitCount; i++)
            result = result + (encoded >> (digitCount - (i + 1) << 2) & 15L);
        return result;
    }
    
    /**
     * Angle in degrees, through angleFromVector, of Y × the segment's horizontal vector, without
     * normalising it first; an index past the segment table gives 0.
     */
    public static float getAngleOfIndex(int index)
    {
        if (index < LevelLoader.segments.length) {
            int[] dir = {0, 0, 0};
            crossFixed(FIXED_UNIT_Y, LevelLoader.segments[index].horizontal, dir);
            return angleFromVector(dir);
        }
        return 0.0f;
    }
    
    /**
     * Reads tmpIntVecB, which setNodeFrameFixed leaves holding its right vector, so the result
     * only has meaning after a call that filled it.
     */
    public static float computeAngle()
    {
        int[] dir = {0, 0, 0};
        crossFixed(FIXED_UNIT_Y, tmpIntVecB, dir);
        normalizeFixed(dir);
        return angleFromVector(dir);
    }
    
    /**
     * Turns a 16.16 unit vector into degrees around Y, measured from +Z toward +X. The arcsine of
     * the x component gives -90 to 90, and the signs pick the quadrant. +X gives 90, -X gives 270
     * and -Z gives 180, while +Z gives 360 because x = 0 takes the last branch.
     */
    public static float angleFromVector(int[] v)
    {
        int dotX = dotFixed(v, FIXED_UNIT_X);
        float degrees = 180.0f * fixedToFloat(arcSinApprox(dotX)) / PI;
        
        if (dotFixed(v, FIXED_UNIT_Z) < 0) return 180.0f - degrees;
        if (dotX > 0) return degrees;
        return 360.0f + degrees;
    }
    
    /**
     * Milliseconds to minutes, seconds and hundredths: 83456 gives 1, 23, 45. Minutes are not
     * wrapped.
     */
    public static void splitTime(long time, int[] out)
    {
        out[0] = (int)(time / 60000L);
        out[1] = (int)(time / 1000L) % 60;
        out[2] = (int)(time / 10L) % 100;
    }
    
    /**
     * π/2 minus the first six terms of the arcsine series x + x³/6 + 3x⁵/40 + ..., accurate near 0
     * and less so as |x| nears 1.
     */
    public static float arcCosine(float x)
    {
        float x2 = x * x;
        float result = HALF_PI - x + (-1.0f * (x * x2) / 6.0f);
        // x now holds x to the fifth power; each later step raises it by two more powers.
        x = x * x2 * x2;
        result += -3.0f * x / 40.0f;
        x *= x2;
        result += -5.0f * x / 112.0f;
        x *= x2;
        result += -35.0f * x / 1152.0f;
        x *= x2;
        result += -63.0f * x / 2816.0f;
        return result;
    }
    
    /**
     * Arcsine of a 16.16 value in [-1, 1], returned as 16.16 radians. For |x| it forms sqrt(1 -
     * |x|) times a cubic in |x|, which approximates arccos(|x|), and subtracts that from 102943,
     * half of PI_FIXED. The sign is restored at the end. Input 65536 gives 102943, that is π/2.
     */
    public static int arcSinApprox(int value)
    {
        boolean negate = false;
        long t3;
        if (value < 0) {
            negate = true;
            value = -value;
        }
        // Horner evaluation of the cubic, rescaling by >> 16 after each multiply.
        t3 = (value * ((value * ((value * -1228L >> 16) + 4866L) >> 16) - 13900L) >> 16) + 102939L;
        // Multiplies the cubic by sqrt(1 - |x|), computed in floating point and turned back into
        // 16.16.
        t3 = toFixed((float)Math.sqrt(fixedToFloat(65536 - value))) * t3 >> 16;
        
        int result = (int)(102943L - t3);
        if (negate) return -result;
        return result;
    }
    
    /**
     * Repeated multiplication with no overflow check; exponent 0 gives 1 and negative exponents
     * give 0.
     */
    public static int powInt(int base, int exp)
    {
        if (exp >= 0) {
            int result = 1;
            for (int i = 0; i < exp; i++)
                result *= base;
            return result;
        }
        return 0;
    }
    
    /**
     * Float form of powInt; negative exponents give 0.
     */
    public static float powFloat(float base, int exp)
    {
        if (exp >= 0) {
            float result = 1.0f;
            for (int i = 0; i < exp; i++)
                result *= base;
            return result;
        }
        return 0.0f;
    }
    
    /**
     * Copies src into dst and sorts dst from largest to smallest by pairwise exchange. dst must be
     * at least as long as src, and any extra dst entries are sorted in with the copy. Returns
     * false, doing nothing, if either array is null.
     */
    public static boolean sortDescending(int[] src, int[] dst)
    {
        if (src != null && dst != null) {
            for (int i = 0; i < src.length; i++)
                dst[i] = src[i];
            
            for (int i = 0; i < dst.length; i++) {
                for (int j = i + 1; j < dst.length; j++) {
                    if (dst[i] < dst[j]) {
                        int tmp = dst[i];
                        dst[i] = dst[j];
                        dst[j] = tmp;
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * long form of sortDescending, with the same rules.
     */
    public static boolean sortDescendingLong(long[] src, long[] dst)
    {
        if (src != null && dst != null) {
            for (int i = 0; i < src.length; i++)
                dst[i] = src[i];
            
            for (int i = 0; i < dst.length; i++) {
                for (int j = i + 1; j < dst.length; j++) {
                    if (dst[i] < dst[j]) {
                        long tmp = dst[i];
                        dst[i] = dst[j];
                        dst[j] = tmp;
                    }
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Big-endian int from four bytes starting at offset.
     */
    public static int readIntBE(byte[] data, int offset)
    {
        return data[offset + 3] & 0xFF | (data[offset + 2] & 0xFF) << 8 | (data[offset + 1] & 0xFF) << 16 | (data[offset] & 0xFF) << 24;
    }
    
    /**
     * Big-endian 16-bit value from two bytes starting at offset.
     */
    public static short readShortBE(byte[] data, int offset)
    {
        return (short)(data[offset + 1] & 0xFF | (data[offset] & 0xFF) << 8);
    }
    
    /**
     * Unloads the glyph sheets and drops the reference, so glyphSprites must be assigned again
     * before any text is drawn.
     */
    public static void releaseResources()
    {
        Resources.unloadTextures(glyphSprites);
        glyphSprites = null;
    }
}
