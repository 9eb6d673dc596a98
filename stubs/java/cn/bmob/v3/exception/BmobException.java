/*
 * Stand-in for the Bmob SDK: a local back end kept in files (not the real SDK).
 * The error every callback of the stand-in reports.
 */
package cn.bmob.v3.exception;

public class BmobException extends Exception {

    public BmobException(String message) {
        super(message);
    }
}
