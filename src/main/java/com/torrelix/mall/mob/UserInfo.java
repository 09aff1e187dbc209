package com.torrelix.mall.mob;

/**
 * 注册时填写的用户资料
 */
public class UserInfo {
}
