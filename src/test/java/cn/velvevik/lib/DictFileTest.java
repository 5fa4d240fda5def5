/*
 * Robolectric tests for the dictionary reader and two stores. Each dictionary test builds an MDX
 * or MDD file with MdxWriter in the app's files directory, opens it with MdxDictionary, and checks
 * entries, record ranges and the grouping and order of lookup hits. Every reader that opens
 * successfully is added to the shared list and closed after each test. Lookup grouping depends on
 * the static MainApp.mergeShow, which one test sets to true and then false. The remaining tests
 * drive SearchHistoryStore and DictGroupStore through save-and-reload cycles, and check that a
 * failed Dictf read leaves its position unchanged.
 */
package cn.velvevik.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.velvevik.main.MainApp;
import cn.velvevik.testutil.AppRunner;
import cn.velvevik.testutil.MdxWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** Dictionary files read by MdxDictionary through libdict (native Dictf); the history and group stores. */
@RunWith(AppRunner.class)
public class DictFileTest {
    /**
     * Filled by open and by the block test once a dictionary has opened, so that close releases
     * the native reader even if a later assertion fails.
     */
    private final List<MdxDictionary> opened = new ArrayList<>();

    @After
    public void close() {
        for (MdxDictionary d : opened) d.closeReader();
    }

    /**
     * comp and crypt go straight to MdxWriter.build, and the assertion message carries both so
     * that a failure names the mode.
     */
    private MdxDictionary open(Map<String, byte[]> entries, boolean mdd, int comp, int crypt) throws Exception {
        File f = File.createTempFile("dict", mdd ? ".mdd" : ".mdx", RuntimeEnvironment.getApplication().getFilesDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(MdxWriter.build(entries, mdd, comp, crypt));
        }
        MdxDictionary d = new MdxDictionary();
        assertTrue("open " + comp + "/" + crypt, d.open(f.getPath(), "t", mdd));
        opened.add(d);
        return d;
    }

    /**
     * readEntryBytes returns a buffer that holds the record at r.offset for r.length bytes;
     * trimming and removing NULs turns a record such as "ab\r\n\0" into "ab". Returns null when
     * the key is not found.
     */
    private static String entry(MdxDictionary d, String key) {
        LongRange r = new LongRange();
        if (!d.findEntry(key, r, false)) return null;
        byte[] b = d.readEntryBytes(r);
        return new String(b, (int) r.offset, (int) r.length, StandardCharsets.UTF_8).trim().replace("\0", "");
    }

    /**
     * Writes each group's word, then "*n" if it holds more than one entry, then '|'; a group "ab"
     * with three entries gives "ab*3|".
     */
    private static String words(List<ResultGroup> groups) {
        StringBuilder sb = new StringBuilder();
        for (ResultGroup g : groups) sb.append(g.word).append(g.entries.size() > 1 ? "*" + g.entries.size() : "").append('|');
        return sb.toString();
    }

    /** A test-made MDX and MDD open on the native reader; entries, @@@LINK= and MDD keys read. */
    @Test
    public void nativeReaderOpensDictionaryAndReadsEntries() throws Exception {
        MdxDictionary mdx = open(MdxWriter.sampleMdx(), false, 2, 0);
        assertEquals("<b>banana</b> yellow fruit", entry(mdx, "Banana"));
        assertEquals("<b>banana</b> yellow fruit", entry(mdx, "cherry"));
        assertEquals("<i>zebra</i> striped", entry(mdx, "zebra")); // the last key: its length runs to the block's end
        assertEquals(4, mdx.getKeyCount());
        MdxDictionary mdd = open(MdxWriter.sampleMdd(), true, 0, 0);
        LongRange r = new LongRange();
        assertTrue(mdd.findEntry("\\IMG\\Dot.png", r, false));
        // The second byte of a PNG signature, checked at the record's own offset within the
        // returned buffer.
        assertEquals('P', mdd.readEntryBytes(r)[(int) r.offset + 1]);
        // resource keys keep their separators (no StripKey in an MDD)
        assertFalse(mdd.findEntry("\\imgdot.png", r, false));
    }

    /** LZO blocks, the two block ciphers and the obfuscated key-block info (KeyDeriver, Decompressor). */
    @Test
    public void lzoAndEncryptedBlocksRead() throws Exception {
        // Each pair is {comp, crypt} passed to open, and all of them must give the same entry
        // text.
        int[][] modes = {{1, 1}, {2, 2}, {0, 1}};
        for (int[] m : modes) {
            MdxDictionary d = open(MdxWriter.sampleMdx(), false, m[0], m[1]);
            assertEquals(m[0] + "/" + m[1], "<b>banana</b> yellow fruit", entry(d, "cherry"));
        }
    }

    /** Lookup: case folding, StripKey separators, exact before loose-equal before prefix, mergeShow groups. */
    @Test
    public void lookupOrdersExactLooseThenPrefixAndMergesDuplicates() throws Exception {
        // LinkedHashMap keeps the insertion order for MdxWriter; each record is the key followed
        // by CRLF and a NUL.
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (String k : new String[] {"ab", "AB", "a-b", "a b c", "abd", "abe", "b", "ac"}) {
            m.put(k, (k + "\r\n\0").getBytes(StandardCharsets.UTF_8));
        }
        MdxDictionary d = open(m, false, 2, 0);
        List<ResultGroup> out = new ArrayList<>();
        // With merging on, "Ab" gathers ab, AB and a-b into one group, followed by "a b c" (which
        // folds to "abc") and the prefix hits abd and abe; b and ac do not match.
        MainApp.mergeShow = true;
        d.lookup("Ab", out, 10, true, false);
        assertEquals("ab*3|a b c|abd|abe|", words(out));
        assertEquals("AB", entry(d, "AB"));
        d.lookup("a-b", out = new ArrayList<>(), 10, true, false);
        assertEquals("a-b*3|a b c|abd|abe|", words(out));
        // "ABC" finds the record of "a b c", so case folding and separator stripping both apply to
        // entry lookup.
        assertEquals("a b c", entry(d, "ABC"));

        MainApp.mergeShow = false;
        // With merging off, each matching key becomes its own group, in key order.
        d.lookup("ab", out = new ArrayList<>(), 10, true, false);
        assertEquals("ab|AB|a-b|a b c|abd|abe|", words(out));
        // lookup returns the number of hits, 0 when nothing matches.
        assertEquals(0, d.lookup("abz", out = new ArrayList<>(), 10, true, false));
    }

    /** The records of each hit, read at its range up to the NUL; each hit's record number names its key. */
    private static String records(MdxDictionary d, List<ResultGroup> out) {
        StringBuilder read = new StringBuilder();
        for (ResultGroup g : out) {
            for (SizeInfo e : g.entries) {
                LongRange r = new LongRange();
                // The key that the hit's record number resolves to must equal the group word,
                // ignoring case.
                assertTrue(g.word, d.getKeyByRecord(e.position, r).equalsIgnoreCase(g.word));
                // The range that getKeyByRecord filled is replaced by the hit's own record range
                // before the bytes are read.
                r.offset = e.offset;
                r.length = e.length;
                byte[] b = d.readEntryBytes(r);
                // the last key of a key block has length 0: its record runs to the end of the record block
                String text = new String(b, (int) r.offset, (int) r.length, StandardCharsets.UTF_8);
                read.append(text.substring(0, text.indexOf('\0')).trim()).append(' ');
            }
        }
        return read.toString();
    }

    /** Many key and record blocks: block search, exact runs, duplicates and prefix runs across block bounds, records. */
    @Test
    public void lookupAcrossKeyAndRecordBlocks() throws Exception {
        Map<String, byte[]> m = new LinkedHashMap<>();
        String[] keys = {"a", "ba", "bb", "Bb", "bc", "bd", "bea", "c", "ca", "cab", "d"};
        for (String k : keys) m.put(k, (k + "\r\n\0").getBytes(StandardCharsets.UTF_8));
        File f = File.createTempFile("dict", ".mdx", RuntimeEnvironment.getApplication().getFilesDir());
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(MdxWriter.build(m, false, 2, 0, 3));
        }
        MdxDictionary d = new MdxDictionary();
        assertTrue(d.open(f.getPath(), "t", false));
        opened.add(d);
        // Eleven keys with 3 as the last build argument give the four blocks asserted here, so the
        // b-keys span several blocks.
        assertEquals(4, d.getBlockCount());
        for (int i = 0; i < keys.length; i++) assertEquals(keys[i], d.getKeyByIndex(i));

        List<ResultGroup> out = new ArrayList<>();
        d.lookup("b", out, 10, true, false);
        assertEquals("ba|bb|Bb|bc|bd|bea|", words(out));
        // a prefix of the first key of a later block
        d.lookup("be", out = new ArrayList<>(), 10, true, false);
        assertEquals("bea|", words(out));
        // A limit of 0 still returns the exact match: bb and Bb fold to the same key and form one
        // group of two.
        d.lookup("BB", out = new ArrayList<>(), 0, true, false);
        assertEquals("bb*2|", words(out));
        // Each record is read from its own range, even where the two keys fall in different
        // blocks.
        assertEquals("bb Bb ", records(d, out));
        d.lookup("c", out = new ArrayList<>(), 10, true, false);
        assertEquals("c ca cab ", records(d, out));
    }

    private static String keywords(SearchHistoryStore store) {
        StringBuilder sb = new StringBuilder();
        // Column 1 holds the word and column 3 its count; each row is written as word:count, and
        // the cursor is closed before returning.
        android.database.Cursor c = store.queryKeywords(null, 1, false, false);
        while (c.moveToNext()) sb.append(c.getString(1)).append(':').append(c.getInt(3)).append(' ');
        c.close();
        return sb.toString().trim();
    }

    /** SearchHistoryStore: bump or reset a count, remove (quotes too), export newest first, import replaces. */
    @Test
    public void historyStoreBumpsRemovesExportsAndImports() throws Exception {
        SearchHistoryStore h = new SearchHistoryStore(RuntimeEnvironment.getApplication(), "history");
        h.open();
        // A word that is not stored cannot be updated and gives false.
        assertFalse(h.updateSum("it's", 1, true));
        h.insertKeyword("it's", 300);
        h.insertKeyword("old", 100);
        h.insertKeyword("new", 200);
        assertTrue(h.updateSum("it's", 2, false));
        // A delta of -1 leaves "new" at 1 rather than taking it to 0.
        assertTrue(h.updateSum("new", -1, false));
        assertEquals("it's:3 new:1 old:1", keywords(h));
        assertTrue(h.removeKeyword("it's"));
        // A second removal finds nothing and gives false; the apostrophe in the word does not stop
        // the first removal.
        assertFalse(h.removeKeyword("it's"));
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "history.txt");
        assertTrue(h.exportToFile(f.getPath()));
        // One word per CRLF line, with new (inserted with 200) before old (inserted with 100).
        assertEquals("new\r\nold\r\n", new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

        SearchHistoryStore fav = new SearchHistoryStore(RuntimeEnvironment.getApplication(), "favorites");
        fav.open();
        fav.addKeyword("gone");
        assertTrue(fav.importFromFile(f.getPath()));
        // After the import, "gone" is absent, so importing replaces the store's contents rather
        // than adding to them.
        assertEquals("new:1 old:1", keywords(fav));
        h.close();
        fav.close();
    }

    private static Record record(String path, boolean disabled) {
        Record r = new Record();
        r.path = path;
        // Takes the text between the last '/' and a four-character extension: "/s/Dicts/Eng/A.mdx"
        // gives "A".
        r.fileName = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
        r.disabled = disabled;
        return r;
    }

    private static String order(List<Record> list) {
        StringBuilder sb = new StringBuilder();
        // "+" marks an enabled dictionary and "-" a disabled one.
        for (Record r : list) sb.append(r.disabled ? "-" : "+").append(r.fileName).append(' ');
        return sb.toString().trim();
    }

    /** DictGroupStore: profiles from the enabled dictionaries and from folders; loading one orders and disables; kept in Config. */
    @Test
    public void groupProfilesReorderAndDisableDictionariesAndPersist() {
        // B is disabled, so the "Mine" group gets only A and C; importFiles adds groups named
        // after the folders Chn and Eng.
        List<Record> list = new ArrayList<>(java.util.Arrays.asList(
                record("/s/Dicts/Eng/A.mdx", false), record("/s/Dicts/Chn/B.mdx", true), record("/s/Dicts/Eng/C.mdx", false)));
        DictGroupStore store = new DictGroupStore(RuntimeEnvironment.getApplication());
        assertTrue(store.addGroup("Mine", list));
        assertTrue(store.importFiles(list, false));
        assertEquals("[Chn, Eng, Mine]", store.getGroupNames().toString());
        store.save();

        DictGroupStore again = new DictGroupStore(RuntimeEnvironment.getApplication());
        assertEquals(3, again.load());
        assertEquals("[Chn, Eng, Mine]", again.getGroupNames().toString());
        List<Record> now = new ArrayList<>(java.util.Arrays.asList(
                record("/s/Dicts/Eng/C.mdx", false), record("/s/Dicts/Chn/B.mdx", false), record("/s/Dicts/Eng/A.mdx", false)));
        // Group 2 ("Mine") moves A and C to the front in the group's order and disables B, which
        // is not in the group.
        assertTrue(again.loadGroup(2, now, "/cache/"));
        assertEquals("+A +C -B", order(now));
        assertTrue(again.loadGroup(0, now, "/cache/"));
        assertEquals("+B -A -C", order(now));
        // Index 1 is now A; enabling it and saving group 0 makes Chn hold B and A.
        now.get(1).disabled = false;
        assertTrue(again.updateGroupFiles(0, now));
        // Moves Chn to the end, giving the saved order [Eng, Mine, Chn], so index 2 is Chn when it
        // is loaded back.
        assertTrue(again.moveGroup(0, 2));
        again.save();
        DictGroupStore third = new DictGroupStore(RuntimeEnvironment.getApplication());
        third.load();
        assertEquals("[Eng, Mine, Chn]", third.getGroupNames().toString());
        assertTrue(third.loadGroup(2, now, "/cache/"));
        assertEquals("+B +A -C", order(now));
    }

    /** Hits of a second dictionary sort in among the first one's; a failed native read keeps the position. */
    @Test
    public void secondDictionaryHitsSortInAndFailedReadKeepsPosition() throws Exception {
        Map<String, byte[]> m = new LinkedHashMap<>();
        for (String k : new String[] {"ba", "bc", "bd", "be"}) m.put(k, (k + "\r\n\0").getBytes(StandardCharsets.UTF_8));
        List<ResultGroup> out = new ArrayList<>();
        open(m, false, 2, 0).lookup("b", out, 10, true, false);
        m.clear();
        m.put("bb", "bb\r\n\0".getBytes(StandardCharsets.UTF_8));
        // Both lookups fill the same list, so the second dictionary's bb lands between ba and bc
        // instead of after be.
        open(m, false, 2, 0).lookup("b", out, 10, true, false);
        assertEquals("ba|bb|bc|bd|be|", words(out));

        Dictf f = new Dictf(16);
        // Given the files directory rather than a dictionary file, the read below fails with -1
        // and the position stays 0.
        f.lookup(RuntimeEnvironment.getApplication().getFilesDir().getPath());
        assertEquals(-1, f.read(new byte[8]));
        assertEquals(0, f.position());
        f.release();
    }
}
