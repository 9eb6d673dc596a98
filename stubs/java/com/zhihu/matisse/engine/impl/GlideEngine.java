/*
 * Stand-in for the Matisse image picker (not the real library): the thumbnail loader option.
 * The platform's picker loads its own thumbnails, so this holds nothing.
 */
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}
