package com.unicom.android.msg.protocol;

import android.content.Context;
import android.util.Log;

import com.unicom.android.msg.protocol.utils.MsgLogger;
import com.unicom.android.msg.protocol.utils.PreferenceFile;

/**
 * 统一消息推送协议初始化类
 */
public class UUMsgClient {
	
	public static final int NO_NETWORK = 0;
	public static final int NO_MSGKEY = 1;
	private static final String USER_TAG = "WoPush";//log tag
	
	private static final String TAG = UUMsgClient.class.getName();
	private static UUMsgClient UUMSG_CLIENT = null;
	private Context mContext;
	private Object mBizReceiveEvent = null;
	private MessageCommunication mMessageCommunication = null;
	
	
	/**
	 * Only getInstance() uses this; an instance built here has no MessageCommunication, so start()
	 * and stop() just log until getInstance(context, bizReceiveEvent) replaces it.
	 */
	private UUMsgClient(){	}
	private UUMsgClient(Context context,Object bizReceiveEvent){
		this();
		PreferenceFile.init(context);
		this.mContext = context;
		this.mBizReceiveEvent = bizReceiveEvent;
		this.mMessageCommunication = new MessageCommunication(context);
		
	}
	
	/**初始化,只取单例
	 * @return
	 */
	public static UUMsgClient getInstance(){
		// Not synchronized: two threads calling first at once can each build an instance.
		if(UUMSG_CLIENT == null){
			UUMSG_CLIENT = new UUMsgClient();
		}
		return UUMSG_CLIENT;
	}
	
	/**初始化,只取单例
	 * @param context	上下文对象
	 * @param bizReceiveEvent 消息回调接口
	 * @return
	 */
	public static UUMsgClient getInstance(Context context,Object bizReceiveEvent){
		// Once an instance with MessageCommunication exists, context and bizReceiveEvent are
		// ignored; one that the no-argument getInstance() built is replaced.
		if(UUMSG_CLIENT == null || UUMSG_CLIENT.mMessageCommunication == null){
			UUMSG_CLIENT = new UUMsgClient(context,bizReceiveEvent);
		}
		return UUMSG_CLIENT;
	}
	
	/**
	 * 消息回调接口设置 
	 * @param events
	 */
	public void setBizReceiveEvent(Object events){
		this.mBizReceiveEvent = events;
		if(mMessageCommunication!= null)mMessageCommunication.setBizReceiveEvent(this.mBizReceiveEvent);
	}
	
	/**启动推送sdk
	 */
	public void start() {
		MsgLogger.i(TAG, "UUMsgClient start ");
		if(mMessageCommunication == null){
			MsgLogger.i(TAG, "mMessageCommunication is null start sdk failed");
			return;
		}
		
		// Stopping first lets start() be called again without leaving a previous connection open.
		mMessageCommunication.stop();
		
		// The callback is passed again before init() so one set before the start takes effect.
		mMessageCommunication.setBizReceiveEvent(this.mBizReceiveEvent);
		
		boolean initSuccess = mMessageCommunication.init();
		
		Log.i(USER_TAG, "init success:" + initSuccess);
	
		if(initSuccess){
			// Connects only when init() succeeded; a failed init is only logged under the WoPush
			// tag.
			mMessageCommunication.connect(true);
		}
	
		
	}
	
	
	/**
	 * 设置扩展参数
	 * @param extInfo  扩展参数
	 */
	public void setExtInfo(String extInfo){
		if( mMessageCommunication!= null)  mMessageCommunication.setmExtInfo(extInfo);
	}
	
	/**
	 * 获得扩展参数
	 * @return
	 */
	public String getExtInfo() {
		return mMessageCommunication == null ? null : mMessageCommunication.getmExtInfo();
	}

	/**  
	 * 获取重发注册间隔
	 */
	public double getResendRegIntval() {  
		return mMessageCommunication == null ? 0 : mMessageCommunication.getResendRegIntval();
	}

	/** <br>
	* 设置重发注册间隔
	*/
	public void setResendRegIntval(double resendRegIntval) {
		if( mMessageCommunication!= null)  mMessageCommunication.setResendRegIntval(resendRegIntval);
	}
	
	/**开启日志
	 * @param isOpen
	 */
	public void openMSGLog(boolean isOpen){
		// The logger needs the context before its state is changed.
		MsgLogger.context = mContext;
		MsgLogger.setLogState(isOpen);
		MsgLogger.d(TAG, "openMSGLog: " + isOpen);
	}
	
	/**
	 * 停止服务
	 */
	public void stop() {
		if(mMessageCommunication != null) {
			mMessageCommunication.stop();
		}else{
			MsgLogger.e(TAG, "mMessageCommunication is null" + ",close push error!");
		}
	}
	
	
}
