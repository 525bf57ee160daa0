/*
 * Byte-level helpers over okio buffers: a lowercase hex digit table, a prefix matcher that walks
 * an Options trie straight across the buffer's segment ring, and a line reader that drops a CRLF
 * or LF terminator. selectPrefix only reads bytes, while readUtf8Line consumes the line and its
 * terminator.
 */
package app.io;

import java.nio.charset.StandardCharsets;

import okio.Buffer;
import okio.Options;
import okio.Segment;

public abstract class BufferUtils {
    /** Index 0 to 15 maps to the matching lowercase hex digit byte. */
    public static final byte[] HEX_DIGIT_BYTES = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);

    /*
     * Walks the trie of the options across the segments of the buffer. Returns the index of the
     * matched option, the last possible prefix (or -1) when no option matches, or -2 when the
     * buffer ends inside a match and selectTruncated is set.
     */
    public static final int selectPrefix(Buffer buffer, Options options, boolean selectTruncated) {
        Segment head = buffer.head;
        // A buffer with no segments cannot match anything.
        if (head == null) {
            if (selectTruncated) {
                return -2;
            }
            return -1;
        }
        byte[] data = head.data;
        int pos = head.pos;
        int limit = head.limit;
        int[] trie = options.getTrie$okio();
        Segment segment = head;
        // The last option that ended on the path so far; it becomes the result when a later byte
        // fails to match.
        int prefixIndex = -1;
        int triePos = 0;
        navigate:
        while (true) {
            // Each trie node starts with two ints. The first is the scan or select count. The
            // second is the option index that ends at this node, or -1.
            int scanOrSelect = trie[triePos];
            int possiblePrefixIndex = trie[triePos + 1];
            triePos += 2;
            if (possiblePrefixIndex != -1) {
                prefixIndex = possiblePrefixIndex;
            }
            if (segment == null) {
                break;
            }
            int nextPos;
            int nextStep;
            if (scanOrSelect < 0) {
                // scan: a run of bytes that must all match
                int trieLimit = triePos + scanOrSelect * -1;
                // scanOrSelect is the negated run length, so -3 at triePos 10 puts the bytes at
                // 10, 11 and 12, makes trieLimit 13, and the next step sits at 13.
                while (true) {
                    nextPos = pos + 1;
                    // Masking makes the signed byte 0..255, so a byte 0xC3 compares as 195 rather
                    // than -61.
                    int currentByte = data[pos] & 0xff;
                    int nextTriePos = triePos + 1;
                    // A mismatch inside a scan ends the walk with the best prefix seen so far, not
                    // with -1.
                    if (currentByte != trie[triePos]) {
                        return prefixIndex;
                    }
                    boolean scanComplete = nextTriePos == trieLimit;
                    // The last readable byte of this segment was used, so the cursor moves to the
                    // next segment's first readable byte.
                    if (nextPos == limit) {
                        segment = segment.next;
                        nextPos = segment.pos;
                        data = segment.data;
                        limit = segment.limit;
                        // Segments form a ring. Coming back to head means every byte was consumed.
                        if (segment == head) {
                            // The buffer ended partway through a scan, which is reported as
                            // truncated.
                            if (!scanComplete) {
                                break navigate;
                            }
                            // A null segment ends the walk on the next pass, after that node's
                            // prefix index is recorded.
                            segment = null;
                        }
                    }
                    if (scanComplete) {
                        nextStep = trie[nextTriePos];
                        break;
                    }
                    pos = nextPos;
                    triePos = nextTriePos;
                }
            } else {
                // select: pick the branch matching the next byte
                nextPos = pos + 1;
                int currentByte = data[pos] & 0xff;
                // A select node lists scanOrSelect candidate bytes, followed by the same number of
                // next steps.
                int selectLimit = triePos + scanOrSelect;
                while (true) {
                    // No candidate equals the byte, so the walk stops with the best prefix so far.
                    if (triePos == selectLimit) {
                        return prefixIndex;
                    }
                    if (currentByte == trie[triePos]) {
                        // Candidates and steps are parallel runs: with 2 candidates at 20 and 21,
                        // their steps are at 22 and 23.
                        nextStep = trie[triePos + scanOrSelect];
                        if (nextPos == limit) {
                            segment = segment.next;
                            nextPos = segment.pos;
                            data = segment.data;
                            limit = segment.limit;
                            if (segment == head) {
                                // As in a scan, reaching head means the buffer is used up; the
                                // walk ends after the next node's prefix index is read.
                                segment = null;
                            }
                        }
                        break;
                    }
                    triePos++;
                }
            }
            // A non-negative step is a matched option index. A negative step is the negated trie
            // position of the next node.
            if (nextStep >= 0) {
                return nextStep;
            }
            triePos = -nextStep;
            // data, limit and segment were already advanced if a segment boundary was crossed, so
            // only pos carries over.
            pos = nextPos;
        }
        // Reached only when the bytes ran out, either mid-scan or right after the node that
        // follows the last byte.
        if (selectTruncated) {
            return -2;
        }
        return prefixIndex;
    }

    /**
     * newline is the index of the line terminator. When the byte before it is a carriage return,
     * that byte is left out of the string and both bytes are skipped. When newline is 0, the result
     * is an empty line.
     */
    public static final String readUtf8Line(long newline, Buffer buffer) throws java.io.EOFException {
        // For a buffer "ab\r\ncd" and newline 3, byte 2 is '\r', so "ab" is returned and two bytes
        // are skipped, leaving "cd".
        if (newline > 0) {
            long carriageReturn = newline - 1;
            if (buffer.getByte(carriageReturn) == '\r') {
                String line = buffer.readString(carriageReturn, StandardCharsets.UTF_8);
                buffer.skip(2L);
                return line;
            }
        }
        // With newline 0 this reads an empty string and drops the single terminator byte.
        String line = buffer.readString(newline, StandardCharsets.UTF_8);
        buffer.skip(1L);
        return line;
    }
}
