/*
 * Stand-in for the process engine's business context map, which no registry serves.
 */
package com.alipay.fc.process.common.service.facade.model;

import java.util.HashMap;

public class ProcessBasicMap extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
