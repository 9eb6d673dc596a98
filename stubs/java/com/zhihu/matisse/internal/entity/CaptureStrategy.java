/*
 * Stand-in for the Matisse image picker (not the real library): where captured photos would go.
 * Only holds its values; the stand-in does not capture.
 */
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
