/*
 * Login and registration actions with no arguments; the implementation reads the input from its
 * view.
 */
package com.example.xf.flag.presenter;

public interface ILoginOrRegisterPresenter extends BasePresenter{
    void login();

    void register();
}
