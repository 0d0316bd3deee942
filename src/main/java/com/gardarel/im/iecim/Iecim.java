package com.gardarel.im.iecim;

import android.os.Handler;

/**
 * Request facade for the IM client. Every request method returns void. In IecimImpl each one
 * encodes its arguments with IMPro and hands the bytes to the shared UdpClientSocket. Any reply
 * reaches the app only through a Handler registered with registerHandler. When the device reports
 * no network, IecimImpl sends nothing, shows a toast and returns, so a caller cannot tell a sent
 * request from a dropped one. init is the only call not gated on the network, and its own note
 * says it must come first. Arguments bind by position, so parameter names may differ in IecimImpl:
 * findFriend's aboutInfo, qqNumber and emailNumber arrive there as username, qqInfo and emailInfo.
 * Id types are not uniform. getUserInfo, addCoworkerGroupReq and getCoworkerGroupMemberReq take
 * long ids while the rest take int. IecimImpl checks no array length or count: getBasicInfoReq and
 * clusterMemberManageReq pass their arrays straight through, and friendsValidation passes
 * friendCount beside phoneArray.
 */
public interface Iecim {

    /**
     * 初始化，必须调用，不然发不出消息
     * @param serverHost
     * @param port
     */
    public void init(String serverHost, int port);

    /**
     * 注册接收消息的handler
     *
     * @param handler
     */
    public void registerHandler(Handler handler, Class<?> aClass);

    /**
     * 取消注册
     * @param aClass
     */
    public void unRegisterHandler(Class<?> aClass);

    /**
     * 用于处理socket接收的数据
     *
     * @param buf
     * @return
     */
    public String revDataAck(byte[] buf);

    /**
     * 发送服务器转发请求
     */
    public void sendServerTransmit(int serveIndex, int cmd);

    /**
     * 登录验证
     *
     * @param username 用户名
     * @param password 密码
     */
    public void login(String username, String password);

    /**
     * 获取用户信息
     *
     * @param userId
     */
    public void getUserInfo(long userId);

    /**
     * 退出登录
     *
     * @param userID
     */
    public void logOut(int userID);

    /**
     * 修改个人签名
     *
     * @param userId
     * @param signature
     */
    public void modSignature(int userId, String signature);

    /**
     * 修改好友备注
     *
     * @param userId
     * @param fid
     * @param fremark
     */
    public void modFriRemark(int userId, int fid, String fremark);

    /**
     * 创建群聊
     *
     * @param groupName 群名称
     * @param groupDesc 群描述
     */
    public void createGroup(String groupName, String groupDesc);

    /**
     * 退出群聊
     *
     * @param userId  用户id
     * @param groupId 群id
     */
    public void exitGroup(int userId, int groupId);

    /**
     * 获取最近聊天好友
     */
    public void recentlyChatList(int userId);

    /**
     * 注销群
     *
     * @param groupId 群id
     */
    public void dissmissGroup(int groupId);

    /**
     * 群聊
     *
     * @param userId       用户id
     * @param groupId      群id
     * @param fromNickname 发言人昵称
     * @param message      消息
     */
    public void sendClusterMsg(int userId, int groupId, String fromNickname, String message);

    /**
     * 获取群聊列表
     */
    public void groupList(int userid);

    /**
     * 好友管理
     *
     * @param userId     用户id
     * @param friendId   好友id
     * @param groupId    群id
     * @param action     动作
     * @param sent_time  消息发送时间
     * @param verify_msg 好友验证消息
     */
    public void friendsManageReq(int userId, int friendId, int groupId, int action, int sent_time, String verify_msg);

    /**
     * 单聊消息
     *
     * @param userId       用户id
     * @param fromNickname 发言人昵称
     * @param fromId       好友id
     * @param toNickname   对方昵称
     * @param msgData      消息数据
     */
    public void sendP2PMsg(int userId, String fromNickname, int fromId, String toNickname, String msgData);

    /**
     * 查找好友
     */
    public void findFriend(int userId, String aboutInfo, String qqNumber,
                           String emailNumber, int startpos, int count, int searchType);

    /**
     * 好友分组添加
     *
     * @param userId
     * @param groupName
     */
    public void friendsGroupAdd(int userId, String groupName);

    /**
     * 移动好友到新分组
     *
     * @param userId
     * @param friendId
     * @param newFgroupId
     */
    public void friendsGroupMove(int userId, int friendId, int newFgroupId);

    /**
     * 好友分组列表
     *
     * @param userId
     */
    public void friendsGroupList(int userId);

    /**
     * 修改个人信息
     *
     * @param userId
     * @param userInfo
     */
    public void modifyUserInfo(int userId, String userInfo);

    /**
     * 获取好友状态
     *
     * @param userId
     * @param fid
     */
    public void getFriendStatus(int userId, int fid);

    /**
     * 发送心跳包
     */
    public void sendHeartBeat(int userId, String localHost, int localPort);

    /**
     * 聊天历史记录
     *
     * @param userId
     * @param id        组ID/好友ID
     * @param msgType   组消息/好友消息 GROUP_MSG FRIEND_MSG
     * @param startIndex 起始Ｉｎｄｅｘ
     * @param msgCount
     */
    public void historyChat(int userId, int id, int msgType, int startIndex, int msgCount);

    /**
     * 群用户列表
     *
     * @param groupid
     */
    public void groupNumberList(int groupid);

    /**
     * 群基本信息
     *
     * @param groupid
     */
    public void groupNumberInfo(int groupid);

    /***
     * 获取全部好友列表
     *
     * @param userId
     */
    public void getAllFriendList(int userId);

    /***
     * 获取好友列表
     *
     * @param groupID
     * @param userId
     * @param pageNum
     * @param pageSize
     */
    public void friendList(int groupID, int userId, int pageNum, int pageSize);

    /**
     * 获取号码本除自己的基本信息
     *
     * @param groupID
     * @param userId
     */
    public void getBasicInfoReq(int groupID, int[] userId);

    /***
     * 成员管理
     *
     * @param groupID
     * @param cmd
     * @param fid
     */
    public void clusterMemberManageReq(int groupID, int cmd, int[] fid);

    /***
     * 打开ＩＭ／查找／删除好友
     *
     * @param userId
     * @param friendId
     * @param action
     * @param groupId
     */
    public void friendsOperateReq(int userId, int friendId, int action, int groupId);

    /**
     * 获取同事好友列表
     *
     * @param userId
     */
    public void getCoworkerListReq(int userId);

    /**
     * 添加同事群
     *
     * @param userId
     * @param groupId
     */
    public void addCoworkerGroupReq(int userId, long groupId);

    /**
     * 查找同事群
     *
     * @param userId
     * @param groupName
     * @param pageSize
     * @param pageNum
     */
    public void queryCoworkerGroupReq(int userId, String groupName, int pageSize, int pageNum);

    /**
     * 验证本地手机号码
     *
     * @param userId
     * @param friendCount
     * @param phoneArray
     */
    public void friendsValidation(int userId, int friendCount, String[] phoneArray);

    /**
     * 获取同事群成员
     *
     * @param userId
     * @param groupId
     * @param pageSize
     * @param pageNum
     */
    public void getCoworkerGroupMemberReq(int userId, long groupId, int pageSize, int pageNum);

    /**
     * 修改群聊群名称、群描述
     *
     * @param userId
     * @param familyId
     * @param familyName
     * @param familyDesc
     */
    public void changeClusterNameReq(int userId, int familyId, String familyName, String familyDesc);

    /**
     * 更新群备注名
     *
     * @param userId
     * @param familyId
     * @param name
     */
    public void updateClusterRemarkReq(int userId, int familyId, String name);

    /**
     * 查询离线信息
     *
     * @param userId
     */
    public void sendOffLineMsgReq(int userId);

    /**
     * 获取我的客服
     *
     * @param userId
     */
    public void getMyCustomerServiceReq(int userId);

    /**
     * 单聊历史消息，好友
     *
     * @param userId
     * @param friendId
     * @param type
     * @param page
     * @param pageNum
     * @param searchName
     */
    public void getChatHistoryReq(int userId, int friendId, int type, int page, int pageNum, String searchName);

    /**
     * 根据用户名精确查找用户
     */
    public void getFriInfoByUserName(String userName);

}
