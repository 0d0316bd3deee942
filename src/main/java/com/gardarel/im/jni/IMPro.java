package com.gardarel.im.jni;

import com.gardarel.im.util.LogUtils;

/**
 * Declares the native protocol calls. All of them are instance methods, so callers need an IMPro
 * object, and none can run unless the library below has loaded.
 */
public class IMPro
{

    /**
     * This runs once, when the class is first initialized and before any native method can be
     * called. A load failure is logged and swallowed, so the class still initializes. The failure
     * then shows up later, as an UnsatisfiedLinkError on the first native call.
     */
    static
    {
        // The messages before and after the load show in the log whether loadLibrary returned or
        // threw.
        try
        {
            // The logged file name is only text. The name actually loaded is the one passed to
            // loadLibrary on the next line.
            LogUtils.i(IMPro.class, "系统开始加载improtocol.so文件...");
            // The name is given without prefix or suffix, and the platform maps it. On Android or
            // Linux, "improtocol" is looked up as libimprotocol.so.
            System.loadLibrary("improtocol");
            // This is reached only if loadLibrary returned without throwing.
            LogUtils.i(IMPro.class, "系统加载improtocol.so文件成功");
        }
        catch (UnsatisfiedLinkError e)
        {
            // The same failure goes both to standard error and to the app log, so it is visible
            // even where LogUtils output is filtered.
            System.err.println("WARNING: Could not load library!");
            // The failure is logged at info level, not error level.
            LogUtils.i(IMPro.class, "系统加载improtocol.so文件失败");
        }

        catch (Exception e)
        {
            // This catches runtime exceptions from loadLibrary, such as SecurityException. Errors
            // other than UnsatisfiedLinkError are not caught and still abort class initialization.
            LogUtils.i(IMPro.class, "系统加载improtocol.so文件失败");
        }
    }

    /**
     * 初始化
     *
     * @param dllPath 动态库路径
     * @param path
     */
    public native void init(String dllPath, int path);

    /**
     * 登录消息
     *
     * @param name     用户名
     * @param nickName 昵称
     * @param pwd      密码
     * @param state    登录状态
     */
    public native byte[] loginReq(String name, String nickName, String pwd, int state);

    /**
     * 激活心跳
     */
    public native byte[] sendHeartBeatReq(int user_id, String session_key, int cluster_version);

    /**
     * 退出消息
     *
     * @param user_id 用户id
     */
    public native byte[] logOutReq(int user_id);

    /**
     * 发送私聊消息
     *
     * @param from_id    源用户id
     * @param to_id      目标用户id
     * @param msg_identify 消息唯一标识
     * @param msg_data   消息数据
     */
    public native byte[] sendP2PMsgReq(int from_id, String to_id, int msg_type, String msg_data, String msg_identify);

    /**
     * 消息返回信息
     *
     * @return 消息返回信息
     */
    public native String revDataAck(byte[] data);

    /**
     * 请求最近聊天列表
     */
    public native byte[] recentlyChatListReq(int user_id);

    /**
     * 查询用户信息
     * @param user_id
     */
    public native byte[] getUserInfoReq(long user_id);

    

    /**
     * 请求群分类表
     */
    public native byte[] groupNumberInfoReq(int cluster_version);

    /**
     * 请求群分类列表
     */
    public native byte[] groupNumberListReq(int flag);

    /**
     * 请求群列表
     */
    public native byte[] groupListReq(int intoflag);

    /**
     * 请求创建群
     */
    public native byte[] createGroupReq(String clusterName, String account_desc);

    /**
     * 发送群聊消息
     *
     * @param user_key  源用户id
     * @param group_key 目标组id
     * @param msg_data  消息数据
     */
    public native byte[] sendClusterMsgReq(int user_key, int group_key,String msg_data, String msg_identify);

    /**
     * 发送图片消息（私聊、群聊）
     *
     * @param from_id             源用户id
     * @param to_id               目标用户id
     * @param send_type           发送类型（私聊或群聊）
     * @param file_path           文件路径
     */
    public native byte[] sendP2PImageReq(int from_id, int to_id,int send_type, String file_path);

    /**
     * 发送文件服务器透传信息
     *
     * @param user_id             源用户id
     * @param version             当前版本号
     */
    public native byte[] sendServerTransmitReq(int user_id, int version);

    /**
     * 好友状态信息
     *
     * @param user_id
     * @param friend_id
     */
    public native byte[] getFriendStatusReq(int user_id, int friend_id);

    /**
     * 发送好友相关操作请求（增加，删除，移动好友组，屏蔽，黑名单，故隐，验证）
     *
     * @param user_id
     * @param friend_id
     * @param operateType 操作类型
     * @param interType   操作内部类型
     */
    public native byte[] friendsOperateReq(int user_id, int friend_id,int operateType, int interType);
    /**
     * 信息管理
     */
    public native byte[] friendsManageReq(int user_id, int friend_id,int fromGroupId, int iToGroupId,int iType, String szMemo);
    /**
     * 发送好友查询请求(按帐号查询, 按昵称查询, 按手机号, 不限制)
     *
     * @param user_id
     * @param szNum
     * @param szName
     * @param szPhone
     * @param iType
     * @param iPerPage
     * @param iPageNo
     */
    public native byte[] findFriendReq(int user_id, String szNum,String szName, String szPhone, int iType,
                                       int iPerPage, int iPageNo);

    /**
     * 请求好友列表
     *
     * @param user_id
     * @param iGroupId
     * @param itm_interval_time
     * @param isr_buf
     */
    public native byte[] friendListReq(int user_id, int iGroupId,
                                       int itm_interval_time, int isr_buf);

    /**
     * 请求好友分组
     *
     * @param user_id
     */
    public native byte[] friendsGroupListReq(int user_id);

    /**
     * 添加好友分组
     *
     * @param user_id
     * @param szName
     */
    public native byte[] friendsGroupAddReq(int user_id, String szName);

    /**
     * 移动好友分组
     *
     * @param user_id
     * @param friend_id
     * @param iGroupId
     */
    public native byte[] friendsGroupMoveReq(int user_id, int friend_id,
                                             int iGroupId);

    /**
     * 好友验证
     *
     * @param user_id
     * @param validType
     * @param strData
     */
    public native byte[] friendsValidationReq(int user_id, int validType,
                                              String[] strData);
    /**
     * 查询好友基本信息
     * @param user_id
     * @param strData
     */
    public native byte[] getBasicInfoReq(int user_id, int[] strData);
    /**
     * 请求解散群
     */
    public native byte[] dissmissGroupReq(int group_id);

    /**
     * 请求退出群
     */
    public native byte[] exitGroupReq(int iMyId, int iGroupId);

    /**
     * 请求聊天记录
     * @param fromId  申请的人的ID
     * @param toId    被申请的ID
     * @param msgType
     * @param offLineTime
     * @param number
     * @param szGuid
     */
    public native byte[] getChatHistoryReq(int fromId, int toId, int msgType, int offLineTime, int number, String szGuid);
    
    /**
     * 请求聊天记录
     * @param fromId  申请的人的ID
     * @param toId    被申请的ID
     * @param msgType
     * @param offLineTime
     * @param number
     */
    public native byte[] historyChatReq(int fromId, int toId, int msgType, int offLineTime, int number);

    /**
     * 请求离线消息
     * @param to_id   当前是自己
     */
    public native byte[] sendOffLineMsgReq(int to_id);
    
    /**
     * 修改昵称
     * @param nickName
     */
    public native byte[] modifyUserInfoReq(int isocket,String nickName);
    
    /**
     * 修改好友备注
     * @param iGroupId
     * @param iFriendId
     * @param szMemo
     */
   public native byte[] modFriRemarkReq(int iGroupId,int iFriendId,String szMemo);
      
   
   /**
    * 修改签名
    * @param iSendId
    * @param szSign
    */
   public native byte[] modSignatureReq(int iSendId,String szSign);
   
   /**
    * 获取通过用户名查找好友信息
    * @param szNameId
    */
   public native byte[] getFriInfoByUserNameReq(String szNameId);
   
   /**
    * 获取好友的完整列表
    * @param user_id
    */
   public native byte[] getAllFriendListReq(int user_id);
   
   /**
    * 查询协同工作组
    * @param iSendId 用户id
    * @param szCluName 群名称
    * @param iPerPage 每页条数
    * @param iPageNo 当前页码
    */
   public native byte[] queryCoworkerGroupReq(int iSendId,String szCluName,int iPerPage,int iPageNo); 
   
   /**
    * 查询我订阅的协工群列表
    * @param user_id 用户ID
    */
   public native byte[] getCoworkerListReq(int user_id);
   
   /**
    * 订阅协工群
    * @param user_id
    * @param cluster_id
    */
   public native byte[] addCoworkerGroupReq(int user_id,long cluster_id );
   
   /**
    * 查询协工群成员列表
    * @param user_id 用户ID
    * @param cluster_id 群id
    * @param page 当前页码
    * @param iPerPage 每页条数
    */
   public native byte[] getCoworkerGroupMemberReq(int user_id,long cluster_id ,int page,int iPerPage );
   
   /**
    * 创建二级讨论组群名称
    */
   public native byte[] updateClusterRemarkReq(int user_id,int cluster_id, String szBuf);

   /**
    * 二级群名称管理
    * @param user_id
    * @param cluster_id
    * @param szOldName
    * @param szNewName
    */
   public native byte[] changeClusterNameReq(int user_id,int cluster_id, String szOldName,String szNewName);
   
  /**
   * 二级群成员管理
   * @param user_id
   * @param cluster_id
   * @param szNew
   */
  public native byte[] clusterMemberManageReq(int user_id,int cluster_id, int[] szNew);
  /**
   * 我的客服接口
   * @param iSendId
   */
  public native byte[] getMyCustomerServiceReq(int iSendId);
}
