// Stand-in for the platform's sign-in provider (CPVDUserData, another app's content provider, not served):
// getUser returns the platform user a run or test has set with setUser; none means logged out.
package com.xuehai.provider.core.db;

import android.content.Context;

import java.util.List;

/**
 * 平台登录用户。
 */
public class CPVDUserData {

    private static volatile CPVDUserData sUser;

    private String userId;
    private String userName;
    private String sex;
    private int schoolId;
    private String schoolName;
    private String className;
    private String avatar;
    private int environment;
    private String accessToken;
    private List<String> permissionCodes;

    /** 平台当前登录的用户，未登录返回 null */
    public static CPVDUserData getUser(Context context) {
        return sUser;
    }

    /** 设置平台登录的用户（null 表示未登录） */
    public static void setUser(CPVDUserData user) {
        sUser = user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getEnvironment() {
        return environment;
    }

    public void setEnvironment(int environment) {
        this.environment = environment;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public List<String> getPermissionCodes() {
        return permissionCodes;
    }

    public void setPermissionCodes(List<String> permissionCodes) {
        this.permissionCodes = permissionCodes;
    }
}
