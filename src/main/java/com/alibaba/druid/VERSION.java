/*
 * Joins the three version constants into a dotted string, giving 1.1.6 with the current values.
 */
package com.alibaba.druid;

public final class VERSION {
    public final static int MajorVersion  = 1;
    public final static int MinorVersion  = 1;
    public final static int RevisionVersion    = 6;
    public static String getVersionNumber() {
        return MajorVersion + "." + MinorVersion + "." + RevisionVersion;
    }
}
