/*
 * A phone-book contact matched against the server, stored in tab_phone_contacts with the mobile
 * number as its key. One number therefore gives one row, however many phone-book entries share it.
 * flag places the contact as already a friend, registered and addable, or unregistered and
 * invitable. userid, nickname and truename describe the matched account.
 */
package com.gardarel.im.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * 手机通讯录联系人表实体 (JSON "oContacts")
 */
@Table(name = "tab_phone_contacts")
public class PhoneContactsVo {

	/**
	 * 手机号码（主键）
	 */
	@Id(column = "mobile")
	private String mobile;
	/**
	 * 通讯录姓名
	 */
	@Column(column = "contact_name")
	private String contactName;
	/**
	 * 状态 (1=已是好友, 2=已注册可添加, 3=未注册可邀请)
	 */
	@Column(column = "flag")
	private Integer flag;
	/**
	 * 昵称
	 */
	@Column(column = "nickname")
	private String nickname;
	/**
	 * 用户id
	 */
	@Column(column = "userid")
	private Integer userid;
	/**
	 * 真实姓名
	 */
	@Column(column = "truename")
	private String truename;
	/**
	 * 是否已验证过
	 */
	@Column(column = "ishad")
	private boolean ishad;

	public String getMobile() {
		return mobile;
	}

	/**
	 * The mobile number is the key, so it must be set before saving; saving two contacts with the
	 * same number targets one row.
	 */
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public Integer getFlag() {
		return flag;
	}

	public void setFlag(Integer flag) {
		this.flag = flag;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public Integer getUserid() {
		return userid;
	}

	public void setUserid(Integer userid) {
		this.userid = userid;
	}

	public String getTruename() {
		return truename;
	}

	public void setTruename(String truename) {
		this.truename = truename;
	}

	/**
	 * ishad has a setter but no getter in this class; as a primitive it is false until set.
	 */
	public void setIshad(boolean ishad) {
		this.ishad = ishad;
	}
}
