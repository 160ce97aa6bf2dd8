import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

@org.junit.runner.RunWith(MidletRunner.class)
/** The text tables, layouts and digests that the game's own readers take. */
public class DataFormatsTest {

    private static ShortArrayReader reader(String text) throws Exception {
        return new ShortArrayReader(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    @Test
    public void numericTablesKeepTheirNesting() throws Exception {
        short[][] rows = reader("table={{{1,-2},{30，4},{}}}").readShortArray2(0);
        assertArrayEquals(new short[] {1, -2}, rows[0]);
        assertArrayEquals(new short[] {30, 4}, rows[1]);
        assertEquals(0, rows[2].length);

        short[][][] cube = reader("{{{1},{2,3}},{{4}}}").readShortArray3();
        assertEquals(2, cube.length);
        assertArrayEquals(new short[] {2, 3}, cube[0][1]);
        assertArrayEquals(new short[] {4}, cube[1][0]);
    }

    @Test
    public void twoLevelTableIsNotARowTable() throws Exception {
        assertNull(reader("{{1,2},{3,4}}").readShortArray2(0));
    }

    @Test
    public void stringTableGivesOneRowPerBraceGroup() {
        String[][] table = ShortArrayReader.readStringTable("/t/sample.txt");
        assertEquals(2, table.length);
        assertArrayEquals(new String[] {"alpha", "beta"}, table[0]);
        assertArrayEquals(new String[] {"gamma"}, table[1]);
    }

    @Test
    public void md5MatchesKnownDigests() {
        Md5Digest md5 = new Md5Digest();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.digest(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.digest("abc"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5.digest("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }

    @Test
    public void ideaDecryptsTheStandardTestVector() {
        IdeaCipher cipher = new IdeaCipher();
        cipher.setKey("\0\1\0\2\0\3\0\4\0\5\0\6\0\7\0\10");
        assertTrue(cipher.decrypt("11FBED2B01986DE5").startsWith("\0\0\0\1\0\2\0\3"));
    }

    @Test
    public void layoutLoadsIntoWidgetsAndReportsSoftKeys() {
        Emulator.start();
        final Vector<String> heard = new Vector<String>();
        Widget root = ScreenLoader.getInstance(new TextListener() {
            public void onValueSelected(String value) {
                heard.addElement(value);
            }
        }).loadScreen("/ui/sample.uid");
        assertTrue(root instanceof MenuPanel);
        assertEquals(2, root.count);
        assertTrue(root.findChild("ok") instanceof ChoiceItem);
        assertTrue(root.findChild("title") instanceof LabelItem);
        root.handleKey(32);
        assertEquals("LSOFT", heard.lastElement());
    }
}
