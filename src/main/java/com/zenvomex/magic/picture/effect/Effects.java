/*
 * Builds three fixed lists of picture effects (scene, art and old-style), each filled with six
 * entries by its own static initializer when the class is first loaded. Entries are SceneEffect
 * objects, some with one or two PictureConfig colour matrices queued before their blend,
 * ColorEffect objects wrapping a single matrix, and one ChuanTongEffect. Every entry is held as an
 * IEffect, so callers can process any of them the same way. List order is the insertion order
 * below.
 */
package com.zenvomex.magic.picture.effect;

import android.graphics.PorterDuff;

import com.zenvomex.magic.R;
import com.zenvomex.magic.picture.core.PictureConfig;

import java.util.ArrayList;

public class Effects {
	
	/**
	 * Public and mutable: final fixes only the reference, so any caller can still add entries to
	 * or remove entries from the list.
	 */
	public static final ArrayList<IEffect> sceneEffects ;
	static {
		sceneEffects = new ArrayList<IEffect>() ;
		
		sceneEffects.add(new SceneEffect(16,R.string.effect_16,PorterDuff.Mode.SCREEN)) ;
		
		SceneEffect e2 = new SceneEffect(17,R.string.effect_17,PorterDuff.Mode.SCREEN);
		e2.addColorMatrix(PictureConfig.colormatrix_huguang) ;
		sceneEffects.add(e2) ;
			
			
		// Scene id 13 is also used in artEffects, where it has no matrix and a different name.
		SceneEffect e6 = new SceneEffect(13,R.string.effect_13,PorterDuff.Mode.SCREEN);
		e6.addColorMatrix(PictureConfig.colormatrix_menghuan) ;
		sceneEffects.add(e6) ;
		
		sceneEffects.add(new SceneEffect(5,R.string.effect_5,PorterDuff.Mode.SCREEN)) ;
		
		sceneEffects.add(new ColorEffect(R.string.effect_xuan_li_qiu_ri,PictureConfig.colormatrix_jiuhong)) ;
		
		sceneEffects.add(new SceneEffect(7,R.string.effect_7,PorterDuff.Mode.DARKEN)) ;
			
	}
	
	public static final ArrayList<IEffect> artEffects ;
	static {
		artEffects = new ArrayList<IEffect>() ;
		artEffects.add(new ColorEffect(R.string.effect_fanse, PictureConfig.colormatrix_jiao_pian)) ;
		artEffects.add(new ColorEffect(R.string.effect_rou_guang_huan_ying, PictureConfig.colormatrix_guangyun)) ;
		artEffects.add(new SceneEffect(13,R.string.effect_bo_li_jing,PorterDuff.Mode.SCREEN)) ;
		artEffects.add(new ColorEffect(R.string.effect_he_pian, PictureConfig.colormatrix_hepian)) ;
		artEffects.add(new SceneEffect(12,R.string.effect_12,PorterDuff.Mode.MULTIPLY)) ;
		artEffects.add(new ColorEffect(R.string.effect_heibai, PictureConfig.colormatrix_huajiu)) ;
		
	}
	
	public static final ArrayList<IEffect> oldEffects ;
	static {
		oldEffects = new ArrayList<IEffect>() ;
		SceneEffect s2 = new SceneEffect(2,R.string.effect_2,PorterDuff.Mode.SCREEN);
		s2.addColorMatrix(PictureConfig.colormatrix_huajiu) ;
		oldEffects.add(s2) ;
		
		SceneEffect s3 = new SceneEffect(6,R.string.effect_6,PorterDuff.Mode.DARKEN);
		s3.addColorMatrix(PictureConfig.colormatrix_menghuan) ;
		oldEffects.add(s3) ;
		
		SceneEffect s4 = new SceneEffect(1,R.string.effect_1,PorterDuff.Mode.SCREEN);
		s4.addColorMatrix(PictureConfig.colormatrix_huan_huang) ;
		oldEffects.add(s4) ;
		
		// The two matrices run in the order added, landiao first and then menghuan, before the
		// LIGHTEN scene blend.
		SceneEffect ss5 = new SceneEffect(15,R.string.effect_hui_yi,PorterDuff.Mode.LIGHTEN);
		ss5.addColorMatrix(PictureConfig.colormatrix_landiao) ;
		ss5.addColorMatrix(PictureConfig.colormatrix_menghuan) ;
		oldEffects.add(ss5) ;
		
		oldEffects.add(new ChuanTongEffect(R.string.filter_chuan_tong)) ;
		
		oldEffects.add(new ColorEffect(R.string.effect_fu_gu, PictureConfig.colormatrix_fugu)) ;
	}
	
}
