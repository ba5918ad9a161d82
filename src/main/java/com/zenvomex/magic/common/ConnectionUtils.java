/*
 * Builds GET request URLs for a photo app's web API and sends them through one shared
 * ConnectionHelper. Each public data method asks the nested URL class for an address. URL fills a
 * query template after prefix through obtainUrl, which also appends device parameters that
 * getDeviceParams caches once per process. The finished URL is paired with the caller's
 * RequestStateReceiver and passed to connHelper.httpRequestGet with null HttpParams, so replies go
 * to that receiver. For example, getComment(ctx, 12, 0, 20) yields prefix +
 * "getComments?goodsId=12&offset=0&max=20&ver=…&device=android&devid=…".
 */
package com.zenvomex.magic.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zenvomex.magic.common.ConnectionHelper.RequestEntity;
import com.zenvomex.magic.common.ConnectionHelper.RequestStateReceiver;

import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.params.HttpParams;

public class ConnectionUtils {

	/**
	 * prefix is read each time a URL is built, so assigning a new value changes the address of
	 * every later request.
	 */
	public static String prefix = "http://api.photoapp.example/";
	public static String wap_url = "http://wap.photoapp.example/";
	public static final int AbrogateValue = -1;
	public static final int NETWORK_RETURN_SUCCESS = 0;
	public static final int NETWORK_INVALID_PARAMETER = 1;
	public static final int NETWORK_TIMEOUT = 8000;

	/**
	 * Returns urlPrefix, then pathRefer filled with formatValues, then the cached device
	 * parameters; the template decides how many values are needed and in what order.
	 */
	private static String obtainUrl(Context context, String urlPrefix,
			final String pathRefer, Object... formatValues) {
		// formatValues is the caller's varargs array and is rewritten in place: null becomes an
		// empty string, each String is URL-encoded before formatting, and numbers pass through
		// unchanged. Because encoding happens first, a '%' in user text becomes "%25" as data and
		// is never read as a format specifier; "nice shot" becomes "nice+shot".
		if (formatValues != null) {
			int length = formatValues.length;

			for (int i = 0; i < length; i++) {
				Object obj = formatValues[i];
				if (obj == null) {
					formatValues[i] = "";
				} else if (obj instanceof String) {
					formatValues[i] = URLEncoder.encode((String) obj);
				}
			}
		}
		StringBuffer strBuffer = new StringBuffer(urlPrefix);
		// Every template ends in '?' or an existing query, so the device parameters can always
		// start with '&'; for example "getCatalogs?" becomes "getCatalogs?&ver=...". %f prints six
		// decimals, so a longitude of 116.4 appears as 116.400000, in any device locale.
		strBuffer.append(String.format(Locale.US, pathRefer, formatValues));
		strBuffer.append(getDeviceParams(context));
		return strBuffer.toString();
	}

	private static String DATA_INTERFACE_COMMON_PARAMS;

	/**
	 * Builds "&ver=…&device=android&devid=…" on the first call and keeps it in
	 * DATA_INTERFACE_COMMON_PARAMS. The version and device ID read then, with the first Context
	 * given, are reused for every later URL in the process.
	 */
	private static String getDeviceParams(Context context) {

		if (DATA_INTERFACE_COMMON_PARAMS == null) {
			StringBuffer strBuffer = new StringBuffer();
			String deviceId = getDeviceID(context);
			String appVersion = getAppVersionName(context);

			strBuffer.append("&ver=");
			strBuffer.append(URLEncoder.encode(appVersion));
			strBuffer.append("&device=");
			strBuffer.append(URLEncoder.encode("android"));
			strBuffer.append("&devid=");
			strBuffer.append(URLEncoder.encode(deviceId));

			DATA_INTERFACE_COMMON_PARAMS = strBuffer.toString();
		}
		return DATA_INTERFACE_COMMON_PARAMS;
	}

	/**
	 * A new DeviceUuidFactory is created on each call; getDeviceParams calls this only while its
	 * cache is empty.
	 */
	public static String getDeviceID(Context context) {
		return new DeviceUuidFactory(context).getDeviceUuid().toString();
	}

	/**
	 * Falls back to "0" when the package manager cannot find this app's own package; the exception
	 * is printed and not rethrown.
	 */
	public static String getAppVersionName(Context context) {
		String versionname = "0";
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionname = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionname;
	}

	/**
	 * Created on the first request and shared by all later ones.
	 */
	private static ConnectionHelper connHelper;

	/**
	 * Wraps the URL and receiver in a RequestEntity and hands it to the shared helper; every
	 * caller in this class passes null for httpParams.
	 */
	private static void simpleHttpRequestGet(Context mContext, HttpParams httpParams, String url,
			RequestStateReceiver receiver) {
		if (connHelper == null) {
			connHelper = new ConnectionHelper();
		}

		RequestEntity mRequestEntity = new RequestEntity(url, receiver);
		connHelper.httpRequestGet(mContext, httpParams, mRequestEntity);
	}

	/**
	 * Each public method below follows the same steps: build the URL through the URL class, then
	 * issue it as a GET with no HttpParams, leaving the outcome to connReceiver.
	 */
	public static void getRecommendGoodsData(Context context,
			Integer kindId, RequestStateReceiver connReceiver) {
		HttpParams httpParams = null;
		// kindId is unboxed to int here, so a null kindId throws NullPointerException before any
		// request is made.
		String url = URL.getRecommendGoods(context, kindId);
		simpleHttpRequestGet(context, httpParams, url, connReceiver);
	}

	public static void getCatalogsData(Context context,
			RequestStateReceiver connReceiver) {
		HttpParams httpParams = null;
		String url = URL.getCatalogs(context);
		simpleHttpRequestGet(context, httpParams, url, connReceiver);
	}

	public static void getGoodsByCatalog(Context context,
			int type,int catalogId,int offset,int max,int order,
			RequestStateReceiver connReceiver) {

		HttpParams httpParams = null;
		String url = URL.getGoodsByCatalog(context, type, catalogId, offset, max, order);
		simpleHttpRequestGet(context, httpParams, url, connReceiver);
	}
	
	/**
	 * The comment text travels as a query parameter of a GET request, URL-encoded by obtainUrl.
	 */
	public static void sendCommentsData(Context context,
			int goodsId,String content,RequestStateReceiver connReceiver){
		HttpParams httpParams = null;
		String url = URL.sendComment(context, goodsId, content);
		simpleHttpRequestGet(context, httpParams, url, connReceiver);
	}


	public static void getCommentsData(Context context,
			int goodId,int offset,int max,RequestStateReceiver connReceiver){
		HttpParams httpParams = null;
		String url = URL.getComment(context, goodId, offset, max);
		simpleHttpRequestGet(context, httpParams, url, connReceiver);
	}
	
	public static void getShopsData(Context context,
			double longitude,double latitude,int radius,RequestStateReceiver connReceiver){
		HttpParams httpParams = null;
		String url = URL.getShops(context, longitude, latitude, radius);
		simpleHttpRequestGet(context, httpParams, url, connReceiver);
	}
	
	public static void getCitiesData(Context context,RequestStateReceiver connReceiver){
		HttpParams httpParams = null;
		String url = URL.getCities(context);
		simpleHttpRequestGet(context, httpParams, url, connReceiver);
	}
	
	public static void getDistrictData(Context context,int city,RequestStateReceiver connReceiver){
		HttpParams httpParams = null;
		String url = URL.getDistricts(context,city);
		simpleHttpRequestGet(context, httpParams, url, connReceiver);
	}
	
	public static void getShopsByDistrict(Context context,int district,RequestStateReceiver connReceiver){
		HttpParams httpParams = null;
		String url = URL.getShopsByDistrict(context,district);
		simpleHttpRequestGet(context, httpParams, url, connReceiver);
	}
	
	public static void sign(Context context,int shopId,double longitude,double latitude,RequestStateReceiver connReceiver){
		HttpParams httpParams = null;
		String url = URL.signIn(context,shopId,longitude,latitude);
		simpleHttpRequestGet(context, httpParams, url, connReceiver);
	}
	
	public static void getPopData(Context context,int goodsId,RequestStateReceiver connReceiver){
		HttpParams httpParams = null;
		String url = URL.getPop(context,goodsId);
		simpleHttpRequestGet(context, httpParams, url, connReceiver);
	}
	
	/**
	 * Holds the query templates, each appended directly after prefix. A template's specifiers must
	 * match the count and types of the values its method passes, or String.format throws; for
	 * example, a %d given a String raises IllegalFormatConversionException.
	 */
	public static class URL {
		private static final String RECOMMEND_GOODS = "getRecommendGoods?catalogid=%d";
		private static final String CATALOGS = "getCatalogs?";
		private static final String GOODS_BY_CATALOGS = "getGoodsByCatalog?type=%d&catalogid=%d&offset=%d&max=%d&order=%d";
		private static final String COMMENT = "comment?goodsId=%d&content=%s";//评论
		private static final String GET_COMMENT = "getComments?goodsId=%d&offset=%d&max=%d";//获取评论
		private static final String SHOPS = "getShops?longitude=%f&latitude=%f&radius=%d";//获取附近店铺
		private static final String CITIES = "getCities?";//获取城市列表
		/**
		 * city arrives as an Integer, not a String, so obtainUrl leaves it unencoded and %s prints
		 * its decimal form; for example, 310 becomes "city=310".
		 */
		private static final String DISTRICTS = "getDistricts?city=%s";//获取城市区域列表
		private static final String SHOPS_BY_DISTRICTS = "getShopsByDistrict?district=%d";//获取城市区域下的商店
		private static final String SIGNIN = "signIn?shopId=%d&longitude=%f&latitude=%f";//签到
		private static final String POP = "pop?goodsId=%d";
		
		public static String getRecommendGoods(Context context,int kindId) {
			return obtainUrl(context, prefix, RECOMMEND_GOODS, kindId);
		}
		
		public static String getCatalogs(Context context){
			return obtainUrl(context, prefix, CATALOGS);
		}
		public static String getGoodsByCatalog(Context context,int type,int catalogId,int offset,int max,int order){
			return obtainUrl(context, prefix, GOODS_BY_CATALOGS,type,catalogId,offset,max,order);
		}
		public static String sendComment(Context context,int goodsId,String content){
			return obtainUrl(context, prefix, COMMENT,goodsId,content);
		}
		
		public static String getComment(Context context,int goodId,int offset,int max){
			return obtainUrl(context, prefix, GET_COMMENT,goodId,offset,max);
		}
		public static String getShops(Context context,double longitude,double latitude,int radius){
			return obtainUrl(context, prefix, SHOPS,longitude,latitude,radius);
		}
		public static String getCities(Context context){
			return obtainUrl(context, prefix, CITIES);
		}
		public static String getDistricts(Context context,int city){
			return obtainUrl(context, prefix, DISTRICTS,city);
		}
		public static String getShopsByDistrict(Context context,int district){
			return obtainUrl(context, prefix, SHOPS_BY_DISTRICTS,district);
		}
		public static String signIn(Context context,int shopId,double longitude,double latitude){
			return obtainUrl(context, prefix, SIGNIN,shopId,longitude,latitude);
		}
		public static String getPop(Context context,int goodsId){
			return obtainUrl(context, prefix, POP,goodsId);
		}
	}

}
