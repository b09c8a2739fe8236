package com.alipay.bumonitor.sdk.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public class StreamFlowUtil {
    /** 流 传输 */
    public static void flow(ReadableByteChannel src, WritableByteChannel dest) throws IOException {
        if (src instanceof FileChannel) {
            FileChannel fc = (FileChannel) src;
            // This copies from position 0 up to the size read at this moment, whatever the
            // channel's current position is, calling transferTo until every byte is taken.
            long size = fc.size();
            for (long pos = 0; pos < size;) {
                pos += fc.transferTo(pos, size - pos, dest);
            }
        } else {
            // Each call has a 16 KiB direct buffer of its own.
            ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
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
