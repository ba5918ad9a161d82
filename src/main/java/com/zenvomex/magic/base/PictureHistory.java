/*
 * Keeps an undo and redo list of PNG snapshot files under CommonParam.MAGIC_HISTORY_DIR, with
 * lastUseRecordId marking the current step. addRecord drops the redo entries past that step, saves
 * the new snapshot and trims the list to 20 from the oldest end. It then points at the newest
 * entry. forward and backward move the pointer and decode the stored file, and clearAllRecord
 * deletes the directory's files and empties the list.
 */
package com.zenvomex.magic.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.zenvomex.magic.common.CommonParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PictureHistory{
	private static PictureHistory instance;
	
	private final String HISTORY_PATH = CommonParam.MAGIC_HISTORY_DIR;
	
	private  final int max_record_count = 20;
	
	/**
	 * File names relative to HISTORY_PATH, oldest first.
	 */
	ArrayList<String> historys = new ArrayList<String>();
	
	private int lastUseRecordId;
	
	private PictureHistory(){
	}
	
	protected static PictureHistory getInstance(){
		if(instance == null)
			instance = new PictureHistory();
		
		return instance;
	}
	
	/**
	 * 根据当前的记录状态添加删除过期记录，并保存该记录到历史记录中
	 * @param data
	 */
	public void addRecord(Bitmap data){
		int i = 0;
		int lastIndex = historys.size()-1;
		// Example: five entries with current index 2 removes indexes 4 and 3, so the new record
		// lands at index 3; removed files stay on disk until clearAllRecord.
		if(lastUseRecordId >= 0 && lastUseRecordId < lastIndex){
			for(i = lastIndex; i > lastUseRecordId; i--){
				historys.remove(i);
				debug("hava trashy record index"+ i + " android removed");
			}
		}
		
		String recordPath = makeRecordFileName();
		// When saving fails nothing is added, but the pointer still moves to the last existing
		// entry.
		if(saveBitmap(recordPath, data))
			historys.add(recordPath);
		
		// Example: 21 entries gives t = 1, so index 0, the oldest, is dropped.
		int t = historys.size() - max_record_count;
		if(t > 0){
			for(i = 0; i<t; i++){
				historys.remove(0);
			}
		}
		lastUseRecordId = historys.size()-1;
		debug("add record lastUseRecordId:"+lastUseRecordId+ "  size:"+historys.size());
	}
	
	/**
	 * 前进一个记录，并返回当前记录，如果没有后续记录则返回null
	 * @return
	 */
	public Bitmap forward(){
		//前进一个步骤
		Bitmap bitmap = null;
		if(canForward()){
			lastUseRecordId++;
			// The pointer moves before decoding, so a failed decode returns null with the step
			// already advanced.
			bitmap = getRecord(lastUseRecordId);
		}
		return bitmap;

	}
	
	public Bitmap backward(){
		//后退一个步骤
		Bitmap bitmap = null;
		if(canBackward()){
			lastUseRecordId--;
			debug("can backward");
			// As with forward, the step is already moved back even if decoding returns null.
			bitmap = getRecord(lastUseRecordId);
		}else
			debug("can not backward");
		return bitmap;
	}
	
	
	/**
	 * 最近一条记录向后的还有可以前进的步骤
	 * @return
	 */
	public boolean canForward(){
		
		// True while an entry exists after the current one, that is, after backward without a new
		// record.
		return lastUseRecordId+1 < historys.size();
	}
	
	/**
	 * 判定是否可以后退一步
	 * @return
	 */
	public boolean canBackward(){
		// Undo is allowed from index 1 up, so it stops at index 0: the oldest kept record, which is
		// the original until more than 20 records push it out.
		int t = lastUseRecordId - 1;
		return t >= 0 && t < historys.size();
	}
	
	public int getRecordCount(){
		return historys.size();
	}
	
	public int getCurrentRecordIndex(){
		return lastUseRecordId;
	}
	
	private Bitmap getRecord(int index){
		Bitmap bitmap = null;
		// An out-of-range index returns null and leaves the pointer unchanged.
		if(!(index < 0 || index >= historys.size())){
			bitmap = loadBitmap(historys.get(index));
			lastUseRecordId = index;
		}
		debug("getRecord:"+((bitmap==null)?null:"w x h:"+bitmap.getWidth()+" x "+bitmap.getHeight()) +" lastUseRecordId:"+lastUseRecordId);
		return bitmap;
	}
	
	private boolean saveBitmap(String fileName, Bitmap bitmap){
		try{
			File fileDir = new File(HISTORY_PATH);
			if(!fileDir.exists()){
				fileDir.mkdirs();
			}
			
			
			String filePath = fileDir.toString() + File.separator + fileName;
			
			debug("file path:" + filePath);
			File recordFile = new File(filePath);
			// Any existing file with the same name is overwritten by the stream.
			recordFile.createNewFile();
			FileOutputStream fOut = new FileOutputStream(recordFile);
			
			try {
				// Snapshots are lossless PNG, so undo restores the exact pixels and alpha.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
			} finally {
				fOut.close();
			}
			
			
			return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return false;
		
		
	}
	
	private Bitmap loadBitmap(String path){
		Bitmap bitmap=null;
		debug("start load image from path:"+HISTORY_PATH+"/"+path);
		//确保sdcard存在
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			bitmap = BitmapFactory.decodeFile(HISTORY_PATH + File.separator + path);
		}
		else
			debug("load image faild sdcard is unable");
	    
	    return bitmap; 
	}
	
	private String makeRecordFileName(){
		// The name is the list size, an underscore, the current milliseconds and ".cache".
		return new StringBuilder().append(historys.size()).append("_")
				.append(System.currentTimeMillis()).append(".cache").toString();
	}
	
	public void clearAllRecord(){
		
		File file = new File(HISTORY_PATH);
		File files[];
		try {
			// A missing directory returns early and leaves the list and pointer as they were.
			if(null == file || !file.exists() || !file.isDirectory())
				return;
			debug("----->start delete cache files total count:"+historys.size());
			files = file.listFiles();
			// Deletes every file in the directory, including ones not in the list.
			for(File t:files){
				t.delete();
				debug("----->delete cache file-->"+t.getName());
			}
			historys.clear();
			debug("----->delete finish current total count:"+historys.size());
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public void debug(String msg){
	}
}
