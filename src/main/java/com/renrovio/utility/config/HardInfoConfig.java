/*
 * Holds two hardware identifier strings, CpuId and Hdid, with plain getters and setters; both
 * start null.
 */
package com.renrovio.utility.config;

public class HardInfoConfig {
    private String CpuId;

    public String getCpuId() {
        return CpuId;
    }

    public void setCpuId(String cpuId) {
        CpuId = cpuId;
    }

    public String getHdid() {
        return Hdid;
    }

    public void setHdid(String hdid) {
        Hdid = hdid;
    }

    private String Hdid;

}
