/*
 * Common feedback contract: two ways to show a short text message to the user.
 */
package com.example.xf.flag.view;

public interface BaseView {
    void toastMessage(String message);

    void snackMessage(String message);
}
