package com.alipay.bumonitor.sdk.dsg.desens.impl.nlp;

import static org.junit.Assert.assertEquals;

import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.impl.YuQingNerModel;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

import standin.StandInServer;

public class YuQingNerModelTest {

    @Test
    public void predictReturnsTermsWithTheirOffsets() throws Exception {
        // the model's URL names port 8501; stubs/hosts points its host name at this machine
        HttpServer server = StandInServer.start(8501, new File("stubs"));
        try {
            String s = "2020年张三在明月市加入星河科技，发布示例手机";
            StringBuilder got = new StringBuilder();
            for (Term t : new YuQingNerModel().predict(s)) {
                got.append(t).append('@').append(t.offset).append(' ');
                assertEquals(t.word, s.substring(t.offset, t.offset + t.length()));
            }
            assertEquals("2020年/t@0 张三/nr@5 明月市/ns@8 星河科技/ntc@13 ", got.toString());
        } finally {
            server.stop(0);
        }
        // the service does not answer
        assertEquals(Collections.emptyList(), new YuQingNerModel().predict("服务停了"));
    }
}
