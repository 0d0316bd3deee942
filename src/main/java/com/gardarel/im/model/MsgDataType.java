/*
 * Integer codes for a message's content kind, used by MessageVo's data_type and ChatHistoryVo's
 * msgType.
 */
package com.gardarel.im.model;

public class MsgDataType {

	 // 文本消息
    public static final int IM_MSG_TEXT       = 1;
 // 图片消息
    public static final int IM_MSG_IMAGE      = 2;
 // 语音消息
    public static final int IM_MSG_AUDIO      = 3;
 // 视频消息
    public static final int IM_MSG_VIDEO      = 4;
 // 文件消息
    public static final int IM_MSG_FILE      = 5;
}
