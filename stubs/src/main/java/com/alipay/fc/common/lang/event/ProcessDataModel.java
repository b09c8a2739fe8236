/*
 * Stand-in for the process engine's ProcessDataModel, which no registry serves: only its PUID,
 * the id of one process instance.
 */
package com.alipay.fc.common.lang.event;

public class ProcessDataModel {

    public static class PUID {
        private String globalUniqueId;

        public String getGlobalUniqueId() {
            return globalUniqueId;
        }

        public void setGlobalUniqueId(String globalUniqueId) {
            this.globalUniqueId = globalUniqueId;
        }
    }
}
