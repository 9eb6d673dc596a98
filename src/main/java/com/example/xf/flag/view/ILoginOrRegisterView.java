/*
 * Exposes the login and registration form fields as strings and takes back results: a login in
 * progress, success with a UserAccount, or failure, where only registration failure carries a
 * message.
 */
package com.example.xf.flag.view;

import com.example.xf.flag.bean.UserAccount;

public interface ILoginOrRegisterView extends BaseView {
    String getLoginAccount();

    String getLoginPassword();

    String getRegisterAccount();

    String getRegisterPassword();

    String getRegisterRepeatPassword();

    void loginSucceed(UserAccount userAccount);

    void loginFailed();

    void loginIng();

    void registerSucceed(UserAccount userAccount);

    void registerFailed(String errorMessage);
}
