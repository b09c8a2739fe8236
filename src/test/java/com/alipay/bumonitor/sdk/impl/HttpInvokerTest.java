package com.alipay.bumonitor.sdk.impl;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Test;

public class HttpInvokerTest {

    @Test
    public void anUploadRetriedAfterADroppedConnectionSendsTheWholeFile() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // the first upload is read and its connection dropped without an answer; the next is
        // answered with the count of the file's bytes it holds
        server.createContext("/upload", ex -> {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = ex.getRequestBody()) {
                for (int c; (c = in.read()) >= 0;) {
                    bos.write(c);
                }
            }
            if (calls.incrementAndGet() == 1) {
                throw new IOException("dropped");
            }
            byte[] b = String.valueOf(bos.toString("ISO-8859-1").replaceAll("[^#]", "").length()).getBytes();
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        server.start();
        try {
            byte[] file = new byte[5000];
            java.util.Arrays.fill(file, (byte) '#');
            CloseableHttpResponse resp = HttpInvoker.fileUploadPost("http://127.0.0.1:" + server.getAddress().getPort()
                    + "/upload", null, "file", "f.bin", new ByteArrayInputStream(file), null, 3000, 3000, "UTF-8");
            assertEquals("2 5000", calls.get() + " " + EntityUtils.toString(resp.getEntity()));
        } finally {
            server.stop(0);
        }
    }
}
