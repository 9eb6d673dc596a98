/*
 * Bmob row for a user account, carrying the account name, the stored password hash and the URL of
 * the account's cloud backup file.
 */
package com.example.xf.flag.bean;

import cn.bmob.v3.BmobObject;

/**
 * UserAccount
 * 用户账号(Bmob的UserAccount表)
 */
public class UserAccount extends BmobObject {

    private String account; // 账户
    private String password; // 密码的MD5
    private String backupFileUrl; // 云备份文件的地址

    public UserAccount() {
    }

    /**
     * MyApplication uses this constructor to restore a login from preferences, so backupFileUrl
     * stays null there.
     */
    public UserAccount(String account, String password) {
        this.account = account;
        this.password = password;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBackupFileUrl() {
        return backupFileUrl;
    }

    public void setBackupFileUrl(String backupFileUrl) {
        this.backupFileUrl = backupFileUrl;
    }
}
