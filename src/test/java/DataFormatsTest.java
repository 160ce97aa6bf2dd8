/*
 * Feeds small hand-made inputs to the game's data readers and checks what they build. The readers
 * covered are the brace-nested number tables of ShortArrayReader, a string table read from a
 * resource, the Md5Digest and IdeaCipher outputs, and binary screen layouts loaded by
 * ScreenLoader. It also checks how WrappedList and LabelItem draw. Tests that build widgets or
 * images call Emulator.start first so that lcdui classes work off the phone.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

@org.junit.runner.RunWith(MidletRunner.class)
/** The text tables, layouts and digests that the game's own readers take. */
public class DataFormatsTest {

    /**
     * Encodes as UTF-8 so that non-ASCII characters in the text, such as the full-width comma
     * below, reach the reader as the bytes a resource file would give.
     */
    private static ShortArrayReader reader(String text) throws Exception {
        return new ShortArrayReader(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    @Test
    public void numericTablesKeepTheirNesting() throws Exception {
        // The text before the first brace and the full-width comma between 30 and 4 are both
        // accepted, and an empty brace pair gives a zero-length row rather than null.
        short[][] rows = reader("table={{{1,-2},{30，4},{}}}").readShortArray2(0);
        assertArrayEquals(new short[] {1, -2}, rows[0]);
        assertArrayEquals(new short[] {30, 4}, rows[1]);
        assertEquals(0, rows[2].length);

        // Three levels of braces give a cube whose inner rows can differ in length, as cube[0]
        // holds rows of one and two values.
        short[][][] cube = reader("{{{1},{2,3}},{{4}}}").readShortArray3();
        assertEquals(2, cube.length);
        assertArrayEquals(new short[] {2, 3}, cube[0][1]);
        assertArrayEquals(new short[] {4}, cube[1][0]);
    }

    @Test
    public void twoLevelTableIsNotARowTable() throws Exception {
        // readShortArray2 takes three brace levels as in the first test, and gives null when the
        // input nests only two deep.
        assertNull(reader("{{1,2},{3,4}}").readShortArray2(0));
    }

    @Test
    public void stringTableGivesOneRowPerBraceGroup() {
        // Reads a resource from the test class path; each brace group in the file becomes one row,
        // so the file's two groups give two rows of different lengths.
        String[][] table = ShortArrayReader.readStringTable("/t/sample.txt");
        assertEquals(2, table.length);
        assertArrayEquals(new String[] {"alpha", "beta"}, table[0]);
        assertArrayEquals(new String[] {"gamma"}, table[1]);
    }

    @Test
    public void md5MatchesKnownDigests() {
        // The three inputs cover an empty message, a short one and an 80-character one longer than
        // the 64-byte block, so padding into a second block is checked; digest returns lowercase
        // hex.
        Md5Digest md5 = new Md5Digest();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.digest(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.digest("abc"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5.digest("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }

    @Test
    public void ideaDecryptsTheStandardTestVector() {
        IdeaCipher cipher = new IdeaCipher();
        // The cipher text is given as hex: each 16 digits is one 64-bit block, and the same block
        // appears twice.
        cipher.setKey("\0\1\0\2\0\3\0\4\0\5\0\6\0\7\0\10");
        // two blocks of the vector decrypt to its plain text twice, less the six characters cut
        assertEquals("\0\0\0\1\0\2\0\3\0\0", cipher.decrypt("11FBED2B01986DE511FBED2B01986DE5"));
    }

    @Test
    public void layoutLoadsIntoWidgetsAndReportsSoftKeys() {
        // Loading a layout makes fonts and images, so the headless device must be running first.
        Emulator.start();
        final Vector<String> heard = new Vector<String>();
        // The listener records each value that widgets report, so the soft key below can be
        // checked through the last element heard.
        Widget root = ScreenLoader.getInstance(new TextListener() {
            public void onValueSelected(String value) {
                heard.addElement(value);
            }
        }).loadScreen("/ui/sample.uid");
        assertTrue(root instanceof MenuPanel);
        assertEquals(2, root.count);
        assertTrue(root.findChild("ok") instanceof ChoiceItem);
        assertTrue(root.findChild("title") instanceof LabelItem);
        // Handling key code 32 makes the root report LSOFT to the listener.
        root.handleKey(32);
        assertEquals("LSOFT", heard.lastElement());
    }

    /** A layout as ScreenLoader reads it: header image names, then a record for each type. */
    private static Widget readLayout(String images, String... types) throws Exception {
        // Written with DataOutputStream so that writeUTF, writeShort and the rest match the reads
        // in readScreen field by field; the header is the image list, two bytes and the sizes 320
        // and 240.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(images);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(320);
        out.writeShort(240);
        // Every record has the same fixed shape whatever its type, which is what lets the loader
        // skip an unknown type and still read the record after it.
        for (String type : types) {
            out.writeUTF(type);
            for (int i = 0; i < 4; i++) {
                out.writeShort(20);
            }
            out.writeUTF(type);
            out.writeUTF(type);
            out.writeUTF("");
            out.writeInt(0);
            out.writeBoolean(true);
            out.writeBoolean(false);
            for (int i = 0; i < 4; i++) {
                out.writeInt(0);
            }
            out.writeShort(0);
            out.writeUTF("");
            out.writeUTF("");
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(0);
            out.writeByte(0);
        }
        // A final empty type string closes the record list.
        out.writeUTF("");
        // readScreen is private, so it is reached through reflection and given the stream built
        // above.
        Method read = ScreenLoader.class.getDeclaredMethod("readScreen", DataInputStream.class);
        read.setAccessible(true);
        return (Widget) read.invoke(ScreenLoader.getInstance(null),
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void layoutSkipsUnknownWidgetsAndLoadsEachHeaderImageOnce() throws Exception {
        Emulator.start();
        Field instance = ScreenLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // readLayout makes the shared instance with a null listener, so the static field is
        // cleared afterwards whatever the outcome.
        try {
            // Slider is not a type the loader builds, so of the two records after the form only
            // the label becomes a child.
            Widget form = readLayout("", "Form", "Slider", "Label");
            assertEquals("only the label joins the form", 1, form.itemCount);
            assertTrue(form.findChild("Label") instanceof LabelItem);

            // imageCount is static, hence getInt(null); reading it before and after a second load
            // of the same header shows that a repeated image name adds nothing.
            Field count = ScreenLoader.class.getDeclaredField("imageCount");
            count.setAccessible(true);
            readLayout("/ui/dot.png,", "Form");
            int loaded = count.getInt(null);
            readLayout("/ui/dot.png,", "Form");
            assertEquals("a screen loaded again adds no image", loaded, count.getInt(null));
        } finally {
            // the next getInstance keeps its own listener
            instance.set(null, null);
        }
    }

    @Test
    public void wrappedListKeepsItsLastEntryAndASelectionOnItsRows() {
        Emulator.start();
        // Entries are separated by commas; with no trailing comma the last entry must still be
        // kept, giving two.
        WrappedList list = new WrappedList("tb", "first,last", 0, 0, 200, 60);
        assertEquals("an entry without a trailing comma is kept", 2, list.itemCount);
        list.selectedIndex = 1;
        list.setTransparent(false);
        // After this call the list has one row, as the final assertion says, so selectedIndex 1 is
        // past the end until paint runs.
        list.setCaption("only");
        list.paint(Image.createImage(200, 60).getGraphics(), 0, 0);
        assertEquals("the selection comes back to the one row", 0, list.selectedIndex);
    }

    @Test
    public void imageAlignOneFlipsLeftToRightAndTwoTopToBottom() {
        Emulator.start();
        // red left and top, blue right and bottom
        assertEquals(0x0000FF, flippedCorner(new int[] {0xFFFF0000, 0xFF0000FF}, 2, 1, 1));
        // The 1 by 2 image stacks red over blue, so with align 2 blue reaches the top left only if
        // the rows are flipped; the line above does the same for a 2 by 1 image and align 1.
        assertEquals(0x0000FF, flippedCorner(new int[] {0xFFFF0000, 0xFF0000FF}, 1, 2, 2));
    }

    /** The top left pixel of a w by h image drawn by a label with the given align. */
    private static int flippedCorner(int[] argb, int w, int h, int align) {
        // The label is exactly the image's size, so drawing at 0,0 covers the canvas and its top
        // left pixel is the drawn image's corner.
        LabelItem label = new LabelItem("", 0, 0, w, h);
        label.setNormalImage(Image.createRGBImage(argb, w, h, false));
        label.setNormalTransform(align);
        Image canvas = Image.createImage(w, h);
        label.paint(canvas.getGraphics(), 0, 0);
        int[] pixel = new int[1];
        canvas.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Masking drops the alpha byte, so the result compares with plain RGB values such as
        // 0x0000FF.
        return pixel[0] & 0xFFFFFF;
    }
}
