package com.example.xf.flag.bean;

/**
 * UserBaseInfo
 */
public class UserBaseInfo {

    /**
     * 用户的基本信息
     * 比如: 账户信息  会员信息
     */
    private UserAccount userAccount; // 用户账号信息
    /**
     * No accessors or constructor; both fields can only be set by reflection.
     */
    private boolean isVIP; // 是否为会员
}
