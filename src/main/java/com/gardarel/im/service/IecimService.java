/*
 * Keeps the IM link alive and copies the server's contact data into the local database. onCreate
 * builds a Handler, registers it with the IecimManager instance and starts a heartbeat that
 * reposts itself every 30 seconds on that same Handler; each start command triggers synData.
 * Friend sync takes two steps: a group-list reply sends one paged friend-list request per group.
 * Friend-list replies then collect into groupList and friendList until completeFlag equals the
 * number of groups, and both lists are saved at that point. The Handler also records heartbeat
 * replies, stores clusters, applies friend-apply results and deletes local data for clusters the
 * user has left or that were dismissed.
 */
package com.gardarel.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.gardarel.im.app.App;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendInvoteVo;
import com.gardarel.im.model.FriendsGroupVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DateUtil;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.IConstant;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.gardarel.im.util.UdpClientSocket;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IecimService extends Service {

    /**
     * 自定义Handler对象
     */
    private Handler mHandler;
    /**
     * Set in initHandler, so the heartbeat and the sync methods depend on onCreate having run; it
     * both sends requests and delivers replies to mHandler.
     */
    private Iecim mIecIm;
    /**
     * 分页大小
     */
    private int pageSize = 30;
    /**
     * 分组完成数
     */
    private int completeFlag = 0;
    /**
     * Replaced by each group-list reply and cleared by getFriGroupList; its size is the count
     * completeFlag must reach before anything is saved.
     */
    private List<FriendsGroupVo> groupList = new ArrayList<FriendsGroupVo>();
    /**
     * Collects friend pages from every group of one sync and is cleared only in getFriGroupList.
     */
    private List<FriendsVo> friendList = new ArrayList<FriendsVo>();

    /**
     * The binder hands back this instance, so bound clients can call startHeart, stopHeart or
     * synData directly.
     */
    private IBinder binder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class MyBinder extends Binder {
        public IecimService getService() {
            return IecimService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initHandler();
        startHeart();
    }

    /**
     * 初始化Handler
     */
    private void initHandler() {
        mHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Any exception inside one case is printed and the message still ends with false,
                // so one bad reply does not stop later ones.
                try {
                    ReceiveData data = null;
                    Bundle bundle = msg.getData();
                    if (ObjectUtil.isNotEmpty(bundle)) {
                        // The reply arrives as a Serializable ReceiveData under "receiveData",
                        // while msg.what carries the command that picks the case.
                        data = (ReceiveData) bundle.getSerializable("receiveData");
                    }
                    String result = data.getData();
                    switch (msg.what) {
                        case IecimAckCmd.CMD_DIRECTORY_ACK:
                            // Only a heartbeat reply with ret 0 records its arrival time and
                            // resets the failure counter on UdpClientSocket.
                            if (ObjectUtil.isNotEmpty(data) && data.getRet() == 0) {
                                UdpClientSocket.lastRevHeartTime = System.currentTimeMillis();
                                LogUtils.i(IecimService.class, "接收服务心跳响应---" + DateUtil.TimeStamp2Date(UdpClientSocket.lastRevHeartTime));
                                UdpClientSocket.heartFailureCount = 0;
                            }
                            break;
                        case IecimAckCmd.CMD_FRIENDLIST_BY_GROUPID_ACK:// 获取好友列表
                            if (ObjectUtil.isNotEmpty(result)) {
                                String friList = JsonTools.getString(result, "friend_info", "");
                                List<FriendsVo> list = JsonTools.getListObject(friList, FriendsVo.class);
                                if (ObjectUtil.isNotEmpty(list)) {
                                    friendList.addAll(list);
                                }
                                // The reply echoes groupId, the total sum and the current page
                                // under "pageSize". Example: sum 65 with page size 30 gives 3
                                // pages; replies for pages 1 and 2 request the next page, and page
                                // 3 marks the group complete and sets its count to 65.
                                int groupId = JsonTools.getInt(result, "groupId", -1);
                                int sum = JsonTools.getInt(result, "sum", -1);
                                int page = JsonTools.getInt(result, "pageSize", 1);
                                int pageCount = getPageCount(sum);
                                int userId = App.getLoginUser().getUserId();
                                if (page < pageCount) {
                                    page += 1;
                                    getFriendList(groupId, userId, pageSize, page);
                                } else {
                                    completeFlag += 1;
                                    setGroupCount(groupId, sum);
                                }
                                LogUtils.i(IecimService.class, "已获取分组数：" + completeFlag + ",分组总数" + groupList.size()
                                        + " 分组id:" + groupId);
                                // Groups and friends are saved only once every group has reached
                                // its last page; until then, replies just add to the lists.
                                if (completeFlag == groupList.size()) {
                                    DbIMUtils.saveFriGroup(groupList);
                                    DbIMUtils.saveOrUpdateAll(friendList);
                                    LogUtils.i(IecimService.class, "本次用户数据同步成功，同步时间" + DateUtil.TimeStamp2Date(new Date().getTime()));
                                }
                            }
                            break;
                        case IecimAckCmd.CMD_GROUPINFO_GET_ACK: // 获取好友分组列表
                            if (ObjectUtil.isNotEmpty(result)) {
                                // The list is replaced by the parsed groups after
                                // ChatMsgUtil.addDefaultGroup, and each group in the result gets a
                                // first-page request, so the completion target counts every entry
                                // here.
                                groupList = null;
                                String cusList = JsonTools.getString(result, "group_info", "");
                                groupList = JsonTools.getListObject(cusList,
                                        FriendsGroupVo.class);
                                groupList = ChatMsgUtil.addDefaultGroup(groupList);
                                int size = groupList.size();
                                int userId = App.getLoginUser().getUserId();
                                for (int i = 0; i < size; i++) {
                                    int groupId = groupList.get(i).getGroup_id();
                                    getFriendList(groupId, userId, pageSize, 1);
                                }
                            }
                            break;
                        case IecimAckCmd.CMD_GET_CLUSTER_LIST_ACK:
                            if (ObjectUtil.isNotEmpty(result)) {
                                String cusList = JsonTools.getString(result, "cluster_info", "");
                                List<ClusterVo> list = JsonTools.getListObject(cusList, ClusterVo.class);
                                if (ObjectUtil.isNotEmpty(list)) {
                                    // Stored clusters are left untouched when the reply's list is
                                    // empty.
                                    DbIMUtils.saveCluster(list);
                                }
                            }
                            break;
                        /********************* 同步好友申请 *************************/
                        case IecimAckCmd.CMD_USERAUTH_IND_ACK:
                            if (ObjectUtil.isNotEmpty(result)) {
                                FriendInvoteVo friendInvoteVo = JsonTools.getObject(result, FriendInvoteVo.class);
                                if (ObjectUtil.isNotEmpty(friendInvoteVo)) {
                                    // When the sender is not the logged-in user, to_id is
                                    // overwritten with from_id, so for an application from someone
                                    // else to_id names that sender; the record is then stamped
                                    // with the local receive time.
                                    Integer formId = friendInvoteVo.getFrom_id();
                                    if (ObjectUtil.isNotEmpty(formId)
                                            && App.getLoginUser().getUserId() != formId.intValue()) {
                                        friendInvoteVo.setTo_id(formId);
                                    }
                                    friendInvoteVo.setCreateDate(System.currentTimeMillis());
                                    DbIMUtils.saveOrUpdate(friendInvoteVo);
                                    // 如果是同意好友申请，建立好友关系
                                    if (friendInvoteVo.getAction() == 1) {
                                        FriendsVo friendsVo = new FriendsVo();
                                        friendsVo.setFriendId(friendInvoteVo.getTo_id());
                                        friendsVo.setGroupId(0);
                                        friendsVo.setNickName(friendInvoteVo.getNickname());
                                        friendsVo.setHeadUrl(friendInvoteVo.getHeadUrl());
                                        DbIMUtils.saveOrUpdate(friendsVo);
                                        ChatMsgUtil.setBlackFlase(friendInvoteVo.getTo_id());
                                    }
                                }
                            }
                            break;

                        /********************* 同步踢出或加入群 ********************/
                        case IecimAckCmd.CMD_SET_CMEMBERS_ACK:
                            if (ObjectUtil.isNotEmpty(result)) {
                                try {
                                    int action = new JSONObject(result).getInt("action");
                                    // A join creates the cluster record and shows a toast only
                                    // when the cluster is not yet stored, so a repeated join
                                    // message is silent.
                                    if (action == 0) {// 加入群
                                        int fimaryId = new JSONObject(result).getInt("cluster_id");
                                        ClusterVo clusterVo = DbIMUtils.findById(ClusterVo.class, fimaryId);
                                        if (!ObjectUtil.isNotEmpty(clusterVo)) {
                                            String clustername = new JSONObject(result).getString("clustername");
                                            clusterVo = new ClusterVo();
                                            clusterVo.setClusterID(fimaryId);
                                            clusterVo.setClusterName(clustername);
                                            DbIMUtils.saveOrUpdate(clusterVo);

                                            Tools.openToastLong(getApplicationContext(), "您被加入\"" + clustername + "\"群");
                                        }
                                    } else if (action == 1) {// 被移除或退出 群
                                        int fimaryId = new JSONObject(result).getInt("cluster_id");
                                        LogUtils.s("被移除, 或退出群 ----fimaryId------------->" + fimaryId);
                                        // Leaving or removal deletes the cluster, its sessions
                                        // (type "1" whose from_id is the cluster id) and its chat
                                        // history.
                                        DbIMUtils.deleteById(ClusterVo.class, fimaryId);
                                        DbIMUtils.delete(SessionVo.class,
                                                WhereBuilder.b("from_id", "==", fimaryId).and("type", "==", "1"));
                                        DbIMUtils.delete(ChatHistoryVo.class,
                                                WhereBuilder.b("cluster_id", "==", fimaryId));
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            break;
                        /********************* 解散群 ********************/
                        case IecimAckCmd.CMD_CDISMISS_REQ:
                            if (ObjectUtil.isNotEmpty(result)) {

                                try {
                                    // The toast reads the stored name before the deletions, so it
                                    // appears only while the cluster is still stored with a name;
                                    // the same three deletions as leaving follow.
                                    JSONObject object = new JSONObject(result);
                                    int fimaryId = object.getInt("cluster_id");
                                    ClusterVo clusterVo = DbIMUtils.findById(ClusterVo.class, fimaryId);
                                    if (ObjectUtil.isNotEmpty(clusterVo)) {
                                        String clustername = clusterVo.getClusterName();
                                        if (ObjectUtil.isNotEmpty(clustername)) {
                                            Tools.openToastLong(getApplicationContext(),
                                                    "\"" + clustername + "\"被解散了");
                                        }
                                    }
                                    LogUtils.s("解散群通知 ----fimaryId------------->" + fimaryId);
                                    DbIMUtils.deleteById(ClusterVo.class, fimaryId);
                                    DbIMUtils.delete(SessionVo.class,
                                            WhereBuilder.b("from_id", "==", fimaryId).and("type", "==", "1"));
                                    DbIMUtils.delete(ChatHistoryVo.class,
                                            WhereBuilder.b("cluster_id", "==", fimaryId));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false lets the Handler's own handleMessage run after this callback.
                return false;
            }
        });
        mIecIm = IecimManager.getInstance();
        // The service class is the key this handler is registered under; onDestroy unregisters
        // with the same key.
        mIecIm.registerHandler(mHandler, IecimService.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command triggers a full resync of groups, friends and clusters.
        synData();
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    /**
     * 每30秒发送一次心跳
     */
    Runnable heartRunable = new Runnable() {
        @Override
        public void run() {
            // A heartbeat is sent only with a logged-in user and an open socket, and the send time
            // is recorded first; the repost below still happens otherwise, so the loop keeps
            // running while logged out.
            if (ObjectUtil.isNotEmpty(App.getLoginUser())) {
                UdpClientSocket udpClientSocket = UdpClientSocket.getInstance();
                if (ObjectUtil.isNotEmpty(udpClientSocket.getSocket())) {
                    UdpClientSocket.lastSendHeartTime = System.currentTimeMillis();
                    mIecIm.sendHeartBeat(App.getLoginUser().getUserId(), IConstant.LOCALHOST, IConstant.LOCALPORT);
                }
            }
            mHandler.postDelayed(this, 30000);
        }
    };

    /**
     * 开始心跳
     */
    public void startHeart() {
        // Removing any pending run first keeps a single heartbeat chain, even if startHeart is
        // called repeatedly.
        mHandler.removeCallbacks(heartRunable);
        mHandler.post(heartRunable);
        LogUtils.i(IecimService.class, "启动心跳线程");
    }

    /**
     * 停止心跳
     */
    public void stopHeart() {
        mHandler.removeCallbacks(heartRunable);
    }

    /**
     * 同步数据
     */
    public void synData() {
        // Does nothing when no user is logged in.
        if (ObjectUtil.isNotEmpty(App.getLoginUser())) {
            getFriGroupList();
            getClusterList();
        }
    }

    /**
     * 获取总页数
     *
     * @param sum 总数
     * @return 总页数
     */
    private int getPageCount(int sum) {
        // Example with page size 30: sum 30 gives 1 page, 31 gives 2, and 0 or the -1 default also
        // gives 1.
        int pageCount = 1;
        if (sum > pageSize) {
            pageCount = sum / pageSize;
            if (sum % pageSize > 0) {
                pageCount += 1;
            }
        }
        return pageCount;
    }

    /**
     * Sets the count on the first group with a matching id; an unknown id changes nothing.
     */
    private void setGroupCount(int groupId, int count) {
        int size = groupList.size();
        for (int i = 0; i < size; i++) {
            FriendsGroupVo vo = groupList.get(i);
            int gId = vo.getGroup_id();
            if (groupId == gId) {
                vo.setCount(count);
                break;
            }
        }
    }

    /**
     * 获得分组列表
     */
    public void getFriGroupList() {
        // The reset must come before the request so that this sync's replies count from zero;
        // starting a sync while another is running drops the earlier partial lists.
        groupList.clear();
        friendList.clear();
        completeFlag = 0;
        if (ObjectUtil.isNotEmpty(App.getLoginUser())) {
            mIecIm.friendsGroupList(App.getLoginUser().getUserId());
        }
    }

    /**
     * 获得群组列表
     */
    public void getClusterList() {
        if (ObjectUtil.isNotEmpty(App.getLoginUser())) {
            mIecIm.groupList(App.getLoginUser().getUserId());
        }
    }

    /**
     * 获取好友列表
     *
     * @param groupId  好友分组Id
     * @param userId   用户Id
     * @param pageNum  每页数据量
     * @param pageSize 页数
     */
    private void getFriendList(int groupId, int userId, int pageNum, int pageSize) {
        // Callers pass the page size third and the page number fourth, and both go to friendList
        // unchanged in that order.
        mIecIm.friendList(groupId, userId, pageNum, pageSize);
    }

    @Override
    public void onDestroy() {
        // 停止本实例的心跳并注销Handler，重启的实例会重新启动和注册
        stopHeart();
        mIecIm.unRegisterHandler(IecimService.class);
        // 应用退出，重启Service
        Intent sevice = new Intent(this, IecimService.class);
        startService(sevice);
        super.onDestroy();
    }
}
