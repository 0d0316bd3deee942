/*
 * Keeps one shared UDP socket to the IM server and the threads around it. Either start() calls
 * initConnection, which records the server address and local port from IConstant, creates the send
 * pool and receive executor once, initialises the IMPro object and rebinds the socket; start()
 * then queues RevDataThread on the receive executor and logs in again. sendData hands packets to a
 * ten-thread pool whose SendDataThread tasks go out through send(), while receive() fills one
 * reused buffer. stop() ends IecimService and closes the socket, after which send() does nothing
 * and receive() returns null until the next start().
 */
package com.gardarel.im.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.gardarel.im.app.App;
import com.gardarel.im.iecim.IecimManager;
import com.gardarel.im.jni.IMPro;
import com.gardarel.im.service.IecimService;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UdpClientSocket {
	/**
	 * Created lazily by getInstance(); start() and sendData() hand this same instance to
	 * RevDataThread and SendDataThread.
	 */
	private static UdpClientSocket udpClientSocket;
	private IMPro pro =new IMPro();
	/**
	 * 512*1000 = 512000 bytes; DatagramSocket.receive truncates a longer datagram to this buffer
	 * length.
	 */
	private int MAX_LEN = 512*1000;
	private byte[] buffer=new byte[MAX_LEN];
	private DatagramSocket ds =null;
	private int localPort=3330;
	private String serverHost="";
	private int serverPort=10002;
	private RevDataThread redDataThread;
	private ExecutorService executorSendService;	
	private ExecutorService executorRevService;
	private int MAX_SEND = 10;
	/**   客户端最后一次发送心跳包的时间    */
	public static Long lastSendHeartTime = 0L;
	/**   客户端最后一次收到服务端心跳包的时间   */
	public static Long lastRevHeartTime= 0L;
	/**  客户端心跳连续失败次数    */
	public static int heartFailureCount = 0;
	/**
	 * Maps a caller class to its Handler; registering the same class again replaces the earlier
	 * Handler.
	 */
	private Map<Class<?>,Handler> callerHandler=new HashMap<Class<?>,Handler>();
	
	public Map<Class<?>, Handler> getCallerHandler() {
		return callerHandler;
	}

	public IMPro getPro() {
		return pro;
	}

	public void setPro(IMPro pro) {
		this.pro = pro;
	}
	
	private void initConnection(String serverHost,int serverPort,int localPort){
		IConstant.LOCALHOST=InetAddressUtils.getLocalIpAddress();
		this.serverHost=serverHost;
		this.serverPort=serverPort;
		this.localPort=localPort;
		try {	
			// Executors are created only on the first call, so a restart keeps the same pools and
			// any tasks still queued on them.
			if(!ObjectUtil.isNotEmpty(executorSendService)){
				executorSendService = Executors.newFixedThreadPool(MAX_SEND);
			}
			if(!ObjectUtil.isNotEmpty(executorRevService)){
				executorRevService = Executors.newSingleThreadExecutor();
			}
			pro.init(this.serverHost, this.serverPort);		
			// Any earlier socket is closed first because the new one binds the same local port;
			// closing also ends a receive() pending on RevDataThread, which then retries. The port
			// is freed only once that receive() has returned, so the new socket sets SO_REUSEADDR
			// before binding. If binding still fails, ds is left unbound (the first send or
			// receive binds it to a free port) and start() logs that the socket did not start.
			if(ObjectUtil.isNotEmpty(ds)){
				ds.close();
				ds=null;
			}
			ds =new DatagramSocket(null);
			ds.setReuseAddress(true);
			ds.bind(new InetSocketAddress(this.localPort));
			
			LogUtils.i(UdpClientSocket.class, "IM插件本地通讯端口:" +this.localPort);
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void start(){
		UdpClientSocket client=UdpClientSocket.getInstance();
		client.initConnection(IConstant.SERVERHOST,IConstant.SERVERPORT,IConstant.LOCALPORT);
		// The same RevDataThread object is reused across restarts but is submitted to the receive
		// executor on every start() call.
		if(!ObjectUtil.isNotEmpty(redDataThread))
			redDataThread=new RevDataThread(udpClientSocket);
		executorRevService.execute(redDataThread); 
		
		// Only when App holds a logged-in user are login, friend list sync and offline-message
		// sync sent, in that order.
		if(ObjectUtil.isNotEmpty(App.getLoginUser())){
			/**	用户重新登录IMServer    */
			IecimManager.getInstance().login(App.getLoginUser().getUserName(), App.getLoginUser().getPassword());
			/**	用户重新登录IMServer后同步用户好友列表    */
			IecimManager.getInstance().friendList(0,App.getLoginUser().getUserId(),1,5);
			/**	用户重新登录IMServer后同步服务器未收离线消息    */
			IecimManager.getInstance().sendOffLineMsgReq(App.getLoginUser().getUserId());
			
			
			LogUtils.i(UdpClientSocket.class, "用户重新登录IM Server成功");
		}
		
		logSocketStart();
	}
	
	
	public void start(Context context,final String username , final String password){
		UdpClientSocket client=UdpClientSocket.getInstance();
		client.initConnection(IConstant.SERVERHOST,IConstant.SERVERPORT,IConstant.LOCALPORT);
		if(!ObjectUtil.isNotEmpty(redDataThread))
			redDataThread=new RevDataThread(udpClientSocket);
		executorRevService.execute(redDataThread); 
		
		// Logs in only when both credentials are non-empty; the stored login info and App.userInfo
		// are cleared afterwards in either case.
		if(ObjectUtil.isNotEmpty(username) && ObjectUtil.isNotEmpty(password)){
			/**	用户重新登录IMServer    */
			LoginInit loginInit = new LoginInit(context);
			loginInit.login(username, password);
			LogUtils.i(UdpClientSocket.class, "用户重新登录IM Server成功");
		}
		
		PreferencesUtil.setObjectPreferences(context, "login_user_info_key", null);
		App.userInfo=null;

		logSocketStart();
	}
	
	
	/**
	 * Logs whether initConnection bound the socket to the local port. The port is compared, since
	 * the receive thread or the login send may already have bound a socket left unbound to a free one.
	 */
	private void logSocketStart(){
		if(ObjectUtil.isNotEmpty(ds) && ds.getLocalPort() == this.localPort){
			LogUtils.i(UdpClientSocket.class, "IM通讯Socket启动成功");
		}else{
			LogUtils.e(UdpClientSocket.class, "IM通讯Socket启动失败");
		}
	}
	
	
	public void registerHandler(Handler _handler,Class<?> _caller){
		callerHandler.put(_caller, _handler);
	}
	
	public void unRegisterHandler(Class<?> _caller){
		if(callerHandler.containsKey(_caller))
			callerHandler.remove(_caller);
	}
	
	
	/**
	 * Lazy creation without locking; the first caller creates the instance that later calls
	 * return.
	 */
	public static UdpClientSocket getInstance(){
		if(udpClientSocket==null)
			udpClientSocket=new UdpClientSocket();
		return udpClientSocket;
	}
	
	public final void setSoTimeout(int timeout) throws Exception
	{
		ds.setSoTimeout(timeout);
	}
	
	public final int getSoTimeout() throws Exception
	{
		return ds.getSoTimeout();
	}
		
	public final DatagramSocket getSocket(){
		return ds;
	}	
	
	public void sendData(byte[] data){
		// Queues the send on the ten-thread pool; initConnection must have run first, since the
		// pool is created there, and packets may leave in a different order than queued.
		executorSendService.execute(new SendDataThread(udpClientSocket,data));
	}

	public void send(byte[] bytes) throws IOException{
		if(ds!=null){
			// The server host is resolved on every call, so this may block on a lookup; sendData
			// keeps that off the caller's thread.
			DatagramPacket dp=new DatagramPacket(bytes,bytes.length,InetAddress.getByName(serverHost),serverPort);	
			ds.send(dp);
		}
	}
	
	public byte[] receive() throws Exception{
		byte[] bs=null;
		if(ds!=null){
			DatagramPacket dp=new DatagramPacket(buffer,buffer.length);		
			ds.receive(dp);
			// Only the received length is copied out, since buffer is reused by the next receive()
			// and would overwrite the data.
			bs=  BytesUtil.copyBytes(dp.getData(), 0, dp.getLength());
		}
		return bs;
	}
 
	public final void stop(Context context){
		try {
			// The service is stopped before the socket is closed; an exception from either step is
			// printed and swallowed.
			Intent iecimService = new Intent(context, IecimService.class);
			context.stopService(iecimService);
			LogUtils.i(UdpClientSocket.class, "IecimService服务已停止");
			
			if(ObjectUtil.isNotEmpty(ds) && !ds.isClosed()){
				ds.close();
				ds=null;
				LogUtils.i(UdpClientSocket.class, "IM通讯Socket已关闭");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}	
}
