/*
 * Reads and rewrites a cached table of goods records in a local SQLite database, filtered by
 * catalog id. The singleton keeps one SQLiteDatabase field, which queryAccessoriesTempUrls reopens
 * through MagicDatabaseHelper whenever it is null or closed. Each reader closes the cursor and the
 * database when done, so every call starts by reopening. Readers copy rows into NavigationBarItem
 * or Goods objects. updateAccessoriesTempUrls deletes a catalog's rows, then inserts the new list
 * in one transaction, and a negative catalog id stands for all rows.
 */
package com.zenvomex.magic.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvomex.magic.common.Goods;
import com.zenvomex.magic.common.NavigationBarItem;

import java.util.ArrayList;

public class MagicDB {

	private SQLiteDatabase db;

	private static MagicDB instance;

	private MagicDB() {}

	public static MagicDB getInstance() {
		if (instance == null) {
			instance = new MagicDB();
		}
		return instance;
	}

	public interface PersistenceURL {

		/** 获取持久化URL */
		public String getPersistenceURL();

		public void setPersistenceURL(String url);
	}

	/**
	 * 按照分类id获取url数据<br>
	 * @param catalogid
	 *            若catalogid<0，则返回所有数据
	 * @param reuse 建议传入之前的列表实例，会被优先利用加以复用
	 * @return 查询到数据时返回填充后的列表，否则原样返回reuse
	 */
	public ArrayList<NavigationBarItem> getAccessoriesData(Context context, ArrayList<NavigationBarItem> reuse, int catalogid) {
		// When the query yields no rows, reuse is returned untouched, even if it is null.
		ArrayList<NavigationBarItem> data = reuse; // 重用列表，避免创建过多的实例
		Cursor c = queryAccessoriesTempUrls(context, catalogid);

		if (c != null && c.moveToFirst()) {

			if (data == null) {
				data = new ArrayList<NavigationBarItem>();
			}
			else {
				data.clear();
			}

			int cSize = c.getCount();

			// Only the preview image column is copied here; getAccessoriesTempUrls reads the rest.
			int previewImageCI = c.getColumnIndex(AccessoriesTable._Preview_image);

			// Loops getCount times and stops early if the cursor runs out, giving one item per row
			// in _id order.
			for (int i = 0; i < cSize; i++) {
				NavigationBarItem item = new NavigationBarItem();

				item.setImgUrl(c.getString(previewImageCI));
				data.add(item);

				if (!c.moveToNext()) {
					break;
				}
			}
		}

		// Closes the shared database as well as the cursor; the next query reopens it.
		close(db, c);

		return data;
	}

	/**
	 * 按照分类id获取url数据<br>
	 * @param catalogid
	 *            若catalogid<0，则返回所有数据
	 * @param reuse 建议传入之前的列表实例，会被优先利用加以复用
	 * @return 查询到数据时返回填充后的列表，否则原样返回reuse
	 */
	public ArrayList<Goods> getAccessoriesTempUrls(Context context, ArrayList<Goods> reuse, int catalogid) {
		ArrayList<Goods> data = reuse; // 重用列表，避免创建过多的实例
		Cursor c = queryAccessoriesTempUrls(context, catalogid);

		if (c != null && c.moveToFirst()) {

			if (data == null) {
				data = new ArrayList<Goods>();
			}
			else {
				data.clear();
			}

			int cSize = c.getCount();
			// Column indexes are looked up once, outside the loop; MagicDatabaseHelper creates all
			// eight columns.
			int codeCI = c.getColumnIndex(AccessoriesTable._Code);
			int productCI = c.getColumnIndex(AccessoriesTable._ProductID);
			int imageCI = c.getColumnIndex(AccessoriesTable._Image);
			int likeDegreeCI = c.getColumnIndex(AccessoriesTable._Like_degree);
			int nameCI = c.getColumnIndex(AccessoriesTable._Name);
			int previewImageCI = c.getColumnIndex(AccessoriesTable._Preview_image);
			int previewCatalogCI = c.getColumnIndex(AccessoriesTable._Preview_catalog);
			int thumbImgCI = c.getColumnIndex(AccessoriesTable._Thumb_img);

			for (int i = 0; i < cSize; i++) {
				Goods goods = new Goods();
				goods.setCode(c.getString(codeCI));
				// The stored product id becomes the Goods id, matching how
				// updateAccessoriesTempUrls writes it.
				goods.setId(c.getInt(productCI));
				goods.setImage(c.getString(imageCI));
				goods.setLike_degree(c.getInt(likeDegreeCI));
				goods.setName(c.getString(nameCI));
				goods.setPreview_image(c.getString(previewImageCI));
				goods.setThumb(c.getString(thumbImgCI));
				goods.setPreviewCatalog(c.getString(previewCatalogCI));

				data.add(goods);
				if (!c.moveToNext()) {
					break;
				}
			}
		}

		close(db, c);

		return data;
	}

	/**
	 * 按照分类id查询url数据，按_id升序<br>
	 * @param catalogid 若catalogid<0，则查询所有数据
	 * @return 数据库不可用时返回null
	 */
	public Cursor queryAccessoriesTempUrls(Context context, int catalogid) {

		// The database is reopened here because the methods of this class close it after each use.
		if (db == null || !db.isOpen()) {
			db = getDatabase(context);
		}

		Cursor c = null;
		if (db != null) {
			// A negative id drops the WHERE clause; any other id is bound as a string argument.
			if (catalogid < 0) {
				c = db.query(AccessoriesTable.TABLE_NAME, null, null, null, null, null, AccessoriesTable._ID + " ASC");
			}
			else {
				c = db.query(AccessoriesTable.TABLE_NAME, null, AccessoriesTable._Catalogid + "=?", new String[] {
					String.valueOf(catalogid)
				}, null, null, AccessoriesTable._ID + " ASC");
			}
		}

		return c;
	}

	/**
	 * @param context
	 * @param goodsList
	 * @param catalogid 若catalogid<0，则先删除所有数据
	 * @return 返回true，则表示数据库更新操作成功，反之不然
	 */
	public boolean updateAccessoriesTempUrls(Context context, ArrayList<Goods> goodsList, int catalogid) {
		boolean success = true;
		// Uses a local handle from the helper rather than the field, and closes it at the end.
		SQLiteDatabase db = getDatabase(context);
		if (db != null && db.isOpen()) {

			// 删掉该分类下所有的url数据
			if (catalogid < 0) {
				db.delete(AccessoriesTable.TABLE_NAME, null, null);
			}
			else {
				db.delete(AccessoriesTable.TABLE_NAME, AccessoriesTable._Catalogid + "=?", new String[] {
					String.valueOf(catalogid)
				});
			}

			if (goodsList != null && goodsList.size() > 0) {

				db.beginTransaction(); // 手动设置开始事务
				int size = goodsList.size();
				ContentValues cv = new ContentValues();

				// Null entries are skipped, and one ContentValues is cleared and refilled for each
				// row.
				for (int i = 0; i < size; i++) {
					Goods item = goodsList.get(i);

					if (item != null) {
						cv.clear();// 重用
						cv.put(AccessoriesTable._Code, item.getCode());
						cv.put(AccessoriesTable._Image, item.getImage());
						cv.put(AccessoriesTable._Like_degree, item.getLike_degree());
						cv.put(AccessoriesTable._Name, item.getName());
						cv.put(AccessoriesTable._Preview_image, item.getPreview_image());
						cv.put(AccessoriesTable._ProductID, item.getId());
						cv.put(AccessoriesTable._Thumb_img, item.getThumb());
						cv.put(AccessoriesTable._Preview_catalog, item.getPreviewCatalog());

						// Rows are tagged with catalogid as given, so a negative id is stored as
						// well, after the delete above emptied the whole table.
						cv.put(AccessoriesTable._Catalogid, catalogid);
						db.insert(AccessoriesTable.TABLE_NAME, null, cv);
					}
				}

				// Marking success before endTransaction commits all inserts together. db.insert
				// returns -1 for a failed row instead of throwing, so success stays true.
				db.setTransactionSuccessful();
				db.endTransaction();
			}

			close(db, null);

		}
		else {
			// False only when no open database could be obtained.
			success = false;
		}

		return success;
	}

	private SQLiteDatabase getDatabase(Context context) {
		return MagicDatabaseHelper.getInstance(context).getWritableDatabase();
	}

	/**
	 * Either argument may be null, and the database is closed only if it is still open.
	 */
	private void close(SQLiteDatabase db, Cursor c) {

		if (c != null) {
			c.close();
		}

		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * Column names shared with MagicDatabaseHelper, which builds the table from them.
	 */
	public static final class AccessoriesTable {

		private AccessoriesTable() {}

		/** table name */
		public static final String TABLE_NAME = "accessoriesTempUrls";

		public static final String _ID = "_id";

		public static final String _Image = "_image";

		public static final String _Like_degree = "_likeDegree";

		public static final String _Name = "_name";

		public static final String _Code = "_code";

		public static final String _Thumb_img = "_thumbImg";

		public static final String _ProductID = "_productID";
		
		public static final String _Preview_catalog = "_preview_catalog";

		/** 当前数据所属于的类目 */
		public static final String _Catalogid = "_catalogid";

		/** 预览图链接 */
		public static final String _Preview_image = "_previewImage";
	}
}
