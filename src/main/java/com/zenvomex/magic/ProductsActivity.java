/*
 * Shows a catalogue of goods as horizontally swiped pages, each a grid of perPageCount items,
 * fetched a few pages at a time and cached by page index in allGoods. getData clears the cache and
 * views and asks for the first two pages. Every reply goes through mReceiver to parseGoodData,
 * which sets pageCount from the server total, splits the items into pages and calls
 * addDataToAdapter to create one grid per page and bind the grids next to the current screen. The
 * ScrollLayout callbacks load the neighbours of the page being reached and unbind grids two pages
 * away, so bound grids stay near the current screen. Header and bottom buttons change order,
 * category and type, then reload through getData, and touches are swallowed while the current
 * page's spinner shows.
 */
package com.zenvomex.magic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.common.ConnectionHelper;
import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.common.Goods;
import com.zenvomex.magic.common.GridAdapter;
import com.zenvomex.magic.common.ScrollLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsActivity extends BaseActivity implements ScrollLayout.Callback{
	/**
	 * Items per grid page; every offset and page split below multiplies or divides by it, so item
	 * n belongs to page n/12.
	 */
	private int perPageCount = 12;
	/**
	 * Cache of fetched goods keyed by page index; getData clears it, parseGoodData fills it, and
	 * it is read when binding grids and on item clicks.
	 */
	private Map<Integer, List<Goods>> allGoods = new HashMap<Integer, List<Goods>>();
	private ScrollLayout mScrollView ;
	/**
	 * Number of pages from the last reply's total, rounded up; it stays 0 until a reply parses,
	 * and the page-jump button does nothing while it is 0.
	 */
	private int pageCount;
	/**
	 * Last known screen index of mScrollView; it is refreshed from getCurScreen before most uses,
	 * since the layout can be swiped between calls.
	 */
	private int curScreen;
	/**
	 * 0-based page shown in the jump dialog; the dialog's text is this value plus one.
	 */
	private int page_dialog ;
	private ProgressBar progress;
	private Button btn_new;
	private Button btn_show;
	/**
	 * 0 or 1, set by the bottom new and show buttons and sent with every request.
	 */
	private int type = 0;
	private int order = 0;// 1: by like, 0: by time
	/**
	 * Category filter sent with requests; it comes from the launch extras and from the category
	 * screen's result.
	 */
	private int categoryId = 0;
	private ImageView view_love,view_time;
	private HeaderConfig config;
	/**
	 * Request codes that tell the two onActivityResult cases apart.
	 */
	private int request_category = 1000;
	private int request_detail = 2000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.magic_products);
		// Header items are numbered 1 to 7, and the listener tells clicks apart by the drawable id
		// given here, so each drawable must be different.
		config = getHeaderConfig();
		config.setHeaderStatus(true);
		config.addConfig(1, R.drawable.btn_products_home_selector);
		config.addConfig(2, R.drawable.btn_product_category);
		config.addConfig(3, R.drawable.btn_product_time_selector);
		config.addConfig(4, R.drawable.btn_product_love_selector);
		config.addConfig(5, R.drawable.btn_category_refresh_selector);
		config.addConfig(6, R.drawable.btn_product_page_selector);
		config.addConfig(7, R.drawable.btn_new_guide );
		config.setHeaderListener(headerListener);
		CommonHeaderView header= setCommonHeader(R.id.common_header_view);
		// Time ordering starts selected to match the initial order of 0.
		view_time = header.getItemByIndex(3);//time default
		view_time.setSelected(true);
		view_love = header.getItemByIndex(4);//love
		btn_new = (Button) findViewById(R.id.product_bottom_new);
		btn_new.setSelected(true);
		btn_new.setOnClickListener(btnClick);
		btn_show = (Button) findViewById(R.id.product_bottom_show);
		findViewById(R.id.product_bottom_show).setOnClickListener(btnClick);
		mScrollView = (ScrollLayout) findViewById(R.id.product_show_grid_view);
		mScrollView.setCallback(this);
		progress = (ProgressBar) findViewById(R.id.product_progress);
		// Without extras, categoryId keeps 0.
		if (getIntent().getExtras() != null){
			categoryId = getIntent().getExtras().getInt("categoryId");
		}
		getData();
	}
	/**
	 * Starts over with the current type, category and order: it drops cached pages and grid views,
	 * returns to screen 0 and asks for the first two pages (24 items). Because every child is
	 * removed, the reply's startIndex 0 branch in addDataToAdapter builds the grids again.
	 */
	private void getData(){
		progress.setVisibility(View.VISIBLE);
		if(allGoods.size()!=0){
			allGoods.clear();
		}
		if(mScrollView.getChildCount()!=0){
			mScrollView.removeAllViews();
		}
		mScrollView.setToScreen(0);
		curScreen = 0;
		getGoodsData(type, categoryId, 0, perPageCount*2, order);
	}
	/**
	 * startPage is a page index, not an item offset; the request offset is
	 * startPage*perPageCount, e.g. page 3 asks from item 36. itemCount picks the mode: one, two or
	 * three pages. Any other value does nothing.
	 */
	private void getGoodsData(int type, int catalogId,int startPage, int itemCount, int order){
		// A cached page is bound straight away with no request and its spinner hidden; otherwise
		// the page is fetched and bound when the response arrives.
		if(itemCount==perPageCount){
			if(allGoods.get(startPage)!=null){
				getGridView(startPage).setAdapter(new GridAdapter(this, allGoods.get(startPage)));
				getProgressBar(startPage).setVisibility(View.INVISIBLE);
				return;
			}else{
				//get this page preview images
				ConnectionUtils.getGoodsByCatalog(this, type,
						catalogId, startPage*perPageCount, itemCount, order, mReceiver);
			}
		}else if(itemCount==perPageCount*2){
			//two pages: show the cached ones, request the missing ones
			if(allGoods.get(startPage)!=null && allGoods.get(startPage+1)==null){
				// Only the first page is cached: bind it and fetch the second alone, from item
				// (startPage+1)*12, e.g. startPage 2 asks from item 36.
				getGridView(startPage).setAdapter(new GridAdapter(this, allGoods.get(startPage)));
				getProgressBar(startPage).setVisibility(View.INVISIBLE);
				ConnectionUtils.getGoodsByCatalog(this, type,
						catalogId, (startPage+1)*perPageCount, perPageCount, order, mReceiver);
			}else if(allGoods.get(startPage)==null && allGoods.get(startPage+1)!=null){
				// Only the second page is cached: bind it and fetch the first alone.
				getGridView(startPage+1).setAdapter(new GridAdapter(this, allGoods.get(startPage+1)));
				getProgressBar(startPage+1).setVisibility(View.INVISIBLE);
				ConnectionUtils.getGoodsByCatalog(this, type,
						catalogId, startPage*perPageCount, perPageCount, order, mReceiver);
			}else if(allGoods.get(startPage)==null && allGoods.get(startPage+1)==null){
				// Neither page is cached: one request for both, 24 items from startPage*12.
				ConnectionUtils.getGoodsByCatalog(this, type,
						catalogId, startPage*perPageCount, itemCount, order, mReceiver);
			}else{
				// Both pages are cached: bind both with no request.
				getGridView(startPage).setAdapter(new GridAdapter(this, allGoods.get(startPage)));
				getProgressBar(startPage).setVisibility(View.INVISIBLE);
				getGridView(startPage+1).setAdapter(new GridAdapter(this, allGoods.get(startPage+1)));
				getProgressBar(startPage+1).setVisibility(View.INVISIBLE);
			}
		}else if(itemCount==perPageCount*3){
			// Three-page mode always makes a request, whatever is cached.
			ConnectionUtils.getGoodsByCatalog(this, type,
					catalogId, startPage*perPageCount, itemCount, order, mReceiver);
		}
	}
	/**
	 * Opens the detail screen for the tapped item of the page now on screen, found in the cache by
	 * screen and position; the position is sent as index so onActivityResult can find the item
	 * again.
	 */
	private AdapterView.OnItemClickListener gridItemClick = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			curScreen = mScrollView.getCurScreen();
			Goods goods = allGoods.get(curScreen).get(position);
			if(goods!=null){
				Intent i = new Intent(ProductsActivity.this, ProductDetailActivity.class);
				i.putExtra("goods", goods);
				i.putExtra("index", position);
				startActivityForResult(i, request_detail);
			}
		}
	};
	/**
	 * Grid of the page at index; the children are in page order, as added by addNewGrid.
	 */
	private GridView getGridView(int index){
		return (GridView) mScrollView.getChildAt(index).findViewById(R.id.grid_view_item_grid);
	}
	/**
	 * Spinner of the page at index, or null when that page's view doesn't exist yet, e.g. before
	 * the first reply has built any grids.
	 */
	private ProgressBar getProgressBar(int index){
		View imageRoot = mScrollView.getChildAt(index);
		if(imageRoot==null){
			return null;
		}
		return (ProgressBar) imageRoot.findViewById(R.id.grid_view_item_progress);
	}
	//----------------header listener--------------------
	private CommonHeaderView.CommonHeaderListener headerListener = new CommonHeaderView.CommonHeaderListener() {
		@Override
		public void onHeaderItemClick(View view, int iconID,
				CommonHeaderView header) {
			// Switches on the drawable ids registered in onCreate. Time and love set the order,
			// reload from page 0 and toggle the two header icons; refresh reloads with the same
			// filters; the page button opens the jump dialog only once pageCount is known.
			switch (iconID) {
			case R.drawable.btn_products_home_selector:
				finish();
				break;
			case R.drawable.btn_product_category:
				// The chosen category comes back in onActivityResult under request_category.
				startActivityForResult(new Intent(ProductsActivity.this, ProductsCategoryActivity.class), request_category);
				break;
			case R.drawable.btn_product_time_selector:
				order = 0;
				getData();
				view_time.setSelected(true);
				view_love.setSelected(false);
				break;
			case R.drawable.btn_product_love_selector:
				order = 1;
				getData();
				view_love.setSelected(true);
				view_time.setSelected(false);
				break;
			case R.drawable.btn_category_refresh_selector:
				getData();
				break;
			case R.drawable.btn_product_page_selector:
				if(pageCount!=0){
					jumpToPage();
				}
				break;
			case R.drawable.btn_new_guide:
				startActivity(new Intent(ProductsActivity.this, NewPlayGuideActivity.class));
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Back doesn't call super, so this activity isn't finished here; HomeActivity is started
	 * instead.
	 */
	@Override
	public void onBackPressed(){
		startActivity(HomeActivity.class);
	}
	//-------------page received--------------
	private ConnectionHelper.RequestStateReceiver mReceiver = new ConnectionHelper.RequestStateReceiver(){
		@Override
		public void onRequestResult(String result) {
			// A null result is handled as a network failure.
			if (result!=null){
				parseGoodData(result);
			}else{
				parseGoodsDataError();
			}
		}
	};
	/**
	 * Reads a reply shaped as {result:{resultCode}, data:{total, offset, goods_list}} and acts
	 * only on resultCode 0; a missing key or bad JSON lands in the catch and shows the network
	 * error.
	 */
	private void parseGoodData(String result){
		List<Goods> data = new ArrayList<Goods>();
		int resultCode;
		try {
			JSONObject json = new JSONObject(result);
			JSONObject resultjson = json.getJSONObject("result");
			resultCode = resultjson.getInt("resultCode");
			if(resultCode == 0){
				JSONObject dataJson = json.getJSONObject("data");
				int total = dataJson.getInt("total");
				int offset = dataJson.getInt("offset");
				// The total is rounded up to whole pages, e.g. a total of 25 gives 2 + 1 = 3
				// pages.
				pageCount = total/perPageCount +((total%perPageCount==0)?0:1);
				JSONArray list = dataJson.getJSONArray("goods_list");

				int totalGoods = list.length();
				for (int i=0;i<totalGoods;i++){
					JSONObject goodsjson = list.getJSONObject(i);
					Goods goods = new Goods();
					goods.setId(goodsjson.getInt("id"));
					goods.setCode(goodsjson.getString("code"));
					goods.setName(goodsjson.getString("name"));

					goods.setThumb(goodsjson.getString("thumb_img"));
					goods.setImage(goodsjson.getString("image"));
					goods.setPreview_image(goodsjson.getString("preview_image"));
					goods.setLike_degree(goodsjson.getInt("like_degree"));

					data.add(goods);
				}
				// The reply's offset gives the page of its first item, e.g. offset 36 is page 3;
				// the items then fill that page and the ones after it.
				int startIndex = offset/perPageCount;
				// Received items counted in pages, rounded up: 24 items give 2, and 30 give 3 (12,
				// 12, 6).
				int loadPageCount = (data.size()/perPageCount+((data.size()%perPageCount==0)?0:1));
				if(loadPageCount==0){
					// An empty category or type: no page to bind, only the spinner to hide.
					progress.setVisibility(View.INVISIBLE);
				}else if(loadPageCount==1){
					allGoods.put(startIndex, data);
				}else if(loadPageCount==2){
					// subList views over data split it 12 per page; the last page takes whatever
					// is left.
					allGoods.put(startIndex, data.subList(0, perPageCount));
					allGoods.put(startIndex+1, data.subList(perPageCount, data.size()));
				}else{
					// Three or more pages: the third takes every item from index 24 on.
					allGoods.put(startIndex, data.subList(0, perPageCount));
					allGoods.put(startIndex+1, data.subList(perPageCount, 2*perPageCount));
					allGoods.put(startIndex+2, data.subList(2*perPageCount, data.size()));
				}
				// This runs even when no page came back, so the number of grids still follows the
				// new pageCount.
				addDataToAdapter(startIndex, loadPageCount);
			}
		} catch (Exception e) {
			parseGoodsDataError();
		}
	}
	/**
	 * Shows the network error as a centred custom toast and hides the main spinner. The current
	 * page's spinner is hidden only when that screen isn't 0, which lets dispatchTouchEvent pass
	 * touches again.
	 */
	private void parseGoodsDataError(){
		View notice = View.inflate(ProductsActivity.this, R.layout.map_sign_dialog, null);
		Toast toast = new Toast(ProductsActivity.this);
		toast.setView(notice);
		TextView tv = (TextView) notice.findViewById(R.id.map_sign_result_text);
		tv.setText(getResources().getString(R.string.network_error));
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
		progress.setVisibility(View.INVISIBLE);
		curScreen = mScrollView.getCurScreen();
		if(curScreen!=0){
			getProgressBar(curScreen).setVisibility(View.INVISIBLE);
		}
	}
	/**
	 * Inflates one page's grid and inserts it at position i in the scroll layout. Screens wider
	 * than 480 px get larger spacing and padding, exactly 320 px gets a tight layout, and any
	 * other width keeps the layout's own values.
	 */
	private void addNewGrid(int i){
		int width = getResources().getDisplayMetrics().widthPixels;
		View gridItem = View.inflate(ProductsActivity.this, R.layout.grid_item_view, null);
		GridView gridView = (GridView) gridItem.findViewById(R.id.grid_view_item_grid);
		if(width>480){
			gridView.setVerticalSpacing(40);
			gridView.setHorizontalSpacing(35);
			gridView.setPadding(20, 50, 20, 50);
		}else if(width == 320){
			gridView.setVerticalSpacing(0);
			gridView.setPadding(10, 0, 10, 0);
		}
		gridView.setOnItemClickListener(gridItemClick);
		mScrollView.addView(gridItem,i,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
	}
	/**
	 * Makes the number of grid pages match pageCount, then binds the pages just loaded. A
	 * first-page reply creates every page only when none exist; later replies add or remove grids
	 * at the end when the total has changed.
	 */
	private void addDataToAdapter(int startIndex, int loadPageCount){
		if(startIndex == 0){
			if(mScrollView.getChildCount() == 0){
				for(int i=0;i<pageCount;i++){
					addNewGrid(i);
				}
			}
		}else{
			if(pageCount != mScrollView.getChildCount()){
				if(pageCount>mScrollView.getChildCount()){
					for(int i=mScrollView.getChildCount();i<pageCount;i++){
						addNewGrid(i);
					}
				}else{
					for(int i=mScrollView.getChildCount()-1;i>=pageCount;i--){
						mScrollView.removeViewAt(i);
					}
				}
			}
		}
		curScreen = mScrollView.getCurScreen();
		// Only loaded pages within one of the current screen are bound, e.g. on screen 4 a reply
		// for pages 3 to 5 binds all three, while page 6 would stay unbound until a swipe loads
		// it. Binding any page also hides the main spinner.
		for(int i=0;i<loadPageCount;i++){
			if ((startIndex + i >= curScreen-1) && (startIndex + i <= curScreen+1)){
				getProgressBar(startIndex+i).setVisibility(View.INVISIBLE);
				getGridView(startIndex+i).setAdapter(new GridAdapter(ProductsActivity.this, allGoods.get(startIndex+i)));
				progress.setVisibility(View.INVISIBLE);
			}
		}
	}

	//------------page dialog--------------
	private void jumpToPage(){
		// Opens a dialog to pick a page by its 1-based number, starting at the current screen;
		// next and previous step page_dialog, and OK checks the number and snaps the layout there.
		curScreen = mScrollView.getCurScreen();
		page_dialog = curScreen;
		View pageDialog = View.inflate(ProductsActivity.this, R.layout.product_page_dialog, null);
		final Dialog dialog = new Dialog(this, R.style.dialog_alert);
		dialog.setContentView(pageDialog);
		final EditText tv = (EditText) pageDialog.findViewById(R.id.product_page_edit);
		tv.setText((page_dialog+1)+"");
		tv.setSelection(tv.getText().length());
		tv.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}
			@Override
			public void afterTextChanged(Editable s) {
				String str = tv.getText().toString();
				// Keeps the input to at most 6 characters; setText runs this watcher again, but
				// the text is then 6 long, so it stops.
				if(str!=null && str.length()>6){
					Toast.makeText(ProductsActivity.this, getResources().getString(R.string.right_page)+pageCount+getResources().getString(R.string.page)
							, Toast.LENGTH_LONG).show();
					str = str.substring(0, 6);
					tv.setText(str);
					tv.setSelection(str.length());
				}
			}
		});
		pageDialog.findViewById(R.id.product_page_edit_layout).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Tapping the field's layout forces the soft keyboard open and focuses the field.
				InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(tv, InputMethodManager.SHOW_FORCED);
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
				tv.requestFocus();
			}
		});
		pageDialog.findViewById(R.id.product_page_ok).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try{
					// Typed numbers are 1-based, e.g. 1 maps to screen 0; anything outside
					// 1..pageCount, or not a number, shows the valid range instead of moving.
					int desScreen = Integer.parseInt(tv.getText().toString())-1;
					if(desScreen>=0 && desScreen<pageCount){
						// curScreen is passed as the screen being left, and only then set to the
						// target.
						mScrollView.snapToDestScreen(curScreen, desScreen);
						curScreen = desScreen;
						InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
						dialog.dismiss();
					}else{
						//invalid input show error info
						Toast.makeText(ProductsActivity.this, getResources().getString(R.string.right_page)+pageCount+getResources().getString(R.string.page)
								, Toast.LENGTH_LONG).show();
					}
				}catch(Exception e){
					Toast.makeText(ProductsActivity.this, getResources().getString(R.string.right_page)+pageCount+getResources().getString(R.string.page)
							, Toast.LENGTH_LONG).show();
				}

			}
		});
		pageDialog.findViewById(R.id.product_page_next).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//next page i++
				page_dialog++;
				// Only the text changes here; the number is checked when OK is pressed.
				tv.setText((page_dialog+1)+"");
				tv.setSelection(tv.getText().length());
			}
		});
		pageDialog.findViewById(R.id.product_page_pre).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Stops at the first page so the shown number never drops below 1.
				if(page_dialog!=0){
					page_dialog--;
					tv.setText((page_dialog+1)+"");
					tv.setSelection(tv.getText().length());
				}
			}
		});
		dialog.show();
	}
	//page callback
	//only get the move from the center when about to move
	@Override
	public void rightMove(int whichPage) {
		// Page positive 0-(pageCount-1)
		if (whichPage>0 && whichPage<pageCount){
			// The last page has no next page, so only this one is loaded, and only when it has no
			// adapter.
			if (whichPage==pageCount-1){
				//the page already in  right most, get the current page only
				//if the page already has data and adapt for it, return
				if (getGridView(whichPage).getAdapter() == null){
					getGoodsData(type,categoryId, whichPage, perPageCount, order);
				}
			}
			else{
				//the page  has the next after the right most page. load page+1,page
				//if the page already has data and adapt for it, return, load page+1 only
				if (getGridView(whichPage).getAdapter() == null){
					// This page is unbound: ask for it and the next page together, and
					// getGoodsData binds whichever one is already cached.
					getGoodsData(type,categoryId, whichPage, perPageCount*2, order);

				}else{
					// This page is already bound, so only the next page is prefetched.
					getGoodsData(type,categoryId, whichPage+1, perPageCount, order);
				}

			}
			//if before or after the middle page has data, clear them for the pictures that have been gc
			if (whichPage>1){
				// Unbinds the page two behind so its images can be freed, e.g. reaching page 5
				// clears page 3 and leaves pages 4 to 6 bound.
				getGridView(whichPage-2).setAdapter(null);
			}
		}
	}
	@Override
	public void leftMove(int whichPage) {
		// Mirror of rightMove: on page 0 only that page is loaded; otherwise the previous page is
		// requested, together with this one when this one is unbound.
		if (whichPage>=0 && whichPage<pageCount){
			if (whichPage==0){
				if (getGridView(whichPage).getAdapter() == null){
					getGoodsData(type,categoryId, whichPage, perPageCount, order);
				}
			}else{
				if (getGridView(whichPage).getAdapter() == null){
					// The request starts at whichPage-1, so its two pages are the previous one and
					// this one.
					getGoodsData(type,categoryId, whichPage-1, perPageCount*2, order);
				}else{
					getGoodsData(type,categoryId, whichPage-1, perPageCount, order);
				}

			}
			if (whichPage<pageCount-2){
				// Unbinds the page two ahead when it exists, e.g. with 10 pages, page 7 clears
				// page 9 while page 8 clears nothing.
				getGridView(whichPage+2).setAdapter(null);
			}
		}
	}
	@Override
	public void toDestPage(int curScreen, int destScreen) {
		//with fewer than three pages every page stays loaded: nothing to clear or load
		if(pageCount<3){
			return;
		}
		//clear the pages around the current screen, then load the pages around the destination
		if(curScreen ==0){
			// Screen 0 and the last screen have no neighbour on one side, so the three cleared
			// pages shift inward, e.g. the last of 10 pages clears pages 7 to 9.
			getGridView(curScreen).setAdapter(null);
			getGridView(curScreen+1).setAdapter(null);
			getGridView(curScreen+2).setAdapter(null);
		}else if(curScreen == pageCount-1){
			getGridView(curScreen).setAdapter(null);
			getGridView(curScreen-1).setAdapter(null);
			getGridView(curScreen-2).setAdapter(null);
		}else{
			getGridView(curScreen-1).setAdapter(null);
			getGridView(curScreen).setAdapter(null);
			getGridView(curScreen+1).setAdapter(null);
		}
		//get the new page;
		if(destScreen == 0){
			// Loads two pages at either end and three pages centred on the target elsewhere, e.g.
			// target 5 asks for 36 items from page 4.
			getGoodsData(type,categoryId, destScreen, perPageCount*2, order);
		}else if(destScreen == pageCount-1){
			getGoodsData(type,categoryId, destScreen-1, perPageCount*2, order);
		}else{
			getGoodsData(type,categoryId, destScreen-1, perPageCount*3, order);
		}
	}
	private View.OnClickListener btnClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// New and show set type to 0 or 1, reload from the first page and mark the chosen
			// button.
			switch (v.getId()) {
			case R.id.product_bottom_new:
				type = 0;
				getData();
				btn_new.setSelected(true);
				btn_show.setSelected(false);
				break;
			case R.id.product_bottom_show:
				type = 1;
				getData();
				btn_show.setSelected(true);
				btn_new.setSelected(false);
				break;
			default:
				break;
			}
		}
	};
	//ignore touches while the current page is still loading
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, so nothing in the activity sees it while the page
		// spinner is visible; when there is no page view yet, touches pass through.
		curScreen = mScrollView.getCurScreen();
		ProgressBar pb = getProgressBar(curScreen);
		if(pb ==null){
			return super.dispatchTouchEvent(ev);
		}
		if(pb.getVisibility()==View.VISIBLE){
			//do nothing;
			return true;
		}else{
			return super.dispatchTouchEvent(ev);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A chosen category replaces the filter and reloads from page 0.
		if(requestCode == request_category && resultCode == Activity.RESULT_OK){
			categoryId = data.getIntExtra("categoryId", 0);
			getData();
		}else if(requestCode == request_detail && resultCode == Activity.RESULT_OK){
			// The detail screen returns the item's position and its new like count, which is
			// written into the cached item on the page at curScreen so that the next bind of that
			// page shows it.
			int index = data.getIntExtra("index", 0);
			int degree = data.getIntExtra("count", 0);
			allGoods.get(curScreen).get(index).setLike_degree(degree);
		}
	}
}
