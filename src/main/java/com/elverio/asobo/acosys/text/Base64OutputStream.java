package com.elverio.asobo.acosys.text;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>An {@link OutputStream} that base64 encodes or decodes the data written to it.</p>
 *
 */
public class Base64OutputStream extends FilterOutputStream {
    /**
     * Buffers one block at a time: 3 raw bytes when encoding or 4 Base64 characters when decoding.
     */
    private boolean breakLines;
    private byte[] buffer;
    private int bufferPos;
    private boolean encode;
    private int lineLength;
    private byte[] outputBuffer;
    private int options;
    private int blockSize;
    private byte[] alphabet;
    private boolean passThrough;

    /**
     * <p>Constructs a {@link Base64OutputStream} in DECODE or ENCODE mode.</p>
     * <p>
     * Option bits:
     * <pre>
     *   1
     *     Encode the written data (otherwise decode it).
     *   8
     *     Break encoded output into lines.
     * </pre>
     * </p>
     *
     * @param out     the <code>OutputStream</code> to write to
     * @param options bit flags for settings
     */
    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        // Option bit 8 turns on line breaking and bit 1 selects encoding; the same options value
        // is passed on to Base64Blocks.
        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;
        this.blockSize = this.encode ? 3 : 4;
        this.buffer = new byte[this.blockSize];
        this.bufferPos = 0;
        this.lineLength = 0;
        this.passThrough = false;
        // Four bytes hold either one encoded quantum or up to three decoded bytes.
        this.outputBuffer = new byte[4];
        this.options = options;
        this.alphabet = Base64Blocks.getAlphabet(options);
    }

    /**
     * <p>Encodes and writes any data remaining in the buffer to the
     * base output stream.</p>
     *
     * @throws IOException if decoding input is left over or an I/O error occurs
     */
    public void flushBuffer() throws IOException {
        // An encode block that is only partly filled is written out by Base64Blocks.encode using the
        // actual byte count. Leftover characters in decode mode are an error, since a valid input
        // ends on a 4-character boundary.
        if (this.bufferPos > 0) {
            if (this.encode) {
                out.write(Base64Blocks.encode(
                        this.outputBuffer,
                        this.buffer,
                        this.bufferPos,
                        this.options)
                );
                this.bufferPos = 0;
            } else {
                throw new IOException("Base64 input not properly padded.");
            }
        }
    }

    /**
     * <p>Flushes and closes the stream.</p>
     */
    @Override
    public void close() throws IOException {
        // Flushes first, so a decode stream with leftover input throws before the underlying
        // stream is closed.
        flushBuffer();
        super.close();
        // Clears the buffer and stream, so any write after close fails.
        this.buffer = null;
        this.out = null;
    }

    /**
     * <p>Adds one byte to the output stream, synchronously.</p>
     *
     * @param theByte the byte to add to output
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void write(int theByte) throws IOException {
        if (this.passThrough) {
            this.out.write(theByte);
        } else if (this.encode) {
            // encode
            this.buffer[this.bufferPos++] = (byte) theByte;
            // Each full 3-byte block becomes 4 characters.
            if (this.bufferPos >= this.blockSize) {
                this.out.write(Base64Blocks.encode(
                        this.outputBuffer,
                        this.buffer,
                        this.blockSize,
                        this.options)
                );
                this.lineLength += 4;
                // A newline is written after 19 blocks, which is 76 characters per line.
                if (this.breakLines && this.lineLength >= 76) {
                    this.out.write('\n');
                    this.lineLength = 0;
                }
                this.bufferPos = 0;
            }
        } else {
            // -5 marks whitespace, which is skipped; lower values are invalid
            if (this.alphabet[theByte & 0x7f] > -5) {
                // decode
                this.buffer[this.bufferPos++] = (byte) theByte;
                if (this.bufferPos >= this.blockSize) {
                    // Base64Blocks.decode returns the number of bytes it produced, fewer than 3 when
                    // the block contains padding.
                    int len = Base64Blocks.decode(
                            this.buffer,
                            0,
                            this.outputBuffer,
                            0,
                            this.options
                    );
                    this.out.write(this.outputBuffer, 0, len);
                    this.bufferPos = 0;
                }
            } else if (this.alphabet[theByte & 0x7f] != -5) {
                throw new IOException("Invalid character in Base64 data.");
            }
        }
    }

    /**
     * Calls {@link #write(int)} repeatedly until <code>len</code>
     * bytes are written.
     *
     * @param theBytes source byte array
     * @param off      source array offset
     * @param len      source length
     * @throws IOException if an I/O error occurs
     */
    @Override
    public void write(byte[] theBytes, int off, int len) throws IOException {
        if (this.passThrough) {
            this.out.write(theBytes, off, len);
        } else {
            // Each byte goes through write(int) so that buffering, line breaks and validation stay
            // in one place.
            for (int i = 0; i < len; i++) {
                write(theBytes[off + i]);
            }
        }
    }
}
