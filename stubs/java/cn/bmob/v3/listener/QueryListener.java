/*
 * Stand-in for the Bmob SDK: a local back end kept in files (not the real SDK).
 * Callback of the stand-in, always called on the main thread.
 */
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {

    public abstract void done(T result, BmobException e);
}
