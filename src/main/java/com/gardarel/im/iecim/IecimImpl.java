/*
 * Sends each IM request by asking the protocol object for an encoded byte packet and handing that
 * packet to the shared UDP socket singleton. Received bytes are decoded through the same protocol
 * object. An instance takes the socket and protocol object once, when it is built, so every
 * instance talks through the one UdpClientSocket. Nearly every request method first checks the
 * device network state; with no network it shows a short toast and sends nothing, and the caller
 * gets no error. init hands the server host and port to the protocol object, so it belongs before
 * any send.
 */
package com.gardarel.im.iecim;

import android.os.Handler;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.jni.IMPro;
import com.gardarel.im.util.DateUtil;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.InetAddressUtils;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.NetUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.util.UdpClientSocket;

public class IecimImpl implements Iecim {
    /**
     * Field initializers run in the order written, so this must stay above imPro. If the two were
     * swapped, client would still be null when getPro is called and construction would throw a
     * NullPointerException.
     */
    private UdpClientSocket client = UdpClientSocket.getInstance();

    /**
     * This is the packet encoder and decoder that every request method and revDataAck use.
     */
    private IMPro imPro = client.getPro();

    /**
     * This only forwards host and port. It does no network check and sends no packet.
     */
    public void init(String serverHost, int port) {
        imPro.init(serverHost, port);
    }

    /**
     * The class is the key: unRegisterHandler takes only the class, so removal goes by the same
     * aClass that was given here.
     */
    public void registerHandler(Handler handler, Class<?> aClass) {
        client.registerHandler(handler, aClass);
    }

    public void unRegisterHandler(Class<?> aClass) {
        client.unRegisterHandler(aClass);
    }

    /**
     * Unlike the send methods, decoding runs with no network check. Received bytes are processed
     * even while the device reports no network.
     */
    public String revDataAck(byte[] buf) {
        return imPro.revDataAck(buf);
    }

    /**
     * This is the shape every request here follows: check the network, encode with imPro, then
     * pass the bytes to the socket. The method returns nothing, so any reply must come back
     * through the receive path.
     */
    public void sendServerTransmit(int serveIndex, int cmd) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.sendServerTransmitReq(serveIndex, cmd);
            client.sendData(sendData);
        }
    }

    public void login(String username, String password) {
        if (isConnectedNet()) {
            // The detected local address is written into the shared static IConstant.LOCALHOST
            // before encoding. The login packet then carries the current IP together with the
            // static IConstant.LOCALPORT, and the static keeps that IP for later readers.
            IConstant.LOCALHOST = InetAddressUtils.getLocalIpAddress();
            byte[] sendData = imPro.loginReq(username, password, IConstant.LOCALHOST, IConstant.LOCALPORT);
            client.sendData(sendData);
        }
    }

    public void getUserInfo(long userId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.getUserInfoReq(userId);
            client.sendData(sendData);
        }
    }

    public void logOut(int userID) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.logOutReq(userID);
            client.sendData(sendData);
        }
    }

    public void modSignature(int userId, String signature) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.modSignatureReq(userId, signature);
            client.sendData(sendData);
        }
    }

    /**
     * 修改好友备注
     */
    public void modFriRemark(int userId, int fid, String fremark) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.modFriRemarkReq(userId, fid, fremark);
            client.sendData(sendData);
        }
    }

    /**
     * 创建群
     */
    public void createGroup(String groupName, String groupDesc) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.createGroupReq(groupName, groupDesc);
            client.sendData(sendData);
        }
    }

    /**
     * 退出群聊
     */
    public void exitGroup(int userId, int groupId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.exitGroupReq(userId, groupId);
            client.sendData(sendData);
        }
    }

    /**
     * 最近联系人
     */
    public void recentlyChatList(int userId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.recentlyChatListReq(userId);
            client.sendData(sendData);
        }
    }

    /**
     * 注销群
     */
    public void dissmissGroup(int groupId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.dissmissGroupReq(groupId);
            client.sendData(sendData);
        }
    }

    /**
     * 群发
     */
    public void sendClusterMsg(int userId, int groupId, String fromNickname, String message) {
        if (isConnectedNet()) {
            // One space is appended to both the nickname and the message before encoding, so "hi"
            // goes out as "hi ". Strings are immutable, so only these local copies change and the
            // caller's values stay as they were.
            fromNickname = fromNickname + " ";
            message = message + " ";
            byte[] sendData = imPro.sendClusterMsgReq(userId, groupId, fromNickname, message);
            client.sendData(sendData);
        }
    }

    /**
     * 获取群聊列表
     */
    public void groupList(int userid) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.groupListReq(userid);
            client.sendData(sendData);
        }
    }

    /**
     * 好友单向申请，双向申请，接收申请，拒绝申请，从黑名单列表移除用户，新建分组，加入黑名单，手动切换单向好友到双向好友
     */
    public void friendsManageReq(int userId, int fid, int gid, int action, int time, String str) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.friendsManageReq(userId, fid, gid, action, time, str);
            client.sendData(sendData);
        }
    }

    /**
     * 单聊
     */
    public void sendP2PMsg(int userId, String fromNickname, int fromId, String toNickname, String msgData) {
        if (isConnectedNet()) {
            // This uses the same one-space padding as sendClusterMsg for fromNickname and msgData.
            // toNickname is passed unchanged.
            fromNickname = fromNickname + " ";
            msgData = msgData + " ";
            byte[] sendData = imPro.sendP2PMsgReq(userId, fromNickname, fromId, toNickname, msgData);
            client.sendData(sendData);
        }
    }

    /**
     * 搜索好友
     */
    public void findFriend(int userId, String username, String qqInfo, String emailInfo, int pageIndex, int pageCount, int match) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.findFriendReq(userId, username, qqInfo, emailInfo, pageIndex, pageCount, match);
            client.sendData(sendData);
        }
    }

    /**
     * 好友分组添加
     */
    public void friendsGroupAdd(int userId, String groupName) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.friendsGroupAddReq(userId, groupName);
            client.sendData(sendData);
        }
    }

    /**
     * 移动好友分组
     */
    public void friendsGroupMove(int userId, int friId, int groudId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.friendsGroupMoveReq(userId, friId, groudId);
            client.sendData(sendData);
        }
    }

    /**
     * 好友分组列表
     */
    public void friendsGroupList(int userId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.friendsGroupListReq(userId);
            client.sendData(sendData);
        }
    }

    /**
     * 修改个人信息
     */
    public void modifyUserInfo(int userId, String userInfo) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.modifyUserInfoReq(userId, userInfo);
            client.sendData(sendData);
        }
    }

    /**
     * 获取好友状态
     */
    public void getFriendStatus(int userId, int fid) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.getFriendStatusReq(userId, fid);
            client.sendData(sendData);
        }
    }

    /**
     * 心跳
     */
    public void sendHeartBeat(int userID, String localHost, int localPort) {
        // The heartbeat checks the network here instead of calling isConnectedNet. With no network
        // it is skipped silently, without the toast the other requests show.
        int netstatus = NetUtil.getNetworkState(App.getInstance());
        if (netstatus != 0) {
            // The time is stored on the socket class before the packet is encoded and sent, so it
            // marks when the send was attempted.
            UdpClientSocket.lastSendHeartTime = System.currentTimeMillis();
            // The log formats the same stored millis, so the logged time and the stored time
            // agree.
            LogUtils.i(IecimImpl.class, "发送心跳---" + DateUtil.TimeStamp2Date(UdpClientSocket.lastSendHeartTime));
            // The caller supplies the host and port, unlike login, which reads the address from
            // IConstant.
            byte[] sendData = imPro.sendHeartBeatReq(userID, localHost, localPort);
            client.sendData(sendData);
        }
    }

    /**
     * 获取聊天历史 type： 组消息/好友消息 GROUP_MSG FRIEND_MSG
     */
    public void historyChat(int userId, int id, int msgType, int startIndex, int msgCount) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.historyChatReq(userId, id, msgType, startIndex, msgCount);
            client.sendData(sendData);
        }
    }

    /**
     * 获取群用户列表
     */
    public void groupNumberList(int groupid) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.groupNumberListReq(groupid);
            client.sendData(sendData);
        }
    }

    /**
     * 获取群基本信息
     */
    public void groupNumberInfo(int groupid) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.groupNumberInfoReq(groupid);
            client.sendData(sendData);
        }
    }

    /**
     * 获取全部好友列表
     *
     * @param userId 用户id
     */
    public void getAllFriendList(int userId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.getAllFriendListReq(userId);
            client.sendData(sendData);
        }
    }

    /**
     * 获取好友列表
     */
    public void friendList(int groupID, int userId, int pageNum, int pageSize) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.friendListReq(groupID, userId, pageNum, pageSize);
            client.sendData(sendData);
        }
    }

    /**
     * The userId array goes to the encoder as it is; no null or length check happens here.
     */
    @Override
    public void getBasicInfoReq(int groupID, int[] userId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.getBasicInfoReq(groupID, userId);
            client.sendData(sendData);
        }
    }

    /**
     * The ids array is passed as it is, with no null or length check; the type value is forwarded
     * under the interface's name cmd.
     */
    @Override
    public void clusterMemberManageReq(int groupID, int type, int[] ids) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.clusterMemberManageReq(groupID, type, ids);
            client.sendData(sendData);
        }
    }

    @Override
    public void friendsOperateReq(int userId, int friendId, int action, int groupId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.friendsOperateReq(userId, friendId, action, groupId);
            client.sendData(sendData);
        }
    }

    @Override
    public void getCoworkerListReq(int userId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.getCoworkerListReq(userId);
            client.sendData(sendData);
        }
    }

    /**
     * groupId is a long here and in getCoworkerGroupMemberReq, while the other group ids in this
     * class are int.
     */
    @Override
    public void addCoworkerGroupReq(int userId, long groupId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.addCoworkerGroupReq(userId, groupId);
            client.sendData(sendData);
        }
    }

    @Override
    public void queryCoworkerGroupReq(int userId, String groupName, int pageSize, int pageNum) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.queryCoworkerGroupReq(userId, groupName, pageSize, pageNum);
            client.sendData(sendData);
        }
    }

    /**
     * friendCount is sent next to phoneArray and is not compared with phoneArray.length here.
     */
    @Override
    public void friendsValidation(int userId, int friendCount, String[] phoneArray) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.friendsValidationReq(userId, friendCount, phoneArray);
            client.sendData(sendData);
        }
    }

    @Override
    public void getCoworkerGroupMemberReq(int userId, long groupId, int pageSize, int pageNum) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.getCoworkerGroupMemberReq(userId, groupId, pageSize, pageNum);
            client.sendData(sendData);
        }
    }


    @Override
    public void changeClusterNameReq(int userId, int familyId, String familyName, String familyDesc) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.changeClusterNameReq(userId, familyId, familyName, familyDesc);
            client.sendData(sendData);
        }
    }

    @Override
    public void updateClusterRemarkReq(int userId, int familyId, String name) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.updateClusterRemarkReq(userId, familyId, name);
            client.sendData(sendData);
        }
    }

    @Override
    public void sendOffLineMsgReq(int userId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.sendOffLineMsgReq(userId);
            client.sendData(sendData);
        }
    }

    @Override
    public void getMyCustomerServiceReq(int userId) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.getMyCustomerServiceReq(userId);
            client.sendData(sendData);
        }
    }

    @Override
    public void getChatHistoryReq(int userId, int friendId, int type, int page, int pageNum, String searchName) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.getChatHistoryReq(userId, friendId, type, page, pageNum, searchName);
            client.sendData(sendData);
        }
    }

    @Override
    public void getFriInfoByUserName(String userName) {
        if (isConnectedNet()) {
            byte[] sendData = imPro.getFriInfoByUserNameReq(userName);
            client.sendData(sendData);
        }
    }

    /**
     * 网络是否连上，未连上时提示断网
     */
    private boolean isConnectedNet() {
        // Any network state other than 0 counts as connected, and only 0 triggers the toast. The
        // toast uses the application instance as context, so this works from any request method
        // without an Activity.
        boolean isConnect = true;
        int netstatus = NetUtil.getNetworkState(App.getInstance());
        if (netstatus == 0) {
            isConnect = false;
            Tools.openToastShort(App.getInstance(), R.string.network_discon);
        }
        return isConnect;
    }

}
