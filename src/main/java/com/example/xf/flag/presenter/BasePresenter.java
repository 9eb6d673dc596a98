package com.example.xf.flag.presenter;

/**
 * Lifecycle hooks shared by the presenter interfaces: resume and teardown.
 */
public interface BasePresenter {
    void onResume();

    void onDestory();
}
