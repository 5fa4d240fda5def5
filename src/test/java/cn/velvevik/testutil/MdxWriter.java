package cn.velvevik.testutil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a small dictionary in the MDX 2.0 layout as MdxDictionary.open() reads it: one key block
 * and one record block, zlib (or raw) blocks, UTF-8 keys for an MDX and UTF-16LE keys for an MDD.
 */
public final class MdxWriter {
    private MdxWriter() {
    }

    /** Four entries: apple (image, link and sound), banana, cherry (a link to banana), Zebra. */
    public static Map<String, byte[]> sampleMdx() {
        Map<String, byte[]> m = new LinkedHashMap<>();
        m.put("apple", utf8("<b>apple</b> a fruit <img src=\"img/dot.png\"> <a href=\"entry://banana\">see banana</a> <a href=\"sound://apple.spx\">play</a>\r\n\0"));
        m.put("banana", utf8("<b>banana</b> yellow fruit\r\n\0"));
        m.put("cherry", utf8("@@@LINK=banana\r\n\0"));
        m.put("Zebra", utf8("<i>zebra</i> striped\r\n\0"));
        return m;
    }

    /** Resource keys as an MDD holds them: an image and a real Speex sound. */
    public static Map<String, byte[]> sampleMdd() throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<>();
        m.put("\\img\\dot.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 'f', 'a', 'k', 'e'});
        m.put("\\apple.spx", speex());
        return m;
    }

    /**
     * The test sound (made with speexenc): Ogg Speex, wideband 16000 Hz mono, one frame per packet,
     * so it decodes to SPEEX_FRAMES * SPEEX_FRAME_SIZE samples.
     */
    public static final int SPEEX_FRAMES = 26;
    public static final int SPEEX_FRAME_SIZE = 320;

    public static byte[] speex() throws IOException {
        InputStream in = MdxWriter.class.getResourceAsStream("/audio/apple.spx");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    public static File write(File file, Map<String, byte[]> entries, boolean mdd) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(build(entries, mdd, false));
        out.close();
        return file;
    }

    public static byte[] build(Map<String, byte[]> entries, boolean mdd, boolean raw) throws IOException {
        Charset enc = mdd ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8;
        int unit = mdd ? 2 : 1;
        byte[] term = new byte[unit];
        List<Map.Entry<String, byte[]>> sorted = new ArrayList<>(entries.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<String, byte[]>>() {
            public int compare(Map.Entry<String, byte[]> a, Map.Entry<String, byte[]> b) {
                return a.getKey().toLowerCase(Locale.ROOT).compareTo(b.getKey().toLowerCase(Locale.ROOT));
            }
        });
        // key block: record offset (into the uncompressed record stream) + key + terminator
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        DataOutputStream kd = new DataOutputStream(keys);
        for (Map.Entry<String, byte[]> e : sorted) {
            kd.writeLong(records.size());
            kd.write(e.getKey().getBytes(enc));
            kd.write(term);
            records.write(e.getValue());
        }
        byte[] keyBlock = block(keys.toByteArray(), raw);
        byte[] first = sorted.get(0).getKey().getBytes(enc);
        byte[] last = sorted.get(sorted.size() - 1).getKey().getBytes(enc);

        ByteArrayOutputStream info = new ByteArrayOutputStream();
        DataOutputStream id = new DataOutputStream(info);
        id.writeLong(sorted.size());
        id.writeShort(first.length / unit);
        id.write(first);
        id.write(term);
        id.writeShort(last.length / unit);
        id.write(last);
        id.write(term);
        id.writeLong(keyBlock.length);
        id.writeLong(keys.size());
        byte[] infoBlob = block(info.toByteArray(), false);

        String attrs = "GeneratedByEngineVersion=\"2.0\" RequiredEngineVersion=\"2.0\" Encrypted=\"0\" "
                + (mdd ? "Encoding=\"\" " : "Encoding=\"UTF-8\" ")
                + "Format=\"Html\" KeyCaseSensitive=\"No\" StripKey=\"Yes\" Title=\"Test\" Description=\"tiny test\" StyleSheet=\"\"";
        byte[] header = ("<Dictionary " + attrs + "/>\r\n\0").getBytes(StandardCharsets.UTF_16LE);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(header.length);
        out.write(header);
        out.writeInt(Integer.reverseBytes(adler(header)));
        ByteArrayOutputStream kw = new ByteArrayOutputStream();
        DataOutputStream kwd = new DataOutputStream(kw);
        kwd.writeLong(1);
        kwd.writeLong(sorted.size());
        kwd.writeLong(info.size());
        kwd.writeLong(infoBlob.length);
        kwd.writeLong(keyBlock.length);
        out.write(kw.toByteArray());
        out.writeInt(adler(kw.toByteArray()));
        out.write(infoBlob);
        out.write(keyBlock);
        byte[] recordBlock = block(records.toByteArray(), raw);
        out.writeLong(1);
        out.writeLong(sorted.size());
        out.writeLong(16);
        out.writeLong(recordBlock.length);
        out.writeLong(recordBlock.length);
        out.writeLong(records.size());
        out.write(recordBlock);
        return file.toByteArray();
    }

    /** byte0 = (encryption << 4) | compression (0 raw, 2 zlib); bytes 4..7 = adler32 BE of the data. */
    private static byte[] block(byte[] data, boolean raw) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(raw ? 0 : 0x02000000);
        d.writeInt(adler(data));
        if (raw) {
            d.write(data);
        } else {
            DeflaterOutputStream z = new DeflaterOutputStream(d);
            z.write(data);
            z.finish();
        }
        d.flush();
        return b.toByteArray();
    }

    private static int adler(byte[] data) {
        Adler32 a = new Adler32();
        a.update(data);
        return (int) a.getValue();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
