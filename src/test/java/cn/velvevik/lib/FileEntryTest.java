package cn.velvevik.lib;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

/** The file browser's order: folders before data files, then names without regard to case. */
public class FileEntryTest {
    private static FileEntry entry(String name, int type) {
        FileEntry e = new FileEntry();
        e.name = name;
        e.type = type;
        return e;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void foldersComeFirstAndNamesIgnoreCase() {
        List<FileEntry> list = new ArrayList<>();
        list.add(entry("b.mdx", FileEntry.DATAFILE));
        list.add(entry("Zoo", 1));
        list.add(entry("A.mdx", FileEntry.DATAFILE));
        list.add(entry("apps", 1));
        Collections.sort(list, new FileEntry());
        StringBuilder order = new StringBuilder();
        for (FileEntry e : list) order.append(e.name).append(' ');
        assertEquals("apps Zoo A.mdx b.mdx ", order.toString());
    }
}
