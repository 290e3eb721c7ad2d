/*
 * Holds a picture-upload enable flag as a String, reachable both as a public field and through its
 * accessors.
 */
package com.renrovio.utility.config;

/**
 * 图片上传配置信息
 */
public class UpLoadPicConfig
{
    public String getUploadpicenable() {
        return uploadpicenable;
    }

    public void setUploadpicenable(String uploadpicenable) {
        this.uploadpicenable = uploadpicenable;
    }

    public String uploadpicenable;

}
