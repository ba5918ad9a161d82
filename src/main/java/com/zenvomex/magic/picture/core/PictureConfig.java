/*
 * Holds the editor's fixed tables and one density-dependent value: ten colour matrices of twenty
 * floats each, written as four rows of five, thirty Frame entries and eight TextBg entries, all
 * built when the class loads. Only the corner radius changes at run time. initConfig converts the
 * dp constant to pixels and stores it in a static field, and getDefaultCornerRadius reads that
 * field. initConfig therefore has to run with a Context before the radius is read.
 */
package com.zenvomex.magic.picture.core;

import android.content.Context;

import com.zenvomex.magic.R;

/**
 * Static settings of the picture editor: the thumbnail corner radius, the colour matrices the
 * effects use, the frames and the text bubbles.
 */
public class PictureConfig {

	/**
	 * 默认圆角大小(dp)
	 */
	private static final float CORNER_RADIUS_DP = 5f;

	/**
	 * Stays 0 until initConfig runs, so an earlier read of the radius gets 0 pixels.
	 */
	private static int defaultCornerRadius = 0;

	/**
	 * 湖光: lake blue-green
	 */
	public static final float[] colormatrix_huguang = new float[] {
		0.8f, 0, 0, 0, 0,
		0, 1.05f, 0, 0, 10,
		0, 0, 1.15f, 0, 20,
		0, 0, 0, 1, 0 };

	/**
	 * 梦幻: soft and light
	 */
	public static final float[] colormatrix_menghuan = new float[] {
		0.85f, 0.1f, 0.05f, 0, 25,
		0.05f, 0.85f, 0.1f, 0, 25,
		0.05f, 0.1f, 0.85f, 0, 35,
		0, 0, 0, 1, 0 };

	/**
	 * 酒红: wine red
	 */
	public static final float[] colormatrix_jiuhong = new float[] {
		1.2f, 0, 0, 0, 15,
		0, 0.85f, 0, 0, 0,
		0, 0, 0.9f, 0, 0,
		0, 0, 0, 1, 0 };

	/**
	 * 胶片: negative
	 */
	public static final float[] colormatrix_jiao_pian = new float[] {
		-1, 0, 0, 0, 255,
		0, -1, 0, 0, 255,
		0, 0, -1, 0, 255,
		0, 0, 0, 1, 0 };

	/**
	 * 光晕: glow
	 */
	public static final float[] colormatrix_guangyun = new float[] {
		1.2f, 0, 0, 0, 25,
		0, 1.2f, 0, 0, 25,
		0, 0, 1.2f, 0, 25,
		0, 0, 0, 1, 0 };

	/**
	 * 褐片: sepia
	 */
	public static final float[] colormatrix_hepian = new float[] {
		0.393f, 0.769f, 0.189f, 0, 0,
		0.349f, 0.686f, 0.168f, 0, 0,
		0.272f, 0.534f, 0.131f, 0, 0,
		0, 0, 0, 1, 0 };

	/**
	 * 怀旧: black and white
	 */
	public static final float[] colormatrix_huajiu = new float[] {
		0.3f, 0.59f, 0.11f, 0, 0,
		0.3f, 0.59f, 0.11f, 0, 0,
		0.3f, 0.59f, 0.11f, 0, 0,
		0, 0, 0, 1, 0 };

	/**
	 * 泛黄: yellowed
	 */
	public static final float[] colormatrix_huan_huang = new float[] {
		1.1f, 0, 0, 0, 15,
		0, 1.05f, 0, 0, 10,
		0, 0, 0.7f, 0, 0,
		0, 0, 0, 1, 0 };

	/**
	 * 蓝调: blue tone
	 */
	public static final float[] colormatrix_landiao = new float[] {
		0.85f, 0, 0, 0, 0,
		0, 0.95f, 0, 0, 0,
		0, 0, 1.2f, 0, 25,
		0, 0, 0, 1, 0 };

	/**
	 * 复古: faded vintage
	 */
	public static final float[] colormatrix_fugu = new float[] {
		0.6f, 0.3f, 0.1f, 0, 30,
		0.2f, 0.6f, 0.1f, 0, 20,
		0.2f, 0.2f, 0.5f, 0, 10,
		0, 0, 0, 1, 0 };

	/**
	 * 相框: thumbnail, full frame and name of each
	 */
	public static final Frame[] frames = new Frame[] {
		new Frame(R.drawable.frame_s_bian_qian, R.drawable.frame_b_bian_qian, R.string.frame_bian_qian),
		new Frame(R.drawable.frame_s_bu_gao, R.drawable.frame_b_bu_gao, R.string.frame_bu_gao),
		new Frame(R.drawable.frame_s_cha_hua, R.drawable.frame_b_cha_hua, R.string.frame_cha_hua),
		new Frame(R.drawable.frame_s_feng_mian, R.drawable.frame_b_feng_mian, R.string.frame_feng_mian),
		new Frame(R.drawable.frame_s_hai_bian, R.drawable.frame_b_hai_bian, R.string.frame_hai_bian),
		new Frame(R.drawable.frame_s_hei_ban, R.drawable.frame_b_hei_ban, R.string.frame_hei_ban),
		new Frame(R.drawable.frame_s_hu_die, R.drawable.frame_b_hu_die, R.string.frame_hu_die),
		new Frame(R.drawable.frame_s_hua_bian, R.drawable.frame_b_hua_bian, R.string.frame_hua_bian),
		new Frame(R.drawable.frame_s_hua_kuang, R.drawable.frame_b_hua_kuang, R.string.frame_hua_kuang),
		new Frame(R.drawable.frame_s_huwai, R.drawable.frame_b_huwai, R.string.frame_hu_wai),
		new Frame(R.drawable.frame_s_jiao_pian, R.drawable.frame_b_jiao_pian, R.string.frame_jiao_pian),
		new Frame(R.drawable.frame_s_ka_pian, R.drawable.frame_b_ka_pian, R.string.frame_ka_pian),
		new Frame(R.drawable.frame_s_ka_tong, R.drawable.frame_b_ka_tong, R.string.frame_ka_tong),
		new Frame(R.drawable.frame_s_lei_si, R.drawable.frame_b_lei_si, R.string.frame_lei_si),
		new Frame(R.drawable.frame_s_mei_gui, R.drawable.frame_b_mei_gui, R.string.frame_mei_gui),
		new Frame(R.drawable.frame_s_ping_tie, R.drawable.frame_b_ping_tie, R.string.frame_pin_tie),
		new Frame(R.drawable.frame_s_qing_xin, R.drawable.frame_b_qing_xin, R.string.frame_qing_xin),
		new Frame(R.drawable.frame_s_shui_lian, R.drawable.frame_b_shui_lian, R.string.frame_shui_lian),
		new Frame(R.drawable.frame_s_tian_mi, R.drawable.frame_b_tian_mi, R.string.frame_tian_mi),
		new Frame(R.drawable.frame_s_tian_yuan, R.drawable.frame_b_tian_yuan, R.string.frame_tian_yuan),
		new Frame(R.drawable.frame_s_tian_yuan_2, R.drawable.frame_b_tian_yuan_2, R.string.frame_tian_yuan_2),
		new Frame(R.drawable.frame_s_wu_tai, R.drawable.frame_b_wu_tai, R.string.frame_wu_tai),
		new Frame(R.drawable.frame_s_xia_ri, R.drawable.frame_b_xia_ri, R.string.frame_xia_ri),
		new Frame(R.drawable.frame_s_xiagn_ce, R.drawable.frame_b_xiagn_ce, R.string.frame_xiang_ce),
		new Frame(R.drawable.frame_s_xiang_kuang, R.drawable.frame_b_xiang_kuang, R.string.frame_xiang_kuan),
		new Frame(R.drawable.frame_s_ying_xiang_guan, R.drawable.frame_b_ying_xiang_guan, R.string.frame_ying_xiang_guan),
		new Frame(R.drawable.frame_s_you_piao, R.drawable.frame_b_you_piao, R.string.frame_you_piao),
		new Frame(R.drawable.frame_s_zai_zhi, R.drawable.frame_b_zai_zhi, R.string.frame_za_zhi),
		new Frame(R.drawable.frame_s_zhao_pian_1, R.drawable.frame_b_zhao_pian_1, R.string.frame_zhao_pian_1),
		new Frame(R.drawable.frame_s_zhao_pian_2, R.drawable.frame_b_zhao_pian_2, R.string.frame_zhao_pian_2) };

	/**
	 * 文字气泡: item background, item image, bubble bitmap and text colour of each
	 */
	public static final TextBg[] textbgs = new TextBg[] {
		new TextBg(R.drawable.bg_text_selector, R.drawable.bg_text_0, R.drawable.bg_text_big_0, 0xff000000),
		new TextBg(R.drawable.bg_text_selector, R.drawable.bg_text_1, R.drawable.bg_text_big_1, 0xffffffff),
		new TextBg(R.drawable.bg_text_selector, R.drawable.bg_text_2, R.drawable.bg_text_big_2, 0xffd81b60),
		new TextBg(R.drawable.bg_text_selector, R.drawable.bg_text_3, R.drawable.bg_text_big_3, 0xff1e88e5),
		new TextBg(R.drawable.bg_text_selector, R.drawable.bg_text_4, R.drawable.bg_text_big_4, 0xff43a047),
		new TextBg(R.drawable.bg_text_selector, R.drawable.bg_text_5, R.drawable.bg_text_big_5, 0xfffdd835),
		new TextBg(R.drawable.bg_text_selector, R.drawable.bg_text_6, R.drawable.bg_text_big_6, 0xff6d4c41),
		new TextBg(R.drawable.bg_text_selector, R.drawable.bg_text_7, R.drawable.bg_text_big_7, 0xff8e24aa) };

	/**
	 * 初始化和屏幕密度有关的设置
	 */
	public static void initConfig(Context context) {
		// Density is the number of pixels per dp on this display.
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: density 1.5
		// gives 7.5 + 0.5 = 8.0, so 8; density 2.625 gives 13.125 + 0.5 = 13.625, so 13. Each call
		// overwrites the previous value.
		defaultCornerRadius = (int) (CORNER_RADIUS_DP * density + 0.5f);
	}

	/**
	 * @return 效果缩略图的默认圆角大小(px)
	 */
	public static int getDefaultCornerRadius() {
		// Returns the stored pixel value without recomputing it, so the result only changes after
		// another initConfig call.
		return defaultCornerRadius;
	}

	/**
	 * Groups three Android resource ids for one frame. The fields are private and set only in the
	 * constructor, so an entry cannot change after the table is built.
	 */
	public static class Frame {
		private int delegateImgResId;
		private int frameResId;
		private int frameNameId;

		/**
		 * All three parameters are ints, so swapping them compiles. The table passes the thumbnail
		 * drawable, the full frame drawable and the name string, in that order.
		 */
		public Frame(int delegateImgResId, int frameResId, int frameNameId) {
			this.delegateImgResId = delegateImgResId;
			this.frameResId = frameResId;
			this.frameNameId = frameNameId;
		}

		public int getDelegateImgResId() {
			return delegateImgResId;
		}

		/**
		 * In the table this is always the full-size frame drawable, not the thumbnail.
		 */
		public int getFrameResId() {
			return frameResId;
		}

		public int getFrameNameId() {
			return frameNameId;
		}
	}

	/**
	 * Groups three drawable resource ids and one text colour for a bubble. Like Frame, its fields
	 * are only set by the constructor.
	 */
	public static class TextBg {
		private int textBg;
		private int textSrc;
		private int textBigSrc;
		/**
		 * Unlike the other three fields, this holds a colour value, not a resource id, so it needs
		 * no lookup through Resources. Every table value has 0xff as its alpha byte, so it is
		 * opaque.
		 */
		private int textColor;

		/**
		 * All four parameters are ints, so their order is not checked. Every table entry passes
		 * the same selector drawable as textBg.
		 */
		public TextBg(int textBg, int textSrc, int textBigSrc, int textColor) {
			this.textBg = textBg;
			this.textSrc = textSrc;
			this.textBigSrc = textBigSrc;
			this.textColor = textColor;
		}

		public int getTextBg() {
			return textBg;
		}

		public int getTextSrc() {
			return textSrc;
		}

		/**
		 * Per the table comment, this is the bubble bitmap itself, while textSrc is the smaller
		 * item image.
		 */
		public int getTextBigSrc() {
			return textBigSrc;
		}

		public int getTextColor() {
			return textColor;
		}
	}
}
