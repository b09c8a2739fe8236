package com.alipay.bumonitor.sdk.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class StreamFlowUtil {
    /**
     * One 16 KiB direct buffer is allocated once and reused by every call to flow.
     */
    private final static ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);

    /** 流 传输 */
    public static void flow(ReadableByteChannel src, WritableByteChannel dest) throws IOException {
        if (src instanceof FileChannel) {
            FileChannel fc = (FileChannel) src;
            // This copies from position 0 up to the size read at this moment, whatever the
            // channel's current position is.
            fc.transferTo(0, fc.size(), dest);
        } else {
            // start from an empty buffer
            buffer.clear();
            // compact() after each write keeps any unwritten bytes at the front, so a partial
            // write loses no data before the next read.
            while(src.read(buffer) != -1) {
                // prepare the buffer to be drained
                buffer.flip();
                
                // write to the dest channel
                dest.write(buffer);
                
                // If partial transfer, shift remainder down
                // If buffer is empty, same as doing clear()
                buffer.compact();
            }
            // EOF will leave buffer in fill state
            buffer.flip();
            
            // make sure the buffer is fully drained.
            while (buffer.hasRemaining()) {
                // This drains whatever is still in the buffer after EOF.
                dest.write(buffer);
            }
        }
        
    }

}
