/*
 * Builds MDX 2.0 dictionary files in memory for tests. Entries are sorted by the dictionary's key
 * rule and cut into key blocks of perBlock keys and record blocks of perBlock + 1 records. Each
 * block is wrapped by block() with its compression and optional encryption, then laid out after a
 * UTF-16LE XML header with Adler-32 checksums. write() stores a zlib, unencrypted file, and the
 * build overloads fill in defaults for the five-argument form, which does the work. sampleMdx and
 * sampleMdd supply ready-made entry maps, the MDD one holding a Speex sound read from test
 * resources.
 */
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Adler32;
import java.util.zip.DeflaterOutputStream;
import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;
import org.bouncycastle.crypto.digests.RIPEMD128Digest;
import org.bouncycastle.crypto.engines.Salsa20Engine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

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
        // Every record ends in "\r\n\0", the terminator the other samples use too.
        m.put("apple", utf8("<b>apple</b> a fruit <img src=\"img/dot.png\"> <a href=\"entry://banana\">see banana</a> <a href=\"sound://apple.spx\">play</a>\r\n\0"));
        m.put("banana", utf8("<b>banana</b> yellow fruit\r\n\0"));
        m.put("cherry", utf8("@@@LINK=banana\r\n\0"));
        // Capitalised on purpose: sorting lowercases keys, so it still lands after cherry.
        m.put("Zebra", utf8("<i>zebra</i> striped\r\n\0"));
        return m;
    }

    /** Resource keys as an MDD holds them: an image and a real Speex sound. */
    public static Map<String, byte[]> sampleMdd() throws IOException {
        Map<String, byte[]> m = new LinkedHashMap<>();
        // The real 8-byte PNG signature followed by filler; MDD keys are backslash paths.
        m.put("\\img\\dot.png", new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 'f', 'a', 'k', 'e'});
        m.put("\\apple.spx", speex());
        return m;
    }

    /**
     * The test sound (made with speexenc): Ogg Speex, wideband 16000 Hz mono, one frame per packet,
     * so it decodes to SPEEX_FRAMES * SPEEX_FRAME_SIZE samples.
     */
    public static final int SPEEX_FRAMES = 26;
    /**
     * 26 × 320 gives 8320 decoded samples.
     */
    public static final int SPEEX_FRAME_SIZE = 320;

    public static byte[] speex() throws IOException {
        InputStream in = MdxWriter.class.getResourceAsStream("/audio/apple.spx");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies the whole stream until read reports no more bytes.
        for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    public static File write(File file, Map<String, byte[]> entries, boolean mdd) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        // Always zlib and unencrypted; callers wanting other settings use build.
        out.write(build(entries, mdd, false));
        out.close();
        return file;
    }

    public static byte[] build(Map<String, byte[]> entries, boolean mdd, boolean raw) throws IOException {
        // raw selects compression 0, otherwise 2 (zlib), with no encryption.
        return build(entries, mdd, raw ? 0 : 2, 0);
    }

    /**
     * comp: 0 raw, 1 LZO, 2 zlib for the key and record blocks; crypt: 0 none, 1 the digest-keyed
     * XOR, 2 Salsa20/8 on their first bytes, and then the key-block info is obfuscated too
     * (Encrypted="2").
     */
    public static byte[] build(Map<String, byte[]> entries, boolean mdd, int comp, int crypt) throws IOException {
        // One key block holds everything; MAX_VALUE - 1 keeps perBlock + 1 from overflowing in the
        // record-block test.
        return build(entries, mdd, comp, crypt, Integer.MAX_VALUE - 1);
    }

    /** As build(entries, mdd, comp, crypt), with perBlock keys in each key block. */
    public static byte[] build(Map<String, byte[]> entries, boolean mdd, int comp, int crypt, int perBlock) throws IOException {
        Charset enc = mdd ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8;
        int unit = mdd ? 2 : 1;
        // One zero code unit: 1 byte for UTF-8 keys, 2 for UTF-16LE.
        byte[] term = new byte[unit];
        List<Map.Entry<String, byte[]>> sorted = new ArrayList<>(entries.entrySet());
        Collections.sort(sorted, new Comparator<Map.Entry<String, byte[]>>() {
            public int compare(Map.Entry<String, byte[]> a, Map.Entry<String, byte[]> b) {
                // Sorting on sortKey puts "Zebra" (as "zebra") after "cherry".
                return sortKey(a.getKey(), mdd).compareTo(sortKey(b.getKey(), mdd));
            }
        });
        // key blocks of perBlock keys: record offset (into the uncompressed record stream) + key +
        // terminator; record blocks of perBlock + 1 records, so their bounds differ
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        ByteArrayOutputStream keyBlocks = new ByteArrayOutputStream();
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        DataOutputStream id = new DataOutputStream(info);
        List<byte[]> recordBlocks = new ArrayList<>();
        List<Integer> recordSizes = new ArrayList<>();
        int n = 0;
        int done = 0;
        int nKeyBlocks = 0;
        // With 5 entries and perBlock 2, key blocks hold entries {0,1}, {2,3}, {4}, while record
        // blocks close at n = 3 and 5, holding {0,1,2} and {3,4}.
        for (int from = 0; from < sorted.size(); from += perBlock) {
            List<Map.Entry<String, byte[]>> part = sorted.subList(from, Math.min(sorted.size(), from + perBlock));
            ByteArrayOutputStream keys = new ByteArrayOutputStream();
            DataOutputStream kd = new DataOutputStream(keys);
            for (Map.Entry<String, byte[]> e : part) {
                // The offset counts from the start of all records concatenated, not from the start
                // of the current block.
                kd.writeLong(records.size());
                kd.write(e.getKey().getBytes(enc));
                kd.write(term);
                records.write(e.getValue());
                if (++n % (perBlock + 1) == 0 || n == sorted.size()) {
                    // Takes only the bytes written since the previous cut.
                    byte[] chunk = Arrays.copyOfRange(records.toByteArray(), done, records.size());
                    done = records.size();
                    recordSizes.add(chunk.length);
                    recordBlocks.add(block(chunk, comp, crypt));
                }
            }
            byte[] keyBlock = block(keys.toByteArray(), comp, crypt);
            keyBlocks.write(keyBlock);
            nKeyBlocks++;
            byte[] first = part.get(0).getKey().getBytes(enc);
            byte[] last = part.get(part.size() - 1).getKey().getBytes(enc);
            id.writeLong(part.size());
            // Lengths are in code units, so "apple" in an MDD is 10 bytes but written as 5.
            id.writeShort(first.length / unit);
            id.write(first);
            id.write(term);
            id.writeShort(last.length / unit);
            id.write(last);
            id.write(term);
            // Stored block size first, then the size before compression.
            id.writeLong(keyBlock.length);
            id.writeLong(keys.size());
        }
        // The key-block info is always zlib and never encrypted by block() itself.
        byte[] infoBlob = block(info.toByteArray(), 2, 0);
        if (crypt > 0) {
            // The key comes from the info blob's checksum bytes 4..7 plus fixed bytes, so this
            // must run after the blob is built.
            byte[] key = ripemd128(new byte[] {infoBlob[4], infoBlob[5], infoBlob[6], infoBlob[7], (byte) 0x95, 0x36, 0, 0});
            xorSwap(infoBlob, 8, infoBlob.length - 8, key);
        }

        String attrs = "GeneratedByEngineVersion=\"2.0\" RequiredEngineVersion=\"2.0\" Encrypted=\"" + (crypt > 0 ? 2 : 0) + "\" "
                + (mdd ? "Encoding=\"\" " : "Encoding=\"UTF-8\" ")
                + "Format=\"Html\" KeyCaseSensitive=\"No\" StripKey=\"Yes\" Title=\"Test\" Description=\"tiny test\" StyleSheet=\"\"";
        // The header is UTF-16LE, terminated like the records.
        byte[] header = ("<Dictionary " + attrs + "/>\r\n\0").getBytes(StandardCharsets.UTF_16LE);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        out.writeInt(header.length);
        out.write(header);
        // This is the only little-endian checksum; the others are written big-endian.
        out.writeInt(Integer.reverseBytes(adler(header)));
        ByteArrayOutputStream kw = new ByteArrayOutputStream();
        DataOutputStream kwd = new DataOutputStream(kw);
        // Five 8-byte fields; info.size() is the uncompressed info length, infoBlob.length the
        // stored one.
        kwd.writeLong(nKeyBlocks);
        kwd.writeLong(sorted.size());
        kwd.writeLong(info.size());
        kwd.writeLong(infoBlob.length);
        kwd.writeLong(keyBlocks.size());
        out.write(kw.toByteArray());
        out.writeInt(adler(kw.toByteArray()));
        out.write(infoBlob);
        out.write(keyBlocks.toByteArray());
        int total = 0;
        for (byte[] rb : recordBlocks) total += rb.length;
        out.writeLong(recordBlocks.size());
        out.writeLong(sorted.size());
        // 16 bytes per record block: two longs for its stored and uncompressed sizes.
        out.writeLong(16 * recordBlocks.size());
        out.writeLong(total);
        for (int i = 0; i < recordBlocks.size(); i++) {
            out.writeLong(recordBlocks.get(i).length);
            out.writeLong(recordSizes.get(i));
        }
        for (byte[] rb : recordBlocks) out.write(rb);
        return file.toByteArray();
    }

    /** byte0 = (encryption << 4) | compression; byte1 = bytes encrypted; bytes 4..7 = adler32 BE of the data. */
    private static byte[] block(byte[] data, int comp, int crypt) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        // comp 2 with crypt 1 gives a first int of 0x12000000; byte 1 is filled in later.
        d.writeInt(crypt << 28 | comp << 24);
        // The checksum covers the uncompressed data.
        d.writeInt(adler(data));
        if (comp == 0) {
            d.write(data);
        } else if (comp == 1) {
            // Leaves room for incompressible input, which LZO can grow.
            byte[] out = new byte[data.length * 2 + 64];
            lzo_uintp len = new lzo_uintp();
            LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null).compress(data, 0, data.length, out, 0, len);
            d.write(out, 0, len.value);
        } else {
            DeflaterOutputStream z = new DeflaterOutputStream(d);
            z.write(data);
            // finish() writes the zlib trailer without closing the underlying stream.
            z.finish();
        }
        d.flush();
        byte[] blk = b.toByteArray();
        // Encrypts at most the first 64 bytes after the 8-byte head; a 30-byte body gives n = 30.
        int n = Math.min(blk.length - 8, 64);
        blk[1] = (byte) (crypt > 0 ? n : 0);
        byte[] key = ripemd128(Arrays.copyOfRange(blk, 4, 8));
        if (crypt == 1) {
            xorSwap(blk, 8, n, key);
        } else if (crypt == 2) {
            // Salsa20 with 8 rounds, a 16-byte RIPEMD-128 key and an all-zero 8-byte IV, applied
            // in place.
            Salsa20Engine s = new Salsa20Engine(8);
            s.init(true, new ParametersWithIV(new KeyParameter(key), new byte[8]));
            s.processBytes(blk, 8, n, blk, 8);
        }
        return blk;
    }

    /** Keys are sorted lowercased and, in an MDX (StripKey), without ASCII punctuation and spaces. */
    private static String sortKey(String key, boolean mdd) {
        // Locale.ROOT keeps the case mapping the same on any default locale.
        key = key.toLowerCase(Locale.ROOT);
        // Removes every ASCII character except digits and letters, so "Ice-cream" sorts as
        // "icecream"; MDD keys are only lowercased.
        return mdd ? key : key.replaceAll("[\\x00-\\x2f\\x3a-\\x40\\x5b-\\x60\\x7b-\\x7f]", "");
    }

    private static byte[] ripemd128(byte[] data) {
        RIPEMD128Digest md = new RIPEMD128Digest();
        md.update(data, 0, data.length);
        byte[] out = new byte[16];
        md.doFinal(out, 0);
        return out;
    }

    /** Each byte XORed with the key, its index and the previous output byte, then nibble-swapped. */
    private static void xorSwap(byte[] b, int off, int len, byte[] key) {
        byte prev = 0x36;
        for (int i = 0; i < len; i++) {
            // The index is XORed before masking, so only its low 8 bits count once it passes 255.
            int x = (b[off + i] ^ key[i % 16] ^ i ^ prev) & 0xFF;
            // 0xA5 becomes 0x5A, and each output byte feeds into the next one.
            b[off + i] = prev = (byte) (x << 4 | x >> 4);
        }
    }

    private static int adler(byte[] data) {
        Adler32 a = new Adler32();
        a.update(data);
        // getValue returns a long; the cast keeps its 32 checksum bits.
        return (int) a.getValue();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
