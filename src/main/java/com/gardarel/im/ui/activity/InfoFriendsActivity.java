/*
 * Shows the profile of a friend, or of the logged-in user, and lets the user call, text, rename,
 * regroup, message or delete that friend. onCreate first fills the screen from the local database,
 * then asks the server through the Iecim manager for fresh data. Server replies come back as
 * Handler messages carrying a serialized ReceiveData; each reply case updates the UI and writes
 * the database. The fields userInfoVo and friendsVo are shared by onCreate, the handler,
 * showUserInfo and the click listeners, and any of these may replace them. Remark and delete
 * requests go out from dialog listeners, and their results arrive through the matching handler
 * cases.
 */
package com.gardarel.im.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardarel.im.R;
import com.gardarel.im.app.App;
import com.gardarel.im.app.AppManager;
import com.gardarel.im.iecim.Iecim;
import com.gardarel.im.iecim.IecimAckCmd;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.FriendsGroupVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.ReceiveData;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.util.AlertUtils;
import com.gardarel.im.util.ChatMsgUtil;
import com.gardarel.im.util.DbIMUtils;
import com.gardarel.im.util.JsonTools;
import com.gardarel.im.util.LogUtils;
import com.gardarel.im.util.ObjectUtil;
import com.gardarel.im.util.Tools;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 类描述： 好友信息activity
 * 
 */
@ContentView(R.layout.info_friends_layout)
public class InfoFriendsActivity extends BaseActivity {

    // 头像昵称
    @ViewInject(R.id.imgAvatar)
    private ImageView imgAvatar;
    @ViewInject(R.id.txtAvatarName)
    private TextView txtAvatarName;
    @ViewInject(R.id.txtAvatarSex)
    private TextView txtAvatarSex;
    // 通讯
    @ViewInject(R.id.txtFriendsAddress)
    private TextView txtFriendsAddress;
    @ViewInject(R.id.txtFriendsType)
    private TextView txtFriendsType;
    // 手机
    @ViewInject(R.id.txtFriendsMobileNumber)
    private TextView txtFriendsMobileNumber;
    // 备注
    @ViewInject(R.id.txtFriendsRemarkName)
    private TextView txtFriendsRemarkName;
    // 分组
    @ViewInject(R.id.txtFriendsGrouping)
    private TextView txtFriendsGrouping;
    @ViewInject(R.id.relFriendsRemark)
    private RelativeLayout relFriendsRemark;
    @ViewInject(R.id.relFriendsGrouping)
    private RelativeLayout relFriendsGrouping;
    @ViewInject(R.id.relFriendsMobile)
    private RelativeLayout relFriendsMobile;
    // 按钮
    @ViewInject(R.id.imbFriendsPhone)
    private ImageButton imbFriendsPhone;
    @ViewInject(R.id.imbFriendsSms)
    private ImageButton imbFriendsSms;
    @ViewInject(R.id.btnFriendsSendMsg)
    private TextView btnFriendsSendMsg;
    @ViewInject(R.id.btnFriendsDelete)
    private TextView btnFriendsDelete;

    /**
     * Profile on screen. It is set from the local database in onCreate, replaced by the first
     * entry of the server reply, and edited in place by the remark reply. showUserInfo reads this
     * field as well as its parameter.
     */
    private UserInfoVo userInfoVo = null;
    /**
     * Friend relation row. It comes from the intent's "friendsVo" extra and is read without a null
     * check once extras exist. showUserInfo may swap it for the stored row. The group change,
     * blacklist check, chat launch and delete all use it.
     */
    private FriendsVo friendsVo = null;

    /**
     * Assigned in initHandler, so initHandler must run before onCreate sends any request.
     */
    private Iecim mIecIm;
    private int userId;// 用户ID
    /**
     * Keeps the remark that was sent, because the remark reply case puts this text on screen
     * instead of reading it back first.
     */
    private String aliasNameEdit = "";
    /**
     * For example, opening the screen with the login user's own id sets this to 1 before the
     * request is sent.
     */
    private int type = 0;// 查询对方还是自己 0查询对方 1查询自己
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCustomerTitle(true, false, getString(R.string.friend_info_title), null, 0);
        // Creating and registering the handler here, before the request below, means the reply has
        // a receiver and mIecIm is not null.
        initHandler();
        bindEvent();
        Bundle extras = getIntent().getExtras();
        // When there are no extras, userId stays 0, and no local lookup or server request happens.
        if (ObjectUtil.isNotEmpty(extras)) {
            friendsVo = (FriendsVo) extras.getSerializable("friendsVo");
            userId = friendsVo.getFriendId();
            // 在本地找好友
            userInfoVo = DbIMUtils.findById(UserInfoVo.class, userId);
            if (ObjectUtil.isNotEmpty(userInfoVo)) {
                showUserInfo(userInfoVo);
                LogUtils.s("--------->InfoFriendsActivity----->local");
            }

            if (ObjectUtil.isNotEmpty(App.getLoginUser())) {
                // 网络获取好友信息
                if (userId == App.getLoginUser().getUserId()) {
                    type = 1;
                }
                // The id is sent as a one-element array; the reply is handled in the
                // CMD_GET_FRIEND_BASICINFO_ACK case.
                mIecIm.getBasicInfoReq(type, new int[] { userId});
            } else {
                Tools.openToastLong(this, getResources().getString(R.string.user_error));
                return;
            }

        }
        // On the user's own profile, the chat, delete, remark, group and mobile rows are hidden,
        // since they only apply to another person.
        if (App.getLoginUser().getUserId() == userId) {
            btnFriendsSendMsg.setVisibility(View.GONE);
            btnFriendsDelete.setVisibility(View.GONE);
            relFriendsRemark.setVisibility(View.GONE);
            relFriendsGrouping.setVisibility(View.GONE);
            relFriendsMobile.setVisibility(View.GONE);
        }

    }

    private void initHandler() {

        // The Handler is built in onCreate with the current thread's Looper, so the callback runs
        // on the main thread and may touch views directly.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                ReceiveData receiveData = null;
                Bundle dataBundle = msg.getData();
                if (ObjectUtil.isNotEmpty(dataBundle)) {
                    // Every case reads the reply from the "receiveData" entry of the message
                    // bundle; without a bundle, receiveData stays null and each case shows its
                    // failure path or does nothing.
                    receiveData = (ReceiveData) dataBundle.getSerializable("receiveData");
                }

                switch (msg.what) {
                    // 获取好友或自己基本信息返回信息
                case IecimAckCmd.CMD_GET_FRIEND_BASICINFO_ACK:
                    if (ObjectUtil.isNotEmpty(receiveData) && ObjectUtil.isNotEmpty(receiveData.getData())) {
                        String friendInfo = JsonTools.getString(receiveData.getData(), "friendInfo", "");
                        // When the list is empty, userInfoVo keeps the local copy from onCreate,
                        // which is then shown and saved again.
                        List<UserInfoVo> listObject = JsonTools.getListObject(friendInfo, UserInfoVo.class);
                        if (ObjectUtil.isNotEmpty(listObject)) {
                            userInfoVo = listObject.get(0);
                        }
                        if (ObjectUtil.isNotEmpty(userInfoVo)) {
                            showUserInfo(userInfoVo);
                            // Saving the server copy makes it the local result for the next visit.
                            DbIMUtils.saveOrUpdate(userInfoVo);
                        }
                    }
                    break;

                    // 修改备注返回信息
                case IecimAckCmd.CMD_MOD_FCNAME_ACK:
                    if (ObjectUtil.isNotEmpty(receiveData)) {
                        // A ret of 0 means success; any other value shows the server's error text.
                        if (receiveData.getRet() == 0) {
                            Tools.openToastLong(InfoFriendsActivity.this, "修改备注成功!");
                            try {
                                // The new remark goes on screen before the reply is parsed, so a
                                // malformed reply leaves it shown while neither database row is
                                // updated.
                                txtFriendsRemarkName.setText(aliasNameEdit);
                                JSONObject jsonObject = new JSONObject(receiveData.getData());
                                if (ObjectUtil.isNotEmpty(userInfoVo)) {
                                    userInfoVo.setUserId(jsonObject.getInt("fid"));
                                    userInfoVo.setAliasName(jsonObject.getString("commName"));
                                    DbIMUtils.saveOrUpdate(userInfoVo);
                                }
                                
                                // friendsVo is updated even when userInfoVo is null, so the friend
                                // list row keeps the new remark.
                                friendsVo.setFriendId(jsonObject.getInt("fid"));
                                friendsVo.setAliasName(jsonObject.getString("commName"));
                                DbIMUtils.saveOrUpdate(friendsVo);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Tools.openToastLong(InfoFriendsActivity.this, receiveData.getError());
                        }
                    } else {
                        Tools.openToastLong(InfoFriendsActivity.this, "修改备注失败!");
                    }
                    break;
                // 好友操作返回信息
                case IecimAckCmd.CMD_USERAUTH_ACK:
                    // Only action 2 (delete) is handled here; other friend operations with the
                    // same command are ignored.
                    if (ObjectUtil.isNotEmpty(receiveData) && JsonTools.getInt(receiveData.getData(), "action", 0) == 2) {
                        if (receiveData.getRet() == 0) {
                            Tools.openToastLong(InfoFriendsActivity.this, "删除好友成功!");
                            try {
                                JSONObject jsonObject = new JSONObject(receiveData.getData());
                                int fid = jsonObject.getInt("fid");
                                //清除好友关系
                                DbIMUtils.deleteById(FriendsVo.class, fid);
                                DbIMUtils.deleteById(UserInfoVo.class, fid);
//                                清除好友对话表
                                DbIMUtils.delete(SessionVo.class,WhereBuilder.b("from_id", "==", fid).and("type", "==", "0"));
//                                清除好友聊天记录
                                DbIMUtils.delete(ChatHistoryVo.class, WhereBuilder.b("from_id", "==", fid).or("to_id", "==", fid));
                                
                                // The screen closes only after the local cleanup; a JSON error
                                // skips both cleanup and closing.
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            Tools.openToastLong(InfoFriendsActivity.this, "删除好友失败!");
                        }
                    }
                    break;

                default:
                    break;
                }
                // Returning false lets the Handler's own handleMessage run after this callback, as
                // Android defines for Handler.Callback.
                return false;
            }
        });

        mIecIm = IecimManager.getInstance();
        // Registration is keyed by this activity class, together with the handler that receives
        // the replies.
        mIecIm.registerHandler(handler, this.getClass());
    }

    /**
     * 
     * 描述：在界面填入好友信息
     * 
     * @param userInfo
     */
    private void showUserInfo(UserInfoVo userInfo) {
        // Replaces friendsVo, including the one from the intent, with the stored row for this
        // user; when no such row exists the intent's friendsVo stays.
        FriendsVo storedVo = DbIMUtils.findById(FriendsVo.class, userInfoVo.getUserId());
        if (ObjectUtil.isNotEmpty(storedVo)) {
            friendsVo = storedVo;
            // Attaching the group to userInfoVo is what lets the group block at the end show its
            // name, because that block reads it back from the profile.
            FriendsGroupVo friendsGroup = DbIMUtils.findById(FriendsGroupVo.class, friendsVo.getGroupId());
            if (ObjectUtil.isNotEmpty(friendsGroup)) {
                userInfoVo.setFriendsGroup(friendsGroup);
            }
        }

        // The mobile row is hidden only when openMobile equals 0; nothing in this class shows it
        // again.
        if (ObjectUtil.isNotEmpty(userInfoVo.getOpenMobile()) && userInfoVo.getOpenMobile() == 0) {
            relFriendsMobile.setVisibility(View.GONE);
        }

        // 头像
        String headUrl = userInfo.getHeadUrl();
        if (ObjectUtil.isNotEmpty(headUrl)) {
            ImageLoader.getInstance().displayImage(headUrl, imgAvatar);
        }

        // 昵称
        String nickname = userInfo.getNickName();
        if (ObjectUtil.isNotEmpty(nickname)) {
            txtAvatarName.setText(nickname);
        }
        // 性别
        Integer sex = userInfo.getGender();
        // A gender that ObjectUtil treats as empty shows the secrecy text; 0 maps to woman and 1
        // to man, and any other value leaves the previous text.
        if (!ObjectUtil.isNotEmpty(sex)) {
            txtAvatarSex.setText(R.string.sex_secrecy);
        } else if (sex == 0) {
            txtAvatarSex.setText(R.string.sex_woman);
        } else if (sex == 1) {
            txtAvatarSex.setText(R.string.sex_man);
        }
        // 地址
        String address = userInfo.getAddress();
        if (ObjectUtil.isNotEmpty(address)) {
            txtFriendsAddress.setText(address);
        } else {
            txtFriendsAddress.setText("暂无地区");
        }
        // 用户类型
        txtFriendsType.setText(userInfo.getUserTypeDesc());

        // 手机号码
        String mobile = userInfo.getMobile();
        // Empty values for nickname, mobile, remark and group leave the earlier label text
        // unchanged instead of clearing it.
        if (ObjectUtil.isNotEmpty(mobile)) {
            txtFriendsMobileNumber.setText(mobile);
        }
        // 备注
        String aliasName = userInfo.getAliasName();
        if (ObjectUtil.isNotEmpty(aliasName)) {
            txtFriendsRemarkName.setText(aliasName);
        }
        // 分组
        FriendsGroupVo fgv = userInfo.getFriendsGroup();
        if (ObjectUtil.isNotEmpty(fgv)) {
            String groupName = fgv.getGroup_name();
            if (ObjectUtil.isNotEmpty(groupName)) {
                txtFriendsGrouping.setText(groupName);
            }
        }
    }

    @OnClick({ R.id.imbFriendsPhone, R.id.imbFriendsSms, R.id.relFriendsRemark, R.id.relFriendsGrouping, R.id.btnFriendsSendMsg, R.id.btnFriendsDelete })
    public void bindEvent(View v) {
        switch (v.getId()) {
        // 打电话
        case R.id.imbFriendsPhone:
            // The number is read from the label rather than the profile, so it is only available
            // once showUserInfo has filled it.
            String mobileP = txtFriendsMobileNumber.getText().toString();
            if (ObjectUtil.isNotEmpty(mobileP)) {
                // ACTION_DIAL opens the dialer with the number filled in, without placing the
                // call.
                Uri uri = Uri.parse("tel:" + mobileP);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
            } else {
                Tools.openToastShort(InfoFriendsActivity.this, "电话为空！");
            }
            break;
        // 发短信
        case R.id.imbFriendsSms:
            String mobileS = txtFriendsMobileNumber.getText().toString();
            if (ObjectUtil.isNotEmpty(mobileS)) {
                // The smsto URI with ACTION_SENDTO opens a messaging app addressed to the number.
                Uri smsToUri = Uri.parse("smsto:" + mobileS);
                Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
                startActivity(mIntent);
            } else {
                Tools.openToastShort(InfoFriendsActivity.this, "电话为空！");
            }
            break;
        // 修改备注
        case R.id.relFriendsRemark:
            AlertUtils.showDialog(this, "设置备注名称", null, null, true, true);
            AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener() {
                @Override
                public void onPositiveClick(String edit) {
                    // All spaces are removed before checking. For example, " A B " becomes "AB",
                    // which has length 2 and passes; length counts UTF-16 units.
                    aliasNameEdit = edit.replace(" ", "");
                    if (ObjectUtil.isNotEmpty(aliasNameEdit)) {
                        if (aliasNameEdit.length() <= 9) {
                            if (ObjectUtil.isNotEmpty(App.getLoginUser())) {
                                // The reply is handled in the CMD_MOD_FCNAME_ACK case, which shows
                                // aliasNameEdit on success.
                                mIecIm.modFriRemark(App.getLoginUser().getUserId(), userId, aliasNameEdit);
                            } else {
                                Tools.openToastLong(InfoFriendsActivity.this, getResources().getString(R.string.user_error));
                            }
                        } else {
                            Tools.openToastLong(InfoFriendsActivity.this, "备注不能大于9个字符");
                        }
                    } else {
                        Tools.openToastLong(InfoFriendsActivity.this, "请输入备注名称");
                    }
                }
            });
            break;
        // 修改分组
        case R.id.relFriendsGrouping:
            try {
            	if (ObjectUtil.isNotEmpty(friendsVo)) {
            		bundle = new Bundle();
                    bundle.putSerializable("friendsVo",friendsVo);
                    // The result is handled in onActivityResult, which tests for a result code of
                    // 2002.
                    Tools.changeActivityForResult(InfoFriendsActivity.this,MoveToGroupActivity.class,bundle,2002);
				} else {
					Tools.openToastLong(InfoFriendsActivity.this, "修改分组失败!");
				}
			} catch (Exception e) {
				  Tools.openToastLong(InfoFriendsActivity.this, "修改分组失败!");
				  e.printStackTrace();
			}
           
            break;
        // 发消息
        case R.id.btnFriendsSendMsg:
        	//判断好友是否在黑名单中按性执行
        	boolean isBlankList = ChatMsgUtil.isFriInBlackList(friendsVo.getFriendId());
        	if (!isBlankList) {
        		// Closing any open chat screen first means the one started below is the only one.
        		AppManager.getInstance().finishActivity(SingleChatActivity.class);
                Intent in = new Intent(InfoFriendsActivity.this, SingleChatActivity.class);
                Bundle aBundle = new Bundle();
                aBundle.putSerializable("friendsVo", friendsVo);
                in.putExtras(aBundle);
                // The chat screen receives the same "friendsVo" key, holding the possibly reloaded
                // friend row.
                changeActivity(InfoFriendsActivity.this, SingleChatActivity.class, aBundle);
                // This screen closes so that going back from the chat does not return here.
                InfoFriendsActivity.this.finish();
			} else {
				Tools.openToastShort(InfoFriendsActivity.this, R.string.fri_in_blankList);
			}

            break;
        // 删除好友
        case R.id.btnFriendsDelete:
            AlertUtils.showDialog(this, null, "同时会将我从对方的列表中删除，且屏蔽对方的临时会话，不再接收此人的消息。", "删除", false, true);
            AlertUtils.setPositiveListener(new AlertUtils.OnPositiveListener() {
                @Override
                public void onPositiveClick(String edit) {
                    // The friend's current group id is sent with the delete request.
                    int groupId =friendsVo.getGroupId();
                    if (ObjectUtil.isNotEmpty(App.getLoginUser())) {
                        // 2：删除好友
                        mIecIm.friendsOperateReq(App.getLoginUser().getUserId(), userId, 2, groupId);
                    } else {
                        Tools.openToastLong(InfoFriendsActivity.this, getResources().getString(R.string.user_error));
                    }
                }
            });
            break;
        default:
            break;
        }
    }


	@Override
	public void bindEvent() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The check uses the result code, not the request code. showUserInfo reloads the stored
		// friend row and its group from the database, so a group change saved there shows up.
		if (resultCode == 2002) {
			showUserInfo(userInfoVo);
		}
	}
	

}
