/*
 * Lets the user place accessory pictures over the task bitmap taken from the application's shared
 * edit data, then merge them into a result. Three accessory kinds (ids 1, 2 and 3) each have an
 * adapter filled from MagicDB and a horizontal list that is built the first time the kind is
 * chosen. The bottom bar shows one list at a time, and curKindId records which kind that is. At
 * start each kind is filled from the database, then one network request per kind parses a goods
 * list, records it in the database, caches the preview images and refreshes the kind on screen.
 * Tapping a list item adds a layer from an image that is already cached, and the header's done
 * action merges all layers onto the background once and stores the result.
 */
package com.zenvomex.magic.picture;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.androidquery.AQuery;
import com.zenvomex.magic.HomeActivity;
import com.zenvomex.magic.R;
import com.zenvomex.magic.base.BaseActivity;
import com.zenvomex.magic.base.CommonHeaderView;
import com.zenvomex.magic.base.HeaderConfig;
import com.zenvomex.magic.base.MagicApplication;
import com.zenvomex.magic.base.PictureEditData;
import com.zenvomex.magic.common.BottomNavigationAdapter;
import com.zenvomex.magic.common.ConnectionHelper;
import com.zenvomex.magic.common.ConnectionUtils;
import com.zenvomex.magic.common.Goods;
import com.zenvomex.magic.common.HorizontalListViewStandard;
import com.zenvomex.magic.common.NavigationBarItem;
import com.zenvomex.magic.common.Utils;
import com.zenvomex.magic.content.MagicDB;
import com.zenvomex.magic.picture.core.BackgroundLayer;
import com.zenvomex.magic.picture.core.LayerView;
import com.zenvomex.magic.picture.core.PictureLayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureTrialAssemblyActivity extends BaseActivity implements View.OnClickListener {

	private HeaderConfig config; 
	private LayerView layerView;
	private BackgroundLayer bgLayer;
	private Bitmap originalBitmap;
	private MagicApplication application;
	private MagicDB magicDB;
	private FrameLayout bottomBar;
	private ImageView zzImageView;
	private ImageView spImageView;
	private ImageView tjImageView;
	
	private BottomNavigationAdapter zzAdapter;
	private BottomNavigationAdapter spAdapter;
	private BottomNavigationAdapter tjAdapter;
	
	private HorizontalListViewStandard lvZZ;
	private HorizontalListViewStandard lvSP;
	private HorizontalListViewStandard lvTJ;
	
	/**
	 * Set when a kind's adapter came up empty from the database, so the next choose call for that
	 * kind tries the fill again; cleared once a fill yields items.
	 */
	private boolean isZZNeedReload = false;
	private boolean isSPNeedReload = false;
	private boolean isTJNeedReload = false;
	
	private final int zzKindId = 1;
	private final int spKindId = 2;
	private final int tjKindId = 3;
	
	/**
	 * The list now inside bottomBar, compared in changeBottomBarView so the same view is not
	 * removed and added again.
	 */
	private View curBottomView;
	
	/** 底部栏下当前显示的  配件分类 */
	private int curKindId;
	/**
	 * Guards the done action so a second tap cannot merge and record the layers twice.
	 */
	private boolean isFinishWork = false;
	private AlertDialog dialog;
	private PictureEditData mPicData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_trial_assembly);
		config = getHeaderConfig();
		config.setHeaderStatus(true);
		config.addConfig(1, R.drawable.btn_cancle_selector);
		config.addConfig(6, R.drawable.btn_category_home_selector);
		config.addConfig(7, R.drawable.btn_done_selector);
		config.setHeaderListener(headerListener);
		setCommonHeader(R.id.common_header_view);
		layerView = (LayerView) findViewById(R.id.picture_trial_layer_view);
		// Keeping the layer surface on top with a transparent pixel format lets the areas it
		// leaves unpainted show what lies beneath.
		layerView.setZOrderOnTop(true);
		layerView.getHolder().setFormat(PixelFormat.TRANSPARENT);
		bottomBar = (FrameLayout) findViewById(R.id.picture_assembly_bottom_bar);
		zzImageView = (ImageView) findViewById(R.id.picture_assembly_zhzh);
		spImageView = (ImageView) findViewById(R.id.picture_assembly_shipin);
		tjImageView = (ImageView) findViewById(R.id.picture_assembly_tuijian);
		zzImageView.setOnClickListener(this);
		spImageView.setOnClickListener(this);
		tjImageView.setOnClickListener(this);
		
		application = (MagicApplication) getApplication();
		mPicData = application.getPictureEditData();
		originalBitmap = application.getPictureEditData().getTaskBitmap();
		bgLayer = new BackgroundLayer();
		bgLayer.setLayerResource(originalBitmap);		
		layerView.setBackgroundLayer(bgLayer);
		magicDB = MagicDB.getInstance();
		zzAdapter = new BottomNavigationAdapter(this);
		spAdapter = new BottomNavigationAdapter(this);
		tjAdapter = new BottomNavigationAdapter(this);
		
		// Each flag is true when the local database gave no items for that kind.
		isZZNeedReload = !fillData(zzAdapter,zzKindId);
		isSPNeedReload = !fillData(spAdapter,spKindId);
		isTJNeedReload = !fillData(tjAdapter,tjKindId);
		chooseZZ();
		// chooseZZ runs first, so curKindId already names kind 1 before any request result calls
		// updateCurrentKindUI.
		ConnectionUtils.getRecommendGoodsData(this, zzKindId, rrZZ);
		ConnectionUtils.getRecommendGoodsData(this, spKindId, rrSP);
        ConnectionUtils.getRecommendGoodsData(this, tjKindId, rrTJ);
        
	}
	
	/**
	 * Creates the list on first use, retries the database fill only while the kind is flagged,
	 * then highlights the tab and shows the list; chooseSP and chooseTJ follow the same steps for
	 * their own kinds.
	 */
	private void chooseZZ(){
		if(lvZZ == null){
			lvZZ = createStandardLV();
			lvZZ.setAdapter(zzAdapter);
		}
		if(isZZNeedReload){
			if(fillData(zzAdapter,zzKindId)){
				isZZNeedReload = false;
			}
		}
		makeNavSelected(zzImageView);
		changeBottomBarView(lvZZ,zzKindId);
	}
	
	private void chooseSP(){
		if(lvSP == null){
			lvSP = createStandardLV();
			lvSP.setAdapter(spAdapter);
		}
		if(isSPNeedReload){
			if(fillData(spAdapter,spKindId)){
				isSPNeedReload = false;
			}
		}
		makeNavSelected(spImageView);
		changeBottomBarView(lvSP,spKindId);
	}
	
	private void chooseTJ(){
		if(lvTJ == null){
			lvTJ = createStandardLV();
			lvTJ.setAdapter(tjAdapter);
		}
		if(isTJNeedReload){
			if(fillData(tjAdapter,tjKindId)){
				isTJNeedReload = false;
			}
		}
		makeNavSelected(tjImageView);
		changeBottomBarView(lvTJ,tjKindId);
	}

	/**
	 * 对BottomNavigationAdapter进行填充指定dataTypeId的数据
	 * @param ad
	 * @param dataTypeId
	 * @return 数据填充成功返回true，失败（无数据被填充）返回false
	 */
	private boolean fillData(BottomNavigationAdapter ad,int dataTypeId){
		// The adapter's own list is reused so MagicDB writes into the list the adapter shows; a
		// new list is attached first when there is none. Returns true only if the list ends
		// non-empty, e.g. zero rows for kind 2 gives false and isSPNeedReload stays true.
		if(ad != null){
			ArrayList<NavigationBarItem> array = ad.getData();
			if(array == null){
				array = new ArrayList<NavigationBarItem>();
				ad.setData(array,false);
			}
			magicDB.getAccessoriesData(PictureTrialAssemblyActivity.this, array, dataTypeId);
			ad.notifyDataSetChanged();
			if(array.size() > 0){
				return true;
			}
		}
		return false;
	}
	
	private HorizontalListViewStandard createStandardLV(){
		HorizontalListViewStandard lv = new HorizontalListViewStandard(this);
		lv.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		lv.setOnItemClickListener(onItemClickListener);
		return lv;
	}
	
	private void changeBottomBarView(View view,int kindId){
		// Swaps only when another list is asked for or the bar does not hold exactly one child, so
		// choosing the kind already on screen leaves the views as they are.
		if(view != curBottomView || bottomBar.getChildCount() != 1){
			// curKindId changes only on a swap; when the view is unchanged it already holds this
			// kind.
			curKindId = kindId;
			bottomBar.removeAllViews();
			bottomBar.addView(view);
			curBottomView = view;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.picture_assembly_zhzh:
			chooseZZ();
			break;
		case R.id.picture_assembly_shipin:
			chooseSP();
			break;
		case R.id.picture_assembly_tuijian:
			chooseTJ();
			break;
		} 
	}
	
	/** 设置当前选中的底部导航项为高亮 */
	private void makeNavSelected(View view) {
		// Clears the selected state of the other two tabs, so exactly the given tab ends up
		// selected.
		if (view != zzImageView && zzImageView.isSelected()) {
			zzImageView.setSelected(false);
		}
		if (view != spImageView && spImageView.isSelected()) {
			spImageView.setSelected(false);
		}
		if (view != tjImageView && tjImageView.isSelected()) {
			tjImageView.setSelected(false);
		}
		view.setSelected(true);
	}
	
	
	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			if(parent != null){
				if(parent.getAdapter() instanceof BottomNavigationAdapter){
					BottomNavigationAdapter adapter = (BottomNavigationAdapter) parent.getAdapter();
					ArrayList<NavigationBarItem> array = adapter.getData();
					// Guards against a position past the end of the list, which would otherwise
					// throw on get.
					if(array != null && array.size() > position){
						addLayer(array.get(position));
					}
				}
			}
		} 
	};
	
	AQuery aQuery = new AQuery(this);
	private void addLayer(NavigationBarItem item){
		if(item != null){
			String cacheUrl = item.getImgUrl();
			if(cacheUrl != null){
				// Only an image AQuery already holds in its cache is used; if the URL is not
				// cached yet, the tap adds nothing.
				Bitmap b = aQuery.getCachedImage(cacheUrl);
				if(b != null){
					PictureLayer layer = new PictureLayer(this,mPicData);
					layer.setLayerResource(b);
					layerView.addLayer(layer);
					layer.requestFocus();
				}
			}
		}
	}
	
	private void updateCurrentKindUI() {
		// Re-runs the choose method for the kind on screen, so a kind whose fill was flagged empty
		// retries after the database update; any other curKindId value falls back to kind 1.
		switch (curKindId) {
		case zzKindId:
			chooseZZ();
			break;
		case spKindId:
			chooseSP();
			break;
		case tjKindId:
			chooseTJ();
			break;
		default:
			chooseZZ();
			break;
		}
	}
	
	private ConnectionHelper.RequestStateReceiver rrZZ = new ConnectionHelper.RequestStateReceiver() {
        @Override
        public synchronized void onRequestResult(String result) {
            // 解析数据
            ArrayList<Goods> goodsList = parseGoodsList(result);
            // The database is written only for a non-empty list, but caching and the screen
            // refresh run even when parsing gave null or no items.
            if (goodsList != null && goodsList.size() > 0) {
                // 数据库记录
            	magicDB.updateAccessoriesTempUrls(PictureTrialAssemblyActivity.this, goodsList, zzKindId);
            } 
            // 图片缓存
            loadImageCache(goodsList); 
            // 更新当前显示窗口
            updateCurrentKindUI();  
        }
    };
    
    private ConnectionHelper.RequestStateReceiver rrSP = new ConnectionHelper.RequestStateReceiver() {
        @Override
        public synchronized void onRequestResult(String result) {
            // 解析数据
            ArrayList<Goods> goodsList = parseGoodsList(result);
            if (goodsList != null && goodsList.size() > 0) {
                // 数据库记录
            	magicDB.updateAccessoriesTempUrls(PictureTrialAssemblyActivity.this, goodsList, spKindId);
            } 
            // 图片缓存
            loadImageCache(goodsList); 
            // 更新当前显示窗口
            updateCurrentKindUI();  
        }
    };
    
    private ConnectionHelper.RequestStateReceiver rrTJ = new ConnectionHelper.RequestStateReceiver() {
        @Override
        public synchronized void onRequestResult(String result) {
            // 解析数据
            ArrayList<Goods> goodsList = parseGoodsList(result);
            if (goodsList != null && goodsList.size() > 0) {
                // 数据库记录
            	magicDB.updateAccessoriesTempUrls(PictureTrialAssemblyActivity.this, goodsList, tjKindId);
            } 
            // 图片缓存
            loadImageCache(goodsList); 
            // 更新当前显示窗口
            updateCurrentKindUI();  
        }
    };
    
    private void loadImageCache(ArrayList<Goods> goodsList) {
        if (goodsList != null) {
            for (Goods goods : goodsList) {
                if (goods != null) {
                    // Caches each preview image with the largest long as the expiry argument, so
                    // addLayer can later find it with getCachedImage.
                    aQuery.cache(goods.getPreview_image(), Long.MAX_VALUE);
                }
            }
        }
    }
    
    private ArrayList<Goods> parseGoodsList(String rawResult) {
    	ArrayList<Goods> tempGoodsList = null;
        // A null response returns null rather than an empty list.
        if (rawResult != null) {
            try {
            	// The list exists before any parsing, so a JSONException returns it empty or with
            	// the goods added before the failure.
            	tempGoodsList = new ArrayList<Goods>();
                JSONObject json = new JSONObject(rawResult);
                JSONObject result = json.getJSONObject("result");
                // A missing resultCode reads as -1, which is not 0, so the method returns an empty
                // list.
                int resultCode = result.optInt("resultCode", -1);  
                
                if (resultCode == 0) {
                    JSONObject data = json.getJSONObject("data");
                    if (data != null) {
                        JSONArray goodsJson = data.getJSONArray("goods_list");
                        if (goodsJson != null) { 
                            int count = goodsJson.length();  
                            for (int i = 0; i < count; i++) {
                                Goods g = parseGoods(goodsJson.getJSONObject(i));
                                if (g != null) {
                                    tempGoodsList.add(g);
                                }
                            }
                            return tempGoodsList;
                        }
                    }
                } 
            } 
            catch (JSONException e) {
                e.printStackTrace();
            } 
        }
        return tempGoodsList;
    }
    
    private Goods parseGoods(JSONObject goodsjson) {
        Goods goods = null;
        if (goodsjson == null) {
            return goods;
        }
        try {
            goods = new Goods();
            // getInt and getString throw on a missing key; the Goods is still returned, keeping
            // only the fields set before the failing key.
            goods.setId(goodsjson.getInt("id"));
            goods.setName(checkStr(goodsjson.getString("name")));
            goods.setImage(checkStr(goodsjson.getString("image")));
            goods.setLike_degree(goodsjson.getInt("like_degree"));
            goods.setCode(checkStr(goodsjson.getString("code")));
            goods.setThumb(checkStr(goodsjson.getString("thumb_img")));
            // optString does not throw, so a missing preview_catalog never stops the parse.
            goods.setPreviewCatalog(goodsjson.optString("preview_catalog"));
            goods.setPreview_image(checkStr(goodsjson.getString("preview_image")));
        } 
        catch (JSONException e) {
            e.printStackTrace();
        }
        return goods;
    }
    
    /** 字符串真空检测 */
    private String checkStr(String str) {
        // Maps the text "null", which org.json's getString gives for a JSON null, to null; a null
        // input stays null.
        return str == null || !str.equals("null") ? str : null;
    }
    
	private void popPageChangeAlert() {
		// The dialog is built on first use and reused on later taps.
		if (dialog == null) {
			dialog = Utils.createPictureEditPageChangeDialog(this,
					dialogListener);
		}
		dialog.show();
	}
	
	private CommonHeaderView.CommonHeaderListener headerListener = new CommonHeaderView.CommonHeaderListener() {
		@Override
		public void onHeaderItemClick(View v, int actionId,
				CommonHeaderView mCommonHeaderView) {
			// actionId is matched against the drawable ids that onCreate registered with the
			// header config.
			switch (actionId) {
			case R.drawable.btn_cancle_selector:
				PictureTrialAssemblyActivity.this.finish();
				break;
			case R.drawable.btn_category_home_selector:
				popPageChangeAlert();
				break;
			case R.drawable.btn_done_selector:
				if (isFinishWork == false) {
					isFinishWork = true;
					// Merges every layer onto the background; only a bitmap that exists and is not
					// recycled is stored in the history and the edit data.
					Bitmap b = layerView.mergeAllLayer(bgLayer);
					if (b != null && b.isRecycled() == false) {
						application.getPictureHistory().addRecord(b);
						mPicData.updateEidtResultBitmap(b);
					}
					PictureTrialAssemblyActivity.this.finish();
				}
				break;
			} 
		}
	};

	private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
		public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts, starting HomeActivity and closing this screen; other
            // buttons do nothing here.
            if (which == DialogInterface.BUTTON_POSITIVE) {                             
            	dialog.dismiss();
            	PictureTrialAssemblyActivity.this.startActivity(HomeActivity.class);
            	PictureTrialAssemblyActivity.this.finish();
            }
        }

    };
    
    @Override
    public void finish() {
    	// Every exit path calls finish, so layers are destroyed on cancel, done and the home
    	// dialog alike; the null check covers a finish call before onCreate sets layerView.
    	super.finish();
    	if(layerView != null){
    		layerView.safeDestroyAllLayer(mPicData);
    	}
    }
}
