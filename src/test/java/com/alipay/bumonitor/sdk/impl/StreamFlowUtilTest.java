package com.alipay.bumonitor.sdk.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class StreamFlowUtilTest {

    /**
     * Takes at most 1000 bytes a call; the first call waits for the latch when one is given.
     */
    private static class SlowChannel implements WritableByteChannel {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final CountDownLatch        writing = new CountDownLatch(1);
        final CountDownLatch        go;

        SlowChannel(CountDownLatch go) {
            this.go = go;
        }

        @Override
        public int write(ByteBuffer src) throws IOException {
            writing.countDown();
            try {
                go.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] b = new byte[Math.min(1000, src.remaining())];
            src.get(b);
            out.write(b, 0, b.length);
            return b.length;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void close() {
        }
    }

    @Test
    public void aFileIsCopiedWholeToAChannelThatTakesLittleAtATime() throws Exception {
        File f = File.createTempFile("flow", ".bin");
        f.deleteOnExit();
        byte[] data = new byte[20000];
        data[19999] = 7;
        Files.write(f.toPath(), data);
        SlowChannel dest = new SlowChannel(new CountDownLatch(0));
        try (FileChannel fc = FileChannel.open(f.toPath(), StandardOpenOption.READ)) {
            StreamFlowUtil.flow(fc, dest);
        }
        assertArrayEquals(data, dest.out.toByteArray());
    }

    @Test
    public void twoStreamsFlowingAtOnceKeepTheirOwnData() throws Exception {
        final CountDownLatch go = new CountDownLatch(1);
        final SlowChannel a = new SlowChannel(go);
        Thread t = new Thread(() -> {
            try {
                StreamFlowUtil.flow(Channels.newChannel(new ByteArrayInputStream("AAAA".getBytes())), a);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        t.start();
        a.writing.await();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        StreamFlowUtil.flow(Channels.newChannel(new ByteArrayInputStream("BBBB".getBytes())), Channels.newChannel(b));
        go.countDown();
        t.join(10000);
        assertEquals("AAAA BBBB", a.out.toString() + " " + b.toString());
    }
}
