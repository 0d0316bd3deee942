/*
 * Holds the fields of a login result: a result code, the session and user identity, version-update
 * details, the public IP, and an account-change indicator. The class is a Serializable holder with
 * getters and setters and no logic of its own.
 */
package com.gardarel.im.model;

import java.io.Serializable;

public class LoginVo implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * The result code is stored as it arrives; this class does not interpret its values.
     */
    private Integer ret;
    /**
     * session_key and user_id are the same values that IMPro's sendHeartBeatReq takes as
     * arguments.
     */
    private String session_key;
    private Integer user_id;
    /**
     * The version flag, URL and update config are kept as given; nothing here checks whether they
     * agree.
     */
    private Integer version_flag;
    private String version_url;
    private String update_config;

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getVersion_flag() {
        return version_flag;
    }

    public void setVersion_flag(Integer version_flag) {
        this.version_flag = version_flag;
    }

    public String getVersion_url() {
        return version_url;
    }

    public void setVersion_url(String version_url) {
        this.version_url = version_url;
    }

    public Long getPublicip() {
        return publicip;
    }

    public void setPublicip(Long publicip) {
        this.publicip = publicip;
    }

    /**
     * Declared among the accessors; it is a Long, like the IP fields in FriendsStateVo.
     */
    private Long publicip;
    private Integer needChangeAccount;

    public Integer getNeedChangeAccount()
    {
        return needChangeAccount;
    }

    public void setNeedChangeAccount(Integer needChangeAccount)
    {
        this.needChangeAccount = needChangeAccount;
    }

    public Integer getRet()
    {
        return ret;
    }

    public void setRet(Integer ret)
    {
        this.ret = ret;
    }

    public String getSession_key()
    {
        return session_key;
    }

    public void setSession_key(String session_key)
    {
        this.session_key = session_key;
    }

    public String getUpdate_config() {
        return update_config;
    }

    public void setUpdate_config(String update_config) {
        this.update_config = update_config;
    }
}
