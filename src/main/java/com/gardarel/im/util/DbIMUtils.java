/*
 * Wraps the xUtils DbUtils held in the static App.db so callers get per-user SQLite storage
 * without checked exceptions, and adds sync routines for chat history, sessions, friend groups,
 * friends, users and clusters. initDatabase must run first: it opens the user's database and
 * creates the tables, and every other method reads App.db. Each wrapper catches any exception,
 * prints it, logs a message through LogUtils and returns null, false or 0. The sync routines save
 * a given list and delete local rows whose ids are absent from it. Some bind those ids through
 * buildInSql, and others splice them into the SQL text.
 */
package com.gardarel.im.util;

import android.content.Context;
import android.util.Log;

import com.gardarel.im.app.App;
import com.gardarel.im.model.CacheVo;
import com.gardarel.im.model.ChatHistoryVo;
import com.gardarel.im.model.ClusterMemberVo;
import com.gardarel.im.model.ClusterVo;
import com.gardarel.im.model.FriendInvoteVo;
import com.gardarel.im.model.FriendsGroupVo;
import com.gardarel.im.model.FriendsTmpVo;
import com.gardarel.im.model.FriendsVo;
import com.gardarel.im.model.SessionVo;
import com.gardarel.im.model.SystemMsgVo;
import com.gardarel.im.model.UserInfoVo;
import com.gardarel.im.model.WorkGroupVo;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.DbModelSelector;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 链接数据来源，并封装继承方法
 */
public class DbIMUtils {

	/**
	 * 初始化数据库
	 * @param context
	 * @param userId   根据 UserId 不同区分产生不同数据库，  一个数据库对应一个用户
	 */
	public static void initDatabase(Context context, int userId){
		// A userId of 0 returns before App.db is touched, so any database opened earlier stays
		// current.
		if(userId==0)return;
		try {
			// There is one database file per user, named by id; userId 42 opens "Gardarel_IM_42".
			App.db = DbUtils.create(context, "Gardarel_IM_"+userId);
			// Tables are created only when absent, so calling this again for the same user keeps
			// existing rows.
			App.db.createTableIfNotExist(UserInfoVo.class);
			App.db.createTableIfNotExist(FriendsVo.class);
			App.db.createTableIfNotExist(FriendsTmpVo.class);
			App.db.createTableIfNotExist(FriendsGroupVo.class);
			App.db.createTableIfNotExist(ClusterVo.class);
			App.db.createTableIfNotExist(ClusterMemberVo.class);
			App.db.createTableIfNotExist(ChatHistoryVo.class);
			App.db.createTableIfNotExist(SessionVo.class);
			App.db.createTableIfNotExist(WorkGroupVo.class);
			App.db.createTableIfNotExist(SystemMsgVo.class);
			App.db.createTableIfNotExist(FriendInvoteVo.class);
			App.db.createTableIfNotExist(CacheVo.class);
		} catch (Exception e) {
			// A failure is only printed. App.db may then hold a database with only some tables
			// created, or keep its old value if create itself threw.
			e.printStackTrace();
		}
	}
	
	//--------------------一同封装复写的方法-------------------
	/**
	 * 保存或者更新实体类，id主键有值，根据id更新，
	 * id为0或null，插入数据
	 */
	public static void saveOrUpdate(Object entity)
	{
		 try {
			// The error is swallowed after logging, so the caller gets no signal that the write
			// failed; every void wrapper below behaves the same way.
			App.db.saveOrUpdate(entity);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败saveOrUpdate(Object entity)");
		}
	}
	
	/**
	 * 保存或者更新集合中所有实体类，id主键有值，根据id更新，
	 * id为0或null，插入数据
	 */
	public static void saveOrUpdateAll(List<?> entities)
	{
		 try {
			App.db.saveOrUpdateAll(entities);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败saveOrUpdateAll(List<?> entities)");
		}
	}
	
	
	/**
	 * 保存或者更新群成员，已存在的成员沿用本地主键id
	 */
	public static void saveOrUpdateAllOrClusterMember(List<ClusterMemberVo> entities,int fimaryId)
	{
		 try {
			 ClusterMemberVo member2;
			 for(ClusterMemberVo member:entities){
					  // Matches an existing row by cluster and user. Copying that row's local id
					  // into the incoming member makes saveOrUpdateAll update the row instead of
					  // inserting a duplicate. findFirst swallows its own errors, so a failed
					  // lookup just leaves the member to be inserted.
					  member2 = findFirst(Selector.from(ClusterMemberVo.class).where(
							 WhereBuilder.b("cluster_id","==",fimaryId).and("user_id", "==", member.getUserId())));
					  if(ObjectUtil.isNotEmpty(member2)) member.setId(member2.getId());
					  // Overwrites whatever cluster id the member carried, so every member in the
					  // list ends up under fimaryId.
					  member.setClusterId(fimaryId);
			 }
			// Runs once after the loop. An exception thrown inside the loop skips the whole save.
			App.db.saveOrUpdateAll(entities);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败saveOrUpdateAllOrClusterMember(List<?> entities)");
		}
	}
	
	
	/**
	 * 同上，意思相反，会将原来数据全部覆盖，丢失未设置的所有属性
	 * 效率低，在修改日期等必要数据时候用
	 */
	public static void replace(Object entity)
	{
		 try {
			App.db.replace(entity);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败replace(Object entity)");
		}
	}

	/**
	 * 同上，意思相反，会将原来数据全部覆盖，丢失未设置的所有属性
	 * 效率低
	 */
	public static void replaceAll(List<?> entities)
	{
		 try {
			App.db.replaceAll(entities);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败replaceAll(List<?> entities)");
		}
	}
	/**
	 * 插入实体类，主键id不能有值
	 */
	public static void save(Object entity)
	{
		 try {
			App.db.save(entity);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败save(Object entity)");
		}
	}
	
	/**
	 * 插入集合中所有实体类，id主键不能有值
	 */
	public static void saveAll(List<?> entities)
	{
		 try {
			App.db.saveAll(entities);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败saveAll(List<?> entities)");
		}
	}
	
	/**
	 * 插入实体类，主键id不能有值
	 */
	public static boolean saveBindingId(Object entity)
	{
		 boolean flag = false;
		 try {
			// flag stays false when the call throws; otherwise it carries the library's own
			// result.
			flag= App.db.saveBindingId(entity);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败saveBindingId(Object entity)");
		}
		 return flag;
	}
	
	/**
	 * 插入集合中所有实体类，id主键不能有值
	 */
	public static void saveBindingIdAll(List<?> entities)
	{
		try {
			App.db.saveBindingIdAll(entities);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败saveBindingIdAll(List<?> entities)");
		}
	}
	
	/**
	 * 根据主键id 删除数据
	 */
	public static void deleteById(Class<?> entityType, Object idValue)
	{
		try {
			App.db.deleteById(entityType, idValue);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败deleteById(Class<?> entityType, Object idValue)");
		}
	}
	
	/**
	 * 根据实体类的主键，删除数据
	 */
	public static void delete(Object entity)
	{
		try {
			App.db.delete(entity);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败delete(Object entity)");
		}
	}

	/**
	 * 根据WhereBuilder条件语句，删除数据
	 */
	public static void delete(Class<?> entityType, WhereBuilder whereBuilder)
	{
		try {
			App.db.delete(entityType, whereBuilder);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败delete(Class<?> entityType, WhereBuilder whereBuilder)");
		}
	}
	
	/**
	 * 删除集合中所有实体类，以实体类主键为根据删除数据
	 */
	public static void deleteAll(List<?> entities)
	{
		try {
			App.db.deleteAll(entities);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败deleteAll(List<?> entities)");
		}
	}
	
	/**
	 * 删除表中所有记录
	 */
	public static void deleteAll(Class<?> entityType)
	{
		try {
			App.db.deleteAll(entityType);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败deleteAll(Class<?> entityType)");
		}
	}
	
	/**
	 * 根据实体类主键，更新数据
	 */
	public static void update(Object entity, String... updateColumnNames)
	{
		try {
			App.db.update(entity, updateColumnNames);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败update(Object entity, String... updateColumnNames)");
		}
	}
	
	/**
	 * 更新集合中所有实体类，以实体类主键值为标准
	 */
	public static void updateAll(List<?> entities, String... updateColumnNames)
	{
		try {
			App.db.updateAll(entities, updateColumnNames);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败updateAll(List<?> entities, String... updateColumnNames)");
		}
	}

	/**
	 * 根据WhereBuilder条件语句，更新数据
	 */
	public static void update(Object entity, WhereBuilder whereBuilder,
							  String... updateColumnNames)
	{
		try {
			App.db.update(entity, whereBuilder, updateColumnNames);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames)");
		}
	}
	
	
	/**
	 * 更新集合中所有实体类，根据WhereBuilder语句
	 */
	public static void updateAll(List<?> entities,
								 WhereBuilder whereBuilder, String... updateColumnNames)
	{
		try {
			App.db.updateAll(entities, whereBuilder, updateColumnNames);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败updateAll(List<?> entities, WhereBuilder whereBuilder, String... updateColumnNames)");
		}
	}
	
	/**
	 * 根据主键查找数据
	 */
	public static <T> T findById(Class<T> entityType, Object idValue)
	{
		Object t = null;
		try {
			t = App.db.findById(entityType, idValue);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败findById(Class<T> entityType, Object idValue)");
		}
		// The unchecked cast yields null when the lookup threw, so callers must null-check.
		return (T) t;
		
	}
	
	/**
	 * 根据Selector条件语句，查找第一条数据
	 */
	public static <T> T findFirst(Selector selector) {
		Object t = null;
		try {
			// saveOrUpdateAllOrClusterMember uses this for its per-member lookup.
			t = App.db.findFirst(selector);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败findFirst(Selector selector)");
		}
		return (T) t;
	}
	
	/**
	 * 取出此表里第一条数据
	 */
	public static <T> T findFirst(Class<T> entityType) {
		Object t = null;
		try {
			t = App.db.findFirst(entityType);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败findFirst(Class<T> entityType)");
		}
		return (T) t;
	}

	/**
	 * 根据Selector语句，取出所有数据
	 */
	public static <T> List<T> findAll(Selector selector) {
		List<T> list = null;
		try {
			list = App.db.findAll(selector);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败findAll(Selector selector)");
		}
		// Stays null on failure, so callers must null-check before iterating.
		return list;
	}
	
	/**
	 * 取出全表所有数据
	 */
	public static <T> List<T> findAll(Class<T> entityType)
	{
		List<T> list = null;
		try {
			list =  App.db.findAll(entityType);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败findAll(Class<T> entityType)");
		}
		return list;
	}
	/**
	 * 根据sql语句，取出所有字段的第一条数据
	 */
	public static DbModel findDbModelFirst(SqlInfo sqlInfo) {
		DbModel dbmodel = null;
		try {
			dbmodel =  App.db.findDbModelFirst(sqlInfo);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败findDbModelFirst(SqlInfo sqlInfo)");
		}
		return dbmodel;
	}
	
	/**
	 * select ("A","B","C") 表明选那些字段取出，取第一条数据
	 */
	public static DbModel findDbModelFirst(DbModelSelector selector) {
		DbModel dbmodel = null;
		try {
			dbmodel = App.db.findDbModelFirst(selector);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败findDbModelFirst(DbModelSelector selector)");
		}
		return dbmodel;
	}
	
	/**
	 * 根据sql语句 取出所有数据
	 */
	public static List<DbModel> findDbModelAll(SqlInfo sqlInfo) {
		List<DbModel> list = null;
		try {
			list =  App.db.findDbModelAll(sqlInfo);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败findDbModelAll(SqlInfo sqlInfo)");
		}
		return list;
	}
	
	/**
	 * select ("A","B","C") 表明选那些字段取出，取出所有数据
	 */
	public static List<DbModel> findDbModelAll(DbModelSelector selector) {
		List<DbModel> list = null;
		try {
			list =  App.db.findDbModelAll(selector);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败findDbModelAll(DbModelSelector selector)");
		}
		return list;
	}
	
	/**
	 * 根据selector语句 对表中数据进行统计
	 */
	public static long count(Selector selector) {

		// A failed count reports 0, the same value an empty table gives.
		long nums = 0;
		try {
			nums =   App.db.count(selector);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败count(Selector selector)");
		}
		return nums;
	}
	
	/**
	 * 对类表进行数据统计（对Class<?> 表也就是 entityType对应的表）
	 */
	public static long count(Class<?> entityType) {
		long nums = 0;
		try {
			nums = App.db.count(entityType);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败count(Class<?> entityType)");
		}
		return nums;
	}
	
	/**
	 * 执行非查询sql语句，比如update、快速插入、delete等
	 * 可以使用StringBuilder来快速的group sql语句
	 */
	public static void execNonQuery(String sql) {
		try {
			// Runs the text verbatim; saveUserAndFriend and saveCluster pass statements with ids
			// already spliced in.
			App.db.execNonQuery(sql);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败execNonQuery");
		}
	}

	/**
	 * 执行带参数的非查询sql语句
	 */
	private static void execNonQuery(SqlInfo sqlInfo) {
		try {
			// The delete helpers below call this so that ids travel as bind arguments rather than
			// as text in the statement.
			App.db.execNonQuery(sqlInfo);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.e("数据操作失败execNonQuery");
		}
	}

	/**
	 * 将逗号分隔的id列表拼成 in (?,?,...) 并绑定参数
	 */
	private static SqlInfo buildInSql(String sqlPrefix, String ids) {
		SqlInfo sqlInfo = new SqlInfo();
		// The prefix must end just before the list, as in "... group_id not in "; the parentheses
		// are added here.
		StringBuilder sb = new StringBuilder(sqlPrefix).append("(");
		boolean first = true;
		if (ids != null) {
			// Example: ids 3,'7',,"9" becomes "(?,?,?)" with bind args 3, 7 and 9, and the empty
			// token between commas is dropped.
			for (String token : ids.split(",")) {
				String value = token.trim();
				// Strips one matching pair of single or double quotes so quoted ids bind as bare
				// values; a lone quote character of length 1 is left as is.
				if (value.length() >= 2
						&& ((value.startsWith("'") && value.endsWith("'"))
						|| (value.startsWith("\"") && value.endsWith("\"")))) {
					value = value.substring(1, value.length() - 1);
				}
				// Empty tokens add no placeholder, so a null or all-empty ids string yields "()"
				// with no bind args.
				if (value.length() == 0) continue;
				// first records whether a placeholder has been written, so commas go only between
				// placeholders and stay aligned with the bind args.
				if (!first) sb.append(",");
				sb.append("?");
				sqlInfo.addBindArg(value);
				first = false;
			}
		}
		sb.append(")");
		sqlInfo.setSql(sb.toString());
		return sqlInfo;
	}
	//------------------------------end------------------------------
	
	/**
	 * 删除聊天实体数据，根据传来的id列表，对比本地的数据删除
	 * chatType 聊天类型 0： 单聊，1：群聊
	 * isExclude 是否排除ids中的数据，如果排除，那么加入not，否则删除对比的数据
	 */
	public static void deleteChatRecord(String ids,  int chatType, boolean isExclude) {
		String deleteSql="";
		// Single chats (type 0) are matched on msg_identify and cluster chats (type 1) on
		// cluster_id. isExclude chooses "not in", which deletes everything except the given ids,
		// over "in", which deletes exactly them.
		if (chatType==0) {
			//单聊
			if (isExclude) {
				//不等于
				//删除 个人聊天 与msg_identity比对（       id        ）
				deleteSql = "delete from tab_chat_history where msg_class="+chatType+" and msg_identify not in ";
			}else{
				//等于
				//删除 个人聊天 与msg_identity比对（       id        ）
				deleteSql = "delete from tab_chat_history where msg_class="+chatType+" and msg_identify in ";
			}
		} else if (chatType == 1) {
			//群聊
			if (isExclude) {
				//不等于
				//删除 群聊天 与cluster_id比对（       clusterId        ）
				deleteSql = "delete from tab_chat_history where msg_class="+chatType+" and cluster_id not in ";
			}else{
				//等于
				//删除 群聊天 与cluster_id比对（       clusterId        ）
				deleteSql = "delete from tab_chat_history where msg_class="+chatType+" and cluster_id in ";
			}
		}
		
		// Only types 0 and 1 build a prefix. For example, type 1 with isExclude and ids 4,8
		// deletes the cluster rows whose cluster_id is neither 4 nor 8.
		if (deleteSql.length() > 0) {
			execNonQuery(buildInSql(deleteSql, ids));
		} else {
			execNonQuery(deleteSql);
		}
	}
	
	
	/**
	 * 同上，删除聊天，只是删除会话
	 */
	public static void deleteChatSession(String fromIds,  int type, boolean isExclude) {
		// type is spliced in as an integer literal, while the from_id values are bound through
		// buildInSql. isExclude chooses between keeping the listed from_id values and deleting
		// them.
		String deleteSql = "delete from tab_session where type="+type+" and from_id ";
		if(isExclude){
			deleteSql = deleteSql + "not in ";
		}else{
			deleteSql = deleteSql + "in ";
		}
		execNonQuery(buildInSql(deleteSql, fromIds));
	}
	
	
	/**
	 * 将一个FriendGroupVo集合中的所有分组信息保存，并且根据groupid删除多余分组信息
	 * 
	 * @param list
	 */
	public static void saveFriGroup(List<FriendsGroupVo> list) {
		// 根据最新的好友分组ID来删除本地多余的分组信息
		if (ObjectUtil.isNotEmpty(list)) {
			// When ObjectUtil reports the list empty, nothing is saved or deleted, so local groups
			// stay as they are.
			int size = list.size();
			// 组成 String
			String groupIds = "";
			for (int i = 0; i < size; i++) {
				// Each id is followed by a comma, so a non-empty list always leaves a last comma
				// to trim; ids 2 and 5 give "2,5," and then "2,5".
				groupIds += list.get(i).getGroup_id() + ",";
			}
			groupIds = groupIds.substring(0, groupIds.lastIndexOf(","));

			// 添加新的分组信息
			saveOrUpdateAll(list);
			// The save above runs first. This delete then keeps only the group ids in the list and
			// removes every other local group.
			String deleteGroup = "delete from tab_friends_group where group_id not in ";
			execNonQuery(buildInSql(deleteGroup, groupIds));
		}

	}
	
	
	/**
	 * 
	 * 保存集合中的所有用户和好友信息，并根据好友id删除本地多余的好友信息
	 */
	public static void saveUserAndFriend(List<List<FriendsVo>> list) {
		// Flattens the nested lists, skipping sub-lists ObjectUtil reports empty. Each friend is
		// then mirrored into a UserInfoVo keyed by the friend's id.
		if (ObjectUtil.isNotEmpty(list)) {
			int size = list.size();
			// 设置参数
			List<FriendsVo> friList = new ArrayList<FriendsVo>();
			for (int i = 0; i < size; i++) {
				if(ObjectUtil.isNotEmpty(list.get(i))){
					friList.addAll(list.get(i));
				}
			}
			
			//将集合对象转换成子集合对象
			List<UserInfoVo> userList = new ArrayList<UserInfoVo>(size);
			
			// 组成String
			String userIds = "";
			String userIdAndFirIds = "";
			int friSize = friList.size();
			for (int j = 0; j < friSize; j++) {
				FriendsVo friend = friList.get(j);
				if (ObjectUtil.isNotEmpty(friend)) {
					UserInfoVo user = new UserInfoVo();
					user.setUserId(friend.getFriendId());
					user.setAddress(friend.getAreaName());
					user.setAliasName(friend.getAliasName());
					user.setGender(friend.getSex());
					// createDate is stamped with the current time on every sync rather than taken
					// from the friend record.
					user.setCreateDate(new Date().getTime());
					user.setHeadUrl(friend.getHeadUrl());
					user.setMobile(friend.getMobile());
					user.setGender(friend.getSex());
					user.setNickName(friend.getNickName());
					user.setUserName(friend.getUserName());
					user.setUserType(friend.getUserType());
					user.setStatus(friend.getStatus());
					user.setOpenMobile(friend.getOpenMobile());
					//写入到集合用于批量插入或者更新
					userList.add(user);

					// Ids are joined with trailing commas; friends 11 and 12 give "11,12," before
					// trimming.
					userIds += friend.getFriendId() + ",";
					userIdAndFirIds += App.getLoginUser().getUserId() + "|"
							+ friend.getFriendId() + ",";
				}
			}
			// 将好友信息插入到tab_friends
			saveOrUpdateAll(friList);

			// 更新到表User
			saveOrUpdateAll(userList);

			// 删除多余的好友信息
			try {				
				// If no friend was collected, lastIndexOf returns -1 and substring throws. The
				// catch below then skips both deletes.
				userIds = userIds.substring(0, userIds.lastIndexOf(","));
				userIdAndFirIds = userIdAndFirIds.substring(0,
						userIdAndFirIds.lastIndexOf(","));

				// Unlike the buildInSql callers, this splices the ids into the statement text, so
				// 11,12 produces friend_id not in (11,12).
				String deleteFriend = "delete from tab_friends where friend_id not in ("	+ userIds + ")";

				Log.i("DBIMUtils", "删除本地多余好友：" + deleteFriend);
				execNonQuery(deleteFriend);

				// 删除多余的用户信息
				if (ObjectUtil.isNotEmpty(App.getLoginUser())) {
					// The logged-in user's own id is appended so that user's tab_user row
					// survives; with login id 3 the list becomes "11,12,3".
					userIds += "," + App.getLoginUser().getUserId();
				}			
				String deleteUser = "delete from tab_user where id not in ("+ userIds + ")";
				Log.i("DBIMUtils", "删除本地多余用户：" + deleteUser);
				execNonQuery(deleteUser);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 
	 * 保存集团信息，并根据集团号ID删除多余集团信息
	 * @param list
	 */
	public static void saveCluster(List<ClusterVo> list) {
		if (ObjectUtil.isNotEmpty(list)) {

			// 根据最新集团信息来删除多余的集团
			String clusterIds = "";
			int size = list.size();
			for (int i = 0; i < size; i++) {
				int clusterId = list.get(i).getClusterID();
				clusterIds += clusterId + ",";
			}

			clusterIds = clusterIds.substring(0, clusterIds.lastIndexOf(","));

			// 删除不在集合中的数据
			String sql = "delete from tab_cluster where id not in ("+ clusterIds+ ")";
			execNonQuery(sql);

			// Saving after the delete writes every cluster in the list back, whether new or
			// existing.
			saveOrUpdateAll(list);
		}

	}


	/**
	 * Copies the user's name, id (as the friend id), alias, nickname and head URL into a temporary
	 * friend row and stores it with saveOrUpdate. getUserInfo reads these rows back when tab_user
	 * has no entry.
	 */
	public static void savaFriendVoTmp(UserInfoVo usrInfo) {
		FriendsTmpVo friendVoTmp = new FriendsTmpVo();
		friendVoTmp.setUserName(usrInfo.getUserName());
		friendVoTmp.setFriendId(usrInfo.getUserId());
		friendVoTmp.setAliasName(usrInfo.getAliasName());
		friendVoTmp.setNickName(usrInfo.getNickName());
		friendVoTmp.setHeadUrl(usrInfo.getHeadUrl());
		saveOrUpdate(friendVoTmp);
	}

	/**
	 * 查找用户信息，本地用户表没有时从临时好友表中取
	 */
	public static UserInfoVo getUserInfo(int userId){
		// findById swallows errors, so a failed lookup leaves user null, just as a missing row
		// does.
		UserInfoVo user = findById(UserInfoVo.class, userId);
		if(!ObjectUtil.isNotEmpty(user)){
			// Falls back to the temporary friend row with the same id. If that row is absent too,
			// the first lookup's result is returned unchanged.
			FriendsTmpVo friendsTmpVo = findById(FriendsTmpVo.class, userId);
			if(ObjectUtil.isNotEmpty(friendsTmpVo)){
				user = new UserInfoVo();
				user.setUserId(friendsTmpVo.getFriendId());
				user.setAddress(friendsTmpVo.getAreaName());
				user.setAliasName(friendsTmpVo.getAliasName());
				user.setGender(friendsTmpVo.getSex());
				// The built user is not saved, and its createDate is the time of this call.
				user.setCreateDate(new Date().getTime());
				user.setHeadUrl(friendsTmpVo.getHeadUrl());
				user.setMobile(friendsTmpVo.getMobile());
				user.setGender(friendsTmpVo.getSex());
				user.setNickName(friendsTmpVo.getNickName());
				user.setUserName(friendsTmpVo.getUserName());
				user.setUserType(friendsTmpVo.getUserType());
				user.setStatus(friendsTmpVo.getStatus());
				user.setOpenMobile(friendsTmpVo.getOpenMobile());
			}
		}
		return user;
	}
}
