/*
 * Runs each HTTP GET on its own new thread and hands the body back through a Handler created in
 * the constructor. The no-argument Handler binds to the constructing thread's Looper, so the
 * helper must be built on a thread that has one, and receivers run on that thread. The response is
 * null on a non-200 status or any exception, and the receiver is notified in every case from the
 * finally block. RequestEntity carries the URL, receiver, response and three caller-defined index
 * values; only the constructors taking those values set needCache.
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ConnectionHelper {
	
	/**
	 * Charset used to decode the response body.
	 */
	private String HTTP_CHARSET = "UTF-8";
	private Handler mRequestHandler;
	
	public ConnectionHelper(){
		mRequestHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				RequestEntity re = (RequestEntity) msg.obj;
				// The receiver is called unconditionally, so every RequestEntity needs a non-null
				// one.
				re.getRequestStateReceiver().onRequestResult(re.getResponse());
			}
		};
	}
	
	public void httpRequestGet(Context mContext,HttpParams mHttpParams,RequestEntity mRequestEntity){
		// A fresh thread per call; nothing limits how many run at once.
		GetThread mGetThread = new GetThread(mContext,mHttpParams,mRequestEntity, mRequestHandler);
		mGetThread.start();
	}
	
	public class GetThread extends Thread{
		private HttpParams mHttpParams;
		private RequestEntity mRequestEntity;
		private Handler mHandler;
		public GetThread(Context mContext,HttpParams httpParams,RequestEntity requestEntity,Handler handler){
			this.mHttpParams = httpParams;
			this.mRequestEntity = requestEntity;
			this.mHandler = handler;
		}
		@Override
		public void run() {
			String response = null;
			// Default parameters set only a connection timeout.
			if (mHttpParams == null) {
				mHttpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(mHttpParams, ConnectionUtils.NETWORK_TIMEOUT);
			}
			DefaultHttpClient httpClient = new DefaultHttpClient(mHttpParams);
			HttpGet httpGet = new HttpGet(mRequestEntity.getActionUrl());
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				// Any status other than 200 leaves the response null.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
					response = EntityUtils.toString(httpResponse.getEntity(),HTTP_CHARSET);
			} catch (Exception e) {
			} finally{
				// Runs on success, on a non-200 status and on an exception alike, so the result is
				// always posted to the handler.
				mRequestEntity.setResponse(response);
				Message m = mHandler.obtainMessage();
				m.obj = mRequestEntity;
				mHandler.sendMessage(m);
			}
		}	
	}
	
	public static class RequestEntity{
		private String mUrl;
		private String mResponse;
		private ArrayList<NameValuePair> mPostData;
		private RequestStateReceiver mRequestStateReceiver;
		private boolean needCache;
		private int indexOne;
		private String indexTwo;
		private String indexThree;
		
		/**
		 * Without index values, needCache stays false.
		 */
		public RequestEntity(String actionUrl,RequestStateReceiver receiver){
			this(actionUrl,null,receiver);
		}
		public RequestEntity(String actionUrl,RequestStateReceiver receiver,int one,String two,String three){
			this(actionUrl,null,receiver,one,two,three);
		}
		public RequestEntity(String actionUrl,ArrayList<NameValuePair> postData,RequestStateReceiver receiver){
			this.mUrl = actionUrl;
			this.mRequestStateReceiver = receiver;
			this.mPostData = postData;
			this.needCache = false;
		}
		/**
		 * Only these index constructors set needCache to true.
		 */
		public RequestEntity(String actionUrl,ArrayList<NameValuePair> postData,RequestStateReceiver receiver,int one,String two,String three){
			this.mUrl = actionUrl;
			this.mRequestStateReceiver = receiver;
			this.mPostData = postData;
			this.indexOne = one;
			this.indexTwo = two;
			this.indexThree = three;
			this.needCache = true;
		}
		public String getActionUrl(){
			return this.mUrl;
		}
		public RequestStateReceiver getRequestStateReceiver(){
			return this.mRequestStateReceiver;
		}
		public ArrayList<NameValuePair> getPostData(){
			return this.mPostData;
		}
		public int getIndexOne() {
			return indexOne;
		}

		public void setIndexOne(int indexOne) {
			this.indexOne = indexOne;
		}

		public String getIndexTwo() {
			return indexTwo;
		}

		public void setIndexTwo(String indexTwo) {
			this.indexTwo = indexTwo;
		}

		public String getIndexThree() {
			return indexThree;
		}

		public void setIndexThree(String indexThree) {
			this.indexThree = indexThree;
		}

		public boolean isNeedCache() {
			return needCache;
		}
		public String getResponse(){
			return this.mResponse;
		}
		/**
		 * Private, so only code inside ConnectionHelper, here GetThread, sets the response.
		 */
		private void setResponse(String str){
			this.mResponse = str;
		}
	}
	public interface RequestStateReceiver{
		public void onRequestResult(String response);
	}
}
