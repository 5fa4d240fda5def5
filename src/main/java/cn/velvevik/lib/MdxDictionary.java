/*
 * Reads dictionaries stored in the MDX block layout and renders their records as HTML. open()
 * parses the header text, checks its Adler-32 and reads, for format 1, 2 or 3, the key block info
 * into keyBlockInfo and the record block size table, then sets loaded. Key lookups pick a key
 * block by binary search over each block's first and last keys (compareKey bytes before format 3,
 * the Collator in format 3), parse it with loadBlock into blockData and four parallel index
 * arrays, and search inside it, putting hits into pooled ResultGroup objects. Record reads map a
 * decompressed offset to a record block with locateEntry, decompress it into decompressedCache,
 * and lookupRecords or buildSummary build a page in the static templateBuffer through resetOutput,
 * expandTemplates and buildOutput. The static buffers are shared by every instance, and the
 * key-block loading and page-building paths hold the static lock.
 */
package cn.velvevik.lib;

import cn.velvevik.bluedict.R;
import cn.velvevik.main.ItemHolder;
import cn.velvevik.main.MainApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class MdxDictionary {

	/**
	 * Shared across calls of binarySearchAdd while one result list is built: frontCount counts
	 * hits inserted at the head because their word equals the query ignoring case, tailCount the
	 * hits right after them that ResultGroup.compare rates equal to the query. Both are reset when
	 * the list is empty, so they stay valid only while a single list is filled by consecutive
	 * calls.
	 */
	private static int frontCount, tailCount;
	// Raw record block data
	private static byte buffer[] = new byte[655340];
	// HTML output being built
	private static byte templateBuffer[] = new byte[655340];
	/**
	 * Next write position in templateBuffer; resetOutput sets it back to 0, and every copy into
	 * the buffer is followed by advancing it by the bytes written, since appendToOutput and
	 * setOutputByte do not move it themselves.
	 */
	private static int templatePos = 0;
	// Raw key block data
	private static byte metaBuffer[] = new byte[40000];
	/**
	 * One Adler-32 instance, reset before every use, that checks the header text in open() and the
	 * stored (uncompressed) blocks in the block readers.
	 */
	private static Adler32 checksum = new Adler32();
	// Header of the block being read
	private static byte header[] = new byte[8];
	/**
	 * Static, so one monitor serializes all instances around the static buffers; loadBlock,
	 * lookupRecords, buildSummary and readEntryBytes take it.
	 */
	final static Object lock = new Object();
	public static int resultLimit = 10;

	// Key block used by getKeyByOffset()
	private long currentBlock;

	// Number of keys before currentBlock
	private long blockRecordBase;

	// Key block info data
	private byte[] indexBuffer;

	// Number of key blocks
	private long blockCount;

	// Number of keys
	private long keyCount;

	/**
	 * File position of the first record block; seekRange adds the compressed sizes of the earlier
	 * blocks to it.
	 */
	private long recordBlockBase;

	/**
	 * File position of the first key block; seekBlock adds the compressed sizes of the earlier key
	 * blocks to it.
	 */
	private long keyBlockBase;

	// Number of record blocks
	private long recordBlockCount;

	/**
	 * Number of records as read by open(); format 3 takes it from a recordCount attribute.
	 */
	private long recordCount;

	// Compressed and decompressed sizes of the record blocks (ints before format 2)
	private int[] recordBlockInfo32;

	/**
	 * Record block sizes for format 2 and 3 as pairs: entry 2i is the compressed size of block i
	 * including its header, entry 2i+1 the decompressed size. The pair (1000, 65536) means block i
	 * takes 1000 bytes of the file and 65536 bytes of the decompressed record space.
	 */
	private long[] recordBlockInfo;

	// Info about every key block
	private FileStats[] keyBlockInfo;

	// Number of keys in the loaded key block
	private int indexSize;

	/**
	 * HTML byte fragments in this dictionary's encoding; open() picks MainApp.utf16Template when
	 * encoding is 2 and MainApp.utf8Template otherwise.
	 */
	private PageTemplate pageTemplate;

	/**
	 * Index set by setBasePath; copied into every hit and into the pending sound item.
	 */
	private int dictIndex;

	// base URL of files in the current dictionary
	private String baseUrl;

	// base path of files in the current dictionary
	private String basePath;

	// Name of the script file of the dictionary
	private String jsName;

	// header text of the MDX file
	private String headerText;
	/**
	 * Starts at 3; parseHeader sets 2 or 1 from RequiredEngineVersion for older headers, and a
	 * header naming neither keeps the current value. Below 3 keys are compared as bytes, at 3 with
	 * the collator.
	 */
	private int FORMAT_VERSION = 3;

	// 0 - GBK, 1 - UTF-8, 2 - UTF-16, 3 - BIG5
	private int encoding = 0;

	// Encryption of the key block info
	private int encryption = 0;
	/**
	 * Set from KeyCaseSensitive="Yes"; when false, compareKey, lookup and the match helpers fold
	 * case.
	 */
	private boolean caseSensitive = false;
	/**
	 * Cleared by StripKey="No"; together with noStrip false it lets compareKey skip punctuation
	 * while comparing.
	 */
	private boolean stripKeys = true;
	/**
	 * Rules from the StyleSheet attribute, each with a backtick-wrapped number as marker plus
	 * opening and closing text; expandTemplates swaps markers for this text.
	 */
	private List<StyleRule> stylesheet = null;
	/**
	 * Flag passed to open(); when true, compareKey does no stripping and jsName stays unset, and
	 * open() also hands it to parseHeader as the mdd flag, which makes UTF-16 the default
	 * encoding.
	 */
	private boolean noStrip = false;
	/**
	 * Set only for format 3, always with primary strength; findKeyIndex, collectMatches and
	 * findEntryCollated compare through it.
	 */
	private Collator collator = null;
	/**
	 * Set by open() once the tables are read; most lookups return early while it is false.
	 */
	private boolean loaded = false;

	// The script file is referenced by the entry itself
	private boolean scriptInMdd = false;
	/**
	 * Key block currently parsed into blockData and the index arrays, or -1 for none; loadBlock
	 * returns at once when asked for this block again.
	 */
	private long cursorBlock = -1L;
	/**
	 * Record block currently held in decompressedCache and the reader position right after it;
	 * readEntryData uses them to reuse the cache or to read the next block without seeking. -1
	 * means unknown.
	 */
	private long recordCursor = -1L;
	private long recordCursorPos = -1L;
	/**
	 * Same pair for readRecordCached, which fills a caller's array instead of decompressedCache.
	 */
	private long prevKey = -1L;
	private long prevPosition = -1L;

	// Decompressed data of the loaded record block
	private byte[] decompressedCache = null;
	/**
	 * Count of valid bytes in decompressedCache; the indexOf helpers search up to it when their
	 * end argument is 0 or less.
	 */
	private int decompressedLength = 0;

	// Decompressed data of the loaded key block
	private byte[] blockData = null;
	/**
	 * Scratch group that lets binarySearchAdd compare a hit against the query word through
	 * ResultGroup.compare.
	 */
	private ResultGroup resultCache = new ResultGroup();

	// Record offsets of the keys
	private long[] recordOffset = new long[3000];

	// Record lengths of the keys
	private long[] recordLength = new long[3000];

	// Offsets of the key texts in blockData
	private int[] recordOffsetIdx = new int[3000];

	// Lengths of the key texts in blockData
	private int[] recordLengthsIdx = new int[3000];

	private Object allocator = new Object();
	/**
	 * When true, resetOutput writes bodyFontDict and leaves out the IPA style.
	 */
	private boolean altTemplate = false;
	/**
	 * With cssBytes set, resetOutput writes the stylesheet link built by setStyleSheet.
	 */
	private boolean mdxCSS = false;
	/**
	 * With scriptBytes set and no entry referencing the script, buildOutput adds the script tag.
	 */
	private boolean useScript = false;
	/**
	 * These texts are encoded in the dictionary encoding by their setters, and only once loaded is
	 * true, so the setters must run after open().
	 */
	private byte[] cssBytes = null;
	private byte[] scriptBytes = null;
	private byte[] headerBytes = null;
	/**
	 * Chooses the pool acquireHit draws from; setUsePrimaryPool switches it and resets only the
	 * chosen pool's counter.
	 */
	private boolean useAllocator1 = true;
	/**
	 * Pools of MainApp.resultSum groups created by open(); each counter counts groups handed out
	 * since its last reset, and groups past the capacity are allocated fresh and not kept.
	 */
	private ResultGroup[] primaryAllocator = null;
	private int primaryCounter = 0;
	private ResultGroup[] backupAllocator = null;
	private int backupCounter = 0;
	/**
	 * Carries the expected output size into Decompressor.decompress; readBlock reads the produced
	 * length back from it.
	 */
	MutableInt mutableInteger = new MutableInt();

	// File reader for current MDX
	private Dictf reader;

	/**
	 * Builds the file reader with an argument of 1024; if that throws an IOException, reader stays
	 * null.
	 */
	public MdxDictionary() {
		try {
			reader = new Dictf(1024);
		} catch (IOException e) {
		}
	}

	/**
	 * Picks byte index of value in little-endian order, with 0 or any index other than 1 to 3
	 * giving the lowest byte: for 0x11223344 index 1 yields 0x33 and index 3 yields 0x11.
	 * decryptBlock uses it to turn keystream words into bytes.
	 */
	private byte byteValue(int value, int index) {
		switch (index) {
		case 1:
			return (byte) (255 & value >>> 8);
		case 2:
			return (byte) (255 & value >>> 16);
		case 3:
			return (byte) (value >>> 24);
		}
		return (byte) (value & 255);
	}

	/**
	 * Decodes percent escapes as UTF-8, and '+' as a space as URLDecoder does; "a%2520b" becomes
	 * "a%20b" and then "a b". A malformed first decode returns the input unchanged.
	 */
	public static String unquote(String data) {
		String result;
		try {
			result = URLDecoder.decode(data, "UTF-8");
			// A name encoded twice is decoded again; a '%' that starts no escape keeps the name
			// decoded once.
			if (result.indexOf('%') >= 0)
				result = URLDecoder.decode(data = result, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			result = data;
		}
		return result;
	}

	/**
	 * Folds only ASCII capitals, so lead and trail bytes of multi-byte characters pass through as
	 * they are.
	 */
	private byte toLowerCase(byte data) {
		if (data >= 'A' && data <= 'Z')
			return (byte) (data + ('a' - 'A'));
		return data;
	}

	/**
	 * Raises ASCII capitals and the values 0xC0 to 0xDD other than 0xD7 by 32, so 0xC9 compares
	 * equal to 0xE9; the UTF-16 branch of compareKey uses it for case folding.
	 */
	public static int foldChar(int data) {
		if (data >= 'A' && data <= 'Z')
			data += ('a' - 'A');
		else if (data >= 0xC0 && data <= 0xDD && data != 0xD7)
			data += ('a' - 'A');
		return data;
	}

	// Returns the position of an attribute value after '=', or -1
	private int findValueStart(int left, int right, byte block[], int align) {
		// Looks at most 10 characters from left for '=' and then at most 10 more for the first
		// character that is not a space or a quote; with align 2 it steps two bytes and treats a
		// byte as ASCII only when its high byte is 0. For "href = \"x\"" scanned from after "href"
		// it returns the position of x; -1 when either scan runs out.
		if (align == 2) {
			boolean hit = false;
			int count = 0;
			while (count < 20 && left < right) {
				if (block[left] == '=' && block[left + 1] == 0) {
					hit = true;
					break;
				}
				count += 2;
				left += 2;
			}
			if (!hit)
				return -1;
			int value = left + 2;
			for (int i = 0; i < 20 && value < right; i += 2, value += 2) {
				if (block[value] != ' ' && block[value] != '"'
						&& block[value] != '\'' || block[value + 1] != 0)
					return value;
			}
			return -1;
		}
		boolean hit = false;
		int count = 0;
		while (count < 10 && left < right) {
			if (block[left] == '=') {
				hit = true;
				break;
			}
			count++;
			left++;
		}
		if (!hit)
			return -1;
		int value = left + 1;
		for (int i = 0; i < 10 && value < right; i++, value++) {
			if (block[value] != ' ' && block[value] != '"'
					&& block[value] != '\'')
				return value;
		}
		return -1;
	}

	/**
	 * Returns the integer between the first two double quotes after attr, such as 1234 for attrs
	 * containing recordCount="1234" and attr "recordCount". An attr at position 0, an absent attr
	 * or a missing second quote gives 0; non-digits between the quotes make Integer.parseInt
	 * throw.
	 */
	private int readAttribute(String attrs, String attr) {
		int pos = attrs.indexOf(attr);
		if (pos > 0) {
			int end = pos + attr.length();
			int length = attrs.length();
			int n = 0;
			while (true) {
				if (end >= length) {
					end = 0;
					break;
				}
				if (attrs.charAt(end) == '"') {
					if (n != 0)
						break;
					n = end;
				}
				end++;
			}
			if (end > n + 1)
				return Integer.parseInt(attrs.substring(n + 1, end));
		}
		return 0;
	}

	/**
	 * Counts bytes from offset until a zero byte or until maxLength - offset bytes are counted;
	 * the result excludes the terminator.
	 */
	private int nullStringLength(byte[] data, int maxLength, int offset) {
		int delta = 0;
		while (data[offset + delta] != 0 && delta < maxLength - offset)
			delta++;
		return delta;
	}

	// Inflate zlib data, returns the number of bytes written
	private int inflateInt(byte data[], int length, byte result[]) {
		// One inflate call, so output stops once result is full; on a format error it prints the
		// trace and returns the bytes produced so far, usually 0, which callers treat as failure.
		Inflater inf = new Inflater();
		int ret = 0;
		inf.setInput(data, 0, length);
		try {
			ret = inf.inflate(result);
		} catch (DataFormatException e) {
			e.printStackTrace();
		}
		inf.end();
		return ret;
	}

	/**
	 * Plain unsigned byte comparison with no folding or stripping; when one is a prefix of the
	 * other the shorter sorts first, so key "ab" against block "abc" gives 2 - 3 = -1.
	 * findEntryEncoded uses it to pick a byte-exact key among keys compareKey rates equal.
	 */
	private int compareRaw(byte[] key, byte[] block, int offset, int length) {
		int j = 0;
		int i = 0;
		int diff = 0;
		while (i < key.length && j < length && diff == 0) {
			diff = (key[i] & 0xff) - (block[j + offset] & 0xff);
			i++;
			j++;
		}
		return diff == 0 ? key.length - length : diff;
	}

	// Compares a key with a key text in block, ignoring stripped characters
	private int compareKey(byte key[], byte block[], int offset, int length,
			int encoding, boolean prefix) {
		// The sign follows key minus block: negative sorts the key first, 0 means equal. Encoding
		// 2 reads little-endian 16-bit units, encoding 1 single bytes, and GBK or BIG5 one byte
		// below 129 or a big-endian pair when the lead byte is above 128. keySkipped and
		// blockSkipped count stripped bytes and come off both lengths at the end. With stripping
		// on, key "ab" and block "a-b" differ at 'b' against '-', the block side skips '-', 'b'
		// meets 'b', and 2 - 0 - (3 - 1) = 0.
		int result = 0;
		int keySkipped = 0;
		int blockSkipped = 0;
		if (encoding == 2) {
			int i = 0;
			int j = 0;
			for (; i < key.length && j < length; i += 2, j += 2) {
				// Both units are masked to 0..65535 so the subtraction gives code unit order.
				int keyChar = 0xFFFF & readShortLE(key, i);
				int blockChar = readShortLE(block, j + offset) & 0xFFFF;
				result = keyChar - blockChar;
				if (result != 0) {
					// Folding is tried only after a raw mismatch, so equal units skip it.
					if (!caseSensitive) {
						keyChar = foldChar(keyChar);
						blockChar = foldChar(blockChar);
						result = keyChar - blockChar;
						if (result == 0)
							continue;
					}
					// When exactly one side is punctuation, that side's index moves on and the
					// other index is stepped back so its character is compared again next round;
					// the provisional result makes a key that ends here sort by the unmatched
					// character.
					if (!noStrip && stripKeys) {
						boolean flag1 = isKeyChar(keyChar);
						boolean flag2 = isKeyChar(blockChar);
						if (flag1 && flag2) {
							keySkipped += 2;
							blockSkipped += 2;
							result = 0;
							continue;
						} else if (flag1) {
							keySkipped += 2;
							j -= 2;
							result = -blockChar;
							continue;
						} else if (flag2) {
							blockSkipped += 2;
							i -= 2;
							result = keyChar;
							continue;
						}
					}
					if (result != 0)
						return result;
				}
			}
			// Punctuation left after the shorter text ends is counted too, so key "ab" equals
			// block "ab." once stripped.
			if (!noStrip && stripKeys) {
				for (; i < key.length; i += 2) {
					if (isKeyChar(readShortLE(key, i) & 0xFFFF))
						keySkipped += 2;
				}
				for (; j < length; j += 2) {
					if (isKeyChar(readShortLE(block, j + offset) & 0xFFFF))
						blockSkipped += 2;
				}
			}
		} else if (encoding == 1) {
			// Byte-wise comparison; normalizeChar can only fold ASCII here, since bytes never
			// exceed 255.
			int i = 0;
			int j = 0;
			for (; i < key.length && j < length; i++, j++) {
				int keyChar = 255 & key[i];
				int blockChar = 255 & block[j + offset];
				result = keyChar - blockChar;
				if (result != 0) {
					if (!caseSensitive) {
						keyChar = normalizeChar(keyChar);
						blockChar = normalizeChar(blockChar);
						result = keyChar - blockChar;
						if (result == 0)
							continue;
					}
					if (!noStrip && stripKeys) {
						boolean flag1 = isKeyChar(keyChar);
						boolean flag2 = isKeyChar(blockChar);
						if (flag1 && flag2) {
							keySkipped++;
							blockSkipped++;
							result = 0;
							continue;
						} else if (flag1) {
							keySkipped++;
							j--;
							result = -blockChar;
							continue;
						} else if (flag2) {
							blockSkipped++;
							i--;
							result = keyChar;
							continue;
						}
					}
					if (result != 0)
						return result;
				}
			}
			if (!noStrip && stripKeys) {
				for (; i < key.length; i++) {
					if (isKeyChar(key[i] & 255))
						keySkipped++;
				}
				for (; j < length; j++) {
					if (isKeyChar(255 & block[j + offset]))
						blockSkipped++;
				}
			}
		} else {
			int i = 0;
			int j = 0;
			for (; i < key.length && j < length; i++, j++) {
				result = 255 & key[i];
				int blockChar = 255 & block[j + offset];
				int next;
				// next marks the last byte of the key's character, so i = next moves past a trail
				// byte; for such a character result holds the whole two-byte value.
				if (result > 128) {
					next = i + 1;
					result = 0xFFFF & readShortBE(key, i);
				} else if (!caseSensitive) {
					result = normalizeChar(result);
					next = i;
				} else {
					next = i;
				}
				// The block side advances j over the trail byte at once, and the stripping
				// branches step j back when the character must be compared again.
				if (blockChar > 128) {
					blockChar = readShortBE(block, j + offset) & 0xFFFF;
					j++;
				} else if (!caseSensitive) {
					blockChar = normalizeChar(blockChar);
				}
				int diff = result - blockChar;
				// Stripping applies only when at least one side is a single-byte character; two
				// different double-byte characters end the comparison.
				if (diff != 0 && (result <= 128 || blockChar <= 128)
						&& !noStrip && stripKeys) {
					boolean flag1 = isTokenChar(result);
					boolean flag2 = isTokenChar(blockChar);
					if (flag1 && flag2) {
						keySkipped++;
						blockSkipped++;
						if (result > 128)
							keySkipped++;
						if (blockChar > 128)
							blockSkipped++;
						i = next;
						result = 0;
						continue;
					} else if (flag1) {
						keySkipped++;
						result = -blockChar;
						j--;
						if (blockChar > 128) {
							j--;
							i = next;
							continue;
						}
						i = next;
						continue;
					} else if (flag2) {
						blockSkipped++;
						i = next - 1;
						if (result > 128)
							i--;
						continue;
					}
				}
				if (diff != 0)
					return diff;
				i = next;
				result = diff;
			}
			// Trailing punctuation is counted on both sides as in the other branches; a
			// double-byte character adds 2 to the key count when isKeyChar accepts its value.
			if (!noStrip && stripKeys) {
				for (; i < key.length; i++) {
					int keyChar = 255 & key[i];
					if (keyChar > 128) {
						int next = i + 1;
						if (isKeyChar(readShortBE(key, i) & 0xFFFF)) {
							keySkipped += 2;
							i = next;
						} else {
							i = next;
						}
					} else if (isKeyChar(keyChar))
						keySkipped++;
				}
				for (; j < length; j++) {
					int blockChar = 255 & block[j + offset];
					if (blockChar > 128) {
						int wide = readShortBE(block, j + offset) & 0xFFFF;
						j++;
						if (isKeyChar(wide))
							blockSkipped += 2;
					} else if (isKeyChar(blockChar))
						blockSkipped++;
				}
			}
		}
		// With equal characters the stripped lengths decide. In prefix mode a key shorter than the
		// block text counts as equal, so "ap" matches "apple" while "apple" against "ap" still
		// gives 3.
		if (result == 0) {
			if (prefix && key.length - keySkipped < length - blockSkipped)
				result = 0;
			else
				result = key.length - keySkipped - (length - blockSkipped);
		}
		return result;
	}

	/**
	 * Static big-endian 8-byte read, the same as readLong64; open() uses it on the format 3 size
	 * table.
	 */
	public static long readLongBE(byte data[], int offset) {
		return (long) (255 & data[0 + offset]) << 56 | (long) (255 & data[1 + offset]) << 48
				| (long) (255 & data[2 + offset]) << 40 | (long) (255 & data[3 + offset]) << 32
				| (long) (255 & data[4 + offset]) << 24 | (long) (255 & data[5 + offset]) << 16
				| (long) (255 & data[6 + offset]) << 8 | (long) (255 & data[7 + offset]);
	}

	// Finds the key block holding a key number; offset[0] becomes the index
	// inside the block
	private long findKeyBlock(long[] offset) {
		// Subtracts each block's key count from offset[0] until it falls inside a block: for
		// counts 100 and 100 and key 150 it returns block 1 with offset[0] = 50. Returns -1 when
		// not loaded and -2 past the last block.
		if (!loaded)
			return -1;
		int i = 0;
		int n = keyBlockInfo.length;
		while (i < n) {
			long counter = keyBlockInfo[i].keyCount;
			if (offset[0] < counter)
				return i;
			offset[0] = offset[0] - counter;
			i++;
		}
		return -2;
	}

	/**
	 * Reads the pair for block index from the long table in format 2 and above, else from the int
	 * table.
	 */
	private void getRecordBlockInfo(int index, RangeInfo ref) {
		if (FORMAT_VERSION >= 2) {
			ref.compressedSize = recordBlockInfo[index * 2];
			ref.decompressedSize = recordBlockInfo[index * 2 + 1];
		} else {
			ref.compressedSize = recordBlockInfo32[index * 2];
			ref.decompressedSize = recordBlockInfo32[index * 2 + 1];
		}
	}

	/**
	 * Accepts a subset of the values isKeyChar accepts, without 45, 91, 93, 95, 123 and 125;
	 * expandTemplates uses it to trim and skip characters around resource attribute values.
	 */
	public static boolean isSeparatorChar(int value) {
		switch (value) {
		case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
		case 9: case 10: case 11: case 12: case 13: case 14: case 15:
		case 16: case 17: case 18: case 19: case 20: case 21: case 22:
		case 23: case 24: case 25: case 26: case 27: case 28: case 29:
		case 30: case 31: case 32: case 33: case 34: case 35: case 36:
		case 37: case 38: case 39: case 40: case 41: case 42: case 43:
		case 44: case 46: case 47:
		case 58: case 59: case 60: case 61: case 62: case 63: case 64:
		case 92: case 94: case 96:
		case 124: case 126: case 127:
		case 769:
			return true;
		}
		return false;
	}

	private void parseStyle(String data, int encoding) {
		// The attribute body is a run of three-line rules: number, opening text, closing text. For
		// "1\n<b>\n</b>\n" the rule gets marker "`1`", open "<b>" and close "</b>". The stylesheet
		// list is replaced even when the attribute is missing, leaving it empty.
		int styleSheetPos = data.indexOf("StyleSheet=\"");
		this.stylesheet = new ArrayList<StyleRule>();
		if (styleSheetPos >= 0) {
			styleSheetPos += 12;
			// stylesheetEndPos is one before the closing quote; the loop stops once a number line
			// would reach it or a line break is missing, so a partial last rule is dropped.
			int stylesheetEndPos = data.indexOf('"', styleSheetPos) - 1;
			int stylesheetFrontPos = styleSheetPos;

			// Every rule is three lines: number, opening text, closing text
			while (styleSheetPos < stylesheetEndPos) {
				StyleRule rule = new StyleRule();
				int lineEnd1 = data.indexOf('\n', stylesheetFrontPos);
				if (lineEnd1 < 0 || lineEnd1 >= stylesheetEndPos)
					break;
				rule.marker = encodeText("`"
						+ data.substring(stylesheetFrontPos, lineEnd1)
						+ "`", encoding, false);
				lineEnd1++;
				int lineEnd2 = data.indexOf('\n', lineEnd1);
				if (lineEnd2 < 0)
					break;
				// Entities are unescaped with &amp; last, so "&amp;lt;" becomes the text "&lt;"
				// and not "<".
				rule.open = encodeText(data.substring(lineEnd1, lineEnd2)
						.replace("&lt;", "<").replace("&quot;", "\"")
						.replace("&apos;", "'").replace("&gt;", ">")
						.replace("&amp;", "&"), encoding, false);
				lineEnd2++;
				styleSheetPos = data.indexOf('\n', lineEnd2);
				if (styleSheetPos < 0)
					break;
				rule.close = encodeText(data.substring(lineEnd2, styleSheetPos)
						.replace("&lt;", "<").replace("&quot;", "\"")
						.replace("&apos;", "'").replace("&gt;", ">")
						.replace("&amp;", "&"), encoding, false);
				// The next rule starts after the line break that ended this close text.
				stylesheetFrontPos = styleSheetPos + 1;
				this.stylesheet.add(rule);
			}

			StyleRule rule0 = new StyleRule();
			rule0.marker = encodeText("`" + (this.stylesheet.size() + 1) + "`", encoding, false);
			rule0.open = new byte[0];
			rule0.close = new byte[0];
		}
	}

	/**
	 * Keeps the list in three parts: hits whose word equals the query ignoring case at the head in
	 * arrival order, then hits ResultGroup.compare rates equal to the query, then the rest sorted
	 * by binary search. Relies on the static frontCount and tailCount, so one list must be filled
	 * by consecutive calls starting from an empty list.
	 */
	private void binarySearchAdd(String value, List<ResultGroup> list,
			ResultGroup data) {
		int listSize = list.size();

		if (listSize == 0) {
			frontCount = 0;
			tailCount = 0;
		}
		int left = tailCount + frontCount;
		int right = listSize - 1;

		// Inserted at index frontCount, after earlier head hits, which keeps arrival order among
		// them.
		if (value.equalsIgnoreCase(data.word)) {
			list.add(frontCount, data);
			frontCount++;
			return;
		}
		// resultCache stands in for the query so compare can use the hit's own stripKeys.
		resultCache.word = value;
		resultCache.stripKeys = data.stripKeys;
		if (data.compare(data, resultCache) == 0) {
			list.add(frontCount + tailCount, data);
			tailCount++;
			return;
		}
		if (listSize == 0) {
			list.add(data);
			return;
		}

		// The search covers only the sorted part after the head groups. An equal hit goes after
		// the whole run of hits equal to it; if that run reaches the end, the hit is appended.
		while (left <= right) {
			int now = (left + right) / 2;
			int temp = data.compare(data, list.get(now));
			if (temp < 0) {
				right = now - 1;
				if (right < left) {
					list.add(now, data);
					return;
				}
				continue;
			} else if (temp > 0) {
				left = now + 1;
				if (left > right) {
					list.add(left, data);
					return;
				}
			} else {
				for (int count = now + 1; count < listSize; count++) {
					temp = data.compare(data, list.get(count));
					if (temp != 0) {
						list.add(count, data);
						return;
					}
				}
				break;
			}
		}
		list.add(data);
	}

	// Copies an entry to the output, expanding style markers and rewriting
	// links inside tags
	private void expandTemplates(byte[] offset, int start, int count, List<StyleRule> srList,
			int encoding, List<IndexLabel> refList) {
		// Starts as a space so a resource attribute at the very first byte counts as following a
		// key character.
		byte prevChar = 32;
		// The engine's pending item receives the first sound link met while it is still empty.
		ItemHolder holder = MainApp.dictEngine.getPending();
		int entryCount = srList != null ? srList.size() : 0;
		// Depth of open tags
		int depth = 0;
		// Entries longer than 200000 bytes are cut to MainApp.maxLen when that is smaller.
		if (count > 200000 && count > MainApp.maxLen)
			count = MainApp.maxLen;
		// Index of the style rule now open, -1 for none; its close text is written before the next
		// rule opens and after the entry.
		int ruleIdx = -1;

		System.arraycopy(pageTemplate.bdBodyDiv, 0, templateBuffer, templatePos,
				pageTemplate.bdBodyDiv.length);
		templatePos += pageTemplate.bdBodyDiv.length;
		int curPos = 0;
		// curPos is relative to start and counts bytes. A handler that copies a run itself sets
		// curPos to the last byte it consumed, sets ch back to prevChar so prevChar stays
		// unchanged, and leaves handled, skipping the default copy; the curPos++ at the bottom
		// then moves to the next character.
		while (curPos < count) {
			byte ch = offset[start + curPos];
			byte ch2;
			// In UTF-16 ch2 is the high byte, and the markup checks need it to be 0, so only ASCII
			// characters count as markup.
			if (encoding == 2)
				ch2 = offset[start + curPos + 1];
			else
				ch2 = 0;

			handled: {
				if (ch2 == 0) {
					switch (ch) {
					// depth counts unclosed '<' characters; link rewriting in the default branch
					// runs only inside a tag.
					case '<':
						depth++;
						break;
					case '>':
						if (depth > 0)
							depth--;
						break;
					case '`':
						// Markers are matched byte for byte in list order and the first match
						// wins; text between backticks that matches no rule is copied unchanged.
						for (int j = 0; j < entryCount; j++) {
							StyleRule rule = srList.get(j);
							if (!regionEquals(offset, start + curPos, rule.marker, 0,
									rule.marker.length))
								continue;

							// Close the previous style first
							if (ruleIdx >= 0 && ruleIdx < entryCount) {
								// Close text and, below, open text can contain tags, so their '<'
								// and '>' update depth as if they came from the entry.
								byte[] close = srList.get(ruleIdx).close;
								appendToOutput(close, 0, templatePos, close.length);
								templatePos += close.length;
								for (int k = 0; k < close.length; k++) {
									ch = close[k];
									if (encoding == 2)
										ch2 = close[++k];
									else
										ch2 = 0;
									if (ch == 60 && ch2 == 0)
										depth++;
									if (ch == 62 && ch2 == 0 && depth > 0)
										depth--;
								}
							}
							appendToOutput(rule.open, 0, templatePos, rule.open.length);
							// Moves curPos to the marker's last byte; in UTF-16 the break skips
							// the extra step, so the bottom increment lands right after the
							// marker.
							curPos += rule.marker.length - 1;
							templatePos += rule.open.length;
							for (int k = 0; k < rule.open.length; k++) {
								ch = rule.open[k];
								if (encoding == 2)
									ch2 = rule.open[++k];
								else
									ch2 = 0;
								if (ch == 60 && ch2 == 0)
									depth++;
								if (ch == 62 && ch2 == 0 && depth > 0)
									depth--;
							}
							ruleIdx = j;
							break handled;
						}
						break;
					default:
						// Outside a tag every character is copied as is.
						if (depth <= 0)
							break;
						switch (ch) {
						// An 'e' that starts entryPrefix, compared ignoring ASCII case, begins a
						// link to another entry. Its name runs up to a double quote, '>' or, when
						// the character before the prefix is a single quote, a single quote.
						case 69:
						case 101: {
							if (!matchesCodes(offset, start + curPos, pageTemplate.entryPrefix,
									0, pageTemplate.entryPrefix.length))
								break;
							int namePos = start + curPos + pageTemplate.entryPrefix.length;
							int nameLen;
							if (encoding == 2) {
								boolean singleQuoted = offset[start + curPos - 2] == '\'';
								for (nameLen = namePos; nameLen < count + start
										&& (offset[nameLen] != '"'
												&& (!singleQuoted || offset[nameLen] != '\'')
												&& offset[nameLen] != '>' || offset[nameLen + 1] != 0); nameLen += 2)
									;
							} else {
								boolean singleQuoted = offset[start + curPos - 1] == '\'';
								for (nameLen = namePos; nameLen < count + start
										&& offset[nameLen] != '"'
										&& (!singleQuoted || offset[nameLen] != '\'')
										&& offset[nameLen] != '>'; nameLen++)
									;
							}
							// last is the final byte of the name; a trailing '/' or '\' is
							// rewritten to '/' in the source and left out of nameEnd.
							int last = nameLen - 1;
							int nameEnd;
							// Drop a trailing slash
							if (encoding == 2) {
								if (offset[last] == 0
										&& (offset[last - 1] == 47 || offset[last - 1] == 92)) {
									offset[last - 1] = 47;
									nameEnd = last - 2;
								} else {
									nameEnd = last;
								}
							} else if (offset[last] == 47 || offset[last] == 92) {
								offset[last] = 47;
								nameEnd = last - 1;
							} else {
								nameEnd = last;
							}
							// Names of one byte or shorter are left to the default copy. The
							// prefix is copied as is and the name URL-encoded when
							// encodeUrlIfNeeded finds a character outside its plain set; otherwise
							// the bytes up to nameEnd are copied. Setting curPos to last also
							// drops the trailing slash from the output.
							if (nameEnd > namePos) {
								byte[] resolved = encodeUrlIfNeeded(offset, namePos, nameEnd
										- namePos + 1, encoding);
								if (resolved != null) {
									appendToOutput(offset, start + curPos,
											templatePos, pageTemplate.entryPrefix.length);
									templatePos += pageTemplate.entryPrefix.length;
									appendToOutput(resolved, 0, templatePos,
											resolved.length);
									templatePos += resolved.length;
								} else {
									int copySize = nameEnd - (start + curPos) + 1;
									appendToOutput(offset, start + curPos, templatePos,
											copySize);
									templatePos += copySize;
								}
								curPos = last - start;
								ch = prevChar;
								break handled;
							}
							break;
						}
						// An 'h' followed by refPrefix, compared from the next character, marks an
						// attribute whose value findValueStart locates.
						case 72:
						case 104: {
							int namePos = start + curPos + 1;
							if (encoding == 2)
								namePos++;
							if (!matchesCodes(offset, namePos, pageTemplate.refPrefix, 0,
									pageTemplate.refPrefix.length))
								break;
							int valuePos = findValueStart(pageTemplate.refPrefix.length + namePos,
									count + start, offset, encoding);
							if (valuePos < 0)
								break;
							// A value starting with '#' with no nclickPrefix after an 'o' within
							// 50 bytes (100 in UTF-16, kept 10 or 20 bytes before the entry end)
							// gets entryPrefix inserted before the '#'. The tag text up to the
							// value is copied here, and curPos is set so the next rounds copy the
							// '#' and the rest unchanged.
							int tagPos = start + curPos;
							// Turn a local anchor without a handler into an entry link
							if (encoding == 2) {
								if (offset[valuePos] == '#' && offset[valuePos + 1] == 0) {
									int extraLen = valuePos + 2;
									int extraEnd = valuePos + 100;
									if (extraEnd >= start + count - 20)
										extraEnd = start + count - 20;
									boolean hasHandler = false;
									while (extraLen < extraEnd) {
										if ((offset[extraLen] == 'o' || offset[extraLen] == 'O')
												&& offset[extraLen + 1] == 0
												&& matchesCodes(offset, extraLen + 2,
														pageTemplate.nclickPrefix, 0,
														pageTemplate.nclickPrefix.length)) {
											hasHandler = true;
											break;
										}
										extraLen += 2;
									}
									if (!hasHandler) {
										appendToOutput(offset, tagPos, templatePos,
												valuePos - tagPos);
										templatePos += valuePos - tagPos;
										curPos = valuePos - tagPos - 1 + curPos;
										appendToOutput(pageTemplate.entryPrefix, 0, templatePos,
												pageTemplate.entryPrefix.length);
										templatePos += pageTemplate.entryPrefix.length;
										ch = prevChar;
										break handled;
									}
								}
							} else if (offset[valuePos] == '#') {
								int extraLen = valuePos + 1;
								int extraEnd = valuePos + 50;
								if (extraEnd >= start + count - 10)
									extraEnd = start + count - 10;
								boolean hasHandler = false;
								while (extraLen < extraEnd) {
									if ((offset[extraLen] == 'o' || offset[extraLen] == 'O')
											&& matchesCodes(offset, extraLen + 1,
													pageTemplate.nclickPrefix, 0,
													pageTemplate.nclickPrefix.length)) {
										hasHandler = true;
										break;
									}
									extraLen++;
								}
								if (!hasHandler) {
									appendToOutput(offset, tagPos, templatePos, valuePos
											- tagPos);
									templatePos += valuePos - tagPos;
									curPos = valuePos - tagPos - 1 + curPos;
									appendToOutput(pageTemplate.entryPrefix, 0, templatePos,
											pageTemplate.entryPrefix.length);
									templatePos += pageTemplate.entryPrefix.length;
									ch = prevChar;
									break handled;
								}
							}
							break;
						}
						// An 's' right after a character isKeyChar accepts, followed by rcPrefix,
						// starts a resource attribute. Up to five more characters may sit before
						// '=', and a character isKeyChar rejects, such as a letter, ends the
						// check.
						case 83:
						case 115: {
							int namePos = start + curPos + 1;
							if (encoding == 2)
								namePos++;
							if (isKeyChar(prevChar)
									&& matchesCodes(offset, namePos, pageTemplate.rcPrefix, 0,
											pageTemplate.rcPrefix.length)) {
								namePos = namePos + pageTemplate.rcPrefix.length;
								boolean hasEquals = false;
								if (encoding == 2) {
									for (int k = 0; k < 5 && namePos < start + count; k++, namePos += 2) {
										if (offset[namePos + 1] == 0) {
											if (offset[namePos] == '=') {
												hasEquals = true;
												namePos += 2;
												break;
											}
											if (!isKeyChar(offset[namePos])) {
												hasEquals = false;
												break;
											}
										}
									}
								} else {
									for (int k = 0; k < 5 && namePos < start + count; namePos++, k++) {
										if (offset[namePos] == '=') {
											hasEquals = true;
											namePos++;
											break;
										}
										if (!isKeyChar(offset[namePos])) {
											hasEquals = false;
											break;
										}
									}
								}
								if (!hasEquals)
									break;

								boolean singleQuote = false;
								boolean emptyValue = false;
								// A value opened by a double quote next to a single quote, in
								// either order, skips ahead to the next quote within 20 bytes.
								if (offset[namePos] == '"' && offset[namePos + 1] == '\''
										|| offset[namePos + 1] == '"' && offset[namePos] == '\'') {
									for (int k = 2; k < 20; k++) {
										if (offset[namePos + k] == '"'
												|| offset[namePos + k] == '\'') {
											namePos += k;
											break;
										}
									}
								}

								// Skip quotes and separators before the value
								while (!emptyValue && namePos < count + start
										&& isSeparatorChar(offset[namePos])
										&& offset[namePos] != '/') {
									// Separators before the value are skipped. A single quote sets
									// singleQuote and falls into the double-quote checks; an empty
									// "" or '' gives up; a quote followed by a separator is
									// swapped with it, moving the quote onto the value; a
									// backslash becomes a space. These writes change the source
									// array in place, which for records is decompressedCache.
									switch (offset[namePos]) {
									case 39:
										singleQuote = true;
										if (offset[namePos + 1] == '\'') {
											emptyValue = true;
											break;
										}
									case 34:
										if (offset[namePos + 1] == '"') {
											emptyValue = true;
											break;
										}
										if (isSeparatorChar(offset[namePos + 1])) {
											offset[namePos + 1] = offset[namePos];
											offset[namePos] = 32;
										}
										break;
									case 92:
										offset[namePos] = 32;
										break;
									default:
										break;
									}
									namePos++;
									if (encoding == 2)
										namePos++;
								}

								if (emptyValue)
									break;

								// The tag text from the attribute name up to the value start is
								// copied here.
								int prefixLen = namePos - (start + curPos);
								appendToOutput(offset, start + curPos, templatePos, prefixLen);
								curPos += prefixLen - 1;
								templatePos += prefixLen;
								int nameEnd = namePos;
								// The value ends at a double quote, '>' or, after a single opening
								// quote, a single quote.
								while (nameEnd < count + start && offset[nameEnd] != '"'
										&& offset[nameEnd] != '>'
										&& (!singleQuote || offset[nameEnd] != '\'')) {
									nameEnd++;
									if (encoding == 2)
										nameEnd++;
								}
								// Values over 512 bytes are not rewritten; with curPos at the
								// value start, later rounds copy them unchanged.
								if (nameEnd - namePos > 512) {
									ch = prevChar;
									break handled;
								}

								// filePrefix is stripped from the value, while http and https
								// values are left for the default copy.
								if (matchesCodes(offset, namePos, pageTemplate.filePrefix, 0,
										pageTemplate.filePrefix.length)) {
									namePos += pageTemplate.filePrefix.length;
								} else {
									if (matchesCodes(offset, namePos, pageTemplate.httpPrefix, 0,
											pageTemplate.httpPrefix.length)) {
										ch = prevChar;
										break handled;
									}
									if (matchesCodes(offset, namePos, pageTemplate.httpsPrefix, 0,
											pageTemplate.httpsPrefix.length)) {
										ch = prevChar;
										break handled;
									}
								}

								// A separator at either end is removed: a leading one is skipped,
								// and a trailing one is overwritten by moving the closing quote
								// one character back and putting a space where the quote was.
								if (isSeparatorChar(offset[namePos])) {
									namePos++;
									if (encoding == 2)
										namePos++;
								}

								if (encoding == 2) {
									if (isSeparatorChar(offset[nameEnd - 2])) {
										offset[nameEnd - 2] = offset[nameEnd];
										offset[nameEnd] = 32;
										nameEnd -= 2;
									}
								} else if (isSeparatorChar(offset[nameEnd - 1])) {
									offset[nameEnd - 1] = offset[nameEnd];
									offset[nameEnd] = 32;
									nameEnd--;
								}

								// Slashes become backslashes in the source so the label uses
								// backslashes throughout; hasBackslash records whether any is
								// present.
								boolean hasBackslash = false;
								for (int k = namePos; k < nameEnd; k++) {
									if (offset[k] == '/') {
										offset[k] = '\\';
										hasBackslash = true;
									} else if (offset[k] == '\\') {
										hasBackslash = true;
									}
									if (encoding == 2)
										k++;
								}

								// The label, percent-decoded when it holds '%', goes into refList
								// once, compared ignoring case. A label ending with jsName sets
								// scriptInMdd so buildOutput does not add a second script tag.
								IndexLabel ref = new IndexLabel();
								ref.position = 0;
								ref.label = decodeText(offset, namePos, nameEnd - namePos, encoding);
								if (ref.label.indexOf('%') >= 0)
									ref.label = unquote(ref.label);
								addUniqueRef(refList, ref);
								if (!scriptInMdd && ref.label.toLowerCase().endsWith(jsName))
									scriptInMdd = true;

								int nameLen = nameEnd - namePos;
								// The output copy turns backslashes into underscores while the
								// label in refList keeps them, so "img/a.png" is written as
								// "img_a.png" and listed as "img\a.png".
								appendToOutput(offset, namePos, templatePos, nameLen);
								if (hasBackslash) {
									for (int k = 0; k < nameLen; k++) {
										if (templateBuffer[templatePos + k] == '\\')
											templateBuffer[templatePos + k] = '_';
									}
								}
								templatePos += nameLen;
								curPos = nameEnd - start - 1;
								ch = prevChar;
								break handled;
							} else if (matchesCodes(offset, start + curPos, pageTemplate.soundPrefix,
									0, pageTemplate.soundPrefix.length)) {
								// A soundPrefix value ends at a double quote, '>' or a single
								// quote four bytes after a '.'. A leading '\', "./" or ".\" is
								// dropped before the value is copied.
								int valuePos = start + curPos + pageTemplate.soundPrefix.length;
								int valueEnd;
								for (valueEnd = valuePos; valueEnd < count + start
										&& offset[valueEnd] != '"'
										&& offset[valueEnd] != '>'
										&& (offset[valueEnd] != '\'' || offset[valueEnd - 4] != '.'); valueEnd++)
									;
								if (valueEnd > valuePos) {
									if (offset[valuePos] == '\\') {
										valuePos++;
									} else if (offset[valuePos] == '.'
											&& (offset[valuePos + 1] == '\\' || offset[valuePos + 1] == '/')) {
										valuePos += 2;
									}
									int copySize = valueEnd - valuePos;
									// Remember the first sound of the page
									if (holder.item == null) {
										// The first sound of the page goes into the pending holder
										// with '/' turned into '\' and a leading '\' removed,
										// together with this dictionary's index.
										IndexLabel label = new IndexLabel();
										label.label = decodeText(offset, valuePos, copySize,
												encoding).replace('/', '\\');
										if (label.label.charAt(0) == '\\')
											label.label = label.label.substring(1);
										holder.index = dictIndex;
										holder.item = label;
									}
									// The prefix is copied as is and the value URL-encoded when
									// needed; curPos then moves to the value's last byte.
									byte[] resolved = encodeUrlIfNeeded(offset, valuePos, copySize,
											encoding);
									appendToOutput(offset, start + curPos, templatePos,
											pageTemplate.soundPrefix.length);
									templatePos += pageTemplate.soundPrefix.length;
									if (resolved != null) {
										appendToOutput(resolved, 0, templatePos,
												resolved.length);
										templatePos += resolved.length;
									} else {
										appendToOutput(offset, valuePos, templatePos,
												copySize);
										templatePos += copySize;
									}
									curPos = valueEnd - start - 1;
									ch = prevChar;
									break handled;
								}
							}
							break;
						}
						default:
							break;
						}
						break;
					}
				}
				// Default path: the character is copied, both bytes in UTF-16, where curPos takes
				// the extra step for the high byte.
				setOutputByte(templatePos++, ch);
				if (encoding == 2) {
					curPos++;
					setOutputByte(templatePos++, ch2);
				}
			}
			curPos++;
			prevChar = ch;
		}

		// A style still open at the end of the entry is closed before the closing div.
		if (ruleIdx >= 0 && ruleIdx < entryCount) {
			appendToOutput(srList.get(ruleIdx).close, 0, templatePos,
					srList.get(ruleIdx).close.length);
			templatePos += srList.get(ruleIdx).close.length;
		}

		System.arraycopy(pageTemplate.divClose, 0, templateBuffer, templatePos,
				pageTemplate.divClose.length);
		templatePos += pageTemplate.divClose.length;
	}

	/**
	 * Two schemes, chosen by encryptType, which block readers take from the high nibble of
	 * header[0] and open() passes as 0 for format 2 key info. Type 2 builds a 64-byte keystream
	 * from a digest of header bytes 4 to 7 and XORs it into the first header[1] bytes of b. Other
	 * types derive a 16-byte key from header bytes and decrypt len bytes in a chain where each
	 * output byte depends on the previous input byte.
	 */
	private void decryptBlock(byte b[], int len, byte header[], int encryptType) {
		if (encryptType == 2) {
			// Four key words from the digest fill state words 1 to 4 and again 11 to 14; words 6
			// to 9 are zero and words 0, 5, 10 and 15 hold fixed values.
			int keyBlock[] = KeyDeriver.digestWords(new byte[]{header[4], header[5], header[6], header[7]});
			int keyBlock2[] = new int[16];
			int keyBlock3[] = new int[16];
			keyBlock2[0] = 0x61707865;
			keyBlock2[1] = keyBlock[0];
			keyBlock2[2] = keyBlock[1];
			keyBlock2[3] = keyBlock[2];
			keyBlock2[4] = keyBlock[3];
			keyBlock2[5] = 0x3120646E;
			keyBlock2[6] = 0;
			keyBlock2[7] = 0;
			keyBlock2[8] = 0;
			keyBlock2[9] = 0;
			keyBlock2[10] = 0x79622D36;
			keyBlock2[11] = keyBlock[0];
			keyBlock2[12] = keyBlock[1];
			keyBlock2[13] = keyBlock[2];
			keyBlock2[14] = keyBlock[3];
			keyBlock2[15] = 0x6B206574;

			// keyBlock3 keeps the initial state for the final addition.
			System.arraycopy(keyBlock2, 0, keyBlock3, 0, 16);
			// Each pass applies the add, rotate and XOR step to the four columns and then to the
			// four rows, with rotations of 7, 9, 13 and 18 bits; four passes give eight rounds.
			for (int k = 0; k < 4; k++) {
				keyBlock2[4] = rotateLeft(keyBlock2[12]
						+ keyBlock2[0], 7)
						^ keyBlock2[4];
				keyBlock2[8] = rotateLeft(keyBlock2[4]
						+ keyBlock2[0], 9)
						^ keyBlock2[8];
				keyBlock2[12] = rotateLeft(keyBlock2[8]
						+ keyBlock2[4], 13)
						^ keyBlock2[12];
				keyBlock2[0] = rotateLeft(keyBlock2[8]
						+ keyBlock2[12], 18)
						^ keyBlock2[0];
				keyBlock2[9] = rotateLeft(keyBlock2[1]
						+ keyBlock2[5], 7)
						^ keyBlock2[9];
				keyBlock2[13] = rotateLeft(keyBlock2[9]
						+ keyBlock2[5], 9)
						^ keyBlock2[13];
				keyBlock2[1] = rotateLeft(keyBlock2[13]
						+ keyBlock2[9], 13)
						^ keyBlock2[1];
				keyBlock2[5] = rotateLeft(keyBlock2[1]
						+ keyBlock2[13], 18)
						^ keyBlock2[5];
				keyBlock2[14] = rotateLeft(keyBlock2[10]
						+ keyBlock2[6], 7)
						^ keyBlock2[14];
				keyBlock2[2] = rotateLeft(keyBlock2[14]
						+ keyBlock2[10], 9)
						^ keyBlock2[2];
				keyBlock2[6] = rotateLeft(keyBlock2[2]
						+ keyBlock2[14], 13)
						^ keyBlock2[6];
				keyBlock2[10] = rotateLeft(keyBlock2[6]
						+ keyBlock2[2], 18)
						^ keyBlock2[10];
				keyBlock2[3] = rotateLeft(keyBlock2[11]
						+ keyBlock2[15], 7)
						^ keyBlock2[3];
				keyBlock2[7] = rotateLeft(keyBlock2[3]
						+ keyBlock2[15], 9)
						^ keyBlock2[7];
				keyBlock2[11] = rotateLeft(keyBlock2[3]
						+ keyBlock2[7], 13)
						^ keyBlock2[11];
				keyBlock2[15] = rotateLeft(keyBlock2[11]
						+ keyBlock2[7], 18)
						^ keyBlock2[15];
				keyBlock2[1] = rotateLeft(keyBlock2[0]
						+ keyBlock2[3], 7)
						^ keyBlock2[1];
				keyBlock2[2] = rotateLeft(keyBlock2[0]
						+ keyBlock2[1], 9)
						^ keyBlock2[2];
				keyBlock2[3] = rotateLeft(keyBlock2[1]
						+ keyBlock2[2], 13)
						^ keyBlock2[3];
				keyBlock2[0] = rotateLeft(keyBlock2[2]
						+ keyBlock2[3], 18)
						^ keyBlock2[0];
				keyBlock2[6] = rotateLeft(keyBlock2[4]
						+ keyBlock2[5], 7)
						^ keyBlock2[6];
				keyBlock2[7] = rotateLeft(keyBlock2[5]
						+ keyBlock2[6], 9)
						^ keyBlock2[7];
				keyBlock2[4] = rotateLeft(keyBlock2[6]
						+ keyBlock2[7], 13)
						^ keyBlock2[4];
				keyBlock2[5] = rotateLeft(keyBlock2[4]
						+ keyBlock2[7], 18)
						^ keyBlock2[5];
				keyBlock2[11] = rotateLeft(keyBlock2[10]
						+ keyBlock2[9], 7)
						^ keyBlock2[11];
				keyBlock2[8] = rotateLeft(keyBlock2[11]
						+ keyBlock2[10], 9)
						^ keyBlock2[8];
				keyBlock2[9] = rotateLeft(keyBlock2[11]
						+ keyBlock2[8], 13)
						^ keyBlock2[9];
				keyBlock2[10] = rotateLeft(keyBlock2[8]
						+ keyBlock2[9], 18)
						^ keyBlock2[10];
				keyBlock2[12] = rotateLeft(keyBlock2[14]
						+ keyBlock2[15], 7)
						^ keyBlock2[12];
				keyBlock2[13] = rotateLeft(keyBlock2[12]
						+ keyBlock2[15], 9)
						^ keyBlock2[13];
				keyBlock2[14] = rotateLeft(keyBlock2[12]
						+ keyBlock2[13], 13)
						^ keyBlock2[14];
				keyBlock2[15] = rotateLeft(keyBlock2[13]
						+ keyBlock2[14], 18)
						^ keyBlock2[15];
			}
			// Adding the initial state back word by word gives the keystream.
			for (int i = 0; i < 16; i++)
				keyBlock2[i] = keyBlock2[i] + keyBlock3[i];
			// Byte i takes byte i % 4 of word i / 4 in little-endian order, so byte 5 is bits 8 to
			// 15 of word 1.
			for (int i = 0; i < header[1]; i++)
				b[i] ^= byteValue(keyBlock2[i / 4], i % 4);
		} else {
			// Type 1 digests header bytes 4 to 7; other types digest header bytes 0 to 3 followed
			// by four fixed bytes.
			byte key[] = KeyDeriver.digest(encryptType == 1 ? new byte[]{
					header[4], header[5], header[6], header[7]}
					: new byte[]{header[0], header[1], header[2], header[3],
							-107, 54, 0, 0});
			byte previous = 54;
			for (int i = 0; i < len; i++) {
				// Each byte has its nibbles swapped and is XORed with key byte i % 16, the low
				// byte of i and the previous input byte, which starts at 54: for i = 0 and input
				// 0x12 the output is 0x21 ^ key[0] ^ 0 ^ 54.
				int part1 = (byte) (b[i] << 4 & 240);
				int part2 = (byte) (b[i] >> 4 & 15);
				byte temp = (byte) (previous ^ (byte) ((byte) (part1 | part2) ^ key[i % 16]) ^ (byte) i);
				// The chain uses the input byte, so previous is saved before b[i] is overwritten
				// in place.
				previous = b[i];
				b[i] = temp;
			}
		}
	}

	// Parses the key block info into keyBlockInfo
	private void readBlockInfo(byte[] b, long len, int encoding, int version) {
		// Walks the key block info until len bytes are used, filling keyBlockInfo in order; the
		// caller must have allocated enough entries. Key positions refer to b, which stays the
		// index buffer findIndex and findKeyIndex read.
		int lengthIndex = 0;
		int blockIndex = 0;
		while (lengthIndex < len) {
			FileStats st = keyBlockInfo[blockIndex++];
			// Version 2 layout per block: 8-byte key count, 2-byte first key length, key text with
			// terminator, 2-byte last key length, text with terminator, 8-byte compressed size,
			// 8-byte decompressed size. Lengths count characters, so UTF-16 doubles them.
			if (version == 2) {
				st.keyCount = readLong64(b, lengthIndex);
				lengthIndex += 8;
				// The stored length plus 1 covers the terminator: a stored 3 in UTF-8 gives v1 =
				// 4, a key length of 3 and a step of 4, while UTF-16 gives v1 = 8, a key length of
				// 6 and a step of 8.
				short v1 = (short) (readShortBE(b, lengthIndex) + 1);
				lengthIndex += 2;
				if (encoding == 2) {
					v1 *= 2;
					st.firstKeyPos = lengthIndex;
					st.firstKeyLength = v1 - 2;
				} else {
					st.firstKeyPos = lengthIndex;
					st.firstKeyLength = v1 - 1;
				}
				lengthIndex += v1;
				short v2 = (short) (readShortBE(b, lengthIndex) + 1);
				lengthIndex += 2;
				if (encoding == 2) {
					v2 *= 2;
					st.lastKeyPos = lengthIndex;
					st.lastKeyLength = v2 - 2;
				} else {
					st.lastKeyPos = lengthIndex;
					st.lastKeyLength = v2 - 1;
				}
				lengthIndex += v2;
				st.compressedSize = readLong64(b, lengthIndex);
				lengthIndex += 8;
				st.decompressedSize = readLong64(b, lengthIndex);
				lengthIndex += 8;
			} else if (version == 3) {
				// Version 3 layout: 4-byte key count, 2-byte lengths, each key text followed by
				// one terminator byte, 4-byte compressed and decompressed sizes.
				st.keyCount = readIntBE(b, lengthIndex);
				lengthIndex += 4;
				int len1 = readShortBE(b, lengthIndex);
				lengthIndex += 2;
				if (encoding == 2)
					len1 = (short) (len1 * 2);
				st.firstKeyPos = lengthIndex;
				st.firstKeyLength = len1;
				len1++;
				lengthIndex += len1;
				int len2 = readShortBE(b, lengthIndex);
				lengthIndex += 2;
				if (encoding == 2)
					len2 = (short) (len2 * 2);
				st.lastKeyPos = lengthIndex;
				st.lastKeyLength = len2;
				len2++;
				lengthIndex += len2;
				st.compressedSize = readIntBE(b, lengthIndex);
				lengthIndex += 4;
				st.decompressedSize = readIntBE(b, lengthIndex);
				lengthIndex += 4;
			} else {
				// Version 1 layout: 4-byte key count, 1-byte lengths, key texts with no
				// terminator, 4-byte sizes.
				st.keyCount = readIntBE(b, lengthIndex);
				lengthIndex += 4;
				short len1 = (short) (255 & b[lengthIndex]);
				lengthIndex++;
				if (encoding == 2)
					len1 *= 2;
				st.firstKeyPos = lengthIndex;
				st.firstKeyLength = len1;
				lengthIndex += len1;
				short len2 = (short) (255 & b[lengthIndex]);
				lengthIndex++;
				if (encoding == 2)
					len2 *= 2;
				st.lastKeyPos = lengthIndex;
				st.lastKeyLength = len2;
				lengthIndex += len2;
				st.compressedSize = readIntBE(b, lengthIndex);
				lengthIndex += 4;
				st.decompressedSize = readIntBE(b, lengthIndex);
				lengthIndex += 4;
			}
		}
	}

	private boolean seekBlock(long blockNum, long[] ref, RangeInfo ref2) {
		long totalBytesRead = 0;
		// A key block lies after all earlier ones, so its position is keyBlockBase plus their
		// compressed sizes; sizes 100 and 120 put block 2 at keyBlockBase + 220. ref2 receives the
		// block's sizes; false when not loaded or out of range.
		if (loaded && blockNum >= 0 && blockNum < keyBlockInfo.length) {
			for (int i = 0; i < blockNum; i++)
				totalBytesRead += keyBlockInfo[i].compressedSize;
			ref[0] = totalBytesRead + keyBlockBase;
			ref2.compressedSize = keyBlockInfo[(int) blockNum].compressedSize;
			ref2.decompressedSize = keyBlockInfo[(int) blockNum].decompressedSize;
			return true;
		}
		return false;
	}

	private boolean addUniqueRef(List<IndexLabel> refList, IndexLabel ref) {

		int length = refList.size();

		// Linear scan comparing labels ignoring case; on a duplicate it adds nothing and returns
		// false.
		for (int i = 0; i < length; i++) {
			if (ref.label.equalsIgnoreCase(refList.get(i).label)) {
				return false;
			}
		}
		refList.add(ref);
		return true;
	}

	private boolean regionEquals(byte region1[], long begin1, byte region2[],
			long begin2, int len) {
		// Byte-exact comparison of len bytes; both ranges must lie inside their arrays.
		for (int i = 0; i < len; i++)
			if (region1[((int) begin1) + i] != region2[((int) begin2) + i])
				return false;
		return true;
	}

	// Parses the keys of a decompressed key block
	private boolean readOffsets(byte b[], long block_info_len, int version) {
		// Each entry is a record offset, 8 bytes from version 2 on and 4 bytes before, followed by
		// the key text and its terminator, one zero byte or two in UTF-16. The text's start and
		// length in b go into recordOffsetIdx and recordLengthsIdx.
		indexSize = 0;
		int i = 0;
		int j = 0;
		while (i < block_info_len) {
			// The four parallel arrays double together whenever the next entry would not fit.
			if (indexSize >= recordOffset.length)
				growIndex();
			if (version >= 2) {
				recordOffset[indexSize] = readLong64(b, i);
				i += 8;
			} else {
				recordOffset[indexSize] = readIntBE(b, i);
				i += 4;
			}
			switch (encoding) {
			case 0:
			case 1:
			case 3:
				j = nullStringLength(b, b.length, i);
				break;
			case 2:
				j = nullWideLength(b, b.length, i);
				break;
			default:
				break;
			}

			recordOffsetIdx[indexSize] = i;
			recordLengthsIdx[indexSize] = j;
			if (encoding == 2)
				j++;
			// Skips the text plus its terminator; in UTF-16 j was raised by one more byte so the
			// step covers both zero bytes.
			i += j + 1;
			indexSize++;
		}

		// Record length is the gap to the next key's offset; the last key gets 0, meaning its
		// record ends where the next block's first record starts. Returns false for an empty block
		// or when the entries exactly fill the arrays.
		if (indexSize > 0 && indexSize < recordOffset.length) {
			for (int k = 0; k < indexSize - 1; k++)
				recordLength[k] = recordOffset[k + 1] - recordOffset[k];
			recordLength[indexSize - 1] = 0;
			return true;
		}
		return false;
	}

	// Reads and decompresses a key block into blockData
	private byte[] readBlock(long block, long[] length) {
		try {
			long[] ref = new long[1];
			RangeInfo range = new RangeInfo();
			if (seekBlock(block, ref, range)) {
				// compressedSize includes the 8-byte block header. Format 3 has a second 8-byte
				// header after the first; the second read overwrites header and is the one used.
				int k = (int) (range.compressedSize - 8);
				int decomptotal = (int) range.decompressedSize;
				// metaBuffer is static and only grows.
				if (metaBuffer == null || metaBuffer.length < k) {
					if (k > 10000000 || k < 0)
						return null;
					metaBuffer = new byte[k];
				}
				reader.seek(ref[0]);
				reader.read(header);
				if (FORMAT_VERSION == 3) {
					k -= 8;
					reader.read(header);
				}
				// Header byte 0 holds the compression type in its low nibble and the encryption
				// type in its high nibble, byte 1 the length of the encrypted prefix, and bytes 4
				// to 7 a big-endian Adler-32.
				int adler32 = readIntBE(header, 4);

				reader.read(metaBuffer, 0, k);

				// Signed comparison, so a high nibble of 1 to 7 triggers decryption.
				if (header[0] >= 16) {
					decryptBlock(metaBuffer, header[1], header,
							header[0] >> 4);
				}

				int blockType = header[0] & 15;
				// Type 2 is zlib; type 1 goes to Decompressor, whose return of 0 the code treats
				// as success; any other type is stored data, copied and checked against the
				// Adler-32. Only the stored case is checksum-verified here.
				if (blockType == 2) {
					if (blockData == null || blockData.length < decomptotal) {
						if (decomptotal > 100000000 || decomptotal < 0)
							return null;
						blockData = new byte[decomptotal];
					}
					length[0] = inflateInt(metaBuffer, k, blockData);
					if (length[0] != 0)
						return blockData;
				} else if (blockType != 1) {
					// Stored blocks replace blockData with a fresh array of exactly the
					// decompressed size.
					if (decomptotal <= 100000000 && decomptotal >= 0) {
						blockData = new byte[decomptotal];
						System.arraycopy(metaBuffer, 0, blockData, 0, decomptotal);
						length[0] = decomptotal;
						checksum.reset();
						checksum.update(blockData, 0, (int) length[0]);
						if (adler32 != (int) checksum.getValue()) {
							length[0] = 0;
							return null;
						}
						return blockData;
					}
					return null;
				} else {
					if (blockData == null || blockData.length < decomptotal) {
						if (decomptotal > 100000000 || decomptotal < 0)
							return null;
						blockData = new byte[decomptotal];
					}
					mutableInteger.setValue(decomptotal);
					if (Decompressor.decompress(metaBuffer, 0, k, blockData, 0,
							mutableInteger) == 0) {
						length[0] = mutableInteger.longValue();
						return blockData;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		length[0] = 0;
		return null;
	}

	/**
	 * Encoding codes: 2 UTF-16LE, 1 UTF-8, 3 BIG5, any other GBK. With throwsException true, GBK
	 * and BIG5 results are checked: String.getBytes writes '?' for characters the charset cannot
	 * map, so when the output holds a different count of '?' bytes than the input has '?'
	 * characters, null is returned. A word with one '?' and one unmappable character yields two
	 * '?' bytes and null.
	 */
	public static byte[] encodeText(String data, int enc,
			boolean throwsException) {
		byte[] b = null;
		try {
			if (enc == 2)// UTF-16
				return data.getBytes("utf-16LE");
			else if (enc == 1)// UTF-8
				return data.getBytes("utf-8");
			else if (enc == 3) {
				if (!throwsException)
					return data.getBytes("big5");
				int qc = 0;
				for (int i = 0; i < data.length(); i++)
					if (data.charAt(i) == '?')
						qc++;
				b = data.getBytes("big5");
				int qcount = 0;
				for (int i = 0; i < b.length; i++)
					if (b[i] == '?')
						qcount++;

				// Unmappable characters were replaced by '?'
				if (qc != qcount)
					return null;
			} else {
				if (!throwsException)
					return data.getBytes("gbk");
				int qc = 0;
				for (int i = 0; i < data.length(); i++)
					if (data.charAt(i) == '?')
						qc++;
				b = data.getBytes("gbk");
				int qcount = 0;
				for (int i = 0; i < b.length; i++)
					if (b[i] == '?')
						qcount++;

				if (qc != qcount)
					return null;
			}
		} catch (UnsupportedEncodingException e) {
			b = null;
		}
		return b;
	}

	/**
	 * Reads a compressed block at the current position.
	 * 
	 * @param groupInfo
	 *            receives the decompressed and compressed sizes
	 * @return uncompressed block
	 */
	private byte[] readCompressedBlock(int groupInfo[]) {
		// Used by open() for format 3: two ints give the decompressed size and the compressed size
		// including an 8-byte block header, followed by that header and the payload. Sizes over
		// 100000000, a negative decompressed size or a compressed size under 8 give null.
		try {
			byte block[];
			groupInfo[0] = reader.readInt();
			groupInfo[1] = reader.readInt();
			if (groupInfo[0] > 100000000 || groupInfo[0] < 0
					|| groupInfo[1] > 100000000 || groupInfo[1] < 8)
				return null;

			byte compressedBlock[] = new byte[groupInfo[1] - 8];

			byte blockHeader[] = new byte[8];
			reader.read(blockHeader);

			reader.read(compressedBlock);
			// decryptBlock runs for every block; with a zero high nibble it applies the chained
			// scheme over blockHeader[1] bytes, which changes nothing when that byte is 0.
			decryptBlock(compressedBlock, blockHeader[1], blockHeader,
					blockHeader[0] >> 4);
			int compressionType = blockHeader[0] & 15;
			if (compressionType == 2) {
				block = new byte[groupInfo[0]];
				int ret = inflateInt(compressedBlock, groupInfo[1] - 8, block);
				if (ret == 0)
					return null;
			} else if (compressionType == 1) {
				block = new byte[groupInfo[0]];
				mutableInteger.setValue(groupInfo[0]);
				if (Decompressor.decompress(compressedBlock, 0, groupInfo[1] - 8, block,
						0, mutableInteger) != 0)
					return null;
			} else {
				// Stored data must be at least as long as the decompressed size claims. No
				// checksum is checked in this reader.
				if (groupInfo[0] > compressedBlock.length)
					return null;

				block = new byte[groupInfo[0]];
				System.arraycopy(compressedBlock, 0, block, 0, groupInfo[0]);
			}
			return block;

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Rotates a value left
	 * 
	 * @param i
	 *            value
	 * @param n
	 *            bits
	 * @return the rotated value
	 */
	private int rotateLeft(int i, int n) {
		// 0x80000001 rotated by 1 gives 0x00000003.
		return i << n | i >>> 32 - n;
	}

	/**
	 * Read a little-endian 4-byte integer
	 * 
	 * @param b
	 *            data source
	 * @return the integer
	 */
	private int readIntLE(byte b[]) {
		// Reads b[0..3]; open() checks the header checksum with it.
		return (255 & b[3]) << 24 | (255 & b[2]) << 16 | (255 & b[1]) << 8
				| 255 & b[0];
	}

	/**
	 * Steps two bytes at a time until a pair of zero bytes or the bound, so the result is even and
	 * excludes the terminator.
	 */
	private int nullWideLength(byte[] r, int maxLength, int offset) {
		int i = 0;
		while ((r[offset + i] != 0 || r[offset + i + 1] != 0)
				&& i < maxLength - offset)
			i += 2;
		return i;
	}

	/**
	 * Read an 8-byte integer (long type)
	 * 
	 * @param b
	 *            bytes
	 * @param offset
	 *            offset
	 * @return 8-byte integer
	 */
	private long readLong64(byte b[], int offset) {
		return (long) (255 & b[0 + offset]) << 56
				| (long) (255 & b[1 + offset]) << 48
				| (long) (255 & b[2 + offset]) << 40
				| (long) (255 & b[3 + offset]) << 32
				| (long) (255 & b[4 + offset]) << 24
				| (long) (255 & b[5 + offset]) << 16
				| (long) (255 & b[6 + offset]) << 8
				| (long) (255 & b[7 + offset]);
	}

	// Finds the record block holding an offset; offset[0] becomes the offset
	// inside the block
	private long locateEntry(long[] offset) {

		// Record offsets count bytes in the concatenated decompressed blocks, so the loop
		// subtracts decompressed sizes: sizes 65536 and 65536 with offset 70000 give block 1 and
		// offset[0] = 4464. -1 when not loaded, -2 past the end.
		if (!loaded)
			return -1;

		long gpos = offset[0];

		if (FORMAT_VERSION >= 2) {
			for (int i = 0; i < recordBlockCount; i++) {
				long l = recordBlockInfo[i * 2 + 1];
				if (gpos < l) {
					offset[0] = gpos;
					return i;
				} else {
					gpos -= l;
				}
			}
		} else {
			for (int i = 0; i < recordBlockCount; i++) {
				long l = recordBlockInfo32[i * 2 + 1];
				if (gpos < l) {
					offset[0] = gpos;
					return i;
				} else {
					gpos -= l;
				}
			}
		}

		return -2;
	}

	/**
	 * Bytes invalid in the charset are replaced by the String constructor; an unsupported charset
	 * yields the localized error message instead of the text.
	 */
	private static String decodeText(byte b[], int offset, int length, int enc) {
		String result = null;
		try {
			if (enc == 2)
				result = new String(b, offset, length, "utf-16LE");
			else if (enc == 1)
				result = new String(b, offset, length, "utf-8");
			else if (enc == 3)
				result = new String(b, offset, length, "big5");
			else
				result = new String(b, offset, length, "gbk");
		} catch (UnsupportedEncodingException e) {
			result = MainApp.appContext.getResources().getString(
					R.string.msg_exception);
		}
		return result;
	}

	/**
	 * Only the chosen pool's counter is reset, so groups handed out from the other pool keep their
	 * contents.
	 */
	private void setUsePrimaryPool(boolean b) {
		useAllocator1 = b;
		if (useAllocator1)
			primaryCounter = 0;
		else
			backupCounter = 0;
	}

	/**
	 * Strip set for compareKey, and the test on the character before a resource attribute in
	 * expandTemplates.
	 */
	public static boolean isKeyChar(int chr) {
		switch (chr) {
		case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
		case 9: case 10: case 11: case 12: case 13: case 14: case 15:
		case 16: case 17: case 18: case 19: case 20: case 21: case 22:
		case 23: case 24: case 25: case 26: case 27: case 28: case 29:
		case 30: case 31: case 32: case 33: case 34: case 35: case 36:
		case 37: case 38: case 39: case 40: case 41: case 42: case 43:
		case 44: case 45: case 46: case 47:
		case 58: case 59: case 60: case 61: case 62: case 63: case 64:
		case 91: case 92: case 93: case 94: case 95: case 96:
		case 123: case 124: case 125: case 126: case 127:
		case 769:
			return true;
		}
		return false;
	}

	private boolean seekRange(long offset, long[] offset0, RangeInfo file_ranges) {
		long totalBytesRead = 0;
		if (!loaded)
			return false;
		// Same as seekBlock for record blocks: recordBlockBase plus the compressed sizes of
		// earlier blocks.
		if (offset >= 0 && offset < recordBlockCount) {
			if (FORMAT_VERSION >= 2) {
				for (int i = 0; i < offset; i++)
					totalBytesRead += recordBlockInfo[i * 2];
			} else {
				for (int i = 0; i < offset; i++)
					totalBytesRead += recordBlockInfo32[i * 2];
			}
			offset0[0] = totalBytesRead + recordBlockBase;
			getRecordBlockInfo((int) offset, file_ranges);
			return true;
		}
		return false;
	}

	private boolean matchesCodes(byte codes[], int codeOffset, byte codes0[],
			int codes0offset, int len) {
		// Compares len bytes with ASCII case folding; used to spot template prefixes in entry
		// text.
		for (int i = 0; i < len; i++) {
			if (toLowerCase(codes[codeOffset + i]) != toLowerCase(codes0[codes0offset
					+ i]))
				return false;
		}
		return true;
	}

	// Reads the record block following the previous one without seeking
	private byte[] readBlockCached(long offset, byte b[], int block_info[]) {
		// Reads from the reader's current position, so it is correct only when the previous read
		// ended at this block's start; readRecordCached checks that. The result goes into b when
		// it is large enough, else into a new array; block_info[0] and [1] get the decompressed
		// size, and block_info[0] is 0 after a failure.
		byte[] result;
		try {
			RangeInfo file_range = new RangeInfo();
			if (offset < 0 || offset >= recordBlockCount)
				return null;
			getRecordBlockInfo((int) offset, file_range);

			// number of bytes in the compressed data
			int allocsize = (int) (file_range.compressedSize - 8);

			// uncompressed data size
			block_info[0] = block_info[1] = (int) file_range.decompressedSize;

			if (buffer == null || buffer.length < allocsize) {
				if (allocsize > 100000000 || allocsize < 0)
					return null;
				buffer = new byte[allocsize];
			}

			reader.read(header);

			if (FORMAT_VERSION == 3) {
				allocsize -= 8;
				reader.read(header);
			}

			int adler32 = readIntBE(header, 4);
			reader.read(buffer, 0, allocsize);

			if (header[0] >= 16) {
				decryptBlock(buffer, header[1], header,
						header[0] >> 4);
			}

			int blockType = header[0] & 15;
			// zlib
			if (blockType == 2) {
				if (b != null && b.length >= block_info[0])
					result = b;
				else {
					if (block_info[0] > 100000000 || block_info[0] < 0)
						return null;
					result = new byte[block_info[0]];
				}
				if (inflateInt(buffer, allocsize, result) != 0)
					return result;
			} else if (blockType != 1) {
				// no compression
				checksum.reset();
				// Stored data is checked against the header's Adler-32 before it is copied.
				checksum.update(buffer, 0, block_info[0]);
				if (adler32 != (int) checksum.getValue()) {
					block_info[0] = 0;
					return null;
				}

				if (b != null && b.length >= block_info[0])
					result = b;
				else {
					if (block_info[0] > 100000000 || block_info[0] < 0)
						return null;
					result = new byte[block_info[0]];
				}
				System.arraycopy(buffer, 0, result, 0, block_info[0]);
				return result;
			} else {
				// LZO compression
				if (b != null && b.length >= block_info[0])
					result = b;
				else {
					if (block_info[0] > 100000000 || block_info[0] < 0)
						return null;
					result = new byte[block_info[0]];
				}
				mutableInteger.setValue(block_info[0]);
				if (Decompressor.decompress(buffer, 0, allocsize, result, 0,
						mutableInteger) == 0)
					return result;
			}
			block_info[0] = 0;
			result = null;
		} catch (Exception e) {
			e.printStackTrace();
			block_info[0] = 0;
			result = null;
		}
		return result;
	}

	/**
	 * Read a big-endian 4-byte value (32-bit int)
	 * 
	 * @param b
	 *            data source
	 * @param offset
	 * @return a 32-bit variable value
	 */
	private int readIntBE(byte b[], int offset) {
		return (255 & b[offset]) << 24 | (255 & b[offset + 1]) << 16
				| (255 & b[offset + 2]) << 8 | 255 & b[offset + 3];
	}

	// Add script and footer texts and build an output
	private String buildOutput(boolean addFooter) {
		// The script tag goes in only when enabled and no entry on the page referenced the script
		// file.
		if (useScript && !scriptInMdd && scriptBytes != null) {
			System.arraycopy(scriptBytes, 0,
					templateBuffer, templatePos, scriptBytes.length);
			templatePos += scriptBytes.length;
		}
		// add footer texts
		if (addFooter) {
			// mddExistMarker is appended only when the caller asks for the footer.
			System.arraycopy(pageTemplate.mddExistMarker, 0, templateBuffer,
					templatePos, pageTemplate.mddExistMarker.length);
			templatePos += pageTemplate.mddExistMarker.length;
		}

		appendToOutput(pageTemplate.closeBodyTag, 0, templatePos, pageTemplate.closeBodyTag.length);
		templatePos += pageTemplate.closeBodyTag.length;
		// The whole buffer from 0 is decoded, so resetOutput must have run first.
		return decodeText(templateBuffer, 0, templatePos, encoding);
	}

	// Seeks to a record block and decompresses it
	private byte[] readRecord(long offset, byte b[], int block_info[]) {
		// Seeking version of readBlockCached; block layout, buffers and failure handling are the
		// same.
		try {
			RangeInfo file_range = new RangeInfo();

			long offset0[] = new long[1];

			if (seekRange(offset, offset0, file_range)) {

				// number of bytes in the compressed data
				int allocsize = (int) (file_range.compressedSize - 8);

				// uncompressed data size
				block_info[0] = block_info[1] = (int) file_range.decompressedSize;

				if (buffer == null || buffer.length < allocsize) {
					if (allocsize > 100000000 || allocsize < 0)
						return null;
					buffer = new byte[allocsize];
				}
				reader.seek(offset0[0]);
				reader.read(header);

				if (FORMAT_VERSION == 3) {
					allocsize -= 8;
					reader.read(header);
				}

				int adler32 = readIntBE(header, 4);
				reader.read(buffer, 0, allocsize);

				if (header[0] >= 16) {
					decryptBlock(buffer, header[1], header,
							header[0] >> 4);
				}

				int blockType = header[0] & 15;
				byte[] result;

				// zlib
				if (blockType == 2) {
					if (b != null && b.length >= block_info[0])
						result = b;
					else {
						if (block_info[0] > 100000000 || block_info[0] < 0)
							return null;
						result = new byte[block_info[0]];
					}
					if (inflateInt(buffer, allocsize, result) != 0)
						return result;
				} else if (blockType != 1) {
					// no compression
					checksum.reset();
					checksum.update(buffer, 0, block_info[0]);
					if (adler32 != (int) checksum.getValue()) {
						block_info[0] = 0;
						return null;
					}

					if (b != null && b.length >= block_info[0])
						result = b;
					else {
						if (block_info[0] > 100000000 || block_info[0] < 0)
							return null;
						result = new byte[block_info[0]];
					}
					System.arraycopy(buffer, 0, result, 0, block_info[0]);
					return result;
				} else {
					// LZO
					if (b != null && b.length >= block_info[0])
						result = b;
					else {
						if (block_info[0] > 100000000 || block_info[0] < 0)
							return null;
						result = new byte[block_info[0]];
					}
					mutableInteger.setValue(block_info[0]);
					if (Decompressor.decompress(buffer, 0, allocsize, result, 0,
							mutableInteger) == 0)
						return result;
				}
				block_info[0] = 0;
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		block_info[0] = 0;
		return null;
	}

	/**
	 * URL-encodes a link that contains other than plain characters
	 * 
	 * @return the encoded link, or null when it needs no encoding
	 */
	private byte[] encodeUrlIfNeeded(byte b[], int offset, int len, int enc2) {
		// Scans the name after ASCII lowercasing; only the listed values count as plain. In UTF-16
		// the zero high byte is not in the list, so any non-empty UTF-16 name is encoded.
		for (int i = 0; i < len; i++) {
			switch (toLowerCase(b[offset + i])) {
			case 32:
			case 35:
			case 37:
			case 42:
			case 44:
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
			case 51:
			case 52:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 64:
			case 92:
			case 95:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
			case 108:
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
			case 118:
			case 119:
			case 120:
			case 121:
			case 122:
				break;
			default:
				// Encode the string
				String s = decodeText(b, offset, len, enc2);
				// URLEncoder also encodes '/' and '+' and turns spaces into '+': "x+y.png" becomes
				// "x%2By.png" and "a b/c" becomes "a+b%2Fc".
				try {
					s = URLEncoder.encode(s, "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				// Re-encoded in the dictionary encoding so it can be copied straight into the
				// page.
				return encodeText(s, enc2, false);
			}
		}
		// null tells the caller to copy the original bytes.
		return null;
	}

	private short readShortBE(byte b[], int offset) {
		// Returns 0 when the pair would run past the array. Values come back signed, so callers
		// mask with 0xFFFF.
		if (b.length <= offset + 1)
			return 0;
		return (short) (((short) (255 & b[offset]) << 8 & 0xffff) | (short) (255 & b[offset + 1]));
	}

	// Whether a record offset lies before (-1), inside (0) or after (1) the
	// loaded key block
	private int compareToIndexRange(long offset) {
		// Inside means from the first key's offset up to the last key's offset plus its length;
		// with the last length 0 as readOffsets sets it, an offset at or after the last key's
		// offset counts as after. Needs at least one parsed key.
		int result = 0;
		if (offset < recordOffset[0])
			result = -1;
		else if (offset >= recordOffset[indexSize - 1]
				+ recordLength[indexSize - 1])
			result = 1;
		return result;
	}

	private short readShortLE(byte b[], int offset) {
		if (b.length <= offset + 1)
			return 0;
		return (short) ((short) (255 & b[offset]) | (short) ((short) (255 & b[offset + 1]) << 8 & 0xffff));
	}

	/**
	 * Same set as isKeyChar without 769; the double-byte branch of compareKey uses it.
	 */
	private boolean isTokenChar(int chr) {
		switch (chr) {
		case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
		case 9: case 10: case 11: case 12: case 13: case 14: case 15:
		case 16: case 17: case 18: case 19: case 20: case 21: case 22:
		case 23: case 24: case 25: case 26: case 27: case 28: case 29:
		case 30: case 31: case 32: case 33: case 34: case 35: case 36:
		case 37: case 38: case 39: case 40: case 41: case 42: case 43:
		case 44: case 45: case 46: case 47:
		case 58: case 59: case 60: case 61: case 62: case 63: case 64:
		case 91: case 92: case 93: case 94: case 95: case 96:
		case 123: case 124: case 125: case 126: case 127:
			return true;
		}
		return false;
	}

	private int normalizeChar(int ch) {
		// Folds ASCII capitals, raises 1040 to 1071 by 32 and maps 1025 to 1105; in the byte-wise
		// branches only the ASCII rule can apply.
		if (ch >= 65 && ch <= 90) {
			ch = (byte) ((ch + 97) - 65);
		} else if (ch >= 1040 && ch <= 1071)
			ch = 0xffff & (ch + 32);
		else if (ch == 1025)
			ch = 1105;
		return ch;
	}

	// Loads a key block and parses its keys
	private boolean loadBlock(long blockNum) {
		// Negative block numbers give false. cursorBlock is set before readOffsets runs, so a
		// repeat call for this block returns true without parsing again.
		boolean result = false;
		if (blockNum >= 0) {
			if (blockNum == cursorBlock) {
				result = true;
			} else {
				long[] ref = new long[1];
				// Holds the static lock because readBlock uses the static metaBuffer and header.
				synchronized (lock) {
					if (readBlock(blockNum, ref) != null) {
						cursorBlock = blockNum;
						result = readOffsets(blockData, ref[0], FORMAT_VERSION);
					}
				}
			}
		}
		return result;
	}

	// Reads the record block following the previous one into decompressedCache
	private byte[] readBlockBytes(long offset) {
		// Reads from the reader's current position, so readEntryData calls it only when the
		// previous read ended at this block. Output goes into decompressedCache, which only grows;
		// decompressedLength is 0 after a failure.
		RangeInfo file_range = new RangeInfo();

		if (offset < 0 || offset >= recordBlockCount)
			return null;

		getRecordBlockInfo((int) offset, file_range);

		// number of bytes in the compressed data
		int allocsize = (int) (file_range.compressedSize - 8);

		// uncompressed data size
		decompressedLength = (int) file_range.decompressedSize;

		if (buffer == null || buffer.length < allocsize) {
			if (allocsize > 100000000 || allocsize < 0)
				return null;
			buffer = new byte[allocsize];
		}

		int adler32;
		try {
			reader.read(header);
			if (FORMAT_VERSION == 3) {
				allocsize -= 8;
				reader.read(header);
			}
			adler32 = readIntBE(header, 4);
			reader.read(buffer, 0, allocsize);
		} catch (IOException e) {
			e.printStackTrace();
			decompressedLength = 0;
			return null;
		}

		if (header[0] >= 16) {
			decryptBlock(buffer, header[1], header,
					header[0] >> 4);
		}

		int blockType = header[0] & 15;

		// zlib
		if (blockType == 2) {
			if (decompressedCache == null
					|| decompressedCache.length < decompressedLength) {
				if (decompressedLength > 100000000 || decompressedLength < 0)
					return null;
				decompressedCache = new byte[decompressedLength];
			}
			if (inflateInt(buffer, allocsize, decompressedCache) != 0) {
				return decompressedCache;
			}
		} else if (blockType != 1) {
			// no compression
			checksum.reset();
			checksum.update(buffer, 0, decompressedLength);
			if (adler32 != (int) checksum.getValue()) {
				decompressedLength = 0;
				return null;
			}
			if (decompressedCache == null
					|| decompressedCache.length < decompressedLength) {
				if (decompressedLength > 100000000 || decompressedLength < 0)
					return null;
				decompressedCache = new byte[decompressedLength];
			}
			System.arraycopy(buffer, 0, decompressedCache,
					0, decompressedLength);
			return decompressedCache;
		} else {
			// LZO
			if (decompressedCache == null
					|| decompressedCache.length < decompressedLength) {
				if (decompressedLength > 100000000 || decompressedLength < 0)
					return null;
				decompressedCache = new byte[decompressedLength];
			}
			mutableInteger.setValue(decompressedLength);
			if (Decompressor.decompress(buffer, 0, allocsize, decompressedCache, 0,
					mutableInteger) == 0) {
				return decompressedCache;
			}
		}

		decompressedLength = 0;
		return null;
	}

	// Seeks to a record block and decompresses it into decompressedCache
	private byte[] readRecordBlock(long offset) {
		// Seeking version of readBlockBytes, filling decompressedCache the same way.
		try {
			long[] offset0 = new long[1];
			RangeInfo file_range = new RangeInfo();
			if (seekRange(offset, offset0, file_range)) {
				int allocsize = (int) (file_range.compressedSize - 8);
				decompressedLength = (int) file_range.decompressedSize;
				if (buffer == null || buffer.length < allocsize) {
					if (allocsize > 100000000 || allocsize < 0)
						return null;
					buffer = new byte[allocsize];
				}
				reader.seek(offset0[0]);
				reader.read(header);
				if (FORMAT_VERSION == 3) {
					allocsize -= 8;
					reader.read(header);
				}
				int adler32 = readIntBE(header, 4);
				reader.read(buffer, 0, allocsize);
				if (header[0] >= 16) {
					decryptBlock(buffer, header[1], header, header[0] >> 4);
				}
				int blockType = header[0] & 15;
				if (blockType == 2) {
					if (decompressedCache == null
							|| decompressedCache.length < decompressedLength) {
						if (decompressedLength > 100000000 || decompressedLength < 0)
							return null;
						decompressedCache = new byte[decompressedLength];
					}
					if (inflateInt(buffer, allocsize, decompressedCache) != 0)
						return decompressedCache;
				} else if (blockType != 1) {
					checksum.reset();
					checksum.update(buffer, 0, decompressedLength);
					if (adler32 != (int) checksum.getValue()) {
						decompressedLength = 0;
						return null;
					}
					if (decompressedCache == null
							|| decompressedCache.length < decompressedLength) {
						if (decompressedLength > 100000000 || decompressedLength < 0)
							return null;
						decompressedCache = new byte[decompressedLength];
					}
					System.arraycopy(buffer, 0, decompressedCache, 0, decompressedLength);
					return decompressedCache;
				} else {
					if (decompressedCache == null
							|| decompressedCache.length < decompressedLength) {
						if (decompressedLength > 100000000 || decompressedLength < 0)
							return null;
						decompressedCache = new byte[decompressedLength];
					}
					mutableInteger.setValue(decompressedLength);
					if (Decompressor.decompress(buffer, 0, allocsize, decompressedCache, 0,
							mutableInteger) == 0)
						return decompressedCache;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		decompressedLength = 0;
		return null;
	}

	/**
	 * Reuses the next pooled group, clearing its entries and word; stripKeys, dictIndex and
	 * variant keep old values, so callers set them. Past the pool's capacity a new group is
	 * returned and not kept, while the counter still advances.
	 */
	private ResultGroup acquireHit() {
		int capacity = useAllocator1 ? primaryAllocator.length : backupAllocator.length;
		int counter;
		if (useAllocator1)
			counter = primaryCounter;
		else
			counter = backupCounter;
		ResultGroup group;
		if (counter < capacity) {
			if (useAllocator1)
				group = primaryAllocator[counter];
			else
				group = backupAllocator[counter];
			group.entries.clear();
			group.word = null;
		} else {
			group = new ResultGroup();
		}
		if (useAllocator1)
			primaryCounter++;
		else
			backupCounter++;
		return group;
	}

	private void growIndex() {
		// Doubles all four parallel arrays and copies their contents, for example from 3000 to
		// 6000 entries.
		int len = recordOffset.length * 2;

		long[] prevRecordOffset = recordOffset;
		recordOffset = new long[len];
		System.arraycopy(prevRecordOffset, 0, recordOffset, 0, len / 2);

		long[] prevRecordLength = recordLength;
		recordLength = new long[len];
		System.arraycopy(prevRecordLength, 0, recordLength, 0, len / 2);

		int[] prevRecordOffsetIdx = recordOffsetIdx;
		recordOffsetIdx = new int[len];
		System.arraycopy(prevRecordOffsetIdx, 0, recordOffsetIdx, 0, len / 2);

		int[] prevRecordLengthsIdx = recordLengthsIdx;
		recordLengthsIdx = new int[len];
		System.arraycopy(prevRecordLengthsIdx, 0, recordLengthsIdx, 0, len / 2);
	}

	private void resetOutput() {
		// Writes the page head in fixed order: script page, resize script, closing script tag,
		// highlight style, optional IPA style, header bytes, one body style, extra HTML and the
		// optional stylesheet link. headerBytes must have been set by setHeaderBytes after open().
		templatePos = 0;
		System.arraycopy(pageTemplate.scriptPage, 0, templateBuffer, templatePos,
				pageTemplate.scriptPage.length);
		templatePos += pageTemplate.scriptPage.length;
		System.arraycopy(pageTemplate.resizeScript, 0, templateBuffer, templatePos,
				pageTemplate.resizeScript.length);
		templatePos += pageTemplate.resizeScript.length;
		System.arraycopy(pageTemplate.closeScriptTag, 0, templateBuffer, templatePos,
				pageTemplate.closeScriptTag.length);
		templatePos += pageTemplate.closeScriptTag.length;
		System.arraycopy(pageTemplate.cssHighlightBytes, 0, templateBuffer, templatePos,
				pageTemplate.cssHighlightBytes.length);
		templatePos += pageTemplate.cssHighlightBytes.length;

		// The IPA style is added only when MainApp.unicodeIpa is on and the alternate template is
		// off.
		if (MainApp.unicodeIpa && !altTemplate) {
			System.arraycopy(pageTemplate.cssIpaBytes, 0, templateBuffer, templatePos,
					pageTemplate.cssIpaBytes.length);
			templatePos += pageTemplate.cssIpaBytes.length;
		}

		System.arraycopy(headerBytes, 0, templateBuffer, templatePos,
				headerBytes.length);
		templatePos += headerBytes.length;

		// Exactly one body style is written: bodyFontDict for the alternate template, else
		// bodyFontIpa with IPA on, else bodyLineHeight.
		if (altTemplate) {
			System.arraycopy(pageTemplate.bodyFontDict, 0, templateBuffer, templatePos,
					pageTemplate.bodyFontDict.length);
			templatePos += pageTemplate.bodyFontDict.length;
		} else if (MainApp.unicodeIpa) {
			System.arraycopy(pageTemplate.bodyFontIpa, 0, templateBuffer, templatePos,
					pageTemplate.bodyFontIpa.length);
			templatePos += pageTemplate.bodyFontIpa.length;
		} else {
			System.arraycopy(pageTemplate.bodyLineHeight, 0, templateBuffer, templatePos,
					pageTemplate.bodyLineHeight.length);
			templatePos += pageTemplate.bodyLineHeight.length;
		}

		System.arraycopy(pageTemplate.extraHtml, 0, templateBuffer, templatePos,
				pageTemplate.extraHtml.length);
		templatePos += pageTemplate.extraHtml.length;

		// Add CSS data
		if (mdxCSS && cssBytes != null) {
			System.arraycopy(cssBytes, 0, templateBuffer, templatePos,
					cssBytes.length);
			templatePos += cssBytes.length;
		}

		// Moves templatePos forward by MainApp.dictEngine.getDataLength() minus 593 without
		// writing; the bytes in that span are whatever templateBuffer holds there.
		templatePos += MainApp.dictEngine.getDataLength() - 593;
	}

	private void appendFooter() {
		// Separator written before every entry after the first on a page.
		System.arraycopy(pageTemplate.bdHrDiv, 0, templateBuffer, templatePos,
				pageTemplate.bdHrDiv.length);
		templatePos += pageTemplate.bdHrDiv.length;
	}

	public int getVersion() {
		return FORMAT_VERSION;
	}

	// Searches target in the key at index key of the loaded key block, from byte
	// start; '?' is a wildcard
	public int lookup(int key, int start, byte[] target,
			boolean exactMatch) {

		// Returns the byte position in the key just past the match, counted from the key start, or
		// -1. start is a byte offset into the key, an empty target matches at start, and
		// exactMatch requires the match to end at the end of the key. The key must be parsed in
		// blockData by loadBlock.
		int targetLength = target.length;
		if (targetLength == 0) {
			return start;
		}

		int availableLen = recordLengthsIdx[key] - start;
		if (targetLength > availableLen) {
			return -1;
		}

		int ks = recordOffsetIdx[key] + start;
		switch (getEncoding()) {
		case 0: {
			int i = ks;
			// GBK branch: a '?' matches one character, taking an extra byte when the key byte has
			// its high bit set. For target "a?" and a key of 'a' plus a two-byte character it
			// returns 3.
			for (; availableLen >= targetLength; availableLen--) {
				int add = 0;
				int j = 0;
				for (; j < targetLength; j++) {
					byte targetChar = target[j];
					byte keyChar = blockData[i + add + j];
					if (targetChar == '?') {
						if (keyChar < 0)
							add++;
					} else if (caseSensitive ? targetChar != keyChar
							: toLowerCase(targetChar) != toLowerCase(keyChar)) {
						break;
					}
				}
				if (j == targetLength && (!exactMatch || targetLength == availableLen - add))
					return add + (i - ks + start) + j;
				// Step over both bytes of a double-byte character
				if (blockData[i] < 0) {
					// A failed attempt at a double-byte character steps over its trail byte too,
					// so tries start only at character boundaries.
					i++;
					availableLen--;
				}
				i++;
			}
			break;
		}
		case 2: {
			int i = ks;
			// UTF-16 branch: tries only even offsets; a '?' with zero high byte matches any one
			// unit, and case folds only for units whose high byte is 0.
			for (; availableLen >= targetLength; availableLen -= 2, i += 2) {
				int j = 0;
				for (; j < targetLength - 1; j += 2) {
					byte targetChar1 = target[j];
					byte keyChar1 = blockData[i + j];
					byte targetChar2 = target[j + 1];
					byte keyChar2 = blockData[i + j + 1];
					if ((targetChar1 != '?' || targetChar2 != 0)
							&& (targetChar2 != keyChar2 || (!caseSensitive && targetChar2 == 0
									? toLowerCase(targetChar1) != toLowerCase(keyChar1)
									: targetChar1 != keyChar1)))
						break;
				}
				if (j >= targetLength - 1 && (!exactMatch || targetLength == availableLen))
					return i - ks + start + j;
			}
			break;
		}
		default: {
			int i = ks;
			// Default branch for UTF-8 and BIG5: a '?' consumes the continuation bytes implied by
			// a UTF-8 lead byte, 1 for 0xC0 to 0xDF, 2 for 0xE0 to 0xEF and so on, tested as
			// signed values.
			for (; availableLen >= targetLength; availableLen--, i++) {
				int add = 0;
				int j = 0;
				for (; j < targetLength; j++) {
					byte targetChar = target[j];
					byte keyChar = blockData[i + add + j];
					if (targetChar == '?') {
						// Skip the continuation bytes of a multi-byte character
						if (keyChar >= -64 && keyChar <= -33)
							add++;
						if (keyChar >= -32 && keyChar <= -17)
							add += 2;
						if (keyChar >= -16 && keyChar <= -9)
							add += 3;
						if (keyChar >= -8 && keyChar <= -5)
							add += 4;
						if (keyChar >= -4 && keyChar <= -3)
							add += 5;
					} else if (caseSensitive ? targetChar != keyChar
							: toLowerCase(targetChar) != toLowerCase(keyChar)) {
						break;
					}
				}
				if (j == targetLength && (!exactMatch || targetLength == availableLen - add))
					return add + (i - ks + start) + j;
			}
			break;
		}
		}
		// Cannot find
		return -1;
	}

	public int lookup(int key, byte[] target, boolean exactMatch) {
		// Matches from the key start and returns the helper's value: bytes matched, -1000 for a
		// target longer than the key, or -1 - j at the first mismatch.
		int ks = recordOffsetIdx[key];
		int kl = recordLengthsIdx[key];
		switch (getEncoding()) {
		case 0:
			return matchKeyAt(blockData, ks, kl, target,
					caseSensitive, exactMatch);
		case 2:
			return matchUtf16(blockData, ks, kl, target,
					caseSensitive, exactMatch);
		}
		return matchUtf8(blockData, ks, kl, target,
				caseSensitive, exactMatch);
	}

	// Looks up a word with the collator (format 3)
	public int collectMatches(String word, List<ResultGroup> search_results,
			int limit, int variant) {

		// Becomes 1 once the exact run is collected and then counts prefix hits up to limit.
		int wordFrequency = 0;
		// Format 3 only, so the block comes from findKeyIndex.
		int blockIdx = indexOfKey(word, null);

		if (blockIdx < 0)
			return 0;

		if (!loadBlock(blockIdx))
			return 0;

		// Number of keys before the loaded block, so record numbers on hits are global.
		long recordNumberBase = getBlockBase(blockIdx);
		int curSame = -1;
		boolean found = false;
		int low = 0;
		int high = indexSize - 1;
		int midPoint = 0;
		long start;

		while (true) {
			if (low > high) {
				start = recordNumberBase;
				break;
			}
			midPoint = (low + high) / 2;
			// Binary search in the block by the collator; at primary strength case and accent
			// differences compare equal.
			String entry = decodeText(blockData,
					recordOffsetIdx[midPoint], recordLengthsIdx[midPoint], encoding);
			long compareResult = collator.compare(word, entry);
			if (compareResult < 0) {
				high = midPoint - 1;
				continue;
			}
			if (compareResult > 0) {
				low = midPoint + 1;
				continue;
			}

			// Go back to the first match
			for (; midPoint >= 0; midPoint--) {
				// Walks back to the first key of the equal run; midPoint ends one before it, or at
				// -1 when the run starts the block.
				entry = decodeText(blockData,
						recordOffsetIdx[midPoint], recordLengthsIdx[midPoint], encoding);
				if (collator.compare(word, entry) != 0)
					break;
			}

			// The matches may start in the previous block
			if (midPoint == -1 && blockIdx > 0) {
				// The run may begin in the previous block: it is loaded and walked back from its
				// end, with recordNumberBase lowered by its key count. If it fails to load, the
				// original block is reloaded.
				blockIdx--;
				if (loadBlock(blockIdx)) {
					recordNumberBase -= indexSize;
					for (midPoint = indexSize - 1; midPoint >= 0; midPoint--) {
						entry = decodeText(blockData,
								recordOffsetIdx[midPoint],
								recordLengthsIdx[midPoint], encoding);
						if (collator.compare(word, entry) != 0)
							break;
					}
				} else {
					blockIdx++;
					if (!loadBlock(blockIdx))
						return 0;
				}
			}
			// midPoint now points at the first equal key.
			midPoint++;
			ResultGroup r;
			// With MainApp.mergeShow one group collects the whole run; otherwise each key becomes
			// its own group.
			if (MainApp.mergeShow) {
				r = acquireHit();
				r.stripKeys = stripKeys;
				r.dictIndex = dictIndex;
				r.variant = variant;
			} else {
				r = null;
			}

			int rangesLen = 0;
			// start is the global number of the current key.
			start = midPoint + recordNumberBase;
			int caseCount = 0;

			while (true) {
				// The run may continue into following blocks; start and recordNumberBase move to
				// the next block's base.
				if (midPoint >= indexSize) {
					blockIdx++;
					start = indexSize + recordNumberBase;
					if (!loadBlock(blockIdx))
						break;
					midPoint = 0;
					recordNumberBase = start;
				}

				entry = decodeText(blockData, recordOffsetIdx[midPoint], recordLengthsIdx[midPoint],
						encoding);
				// The first non-equal key ends the run, and start falls back to the block base so
				// start + midPoint is that key's global number.
				if (collator.compare(word, entry) != 0) {
					start = recordNumberBase;
					break;
				}
				// langTrans 1 and 4 convert the key to simplified, 2 and 5 to traditional unless
				// the dictionary is BIG5; 4 and 5 pass true as the third argument.
				switch (MainApp.langTrans) {
				case 1:
					entry = SimplifiedConverter.convert(entry, false, false);
					break;
				case 2:
					if (encoding != 3)
						entry = TraditionalConverter.convert(entry, false, false);
					break;
				case 4:
					entry = SimplifiedConverter.convert(entry, false, true);
					break;
				case 5:
					if (encoding != 3)
						entry = TraditionalConverter.convert(entry, false, true);
					break;
				default:
					break;
				}

				if (MainApp.mergeShow) {
					// curSame: the first exact key gets 0, later exact duplicates their position
					// among exact keys, further keys equal only ignoring case count after them,
					// and other keys get -1. The group's word becomes the exact key when one
					// appears, else the first key seen.
					if (entry.equals(word)) {
						if (entry.equals(r.word)) {
							curSame = rangesLen;
							rangesLen++;
						} else {
							r.word = entry;
							rangesLen++;
							curSame = 0;
						}
					} else if (entry.equalsIgnoreCase(word)) {
						if (r.word == null) {
							r.word = entry;
							caseCount++;
							curSame = -1;
						} else {
							curSame = rangesLen + caseCount;
							caseCount++;
						}
					} else {
						if (r.word == null)
							r.word = entry;
						curSame = -1;
					}
					r.addRange(recordOffset[midPoint], recordLength[midPoint],
							start, curSame);
				} else {
					r = acquireHit();
					r.stripKeys = stripKeys;
					r.dictIndex = dictIndex;
					r.variant = variant;
					r.word = entry;
					r.addRange(recordOffset[midPoint],
							recordLength[midPoint], start, curSame);
					// Without merging, each key is inserted into the results as soon as it is
					// read.
					binarySearchAdd(word, search_results, r);
				}
				midPoint++;
				start++;
			}
			// One exact run counts once however many keys it holds.
			wordFrequency = 1;
			if (MainApp.mergeShow)
				binarySearchAdd(word, search_results, r);

			// limit 0 asks for the exact run only.
			if (limit == 0)
				return wordFrequency;
			found = true;
			break;
		}

		if (!found) {
			// Word not found, use prefix matching
			entrySearch: for (; midPoint <= low + 10 && midPoint < indexSize && !found; midPoint++) {
				// No equal key: from the search's end up to 10 keys past low, look for a key with
				// some prefix of at least half the word's length that compares equal. For word
				// "colour" and key "colours" the prefix "colour" matches.
				String entry = decodeText(blockData,
						recordOffsetIdx[midPoint], recordLengthsIdx[midPoint], encoding);
				int wl = word.length(), el = entry.length();
				for (int i = wl / 2; i < el; i++) {
					String text = entry.substring(0, i);
					if (collator.compare(word, text) == 0) {
						found = true;
						break entrySearch;
					}
				}
			}
		}
		if (!found)
			return 0;

		// start holds the current block's base on both paths, so recordNum is midPoint's global
		// number.
		long recordNum = start + midPoint;
		// Collects following keys that start with the word under the collator until limit is
		// reached or a key fails; on a block change midPoint is set to -1 so the increment at the
		// bottom gives 0, and recordNum keeps counting.
		while (wordFrequency < limit) {
			if (midPoint >= indexSize) {
				blockIdx++;
				if (!loadBlock(blockIdx))
					return wordFrequency;
				midPoint = -1;
			} else {
				String entry = decodeText(blockData,
						recordOffsetIdx[midPoint], recordLengthsIdx[midPoint], encoding);
				int wl = word.length(), el = entry.length();
				boolean prefixMatch = false;
				// Keys at least as long as the word are tested by their prefixes from the word's
				// length up; shorter keys must compare equal whole.
				if (wl <= el) {
					for (; wl <= el; wl++) {
						String text = entry.substring(0, wl);
						if (collator.compare(word, text) == 0) {
							prefixMatch = true;
							break;
						}
					}
				} else if (collator.compare(word, entry) == 0)
					prefixMatch = true;

				if (!prefixMatch)
					return wordFrequency;

				ResultGroup r = acquireHit();
				r.word = decodeText(blockData,
						recordOffsetIdx[midPoint], recordLengthsIdx[midPoint], encoding);
				switch (MainApp.langTrans) {
				case 1:
					r.word = SimplifiedConverter.convert(r.word, false, false);
					break;
				case 2:
					if (encoding != 3)
						r.word = TraditionalConverter.convert(r.word, false, false);
					break;
				case 4:
					r.word = SimplifiedConverter.convert(r.word, false, true);
					break;
				case 5:
					if (encoding != 3)
						r.word = TraditionalConverter.convert(r.word, false, true);
					break;
				default:
					break;
				}
				r.stripKeys = stripKeys;
				r.dictIndex = dictIndex;
				r.variant = variant;
				r.addRange(recordOffset[midPoint],
						recordLength[midPoint], recordNum, -1);
				binarySearchAdd(word, search_results, r);
				recordNum++;
				wordFrequency++;
			}
			midPoint++;
		}
		return wordFrequency;
	}

	// Number of keys before a key block
	public long getBlockBase(long block) {
		// Sums key counts of earlier blocks: counts 100, 120 and 80 give 220 for block 2. -1 when
		// not loaded.
		if (!loaded)
			return -1;
		int length = keyBlockInfo.length;
		long base = 0;
		for (int i = 0; i < length && i < block; i++)
			base = keyBlockInfo[i].keyCount + base;
		return base;
	}

	/**
	 * Search the dictionary keys and add matches to a list.
	 * 
	 * @param word
	 *            input word
	 * @param search_results
	 *            results list
	 * @param limit
	 *            maximum number of hits to return
	 * @param resetCache
	 *            reset query result cache
	 * @return the number of matches
	 */
	public int lookup(String word, List<ResultGroup> search_results,
			int limit, boolean resetCache, boolean prefix_only) {

		// resetCache restarts a pool: prefix_only true restarts the primary one, false the backup
		// one.
		if (resetCache)
			setUsePrimaryPool(prefix_only);

		int freq = 0;
		// Check the word in different character variants

		if (FORMAT_VERSION < 3) {
			// Formats before 3 try the word as typed, then, with langTrans on, its simplified and
			// traditional forms and, with langTrans above 3, two more converted forms, each only
			// when it differs from forms already tried; the variant code 0, 1, 2, 4 or 5 goes on
			// the hits. BIG5 dictionaries try a traditional form only when the typed word found
			// nothing.
			if (encoding == 3) {
				freq = collectPrefixMatches(word, search_results, limit, 0);
				if (freq <= 0 && MainApp.langTrans != 0) {
					String s0 = TraditionalConverter.convert(word, false, true);
					if (!s0.equals(word))
						freq = collectPrefixMatches(s0, search_results, limit,
								2);
				}
			} else {
				if (MainApp.langTrans == 0)
					freq = collectPrefixMatches(word, search_results, limit, 0);
				else {
					String s0 = SimplifiedConverter.convert(word, false, false);
					String s1 = TraditionalConverter.convert(word, false, false);
					freq = collectPrefixMatches(word, search_results, limit, 0);
					if (!word.equals(s0))
						freq += collectPrefixMatches(s0, search_results, limit,
								1);
					if (!s1.equals(word) && !s1.equals(s0))
						freq += collectPrefixMatches(s1, search_results, limit,
								2);
					if (MainApp.langTrans > 3) {
						String d0 = SimplifiedConverter.convert(word, false, true);
						String d1 = TraditionalConverter.convert(word, false, true);
						if (!d0.equals(word) && !d0.equals(s0) && !d0.equals(s1))
							freq += collectPrefixMatches(d0, search_results, limit,
									4);
						if (!d1.equals(word) && !d1.equals(s0) && !d1.equals(s1)
								&& !d1.equals(d0))
							freq += collectPrefixMatches(d1, search_results, limit,
									5);
					}
				}
			}
		} else {
			// Format 3 tries the same variants through collectMatches.
			if (MainApp.langTrans == 0)
				freq = collectMatches(word, search_results, limit, 0);
			else {
				String s0 = SimplifiedConverter.convert(word, false, false);
				String s1 = TraditionalConverter.convert(word, false, false);
				freq = collectMatches(word, search_results, limit, 0);
				if (!word.equals(s0))
					freq += collectMatches(s0, search_results, limit, 1);
				if (!s1.equals(word) && !s1.equals(s0))
					freq += collectMatches(s1, search_results, limit, 2);
				if (MainApp.langTrans > 3) {
					String d0 = SimplifiedConverter.convert(word, false, true);
					String d1 = TraditionalConverter.convert(word, false, true);
					if (!d0.equals(word) && !d0.equals(s0) && !d0.equals(s1))
						freq += collectMatches(d0, search_results, limit, 4);
					if (!d1.equals(word) && !d1.equals(s0) && !d1.equals(s1)
							&& !d1.equals(d0))
						freq += collectMatches(d1, search_results, limit, 5);
				}
			}
		}

		return freq;
	}

	/**
	 * Finds the key block that may hold a word.
	 * 
	 * @return index of the key block, or a negative value if not found.
	 */
	public int indexOfKey(String word, byte[] target) {
		// Formats before 3 search with the encoded target, format 3 with the word and the
		// collator.
		return FORMAT_VERSION < 3 ? findIndex(target) : findKeyIndex(word);
	}

	/**
	 * Finds the key block that may hold an encoded word.
	 * 
	 * @return index of the key block, -1 if not loaded, -2 if not found.
	 */
	public int findIndex(byte[] target) {

		// -1 when not loaded, 0 for an empty target.
		if (!loaded) {
			return -1;
		}

		if (target == null || target.length == 0) {
			return 0;
		}

		int max = keyBlockInfo.length - 1;

		int min = 0;

		int midPoint = 0;

		// Binary search over key blocks: a target before a block's first key goes left, one at or
		// before its last key selects the block, anything else goes right.
		while (min <= max) {
			midPoint = (min + max) / 2;
			if (compareKey(target, indexBuffer,
					keyBlockInfo[midPoint].firstKeyPos,
					keyBlockInfo[midPoint].firstKeyLength, encoding, false) < 0) {
				max = midPoint - 1;
				continue;
			}
			if (compareKey(target, indexBuffer,
					keyBlockInfo[midPoint].lastKeyPos,
					keyBlockInfo[midPoint].lastKeyLength, encoding, false) <= 0)
				return midPoint;
			min = midPoint + 1;
		}

		// The search ended left of midPoint's first key: the word may be its prefix
		if (max == midPoint - 1
				&& compareKey(target, indexBuffer,
						keyBlockInfo[midPoint].firstKeyPos,
						keyBlockInfo[midPoint].firstKeyLength, encoding, true) == 0)
			return midPoint;
		// After a miss, midPoint moves to the next block, which is used when the target is a
		// prefix of its first or last key; a position at or past the last block, other than 0,
		// gives -2.
		if (keyBlockInfo.length - 1 > 0)
			midPoint++;
		if (midPoint >= keyBlockInfo.length - 1 && midPoint != 0
				|| compareKey(target, indexBuffer,
						keyBlockInfo[midPoint].firstKeyPos,
						keyBlockInfo[midPoint].firstKeyLength, encoding, true) != 0
				&& compareKey(target, indexBuffer,
						keyBlockInfo[midPoint].lastKeyPos,
						keyBlockInfo[midPoint].lastKeyLength, encoding, true) != 0)
			midPoint = -2;
		return midPoint;
	}

	public int indexOfBytes(byte[] ar, int start, int end, byte[] subar) {
		// An end of 0 or less means the loaded record block's length; maxEnd is the last start
		// index tried, inclusive.
		int maxEnd = end <= 0 ? decompressedLength - subar.length : end
				- subar.length;
		int subar_size = subar.length;

		for (int i = start; i <= maxEnd; i++) {
			if (ar[i] == subar[0]) {
				boolean match = true;
				for (int j = 1; j < subar_size; j++) {
					if (ar[i + j] != subar[j]) {
						match = false;
						break;
					}
				}
				if (match)
					return i;
			}
		}

		return -1;
	}

	public int indexOfIgnoreCase(byte[] ar, int start, int end, byte[] subar) {
		int maxEnd = end <= 0 ? decompressedLength - subar.length : end
				- subar.length;
		int subar_size = subar.length;

		for (int i = start; i <= maxEnd; i++) {
			// Folds ASCII capitals in ar only, so subar must already be lowercase.
			int matchval = ar[i];
			if (matchval >= 'A' && matchval <= 'Z') {
				matchval = matchval + 'a' - 'A';
				matchval = (byte) matchval;
			}
			if (matchval == subar[0]) {
				boolean match = true;
				for (int j = 1; j < subar_size; j++) {
					matchval = ar[i + j];
					if (matchval >= 'A' && matchval <= 'Z') {
						matchval = matchval + 'a' - 'A';
						matchval = (byte) matchval;
					}
					if (matchval != subar[j]) {
						match = false;
						break;
					}
				}
				if (match)
					return i;
			}
		}

		return -1;
	}

	/**
	 * Search bytes in the specified range
	 * 
	 * @param ar
	 *            byte array
	 * @param start
	 *            start index
	 * @param end
	 *            end index, or 0 for the end of the loaded record block
	 * @param searchArray
	 *            searching for subarray
	 * @param caseSensitive
	 *            compare case sensitively
	 * @return position of the subarray, -1 if not found
	 */
	public int searchBytes(byte[] ar, int start, int end, byte[] searchArray,
			boolean caseSensitive) {
		// GBK searches with the double-byte-aware helpers so a match cannot start on a trail byte,
		// UTF-16 searches by two-byte units, and UTF-8 and BIG5 search plain bytes.
		switch (getEncoding()) {
		case 0:
			if (caseSensitive)
				return indexOfHighBit(ar, start, end, searchArray);
			else
				return indexOfHighBitCi(ar, start, end, searchArray);
		case 2:
			if (caseSensitive)
				return indexOfUtf16(ar, start, end, searchArray);
			else
				return indexOfUtf16Ci(ar, start, end, searchArray);
		default:
			break;
		}
		if (caseSensitive)
			return indexOfBytes(ar, start, end, searchArray);
		else
			return indexOfIgnoreCase(ar, start, end, searchArray);
	}

	public int matchKeyAt(byte[] block, int keyStart, int keyLength, byte[] target,
			boolean caseSensitive, boolean exactMatch) {
		// Returns the number of key bytes the target matched (0 for an empty target), -1000 when
		// the target is longer than the key, or -1 - j for a mismatch at target byte j. A '?'
		// takes an extra key byte when the key byte has its high bit set: for target "a?c" and key
		// 'a', 0xB0, 0xA1, 'c' it returns 1 + 3 = 4.
		int add = 0;
		if (target.length != 0) {
			if (target.length > keyLength) {
				add = -1000;
			} else {
				int j;
				for (j = 0; j < target.length; j++) {
					byte targetChar = target[j];
					byte keyChar = block[keyStart + add + j];

					if (targetChar == '?') {
						if (keyChar < 0) {
							add++;
						}
					} else if (caseSensitive) {
						if (targetChar != keyChar) {
							return -1 - j;
						}
					} else if (toLowerCase(targetChar) != toLowerCase(keyChar)) {
						return -1 - j;
					}
				}

				// With exactMatch the match must cover the whole key, else -1 - target.length.
				if (exactMatch && target.length != keyLength - add) {
					add = -1 - j;
				} else {
					add += j;
				}
			}
		}
		return add;
	}

	public int matchUtf8(byte[] block, int keyStart, int keyLength, byte[] target,
			boolean caseSensitive, boolean exactMatch) {
		// Same contract as matchKeyAt, but a '?' skips the continuation bytes of a UTF-8
		// character, so on key bytes E4 B8 AD it consumes all three.
		int add = 0;
		if (target.length != 0) {
			if (target.length > keyLength) {
				add = -1000;
			} else {
				int j;
				for (j = 0; j < target.length; j++) {
					byte targetChar = target[j];
					byte keyChar = block[keyStart + add + j];

					if (targetChar == '?') {
						// Skip the continuation bytes of a multi-byte character
						if (keyChar >= -64 && keyChar <= -33)
							add++;
						if (keyChar >= -32 && keyChar <= -17)
							add += 2;
						if (keyChar >= -16 && keyChar <= -9)
							add += 3;
						if (keyChar >= -8 && keyChar <= -5)
							add += 4;
						if (keyChar >= -4 && keyChar <= -3)
							add += 5;
					} else if (caseSensitive) {
						if (targetChar != keyChar) {
							return -1 - j;
						}
					} else if (toLowerCase(targetChar) != toLowerCase(keyChar)) {
						return -1 - j;
					}
				}

				if (exactMatch && target.length != keyLength - add) {
					add = -1 - j;
				} else {
					add += j;
				}
			}
		}
		return add;
	}

	public int matchUtf16(byte block[], int keyStart, int keyLength,
			byte target[], boolean caseSensitive, boolean exactMatch) {
		// Compares two-byte units; ('?', 0) matches any unit and case folds only for units with a
		// zero high byte. Returns the bytes matched, -1000 for a longer target, or -1 - i at the
		// mismatching byte offset i.
		int i = 0;
		if (target.length != 0) {
			if (target.length > keyLength) {
				i = -1000;
			} else {
				for (; i < target.length - 1; i += 2) {
					byte targetChar1 = target[i];
					byte keyChar1 = block[keyStart + i];
					byte targetChar2 = target[i + 1];
					byte keyChar2 = block[keyStart + i + 1];
					if (targetChar1 != '?' || targetChar2 != 0) {
						if (targetChar2 != keyChar2)
							return -1 - i;
						if (!caseSensitive && targetChar2 == 0) {
							if (toLowerCase(targetChar1) != toLowerCase(keyChar1))
								return -1 - i;
						} else if (targetChar1 != keyChar1) {
							return -1 - i;
						}
					}
				}
				// With exactMatch the target must have the key's byte length.
				if (exactMatch && target.length != keyLength)
					i = -1 - i;
			}
		}
		return i;
	}

	/**
	 * Gets a key of the loaded key block
	 * 
	 * @param i
	 *            index of the key in the block
	 * @param result
	 *            receives the record offset and length
	 * @return the key, or null if out of range
	 */
	public String getKeyAt(int i, LongRange result) {
		// i indexes the loaded key block; the key is converted per MainApp.langTrans like other
		// lookups.
		if (i >= indexSize || i < 0)
			return null;

		result.offset = recordOffset[i];
		result.length = recordLength[i];

		String s = decodeText(blockData, recordOffsetIdx[i],
				recordLengthsIdx[i], encoding);
		switch (MainApp.langTrans) {
		case 1:
			s = SimplifiedConverter.convert(s, false, false);
			break;
		case 2:
			if (encoding == 3)
				break;
			s = TraditionalConverter.convert(s, false, false);
			break;
		case 4:
			s = SimplifiedConverter.convert(s, false, true);
			break;
		case 5:
			if (encoding == 3)
				break;
			s = TraditionalConverter.convert(s, false, true);
			break;
		default:
			break;
		}
		return s;
	}

	public String getKeyByIndex(long recordNum) {
		// The record location filled by getKeyByRecord is discarded.
		return getKeyByRecord(recordNum, new LongRange());
	}

	/**
	 * Gets the key whose record contains an offset, using the key block of the
	 * previous call when possible
	 * 
	 * @param gindex
	 *            number of the key, used to guess its key block
	 * @param cur
	 *            offset in the record block section
	 * @param r
	 *            location of the record
	 * @param blockNum
	 *            receives the number of the key
	 * @return the key, or null
	 */
	public String getKeyByOffset(long gindex, long cur, LongRange r,
			long[] blockNum) {

		// currentBlock is the block this method last settled on and blockRecordBase the number of
		// keys before it; resetCursor sets -100, which forces a fresh guess. compareToIndexRange
		// reads whatever block is parsed now, which other lookups may have replaced.
		long newBlock = currentBlock;
		int cmp;

		if (currentBlock == -100)
			cmp = 1;
		else
			cmp = compareToIndexRange(cur);

		if (cmp != 0) {
			// Guess the key block
			newBlock = blockCount * gindex / recordBlockCount;
			// The guess scales gindex by blockCount / recordBlockCount: 40 blocks, gindex 500 and
			// 1000 record blocks give block 20. A guess before currentBlock is not loaded, and the
			// search goes on from the state already there.
			if (newBlock < currentBlock)
				newBlock = currentBlock;
			else {
				if (!loadBlock(newBlock))
					return null;
				cmp = compareToIndexRange(cur);
			}

			// Offset past the block: later blocks are loaded until one does not place it after; at
			// the last block it is taken as inside.
			if (cmp > 0) {
				if (newBlock != blockCount - 1) {
					newBlock++;
					for (; newBlock < blockCount; newBlock++) {
						if (!loadBlock(newBlock))
							return null;
						cmp = compareToIndexRange(cur);
						if (cmp <= 0)
							break;
					}
				} else {
					cmp = 0;
				}
			}

			// Offset before the block: earlier blocks are loaded until one does not place it
			// before.
			if (cmp < 0) {
				newBlock--;
				for (; newBlock >= 0; newBlock--) {
					if (!loadBlock(newBlock))
						return null;
					cmp = compareToIndexRange(cur);
					if (cmp >= 0) {
						cmp = 0;
						break;
					}
				}
			}
		}

		// blockRecordBase grows by one block's count when moving to the next block, else is summed
		// again from 0.
		if (cmp == 0) {
			if (currentBlock != newBlock) {
				if (newBlock - currentBlock == 1) {
					blockRecordBase += keyBlockInfo[(int) currentBlock].keyCount;
				} else {
					blockRecordBase = 0;
					for (int i = 0; i < newBlock; i++)
						blockRecordBase += keyBlockInfo[i].keyCount;
				}
				currentBlock = newBlock;
			}
			int start = 0;
			int end = indexSize - 1;
			// Binary search for the key whose record contains cur; a length of 0, the block's last
			// key, accepts any cur from its offset on.
			while (start <= end) {
				int mid = (start + end) / 2;
				if (cur < recordOffset[mid]) {
					end = mid - 1;
					continue;
				}
				if (cur >= recordOffset[mid]
						&& (cur < recordOffset[mid] + recordLength[mid] || recordLength[mid] == 0)) {
					r.offset = recordOffset[mid];
					r.length = recordLength[mid];
					blockNum[0] = blockRecordBase + mid;
					String key = decodeText(blockData,
							recordOffsetIdx[mid], recordLengthsIdx[mid], encoding);

					// The last key of a block ends at the next block
					if (r.length == 0) {
						// The last key's length is the gap to the next block's first offset, so
						// the next block is loaded and becomes current.
						currentBlock++;
						if (loadBlock(currentBlock)) {
							blockRecordBase += keyBlockInfo[(int) (currentBlock - 1)].keyCount;
							r.length = recordOffset[0] - r.offset;
						}
					}
					switch (MainApp.langTrans) {
					case 1:
						return SimplifiedConverter.convert(key, false, false);
					case 2:
						if (encoding != 3)
							key = TraditionalConverter.convert(key, false, false);
						return key;
					case 4:
						return SimplifiedConverter.convert(key, false, true);
					case 5:
						if (encoding != 3)
							key = TraditionalConverter.convert(key, false, true);
						return key;
					default:
						return key;
					}
				}
				start = mid + 1;
			}
		}

		return null;
	}

	public String getKeyByRecord(long recordNumber, LongRange r) {
		try {
			// Record numbers are global key numbers; findKeyBlock turns one into a block and an
			// index inside it. Any exception gives null.
			if (recordNumber >= getKeyCount() || recordNumber < 0)
				return null;

			long gindex[] = new long[] { recordNumber };
			long blockIndex = findKeyBlock(gindex);
			if (blockIndex < 0)
				return null;

			if (!loadBlock(blockIndex))
				return null;

			if (gindex[0] < indexSize && gindex[0] >= 0) {
				r.offset = recordOffset[(int) gindex[0]];
				r.length = recordLength[(int) gindex[0]];

				String s = decodeText(blockData, recordOffsetIdx[(int) gindex[0]],
						recordLengthsIdx[(int) gindex[0]], this.encoding);

				switch (MainApp.langTrans) {
				case 1:
					return SimplifiedConverter.convert(s, false, false);
				case 2:
					if (this.encoding != 3)
						s = TraditionalConverter.convert(s, false, false);
					return s;
				case 4:
					return SimplifiedConverter.convert(s, false, true);
				case 5:
					if (this.encoding != 3)
						s = TraditionalConverter.convert(s, false, true);
					return s;
				default:
					return s;
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	// Builds the HTML page of some records, following links between entries
	public String lookupRecords(ArrayList<SizeInfo> offsets,
			List<IndexLabel> refList, boolean addFooter) {

		// The lock covers the static templateBuffer and the shared decompressedCache for the whole
		// page.
		synchronized (lock) {
			int size = offsets.size();
			if (size <= 0)
				return null;

			resetOutput();
			records: for (int i = 0; i < size; i++) {
				try {
					// offset is in the decompressed record space; length 0 means the record runs
					// to its terminator.
					long[] blockNum = new long[] { offsets.get(i).offset };
					long length = offsets.get(i).length;
					long blockIndex = locateEntry(blockNum);
					// Failing to locate or read a block gives null for the whole page.
					if (blockIndex < 0)
						return null;

					if (readEntryData(blockIndex) == null)
						return null;

					if (blockNum[0] < 0 || blockNum[0] >= decompressedLength)
						continue;

					// The length is measured up to the terminator, trailing zero bytes are
					// dropped, and in UTF-16 an odd length is rounded up to a whole unit.
					if (length == 0) {
						if (this.encoding == 2)
							length = nullWideLength(decompressedCache, decompressedLength,
									(int) blockNum[0]);
						else
							length = nullStringLength(decompressedCache,
									decompressedLength, (int) blockNum[0]);
					}

					// Skip \0 characters
					while (decompressedCache[(int) (blockNum[0] + length - 1)] == 0
							&& length > 0)
						length--;
					if (this.encoding == 2 && length % 2 != 0)
						length++;

					// A record starting with linkPrefix names another entry, up to its first CR or
					// LF; up to 6 links are followed in a chain.
					for (int redirectLimit = 0; redirectLimit < 6
							&& matchesCodes(decompressedCache, (int) blockNum[0],
									pageTemplate.linkPrefix, 0, pageTemplate.linkPrefix.length); redirectLimit++) {
						String redirectString = decodeText(decompressedCache,
								(int) (blockNum[0] + pageTemplate.linkPrefix.length),
								(int) (length - pageTemplate.linkPrefix.length),
								this.encoding);

						int pos = redirectString.indexOf("\r");
						if (pos < 0)
							pos = redirectString.indexOf("\n");
						if (pos > 0)
							redirectString = redirectString.substring(0, pos);

						LongRange result = new LongRange();
						if (!findEntry(redirectString, result, true))
							break;

						blockNum[0] = result.offset;
						blockIndex = locateEntry(blockNum);
						if (blockIndex < 0)
							return null;

						if (readEntryData(blockIndex) == null)
							return null;

						if (blockNum[0] < 0 && blockNum[0] >= decompressedLength)
							return null;

						length = result.length;
						if (length == 0) {
							if (this.encoding == 2)
								length = nullWideLength(decompressedCache, decompressedLength,
										(int) blockNum[0]);
							else
								length = nullStringLength(decompressedCache,
										decompressedLength, (int) blockNum[0]);
						}

						while (decompressedCache[(int) (blockNum[0] + length - 1)] == 0
								&& length > 0)
							length--;
						if (this.encoding == 2 && length % 2 != 0)
							length++;

						// Writing the target back into offsets lets the duplicate check below
						// compare final targets.
						offsets.get(i).offset = result.offset;
						offsets.get(i).length = result.length;
					}

					// Drop a record that is already shown
					for (int j = 0; j < i; j++) {
						// A record already placed earlier on the page is removed from the caller's
						// offsets list and skipped.
						if (offsets.get(i).offset == offsets.get(j).offset
								&& offsets.get(i).length == offsets.get(j).length) {
							offsets.remove(i);
							size = offsets.size();
							i--;
							continue records;
						}
					}
					if (i > 0)
						appendFooter();

					// An exception while rendering one record skips it and keeps the rest of the
					// page.
					expandTemplates(decompressedCache, (int) blockNum[0], (int) length, stylesheet,
							this.encoding, refList);
				} catch (Exception e) {
				}
			}

			return buildOutput(addFooter);
		}
	}

	public String buildSummary(List<IndexLabel> refList, boolean addFooter) {

		// Plain text naming the encoding and key count, followed by the header's Description
		// rendered through the page pipeline; the returned string holds both.
		String text = MainApp.appContext.getResources().getString(R.string.dict_format);
		switch (encoding) {
		case 0:
			text += "GBK<br>";
			break;
		case 1:
			text += "UTF-8<br>";
			break;
		case 2:
			text += "UTF-16<br>";
			break;
		case 3:
			text += "BIG5<br>";
			break;
		default:
			break;
		}
		text += MainApp.appContext.getResources().getString(R.string.dict_count)
				+ keyCount + "<br><br>";

		int i = headerText.indexOf("Description=\"");
		if (i >= 0) {
			i += 13;
			int j = headerText.indexOf("\"", i);
			if (j > i) {
				String desc = headerText.substring(i, j);
				// Entities are unescaped with &amp; last; BIG5 descriptions are converted to
				// traditional before encoding.
				desc = desc.replace("&lt;", "<").replace("&quot;", "\"")
						.replace("&gt;", ">").replace("&amp;", "&");
				byte desc_b[] = encodeText(
						this.encoding == 3 ? TraditionalConverter.convert(desc, false,
								false) : desc, this.encoding, false);

				// Rendered under the lock since it shares templateBuffer with lookupRecords, and
				// with no style rules.
				synchronized (lock) {
					resetOutput();
					expandTemplates(desc_b, 0, desc_b.length, null,
							this.encoding, refList);
					text += this.buildOutput(false);
				}
			}
		}
		return text;
	}

	/**
	 * Puts a byte into the output, growing it when needed
	 */
	void setOutputByte(int pos, byte b) {
		// Doubling once covers any pos below twice the old length.
		if (templateBuffer.length <= pos) {
			byte buffer2[] = templateBuffer;
			int buffersize = templateBuffer.length;
			templateBuffer = new byte[buffersize * 2];
			System.arraycopy(buffer2, 0, templateBuffer, 0, buffersize);
		}
		templateBuffer[pos] = b;
	}

	public void setBasePath(int idx, String bp) {
		this.dictIndex = idx;
		this.basePath = bp + idx + "/";
		this.baseUrl = "file://" + basePath;
		DictManager.probeFile(basePath, true, false);
	}

	public void setHeaderBytes(String css) {
		// Only once loaded, since the encoding is known from open().
		if (loaded)
			this.headerBytes = encodeText(css, this.encoding, false);
	}

	public void parseHeader(String header, boolean version3, boolean mdd) {

		// Format 3 fixes UTF-8, case-insensitive keys and stripping. Older headers start from
		// UTF-16 when mdd is set (open passes its noStrip flag) and GBK otherwise, and an Encoding
		// attribute overrides that.
		if (version3) {
			FORMAT_VERSION = 3;
			this.encoding = 1;
			this.caseSensitive = false;
			this.stripKeys = true;
		} else {
			if (header.indexOf("RequiredEngineVersion=\"2.0\"") >= 0)
				FORMAT_VERSION = 2;
			else if (header.indexOf("RequiredEngineVersion=\"1.2\"") >= 0)
				FORMAT_VERSION = 1;

			if (mdd)
				this.encoding = 2;
			else
				this.encoding = 0;
			if (header.indexOf("Encoding=\"GBK\"") >= 0)
				this.encoding = 0;
			else if (header.indexOf("Encoding=\"UTF-8\"") >= 0)
				this.encoding = 1;
			else if (header.indexOf("Encoding=\"UTF-16\"") >= 0)
				this.encoding = 2;
			else if (header.indexOf("Encoding=\"BIG5\"") >= 0)
				this.encoding = 3;

			// Only Encrypted="2" is recognized; it makes open() decrypt the format 2 key block
			// info. Fields are not reset here, so earlier values stay when an attribute is absent.
			if (header.indexOf("Encrypted=\"2\"") >= 0)
				this.encryption = 2;
			if (header.indexOf("KeyCaseSensitive=\"Yes\"") >= 0)
				this.caseSensitive = true;
			if (header.indexOf("StripKey=\"No\"") >= 0)
				this.stripKeys = false;
		}

		// Style rules are encoded in the final encoding, since markers must match entry bytes.
		parseStyle(header, this.encoding);
	}

	public void setAltTemplate(boolean alt) {
		this.altTemplate = alt;
	}

	public void setStyleSheet(boolean use, String linkUrl) {
		mdxCSS = use;
		if (mdxCSS) {
			String href = "<link rel=\"stylesheet\" type=\"text/css\" href=\"";
			href += linkUrl;
			href += ".css\" />";
			// The link uses linkUrl plus ".css" and is encoded only once loaded, so call after
			// open().
			if (loaded)
				cssBytes = encodeText(href, this.encoding, false);
		} else
			cssBytes = null;
	}

	public void setScript(boolean use, String scriptUrl) {
		// Same as setStyleSheet for a script tag with ".js".
		useScript = use;
		if (useScript) {
			String src = "<script src=\"" + scriptUrl;
			src += ".js\"></script>";
			if (loaded)
				scriptBytes = encodeText(src, this.encoding, false);
		} else
			scriptBytes = null;
	}

	// Copies data into the output, growing it when needed
	void appendToOutput(byte b[], int start, int outPos, int len) {
		// Doubling copies only the first outPos bytes, the part already written.
		int lengthAll = templateBuffer.length;
		if (lengthAll < outPos + len) {
			byte buffer2[] = templateBuffer;
			templateBuffer = new byte[lengthAll * 2];
			System.arraycopy(buffer2, 0, templateBuffer, 0, outPos);
		}
		System.arraycopy(b, start, templateBuffer, outPos,
				len);
	}

	public boolean findEntry(String word, LongRange result,
			boolean firstEntry) {
		// firstEntry is passed on as the approx flag of the finders.
		if (FORMAT_VERSION < 3)
			return findEntryEncoded(word, result, firstEntry);
		return findEntryCollated(word, result, firstEntry);
	}

	public boolean open(String mdxFile, String name, boolean noStrip) {
		// noStrip also reaches parseHeader as the mdd flag.
		this.noStrip = noStrip;
		if (!this.noStrip)
			this.jsName = name.toLowerCase() + ".js";

		try {
			if (reader.lookup(mdxFile) == -1)
				return false;

			// Header text length
			int l = reader.readInt();
			// The header text length must be 0 to 1000000; the static buffer grows to hold it.
			if (l > 1000000 || l < 0)
				return false;
			if (l > buffer.length)
				buffer = new byte[l];
			reader.read(buffer, 0, l);

			// A header starting with "<ZDB" is read as UTF-8 and treated as format 3; any other as
			// UTF-16LE.
			if (buffer[0] == '<' && buffer[1] == 'Z' && buffer[2] == 'D'
					&& buffer[3] == 'B') {
				headerText = new String(buffer, 0, l, "utf-8");
				parseHeader(headerText, true, noStrip);
			} else {
				headerText = new String(buffer, 0, l, "utf-16LE");
				parseHeader(headerText, false, noStrip);
			}

			// The 4 bytes after the header hold its Adler-32 little-endian; a mismatch releases
			// the reader and fails.
			checksum.reset();
			checksum.update(buffer, 0, l);
			int adler32 = (int) checksum.getValue();

			reader.read(buffer, 0, 4);

			if (adler32 != readIntLE(buffer)) {
				reader.release();
				return false;
			}

			// Format 3 reads sections that each begin with an int, a long, an int count and a long
			// size. The record section gives the record block count and the size of its data,
			// whose start becomes recordBlockBase; past the data come compressed blocks with the
			// attributes and the record block size table.
			if (FORMAT_VERSION == 3) {
				int[] groupInfo = new int[2];

				// Record section
				reader.readInt();
				reader.readLong();
				recordBlockCount = reader.readInt();
				long recordSectionSize = reader.readLong();
				recordBlockBase = reader.position();
				reader.seek(recordSectionSize + recordBlockBase);
				byte[] block = readCompressedBlock(groupInfo);
				// The first block after the record data is text holding a recordCount attribute.
				recordCount = readAttribute(new String(block, "utf-8"), "recordCount");

				reader.readInt();
				reader.readLong();
				reader.readInt();
				reader.readLong();

				// Record block sizes
				block = readCompressedBlock(groupInfo);
				// The size table holds two big-endian longs per record block, and the block must
				// be long enough for all of them.
				int l_entry_count = (int) recordBlockCount * 2;
				if (l_entry_count > 1000000 || l_entry_count < 0
						|| block == null || block.length < l_entry_count * 8)
					return false;
				recordBlockInfo = new long[l_entry_count];
				for (int i = 0; i < l_entry_count; i++) {
					recordBlockInfo[i] = readLongBE(block, i * 8);
				}

				// One more compressed block follows and is read only to move past it.
				readCompressedBlock(groupInfo);

				// Key section
				reader.readInt();
				reader.readLong();
				// Key section: its block count and data size; keyBlockBase is where the data
				// starts.
				blockCount = reader.readInt();
				long keySectionSize = reader.readLong();
				keyBlockBase = reader.position();
				reader.seek(keySectionSize + keyBlockBase);
				block = readCompressedBlock(groupInfo);
				keyCount = readAttribute(new String(block, "utf-8"), "keyCount");

				reader.readInt();
				reader.readLong();
				reader.readInt();
				// info_size is the length of the key block info, which starts at idx_offset; the
				// block after it holds the collation settings.
				long info_size = reader.readLong();
				long idx_offset = reader.position();

				reader.seek(info_size + idx_offset);
				block = readCompressedBlock(groupInfo);
				String collation = new String(block, "utf-8");

				// The collator follows the locale text found there; every choice uses primary
				// strength.
				if (collation.indexOf("locale=\"zh-u-co-pinyin") > 0) {
					collator = Collator.getInstance(Locale.CHINA);
					collator.setStrength(Collator.PRIMARY);
				} else if (collation.indexOf("locale=\"zh_hant-u") > 0) {
					collator = Collator.getInstance(Locale.TAIWAN);
					collator.setStrength(Collator.PRIMARY);
				} else if (collation.indexOf("en-u-ks-level1-ka-shifted") > 0) {
					collator = Collator.getInstance(Locale.US);
					collator.setStrength(Collator.PRIMARY);
				} else {
					collator = Collator.getInstance();
					collator.setStrength(Collator.PRIMARY);
				}

				// Key block info
				reader.seek(idx_offset);
				// Seeks back to read the key block info itself, which needs at least one byte per
				// block.
				indexBuffer = readCompressedBlock(groupInfo);
				if (indexBuffer == null || blockCount < 0 || blockCount > indexBuffer.length)
					return false;

				keyBlockInfo = new FileStats[(int) blockCount];
				for (int i = 0; i < blockCount; i++) {
					keyBlockInfo[i] = new FileStats();
				}
				// groupInfo[0] is the decompressed size of the info block just read.
				readBlockInfo(indexBuffer, groupInfo[0], this.encoding, this.FORMAT_VERSION);
				loaded = true;
			} else if (FORMAT_VERSION == 2) {
				// Format 2 header: 8-byte key block count, key count, decompressed and compressed
				// info sizes, and the record section offset relative to the end of the key blocks.
				blockCount = reader.readLong();
				keyCount = reader.readLong();
				long index_len = reader.readLong();
				long blocks_len = reader.readLong();
				recordBlockBase = reader.readLong();

				reader.readInt();
				// An int is skipped, then come the compression method and 4 bytes that serve as
				// the header for decrypting the info.
				int compress_method = reader.readInt();
				byte infoChecksum[] = new byte[4];
				reader.read(infoChecksum, 0, 4);

				// zlib-compressed info is read into blockData (at least 33000 bytes), decrypted
				// with scheme 0 when Encrypted="2", and inflated into indexBuffer of index_len
				// bytes; otherwise the info is stored as is.
				if (compress_method == 0x02000000) {
					int len2 = (int) (blocks_len - 8);
					if (len2 > 100000000 || len2 < 0)
						return false;
					blockData = new byte[len2 > 33000 ? len2 : 33000];
					reader.read(blockData, 0, len2);
					if (encryption == 2) {
						decryptBlock(blockData, len2,
								infoChecksum, 0);
					}

					if (index_len > 100000000 || index_len < 0)
						return false;
					indexBuffer = new byte[(int) index_len];
					if (inflateInt(blockData, len2, indexBuffer) == 0)
						return false;
				} else {
					int len3 = (int) (blocks_len - 8);
					if (len3 > 100000000 || len3 < 0)
						return false;
					indexBuffer = new byte[len3];
					reader.read(indexBuffer);
					if (encryption == 2) {
						decryptBlock(indexBuffer, len3,
								infoChecksum, 0);
					}
				}

				if (blockCount < 0 || blockCount > indexBuffer.length)
					return false;
				keyBlockInfo = new FileStats[(int) blockCount];
				for (int i = 0; i < blockCount; i++) {
					keyBlockInfo[i] = new FileStats();
				}
				readBlockInfo(indexBuffer, index_len, this.encoding, this.FORMAT_VERSION);

				// Key blocks start right after the info, and the record section offset becomes
				// absolute from there.
				keyBlockBase = reader.position();
				recordBlockBase += keyBlockBase;
				reader.seek(recordBlockBase);

				// Record section header: block count, record count and two skipped longs, then the
				// size table; recordBlockBase ends at the first record block.
				recordBlockCount = reader.readLong();
				recordCount = reader.readLong();
				reader.readLong();
				reader.readLong();

				// At most 500000 record blocks are accepted.
				if (recordBlockCount < 0 || recordBlockCount > 500000)
					return false;
				int l_entry_count = (int) recordBlockCount * 2;
				recordBlockInfo = new long[l_entry_count];
				reader.readLongs(recordBlockInfo, l_entry_count);

				recordBlockBase = reader.position();
				loaded = true;
			} else {
				// Format 1 uses 4-byte ints throughout, and its key block info is neither
				// compressed nor encrypted.
				blockCount = reader.readInt();
				keyCount = reader.readInt();
				long index_len = reader.readInt();
				recordBlockBase = reader.readInt();

				if (index_len > 10000000L || index_len < 0L)
					return false;
				indexBuffer = new byte[(int) index_len];
				reader.read(indexBuffer);

				if (blockCount < 0 || blockCount > indexBuffer.length)
					return false;
				keyBlockInfo = new FileStats[(int) blockCount];
				for (int i = 0; i < blockCount; i++) {
					keyBlockInfo[i] = new FileStats();
				}
				readBlockInfo(indexBuffer, index_len, this.encoding, this.FORMAT_VERSION);

				keyBlockBase = reader.position();
				recordBlockBase += keyBlockBase;
				reader.seek(recordBlockBase);

				recordBlockCount = reader.readInt();
				recordCount = reader.readInt();
				reader.readInt();
				reader.readInt();

				int l_entry_count = (int) recordBlockCount * 2;
				if (l_entry_count > 1000000 || l_entry_count < 0)
					return false;
				recordBlockInfo32 = new int[l_entry_count];
				reader.readInts(recordBlockInfo32, l_entry_count);

				recordBlockBase = reader.position();

				// blockData starts at 17000 bytes and is replaced when a block needs more.
				blockData = new byte[17000];
				loaded = true;
			}
		} catch (Exception e) {
			// Any exception ends the open with loaded as it was.
			e.printStackTrace();
		}

		if (loaded) {
			// Pools are made once per instance with MainApp.resultSum groups each.
			int allocCount = MainApp.resultSum;
			if (primaryAllocator == null) {
				primaryAllocator = new ResultGroup[allocCount];
				for (int i = 0; i < allocCount; i++)
					primaryAllocator[i] = new ResultGroup();
			}
			if (backupAllocator == null) {
				backupAllocator = new ResultGroup[allocCount];
				for (int i = 0; i < allocCount; i++)
					backupAllocator[i] = new ResultGroup();
			}
			if (this.encoding == 2)
				pageTemplate = MainApp.utf16Template;
			else
				pageTemplate = MainApp.utf8Template;
		}

		return loaded;
	}

	// Reads a record block, without seeking when it follows the previous one
	public byte[] readRecordCached(long offset, byte b[], int block_info[]) {

		// -2 stands for an unknown position and cannot equal a recorded prevPosition.
		long nowPos = -2;
		try {
			nowPos = reader.position();
		} catch (IOException e) {
		}

		byte[] result;
		// The no-seek read is tried only for the block right after the previous one with the
		// reader not moved since; otherwise, or if it fails, the block is read by seeking.
		if (offset - prevKey == 1 && nowPos == prevPosition) {
			result = readBlockCached(offset, b, block_info);
		} else {
			result = null;
		}

		if (result == null) {
			result = readRecord(offset, b, block_info);
		}

		// A failure forgets the position; a success records where the reader stopped for the next
		// call.
		if (result == null) {
			prevKey = -1;
			prevPosition = -1;
			result = null;
		} else {
			try {
				prevPosition = reader.position();
			} catch (IOException e) {
				prevPosition = -1;
			}
			prevKey = offset;
		}
		return result;
	}

	public byte[] readEntryBytes(LongRange addressLen) {
		// Returns the whole decompressedCache with addressLen.offset set to the record's offset
		// inside it; the array is overwritten by later reads. null when the block cannot be found
		// or read or the offset lies outside it.
		synchronized (lock) {
			long offset2[] = new long[] { addressLen.offset };
			long blockIndex = locateEntry(offset2);
			byte[] result;
			if (blockIndex < 0) {
				result = null;
			} else if (readEntryData(blockIndex) == null) {
				result = null;
			} else if (offset2[0] >= 0 && offset2[0] < decompressedLength) {
				// A length of 0 means up to the end of the block.
				if (addressLen.length == 0)
					addressLen.length = decompressedLength - offset2[0];

				// Follow a link to another entry
				if (matchesCodes(decompressedCache, (int) offset2[0], pageTemplate.linkPrefix, 0,
						pageTemplate.linkPrefix.length)) {
					// A linking record is trimmed of trailing zeros and its target name cut at the
					// first CR or LF with NUL characters removed; only one link is followed, and
					// findEntry writes the target's offset and length into addressLen.
					while (decompressedCache[(int) (offset2[0] + addressLen.length - 1)] == 0
							&& addressLen.length > 0)
						addressLen.length--;
					if (this.encoding == 2 && addressLen.length % 2 != 0)
						addressLen.length++;

					String redirectString = decodeText(decompressedCache, (int) (offset2[0]
							+ pageTemplate.linkPrefix.length),
							(int) (addressLen.length - pageTemplate.linkPrefix.length),
							this.encoding);

					int pos = redirectString.indexOf("\r");
					if (pos < 0)
						pos = redirectString.indexOf("\n");
					if (findEntry((pos > 0 ? redirectString.substring(0, pos) : redirectString)
							.replace("\0", ""), addressLen, true)) {
						offset2[0] = addressLen.offset;
						blockIndex = locateEntry(offset2);
						if (blockIndex < 0)
							return null;
						if (readEntryData(blockIndex) == null)
							return null;

						if (offset2[0] < 0 && offset2[0] >= decompressedLength)
							return null;

						if (addressLen.length == 0)
							addressLen.length = decompressedLength - offset2[0];
					}
				}

				addressLen.offset = offset2[0];
				result = decompressedCache;
			} else {
				result = null;
			}
			return result;
		}
	}

	public int findKeyIndex(String searchWord) {
		// -1 when not loaded, 0 for an empty word; otherwise a binary search over each block's
		// first and last keys with the collator.
		if (!loaded) {
			return -1;
		}
		if (searchWord == null || searchWord.length() == 0) {
			return 0;
		}

		int max = keyBlockInfo.length - 1;

		int min = 0;

		int midPoint = 0;

		while (min <= max) {
			midPoint = (min + max) / 2;
			String firstKey = decodeText(indexBuffer,
					keyBlockInfo[midPoint].firstKeyPos, keyBlockInfo[midPoint].firstKeyLength,
					encoding);
			String lastKey = decodeText(indexBuffer,
					keyBlockInfo[midPoint].lastKeyPos, keyBlockInfo[midPoint].lastKeyLength,
					encoding);

			if (collator.compare(searchWord, firstKey) < 0) {
				max = midPoint - 1;
				continue;
			}
			if (collator.compare(searchWord, lastKey) <= 0)
				return midPoint;
			min = midPoint + 1;
		}

		// After a miss, the next block is used when the word compares equal to a prefix of its
		// first or last key that is at least as long as the word and shorter than the key; -2
		// otherwise.
		if (keyBlockInfo.length - 1 > 0)
			midPoint++;
		if (midPoint < keyBlockInfo.length - 1 || midPoint == 0) {
			// The word may be a prefix of the first or last key of the block
			String firstKey = decodeText(indexBuffer,
					keyBlockInfo[midPoint].firstKeyPos, keyBlockInfo[midPoint].firstKeyLength,
					encoding);
			int len = searchWord.length();
			int max_len = firstKey.length();
			for (; len < max_len; len++) {
				String cmpstr = firstKey.substring(0, len);
				if (collator.compare(searchWord, cmpstr) == 0)
					return midPoint;
			}
			String lastKey = decodeText(indexBuffer,
					keyBlockInfo[midPoint].lastKeyPos,
					keyBlockInfo[midPoint].lastKeyLength, encoding);
			len = searchWord.length();
			max_len = lastKey.length();
			for (; len < max_len; len++) {
				String cmpstr = lastKey.substring(0, len);
				if (collator.compare(searchWord, cmpstr) == 0)
					return midPoint;
			}
		}
		return -2;
	}

	// Looks up a word by comparing encoded bytes (formats before 3)
	public int collectPrefixMatches(String word, List<ResultGroup> search_results,
			int limit, int variant) {
		// Formats before 3; a word the charset cannot encode finds nothing.
		byte target[] = encodeText(word, encoding, true);
		if (target == null) {
			// Illegal characters
			return 0;
		}

		int blockIdx = indexOfKey(word, target);
		if (blockIdx < 0)
			return 0;

		if (!loadBlock(blockIdx))
			return 0;

		// Number of keys before the loaded block, so hit record numbers are global.
		long recordNumberBase = getBlockBase(blockIdx);
		boolean found = false;
		int high = indexSize - 1;
		int low = 0;
		int midPoint = 0;
		int wordFrequency;

		while (true) {
			if (low > high) {
				wordFrequency = 0;
				break;
			}
			midPoint = (low + high) / 2;

			// Binary search by compareKey, folding case and skipping punctuation as configured.
			long a = compareKey(target, blockData,
					recordOffsetIdx[midPoint], recordLengthsIdx[midPoint],
					encoding, false);
			if (a < 0) {
				high = midPoint - 1;
				continue;
			}
			if (a > 0) {
				low = midPoint + 1;
				continue;
			}

			// Go back to the first match
			for (; midPoint >= 0
					&& compareKey(target, blockData, recordOffsetIdx[midPoint],
							recordLengthsIdx[midPoint], encoding, false) == 0; midPoint--)
				;

			// The matches may start in the previous block
			if (midPoint == -1 && blockIdx > 0) {
				// As in collectMatches, an equal run reaching the block start may begin in the
				// previous block.
				blockIdx--;
				if (loadBlock(blockIdx)) {
					recordNumberBase -= indexSize;
					for (midPoint = indexSize - 1; midPoint >= 0; midPoint--) {
						if (compareKey(target, blockData,
								recordOffsetIdx[midPoint], recordLengthsIdx[midPoint],
								encoding, false) != 0)
							break;
					}
				} else {
					blockIdx++;
					if (!loadBlock(blockIdx))
						return 0;
				}
			}
			midPoint++;

			ResultGroup r;
			if (MainApp.mergeShow) {
				r = acquireHit();
				r.stripKeys = stripKeys;
				r.dictIndex = dictIndex;
				r.variant = variant;
			} else {
				r = null;
			}

			int curSame = -1;
			int caseCount = 0;
			int rangesLen = 0;
			// next is the global number of the key at midPoint; blockBase is the base of the block
			// now loaded.
			long next = midPoint + recordNumberBase;
			long blockBase = recordNumberBase;

			while (true) {
				// Crossing into the next block moves recordNumberBase and blockBase to its base;
				// inside a block recordNumberBase takes next.
				if (midPoint >= indexSize) {
					blockIdx++;
					recordNumberBase = blockBase + indexSize;
					if (!loadBlock(blockIdx))
						break;
					midPoint = 0;
					blockBase = recordNumberBase;
				} else {
					recordNumberBase = next;
				}

				if (compareKey(target, blockData,
						recordOffsetIdx[midPoint], recordLengthsIdx[midPoint],
						encoding, false) != 0) {
					// At the first non-equal key recordNumberBase falls back to the block base, so
					// recordNumberBase + midPoint is that key's number.
					recordNumberBase = blockBase;
					break;
				}

				String entry = decodeText(blockData, recordOffsetIdx[midPoint],
						recordLengthsIdx[midPoint], encoding);
				switch (MainApp.langTrans) {
				case 1:
					entry = SimplifiedConverter.convert(entry, false, false);
					break;
				case 2:
					if (encoding != 3)
						entry = TraditionalConverter.convert(entry, false, false);
					break;
				case 4:
					entry = SimplifiedConverter.convert(entry, false, true);
					break;
				case 5:
					if (encoding != 3)
						entry = TraditionalConverter.convert(entry, false, true);
					break;
				default:
					break;
				}

				// Same grouping and curSame rules as collectMatches.
				if (MainApp.mergeShow) {
					if (entry.equals(word)) {
						if (entry.equals(r.word)) {
							curSame = rangesLen;
							rangesLen++;
						} else {
							r.word = entry;
							rangesLen++;
							curSame = 0;
						}
					} else if (entry.equalsIgnoreCase(word)) {
						if (r.word == null) {
							r.word = entry;
							caseCount++;
							curSame = -1;
						} else {
							curSame = rangesLen + caseCount;
							caseCount++;
						}
					} else {
						if (r.word == null)
							r.word = entry;
						curSame = -1;
					}
					r.addRange(recordOffset[midPoint], recordLength[midPoint],
							recordNumberBase, curSame);
				} else {
					r = acquireHit();
					r.stripKeys = stripKeys;
					r.dictIndex = dictIndex;
					r.variant = variant;
					r.word = entry;
					r.addRange(recordOffset[midPoint],
							recordLength[midPoint], recordNumberBase, curSame);
					binarySearchAdd(word, search_results, r);
				}

				midPoint++;
				next = 1 + recordNumberBase;
			}
			if (MainApp.mergeShow)
				binarySearchAdd(word, search_results, r);

			// limit 0 asks for the exact run only and reports 1.
			if (limit == 0)
				return 1;
			found = true;
			wordFrequency = 1;
			break;
		}

		if (!found) {
			// Word not found, use prefix matching
			for (; midPoint <= low && midPoint < indexSize; midPoint++) {
				// No equal key: the first key from the search's end up to low that has the target
				// as a stripped, case-folded prefix starts the prefix hits.
				if (compareKey(target, blockData,
						recordOffsetIdx[midPoint], recordLengthsIdx[midPoint],
						this.encoding, true) == 0) {
					found = true;
					break;
				}
			}
		}
		if (!found)
			return 0;

		long start = recordNumberBase + midPoint;
		// Adds following keys that have the target as a prefix, one group each, until limit or the
		// first key without it; on a block change midPoint becomes -1 so the bottom increment
		// gives 0.
		while (wordFrequency < limit) {
			if (midPoint >= indexSize) {
				blockIdx++;
				if (!loadBlock(blockIdx))
					return wordFrequency;
				midPoint = -1;
			} else {
				if (compareKey(target, blockData,
						recordOffsetIdx[midPoint], recordLengthsIdx[midPoint],
						this.encoding, true) != 0)
					return wordFrequency;

				ResultGroup r = acquireHit();
				r.word = decodeText(blockData, recordOffsetIdx[midPoint],
						recordLengthsIdx[midPoint], encoding);
				switch (MainApp.langTrans) {
				case 1:
					r.word = SimplifiedConverter.convert(r.word, false, false);
					break;
				case 2:
					if (encoding != 3)
						r.word = TraditionalConverter.convert(r.word, false, false);
					break;
				case 4:
					r.word = SimplifiedConverter.convert(r.word, false, true);
					break;
				case 5:
					if (encoding != 3)
						r.word = TraditionalConverter.convert(r.word, false, true);
					break;
				default:
					break;
				}
				r.stripKeys = stripKeys;
				r.dictIndex = dictIndex;
				r.addRange(recordOffset[midPoint], recordLength[midPoint],
						start, -1);
				r.variant = variant;
				binarySearchAdd(word, search_results, r);
				start++;
				wordFrequency++;
			}
			midPoint++;
		}
		return wordFrequency;
	}

	private boolean findEntryEncoded(String word, LongRange result,
			boolean approx) {
		// BIG5 dictionaries look up the traditional form.
		if (encoding == 3) {
			word = TraditionalConverter.convert(word, false, true);
		}
		byte[] target = encodeText(word, encoding, true);
		if (target == null) {
			// Illegal characters
			return false;
		}
		int blockIdx = indexOfKey(word, target);
		if (blockIdx < 0)
			return false;

		if (!loadBlock(blockIdx)) {
			return false;
		}

		// Among up to 10 neighbours the finder prefers a key equal byte for byte, since compareKey
		// also accepts case and punctuation variants.
		int maxDistance = 10;
		int low = 0;
		int high = indexSize - 1;
		// Binary search by compareKey within the block.
		while (low <= high) {

			int midPoint = (low + high) / 2;
			int a = compareKey(target, blockData,
					recordOffsetIdx[midPoint], recordLengthsIdx[midPoint],
					encoding, false);

			if (a < 0) {
				high = midPoint - 1;
			} else if (a > 0) {
				low = midPoint + 1;
			} else {
				// With approx, keys from midPoint itself down to 9 back are checked for a
				// byte-exact match, and if none is found the same is done forward; when the search
				// lands on "Apple" for target "apple", this moves to a neighbouring "apple".
				// Without approx a is still 0 here, so the binary-search hit is used.
				if (approx) {
					for (int i = 0; i < maxDistance && midPoint - i > 0; i++) {
						a = compareRaw(target, blockData,
								recordOffsetIdx[midPoint - i],
								recordLengthsIdx[midPoint - i]);
						if (a == 0) {
							midPoint -= i;
							break;
						}
					}
				}

				if (a != 0) {
					for (int i = 0; i < maxDistance
							&& midPoint + i <= indexSize - 1; i++) {
						if (compareRaw(target, blockData,
								recordOffsetIdx[midPoint + i],
								recordLengthsIdx[midPoint + i]) == 0) {
							midPoint += i;
							break;
						}
					}
				}

				// The block's last key has length 0, so the next block is loaded to measure it,
				// which leaves that next block parsed.
				result.offset = recordOffset[midPoint];
				result.length = recordLength[midPoint];

				// The last record of a block ends at the next block
				if (result.length == 0 && midPoint == indexSize - 1
						&& loadBlock(blockIdx + 1) && indexSize > 0)
					result.length = recordOffset[0] - result.offset;
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks for an entry with the collator.
	 * 
	 * @param word
	 *            to be searched
	 * @param addressLength
	 *            receives the record offset and length
	 * @param approx
	 *            whether approximate match is enabled
	 * @return whether an entry was found
	 */
	private boolean findEntryCollated(String word,
			LongRange addressLength, boolean approx) {
		// Same steps as findEntryEncoded with the collator in place of compareKey; the neighbour
		// scans compare with the collator too, starting at midPoint itself.
		if (word == null)
			return false;
		if (encoding == 3) {
			word = TraditionalConverter.convert(word, false, true);
		}
		int blockIdx = indexOfKey(word, null);

		if (blockIdx < 0) {
			return false;
		}

		if (!loadBlock(blockIdx)) {
			return false;
		}

		int maxDistance = 10;

		int low = 0;
		int high = indexSize - 1;
		while (low <= high) {
			int midPoint = (low + high) / 2;
			String entry = decodeText(blockData,
					recordOffsetIdx[midPoint], recordLengthsIdx[midPoint], encoding);
			int a = collator.compare(word, entry);

			if (a < 0) {
				high = midPoint - 1;
			} else if (a > 0) {
				low = midPoint + 1;
			} else {
				if (approx) {
					for (int i = 0; i < maxDistance && midPoint - i > 0; i++) {
						entry = decodeText(blockData,
								recordOffsetIdx[midPoint - i], recordLengthsIdx[midPoint - i],
								encoding);
						a = collator.compare(word, entry);
						if (a == 0) {
							midPoint -= i;
							break;
						}
					}
				}

				if (a != 0) {
					for (int i = 0; i < maxDistance
							&& midPoint + i <= indexSize - 1; i++) {
						entry = decodeText(blockData,
								recordOffsetIdx[midPoint + i],
								recordLengthsIdx[midPoint + i], encoding);
						if (collator.compare(word, entry) == 0) {
							midPoint += i;
							break;
						}
					}
				}

				addressLength.offset = recordOffset[midPoint];
				addressLength.length = recordLength[midPoint];
				// The last record of a block ends at the next block
				if (addressLength.length == 0 && midPoint == indexSize - 1
						&& loadBlock(blockIdx + 1) && indexSize > 0)
					addressLength.length = recordOffset[0] - addressLength.offset;
				return true;
			}
		}

		return false;
	}

	public long countEntries(long block) {
		// Loads the block and returns its parsed key count, or 0 when it cannot be loaded.
		return loadBlock(block) ? indexSize : 0;
	}

	/**
	 * @return the baseUrl
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * @return the basePath
	 */
	public String getBasePath() {
		return basePath;
	}

	/**
	 * @return the dictIndex
	 */
	public int getDictIndex() {
		return dictIndex;
	}

	public int indexOfUtf16(byte ar[], int start, int end, byte subar[]) {
		// An end of 0 or less means the loaded record block's length. Steps two bytes from start,
		// which must sit on a unit boundary, and unlike the byte versions stops before maxEnd.
		int maxEnd = end <= 0 ? decompressedLength - subar.length : end
				- subar.length;
		int subar_size = subar.length;
		for (int i = start; i < maxEnd; i = i + 2) {
			if (ar[i] == subar[0] && ar[i + 1] == subar[1]) {
				boolean match = true;
				for (int j = 2; j < subar_size - 1; j = j + 2) {
					if (ar[i + j] != subar[j] || ar[i + j + 1] != subar[j + 1]) {
						match = false;
						break;
					}
				}
				if (match)
					return i;
			}
		}

		return -1;
	}

	public int indexOfUtf16Ci(byte ar[], int start, int end, byte subar[]) {
		int maxEnd = end <= 0 ? decompressedLength - subar.length : end
				- subar.length;
		int subar_size = subar.length;
		// Folds ASCII capitals only in units whose high byte is 0; subar must be lowercase.
		for (int i = start; i < maxEnd; i = i + 2) {
			int matchval = ar[i];
			byte val = ar[i + 1];
			if (val == 0 && (matchval >= 'A' && matchval <= 'Z')) {
				matchval = matchval + 'a' - 'A';
				matchval = (byte) matchval;
			}

			if (matchval == subar[0] && val == subar[1]) {
				boolean match = true;
				for (int j = 2; j < subar_size - 1; j = j + 2) {
					matchval = ar[i + j];
					val = ar[i + j + 1];
					if (val == 0 && (matchval >= 'A' && matchval <= 'Z')) {
						matchval = matchval + 'a' - 'A';
						matchval = (byte) matchval;
					}
					if (matchval != subar[j] || val != subar[j + 1]) {
						match = false;
						break;
					}
				}
				if (match)
					return i;
			}
		}

		return -1;
	}

	/**
	 * Number of keys in a key block
	 */
	public long getBlockKeyCount(int block) {
		// Returns 0 for block numbers past the table; a negative number throws.
		if (block < keyBlockInfo.length)
			return keyBlockInfo[block].keyCount;
		else
			return 0;
	}

	// Loads a record block into decompressedCache, without seeking when it
	// follows the previous one
	public byte[] readEntryData(long gindex) {

		// Three cases: the requested block is already cached; it is the next block and the reader
		// has not moved, so it is read without seeking; or it is read by seeking. The cursor and
		// reader position are recorded on success and cleared on failure.
		boolean success = true;
		byte[] result;
		if (gindex == recordCursor) {
			result = decompressedCache;
		} else {
			long filepos = -2;

			try {
				filepos = reader.position();
			} catch (IOException e) {
			}

			boolean sequential;
			if (gindex - recordCursor == 1 && filepos == recordCursorPos)
				sequential = readBlockBytes(gindex) != null;
			else
				sequential = false;

			if (!sequential) {
				if (readRecordBlock(gindex) == null)
					success = false;
			}

			if (!success) {
				recordCursor = -1;
				recordCursorPos = -1;
				result = null;
			} else {
				try {
					recordCursorPos = reader.position();
				} catch (IOException e) {
					recordCursorPos = -1;
				}
				recordCursor = gindex;
				result = decompressedCache;
			}
		}
		return result;
	}

	public int indexOfHighBit(byte[] ar, int start, int end, byte[] subar) {
		int maxEnd = end <= 0 ? decompressedLength - subar.length : end
				- subar.length;
		int subar_size = subar.length;
		// highCount counts consecutive bytes with the high bit set. A subar starting with such a
		// byte matches only where the count is odd, so in the run B0 A1 B2 A3 only offsets 0 and 2
		// are tried.
		int highCount = 0;

		for (int i = start; i <= maxEnd; i++) {
			if (ar[i] < 0)
				highCount++;
			else
				highCount = 0;

			// A double-byte character may only match at its first byte
			if (ar[i] == subar[0] && (subar[0] >= 0 || highCount % 2 != 0)) {
				boolean match = true;
				for (int j = 1; j < subar_size; j++) {
					if (ar[i + j] != subar[j]) {
						match = false;
						break;
					}
				}
				if (match)
					return i;
			}
		}

		return -1;
	}

	public void closeReader() {
		// Releases the reader only once open() has succeeded.
		if (loaded)
			reader.release();
	}

	public int indexOfHighBitCi(byte[] ar, int start, int end, byte[] subar) {
		int maxEnd = end <= 0 ? decompressedLength - subar.length : end
				- subar.length;

		int subar_size = subar.length;

		// Same scan as indexOfHighBit, but the candidate first byte is folded only when the
		// high-bit run before it has even length, so an ASCII-range byte right after a lead byte
		// is left alone; bytes after the first are folded regardless.
		int highCount = 0;
		for (int i = start; i <= maxEnd; i++) {
			int matchval = ar[i];

			if (highCount % 2 == 0 && (matchval >= 'A' && matchval <= 'Z')) {
				matchval = matchval + 'a' - 'A';
				matchval = (byte) matchval;
			}
			if (matchval < 0)
				highCount++;
			else
				highCount = 0;

			if (matchval == subar[0] && (subar[0] >= 0 || highCount % 2 != 0)) {
				boolean match = true;
				for (int j = 1; j < subar_size; j++) {
					matchval = ar[i + j];
					if (matchval >= 'A' && matchval <= 'Z') {
						matchval = matchval + 'a' - 'A';
						matchval = (byte) matchval;
					}
					if (matchval != subar[j]) {
						match = false;
						break;
					}
				}
				if (match)
					return i;
			}
		}

		return -1;
	}

	/**
	 * Forgets the key block used by getKeyByOffset()
	 */
	public void resetCursor() {
		// -100 makes the next getKeyByOffset guess its block afresh.
		currentBlock = -100;
		blockRecordBase = 0;
	}

	/**
	 * @return the number of record blocks
	 */
	public long getRecordBlockCount() {
		return recordBlockCount;
	}

	/**
	 * @return the number of key blocks
	 */
	public long getBlockCount() {
		return blockCount;
	}

	/**
	 * @return the number of keys
	 */
	public long getKeyCount() {
		// 0 while no dictionary is loaded.
		return loaded ? keyCount : 0;
	}

	/**
	 * @return the encoding
	 */
	public int getEncoding() {
		return encoding;
	}

}
