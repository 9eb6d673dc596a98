/*
 * Declares account lookup and account saving for login and registration.
 */
package com.example.xf.flag.model;

import com.example.xf.flag.bean.UserAccount;

public interface ILoginOrRegisterModel {
    void getUserAccountByAccount(String account);//根据账号获取账户信息

    void saveUserAccount(UserAccount userAccount);//保存用户基本信息
}
