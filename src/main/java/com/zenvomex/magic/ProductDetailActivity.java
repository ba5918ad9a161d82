/*
 * Shows one product passed in the launching intent: a header with its image, name and like count,
 * followed by a paged list of comments fetched from the server. getCommentData starts a request,
 * mReceiver parses the reply through parseCommentData, and addCommentView attaches or advances the
 * list adapter. The fields offset, total and commentList carry the paging state between requests.
 * Likes go through getPopData to mReceiverSend, and the running tally in count is returned to the
 * caller on back. The goods extra must be present, because the header setup and every request read
 * it.
 */
package com.zenvomex.magic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.CommonHeaderView.CommonHeaderListener;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.common.ConnectionHelper.RequestStateReceiver;
import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.common.DynamicListView;
import com.zenvomex.magic.common.DynamicListView.DynamicLoadListener;
import com.zenvomex.magic.common.Goods;
import com.zenvomex.magic.common.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDetailActivity extends BaseActivity {
	private LinearLayout comLayout;
	private DynamicListView commentView;
	private HeaderConfig config;
	private ProgressBar bar;
	private TextView comment_num;
	private TextView tv_num;
	private Goods goods;
	private List<Comment> commentList;
	/**
	 * Total comment count reported by the server's last successful reply; shown in the header and
	 * passed to the list so it knows when paging ends.
	 */
	private int total;
	/**
	 * Start position of the next page; reset to 0 for a fresh load and advanced by perCount after
	 * each successful parse.
	 */
	private int offset;
	/**
	 * Server result codes compared against resultCode; NOSEND produces the already-liked message.
	 */
	private int SUCCESS = 0;
	private int ERROR = 1;
	private int NOSEND = 10;
	/**
	 * Number of successful likes in this screen, added to the product's stored like degree for
	 * display and for the result returned on back.
	 */
	int count=0;
	private int index;
	/**
	 * Taps on the product image counted by background threads to detect a double tap.
	 */
	private int ivClick;
	private int requestComment = 1000;
	private int perCount = 20;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail);
		if(getIntent().getExtras() != null){
		goods = (Goods) getIntent().getExtras().getSerializable("goods");
		index = getIntent().getExtras().getInt("index");
		}
		commentList = new ArrayList<Comment>();
		
		// The list must exist before addHeaderView, which attaches the inflated header to it.
		commentView = (DynamicListView) findViewById(R.id.product_detail_comment_view);
		commentView.setDynamicLoadListener(loadListener);
		addHeaderView();
		// Assigned before getCommentData, which shows this bar on a fresh load.
		bar = (ProgressBar) findViewById(R.id.progress_detail);
		findViewById(R.id.product_detail_bottom_good_btn).setOnClickListener(btnClick);
		findViewById(R.id.product_detail_bottom_comment_btn).setOnClickListener(btnClick);
		config = getHeaderConfig();
		config.setHeaderStatus(true);
		config.addConfig(1, R.drawable.btn_back_selector);
		config.addConfig(6, R.drawable.btn_category_home_selector);
		config.addConfig(7,R.drawable.btn_product_refresh_selector);
		config.setHeaderListener(headerListener);
		this.setCommonHeader(R.id.common_header_view);
		// First page load; the reply arrives later through mReceiver.
		getCommentData(false);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	private void getCommentData(boolean isLoadmore) {
		if(!isLoadmore){
			offset = 0;
			bar.setVisibility(View.VISIBLE);
		}
		ConnectionUtils.getCommentsData(ProductDetailActivity.this,goods.getId(),offset,perCount,mReceiver);
	}
	/**
	 * Any JSON error skips the rest of the success branch, and the display step below still runs
	 * with whatever commentList holds.
	 */
	private void parseCommentData(String result) {
		try {
			JSONObject json = new JSONObject(result);
			JSONObject resJ = json.getJSONObject("result");
			int resultCode = resJ.getInt("resultCode");
			if(resultCode == SUCCESS){
				JSONObject datajson = json.getJSONObject("data");
				total = datajson.getInt("total");
				int off = datajson.getInt("offset");
				// A reply for offset 0 is a refresh, so earlier pages are dropped rather than
				// duplicated.
				if(off ==0 && commentList.size()!=0){
					commentList.clear();
				}
				JSONArray commentArray = datajson.getJSONArray("comment_list");
				for(int i=0;i<commentArray.length();i++){
					JSONObject comjson = commentArray.getJSONObject(i);
					Comment com = new Comment();
					com.id = comjson.getInt("id");
					com.time = comjson.getString("time");
					com.content = comjson.getString("content");
					commentList.add(com);
				}
				offset +=perCount;
			}
		} catch (Exception e) {
		}
		
		// With no comments, the section is hidden and an empty adapter is set so the list still
		// shows its header.
		if(commentList.size()!=0){
			addCommentView(commentList);
		}else{
			comLayout.setVisibility(View.GONE);
			commentView.setAdapter(new ListAdapter(ProductDetailActivity.this, new ArrayList<Comment>()),total);
			commentView.setSelection(0);
		}
	}
	/**
	 * The adapter keeps a reference to the same commentList, so pages appended later are already
	 * in its data when completeDataLoad runs.
	 */
	private void addCommentView(List<Comment> commentList) {
		comLayout.setVisibility(View.VISIBLE);
		comment_num.setText("("+total+")");
		if(commentView.getAdapter()==null){
			commentView.setAdapter(new ListAdapter(ProductDetailActivity.this, commentList),total);
			commentView.setSelection(0);
		}else if(commentView.getAdapter().getCount()==1){
			commentView.setAdapter(null);     //重新刷新listview
			commentView.setAdapter(new ListAdapter(ProductDetailActivity.this, commentList),total);
			commentView.setSelection(0);
		}else{
			// Scrolls to the first row of the most recent page. Example with perCount 20: 40
			// comments gives ((40/20)-1)*20 = 20, and 45 gives (45/20)*20 = 40; after only the
			// first page offset equals perCount and the selection is 0.
			commentView.completeDataLoad(total);
			int selection;
			if(offset == perCount){
				selection = 0;
			}else if(commentList.size()%perCount == 0){
				selection = ((commentList.size()/perCount)-1)*perCount;
			}else{
				selection = (commentList.size()/perCount)*perCount;
			}
			commentView.setSelection(selection);
		}
	}

	private class ListAdapter extends BaseAdapter {
		private Context mContext;
		private List<Comment> data;
		public ListAdapter(Context context, List<Comment> commentList){
			mContext = context;
			data = commentList;
		}
		@Override
		public int getCount() {
			return data.size();
		}
		@Override
		public Object getItem(int position) {
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if(convertView == null){
				convertView = View.inflate(mContext, R.layout.product_detail_comment_item, null);
				viewHolder = new ViewHolder(); 
				viewHolder.des = (TextView) convertView.findViewById(R.id.product_detail_comment_text);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Even and odd rows alternate between the left and right bubble backgrounds.
			if(position%2 == 0){
				viewHolder.des.setBackgroundResource(R.drawable.product_detail_comment_left);
			}else{
				viewHolder.des.setBackgroundResource(R.drawable.product_detail_comment_right);
			}
			viewHolder.des.setText(data.get(position).content);
			return convertView;
		}
	}
	class ViewHolder{
		TextView des;
	}
	private void showLikeResult(int result) {
		View signView = View.inflate(this, R.layout.map_sign_dialog, null);
		Toast toast = new Toast(this);
		toast.setView(signView);
		TextView tv = (TextView) signView.findViewById(R.id.map_sign_result_text);
		// Only a success raises the displayed count; the header shows the stored degree plus every
		// success so far.
		if(result==SUCCESS){
			count = count+1;
			tv_num.setText("("+(goods.getLike_degree()+count)+")");
			tv.setText(getResources().getString(R.string.thanks_for_pop));
		}else if(result==NOSEND){
			tv.setText(getResources().getString(R.string.has_pop));
		}else{
			tv.setText(getResources().getString(R.string.send_error));
		}
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	private class Comment{
		int id;
		String time;
		String content;
	}
	private void addHeaderView() {
		View header = View.inflate(this, R.layout.product_detail_header, null);
		ImageView iv = (ImageView) header.findViewById(R.id.product_detail_img);
		ImageView red_iv = (ImageView)header.findViewById(R.id.product_detail_good_img);
		red_iv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConnectionUtils.getPopData(ProductDetailActivity.this,goods.getId(),mReceiverSend);
			}
		});
		tv_num = (TextView)header.findViewById(R.id.product_detail_good_num);
		tv_num.setText("("+goods.getLike_degree()+")");
		comLayout = (LinearLayout) header.findViewById(R.id.product_detail_comment_layout);
		comment_num = (TextView) header.findViewById(R.id.product_detail_comment_num);
		TextView tv_name = (TextView) header.findViewById(R.id.product_detail_name);
		tv_name.setText(goods.getName());
		String url = goods.getImage();
		// Requested size is density times 700/3 dp, so a density of 2.0 gives 466.67, truncated to
		// 466 pixels.
		Utils.loadImage(iv, url, (int) (getResources().getDisplayMetrics().density*(((10*70.0)/3))),R.drawable.magic_default);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap records its own tap number and waits 500 ms; if another tap arrived
				// meanwhile, this thread sees a larger ivClick and posts message 2000. For two
				// quick taps the first thread holds 1, sees 2 and fires; the handler then resets
				// ivClick to 0, so the second thread, holding 2, does nothing.
				Thread thread = new Thread(){
					@Override
					public void run() {
						ivClick++;
						int num = ivClick;
						try {
							Thread.sleep(500);
							if(num < ivClick){
								mHandler.obtainMessage(2000).sendToTarget();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						super.run();
					}
				};
				thread.start();
			}
		});
		commentView.addHeaderView(header);
	}

	private RequestStateReceiver mReceiver = new RequestStateReceiver() {
		
		@Override	
		public void onRequestResult(String result) {
			// A null result is treated as a network failure.
			if(result != null){
				parseCommentData(result);
				bar.setVisibility(View.INVISIBLE);
			}else{
				// When no adapter has been set yet, an empty one is attached so the header stays
				// visible after a failed first load.
				if(commentView.getAdapter()== null){
					comLayout.setVisibility(View.GONE);
					commentView.setAdapter(new ListAdapter(ProductDetailActivity.this, new ArrayList<Comment>()),total);
					commentView.setSelection(0);
				}
				View signView = View.inflate(ProductDetailActivity.this, R.layout.map_sign_dialog, null);
				Toast toast = new Toast(ProductDetailActivity.this);
				toast.setView(signView);
				TextView tv = (TextView) signView.findViewById(R.id.map_sign_result_text);
				tv.setText(getResources().getString(R.string.network_error));
				toast.setDuration(Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				// A failed later page is reported to the list's load-more footer; a failed fresh
				// load only hides the progress bar.
				if(offset!=0){
					commentView.onLoadError();
				}else{
					bar.setVisibility(View.INVISIBLE);
				}
			}
		}
	};
	private RequestStateReceiver mReceiverSend = new RequestStateReceiver() {
		
		@Override
		public void onRequestResult(String result) {
			if(result != null){
				try {
					// Unparsable replies and null results both show the send-error message.
					JSONObject json = new JSONObject(result);
					int resultCode = json.getJSONObject("result").getInt("resultCode");
					showLikeResult(resultCode);
				} catch (Exception e) {
					showLikeResult(ERROR);
				}
			}else{
				showLikeResult(ERROR);
			}
		}
	};
	private DynamicLoadListener loadListener = new DynamicLoadListener() {
		@Override
		public void onLoadMoreData() {
			getCommentData(true);
		}
	};
	/**
	 * Runs on the main thread, so the like request started from the double-tap thread goes out
	 * from the UI thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if(msg.what == 2000){
				ConnectionUtils.getPopData(ProductDetailActivity.this,goods.getId(),mReceiverSend);
				// Resetting the counter keeps the next double tap's numbering starting from 1.
				ivClick =0;
			}
		};
	};
	private OnClickListener btnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.product_detail_bottom_good_btn:
				ConnectionUtils.getPopData(ProductDetailActivity.this,goods.getId(),mReceiverSend);
				break;
			case R.id.product_detail_bottom_comment_btn:
				Intent intent = new Intent(ProductDetailActivity.this,ProductCommentActivity.class);
				intent.putExtra("goodsId", goods.getId());
				startActivityForResult(intent, requestComment);
				break;
			}
		}
	};
	private CommonHeaderListener headerListener = new CommonHeaderListener(){
		public void onHeaderItemClick(View v, int actionId, CommonHeaderView header) {
			switch (actionId) {
			// Header actions are identified by the drawable ids registered with addConfig in
			// onCreate.
			case R.drawable.btn_back_selector:
				onBackPressed();
				break;
			case R.drawable.btn_category_home_selector:
				startActivity(HomeActivity.class);
				break;
			case R.drawable.btn_product_refresh_selector:		
				getCommentData(false);
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a comment is posted, the list reloads from offset 0 so the new comment appears.
		if(requestCode==requestComment&&resultCode==Activity.RESULT_OK){
			getCommentData(false);
			commentView.setSelection(0);
		}
	}
	@Override
	public void onBackPressed() {
		// A result is returned only when at least one like succeeded, carrying the list position
		// and the new like total for the caller to update.
		if(count!=0){
			Intent intent = new Intent(this, ProductsActivity.class);
			intent.putExtra("index", index);
			intent.putExtra("count", goods.getLike_degree()+count);
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}
	
}
