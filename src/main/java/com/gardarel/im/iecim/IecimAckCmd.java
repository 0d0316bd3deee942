/*
 * Holds the numeric command codes that mark messages coming back from the IM server, as public
 * compile-time int constants grouped by banner comments into login, user, friend, coworker group,
 * search and cluster sections. Nothing here holds state; any class can match a received code
 * against these fields. Each field is static final with a constant initializer, so Java inlines
 * its value into the classes that use it, and changing a number means rebuilding those classes
 * too. The codes are plain ints rather than an enum, so an unknown code is just an int that equals
 * none of them.
 */
package com.gardarel.im.iecim;

/**
 * Only static constants are declared, and the class keeps Java's implicit public no-argument
 * constructor, so it can be instantiated although no instance carries state. Some codes sit next
 * to a partner that differs by one, such as CMD_CDISMISS_REQ 0x0915 and CMD_CDISMISS_ACK 0x0916.
 * The two offline notices equal their online forms plus 0x1000: 0x060b + 0x1000 = 0x160B, and
 * 0x0911 + 0x1000 = 0x1911.
 */
public class IecimAckCmd {
    /**
     * 开始接收信令号 ************************
     */
    public static final int CMD_DIRECTORY_ACK = 0x0302;

    /**
     * 登录响应
     */
    public static final int CMD_LOGIN_ACK = 0x0212;

    /**
     * 获取用户信息
     */
    public static final int CMD_USERINFO_GET_ACK = 0x0416;

    /**
     * 修改用户信息
     */
    public static final int CMD_USERINFO_MOD_ACK = 0x0418;

    /**
     * 0x000D is 13 in decimal. The trailing line comment is this field's only description, so
     * Javadoc tools show no text for it, unlike the fields documented in blocks.
     */
    public static final int CMD_OTHER_LOGIN = 0x000D;// 通知异地登录

    /**
     * 在线加好友
     */
    public static final int CMD_ADD_CONTACTS = 0x0511;

    /**
     * 删除好友响应
     */
    public static final int CMD_FRIEND_ADD_ACK = 0x000E;

    /**
     * 通知互发成功
     */
    public static final int CMD_SINGLE_ONLINE_ACK = 0x060b;

    /**
     * 最近联系人响应
     */
    public static final int CMD_GET_RECENTLY_CONTACTS_ACK = 0x0623;

    /**
     * 好友请求验证应答
     */
    public static final int CMD_ADD_FRIENDS_ACK = 0x0608;

    /**
     * 好友列表应答数据
     */
    public static final int CMD_FRIENDLIST_ACK = 0x0602;

    /**
     * 好友分组更新
     */
    public static final int CMD_FRIENDGROUP_MOD_ACK = 0x0606;

    /**
     * 获取好友基本信息响应
     */
    public static final int CMD_GET_FRIEND_BASICINFO_ACK = 0x0613;

    /**
     * 获取好友列表通过组ID
     */
    public static final int CMD_FRIENDLIST_BY_GROUPID_ACK = 0x0616;

    /**
     * 历史消息记录
     */
    public final static int CMD_GET_HIS_MSG_DATA = 0x0610;

    /**
     * 修改好友名称请求
     */
    public static final int CMD_MOD_FCNAME_ACK = 0x0708;

    /**
     * 获取状态响应
     */
    public static final int CMD_STATUS_GET_ACK = 0x0706;

    /**
     * 同事群增减成员
     */
    public static final int CMD_COWORKER_ADD = 0x0515;

    /**
     * 同事群查询
     */
    public static final int CMD_COWORKER_QUERY = 0x0513;

    /**
     * 同事群列表
     */
    public static final int CMD_COWORKER_LIST = 0x0517;

    /**
     * 同事群成员
     */
    public static final int CMD_COWORKER_MEMBER_LSIT = 0x0519;

    /**
     * 用户认证
     */
    public static final int CMD_USERAUTH_ACK = 0x0606;

    /**
     * 用户通知
     */
    public static final int CMD_USERAUTH_IND_ACK = 0x0607;

    /************* * 通用搜索 * ****************/
    /**
     * 通用搜索
     */
    public final static int CMD_XTREAM_SEARCH_ACK = 0x0604;

    /************* * 查询消息记录 * ****************/
    /**
     * 查询消息内容
     */
    public final static int CMD_SEARCH_MSG_ACK = 0x0641;

    /**
     * 用户数据
     */
    public final static int CMD_USERMSG_ACK = 0x0643;

    /************* * 撰述群的群号管理 * ****************/
    /**
     * 群基本信息修改
     */
    public static final int CMD_GROUPINFO_MOD_ACK = 0x0502;

    /**
     * 获取群基本信息
     */
    public static final int CMD_GROUPINFO_GET_ACK = 0x0504;

    /***************************** 聚群服务 *******************************/
    /**
     * 发言者聚群服务上线
     */
    public static final int CMD_CLUSTER_ONLINE_ACK = 0x0911;

    /**
     * 创建聚群成功(返回)
     */
    public static final int CMD_CREATE_CLUSTER_ACK = 0x0902;

    /**
     * 设置聚群成员（新建群）
     */
    public static final int CMD_SET_CMEMBERS_ACK = 0x0903;

    /**
     * 聚群服务申请
     */
    public static final int CMD_CLUSTER_APPLY_ACK = 0x090B;

    /**
     * 修改聚群信息（群建议?）
     */
    public static final int CMD_CLUSTER_MANAGE = 0x0904;

    /**
     * 聚群服务消息
     */
    public static final int CMD_CLUSTERMSG_ACK = 0x0912;

    /**
     * 解散聚群服务
     */
    public static final int CMD_CDISMISS_REQ = 0x0915;

    /**
     * 解散聚群服务
     */
    public static final int CMD_CDISMISS_ACK = 0x0916;

    /**
     * 获取聚群信息（返回）
     */
    public static final int CMD_GET_CINFO_ACK = 0x0908;

    /**
     * 修改聚群名命令
     */
    public static final int CMD_CLUSTER_UPDATE_NAME = 0x0906;

    /**
     * 发送离线消息
     */
    public static final int CMD_OFFLINEMSG_ACK = 0x0704;

    /************************ 获取聚群列表 **********************************/
    public static final int CMD_GET_CLUSTER_LIST_ACK = 0x0944;

    /************************ 获取聚群成员 **********************************/
    public static final int CMD_GET_CLUSTER_MBERS_ACK = 0x0946;

    /************************ 好友离开--客户端可用来作离线通知 **********************************/
    public static final int CMD_SINGLE_OFFLINE_ACK = 0x160B;

    /************************ 聚群离线通知 **********************************/
    public static final int CMD_CLUSTER_OFFILE_ACK = 0x1911;

    /************************ 群备注名更新 **********************************/
    public static final int CMD_CLUSTER_UPDATE_REMARK = 0x0948;

    /************************ 获取我的客服应答 **********************************/
    public static final int CMD_GET_MY_CUS_SERVICE_ACK = 0x0714;

}
