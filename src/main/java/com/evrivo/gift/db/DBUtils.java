/*
 * Keeps one shared handle to a SQLite database file that starts as a copy of a bundled asset.
 * getInstance picks the folder (external storage when mounted, else the app's database folder),
 * and the first call builds the instance, whose constructor runs init() then open(). init()
 * removes leftover "-journal" files and copies the asset in only when the file is missing, so the
 * copied database keeps its changes across runs. The remaining methods pass straight through to
 * SQLiteDatabase. Each query helper moves its cursor to the first row before returning it, and the
 * caller must close it.
 */
package com.evrivo.gift.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.Toast;

import com.evrivo.gift.tools.MyLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DBUtils {

	private static final String TAG = "DBUtils";
	// 数据库
	private static final String DB_NAME = "db_gift";
	/**
	 * Always ends in "/" so it can be joined directly with DATABASE_NAME; getInstance sets it, and
	 * init() and open() read it.
	 */
	private static String DATABASE_PATH;// 数据库路径
	/**
	 * Used both as the file name on disk and as the asset name copied by init().
	 */
	private static String DATABASE_NAME = DB_NAME + ".sqlite";// 数据库名称
	private int DB_VERSION = 2;// 数据库版本

	// 表名
	public static final String configTableName = "tb_config";// 配置表
	public static final String httpCacheTableName = "policy_customer";

	private Context context;
	private SQLiteDatabase db;// sqlite db实体
	private static DBUtils dbUtils = null;// 单例

	// 打开数据库时加读锁
	private static final ReadWriteLock rwl = new ReentrantReadWriteLock();

	/**
	 * Synchronized on the class, so two threads cannot both see dbUtils as null and build two
	 * instances.
	 */
	public static synchronized DBUtils getInstance(Context context) {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		// The path is set while external storage is mounted. Otherwise the value from an earlier
		// call stays, and a first call uses the app's own database folder.
		if (sdCardExist) {
			DATABASE_PATH = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/gift/db/";
		} else if (DATABASE_PATH == null) {
			DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
		}
		// Created once; later calls ignore their context and return the instance holding the first
		// one, even if DATABASE_PATH has since changed.
		if (dbUtils == null)
			dbUtils = new DBUtils(context);
		return dbUtils;
	}

	/**
	 * init() must run first so that open() finds the copied file; openDatabase with OPEN_READWRITE
	 * does not create a missing file.
	 */
	private DBUtils(Context context) {
		this.context = context;
		init();
		open();
	}

	/**
	 * On failure it only logs and shows a toast, and still returns this with db unchanged, which
	 * is null when the constructor's first open fails.
	 */
	public DBUtils open() throws SQLException {
		MyLog.i(TAG, "DBUtils open");
		try {
			rwl.readLock().lock();
			db = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME,
					null, SQLiteDatabase.OPEN_READWRITE);
		} catch (Exception e) {
			MyLog.i(TAG, "数据库错误！DBUtils open fail:" + e);
			Toast.makeText(context, "数据库错误！", Toast.LENGTH_LONG).show();
		} finally {
			rwl.readLock().unlock();
		}
		return this;
	}

	/**
	 * 关闭数据库
	 */
	public void close() {
		db.close();
	}

	/**
	 * 添加数据
	 */
	public long save(String tableName, ContentValues initialValues) {
		// Returns the new row id, or -1 if SQLite rejects the insert.
		return db.insert(tableName, null, initialValues);
	}

	/**
	 * 根据SQL直接操作数据库
	 * 
	 * @param sql
	 * @throws SQLException
	 */
	public void bySql(String sql) throws SQLException {
		db.execSQL(sql);
	}

	/**
	 * 更新数据
	 * 
	 * @param tableName
	 * @param whereClase
	 * @param args
	 * @return boolean
	 */
	public boolean update(String tableName, String whereClase,
			ContentValues args) {
		// No selection args are passed, so any values must already be written into whereClase;
		// true when at least one row changed.
		return db.update(tableName, args, whereClase, null) > 0;
	}

	/**
	 * 根据条件查询数据库
	 * 
	 * @param columns
	 *            要查询的字段
	 * @param querySql
	 *            sql
	 * @return Cursor
	 */
	public Cursor query(String tableName, String[] columns, String querySql) {
		// The first argument true makes this a SELECT DISTINCT with no limit. Because the cursor
		// is already on row one, a caller that loops only with moveToNext() skips that row.
		Cursor mCursor = db.query(true, tableName, columns, querySql, null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * 根据条件查询数据库,根据指定字段排序
	 * 
	 * @param columns
	 *            要查询的字段
	 * @param querySql
	 *            where条件sql
	 * @param orderSql
	 *            order by 字段 desc
	 * @return Cursor
	 */
	public Cursor queryWithOrder(String tableName, String[] columns,
			String querySql, String orderSql) {
		Cursor mCursor = db.query(true, tableName, columns, querySql, null,
				null, null, orderSql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * 查询所有数据
	 * 
	 * @param columns
	 * @return Cursor
	 */
	public Cursor queryAll(String tableName, String[] columns) {
		Cursor mCursor = db.query(true, tableName, columns, null, null,
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * 查询
	 * 
	 * @param sql
	 * @return Cursor
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		// selectionArgs fill the "?" placeholders in order; null is allowed when the SQL has none.
		Cursor mCursor = db.rawQuery(sql, selectionArgs);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * 存在则替换
	 * 
	 * @param table
	 * @param nullColumnHack
	 * @param initialValues(contentValues)
	 * @return long
	 */
	public long replace(String table, String nullColumnHack,
			ContentValues initialValues) {
		// Runs INSERT OR REPLACE, so a row clashing on a unique key is removed and the new one
		// inserted; returns the row id or -1.
		return db.replace(table, nullColumnHack, initialValues);
	}

	/**
	 * 根据条件删除
	 * 
	 * @param whereClase
	 * @return
	 */
	public boolean delete(String tableName, String whereClase) {
		return db.delete(tableName, whereClase, null) > 0;
	}

	/** 根据删除操作某一表 */
	public boolean delete(String tableName, String sql, String... args) {
		// args fill the "?" placeholders in sql, unlike the two-argument overload, which passes
		// none.
		return db.delete(tableName, sql, args) > 0;
	}

	/**
	 * 执行sql语句。 <b>参数sqlStr</b>为sql脚本字符串。bindArgs不为null时，其长度 <br/>
	 * 应与sql语句中的占位符<code>'?'</code>的个数一致；bindArgs为null时直接执行sql语句。
	 * 
	 * @param sqlStr
	 *            sql语句
	 * @param bindArgs
	 *            占位符参数值
	 */
	public void execSQL(String sqlStr, Object[] bindArgs) {
		// A null array goes to the single-argument execSQL, which runs the statement with no bound
		// values.
		if (bindArgs != null)
			db.execSQL(sqlStr, bindArgs);
		else
			db.execSQL(sqlStr);
	}

	/**
	 * 根据条件查询数据库,根据指定字段排序
	 * 
	 * @param orderSql
	 *            order by 字段
	 * @param whereSql
	 *            where条件sql
	 * @return Cursor
	 */
	public Cursor queryAllByOrderByAndWhere(String tableName,
			String[] columns, String orderSql, String whereSql) {
		Cursor mCursor = db.query(true, tableName, columns, whereSql, null,
				null, null, orderSql, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * 清空所有数据
	 */
	public int deleteAll(String tableName) {
		int reInt = 0;
		// A null where clause makes SQLiteDatabase delete every row and return how many were
		// removed.
		reInt = db.delete(tableName, null, null);
		return reInt;
	}

	public synchronized void init() {
		String outFileName = DATABASE_PATH + DATABASE_NAME;
		File sdcardDir = new File(DATABASE_PATH);
		// 删除残留的journal文件
		File[] mustRemoveFiles = sdcardDir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {

				// Matches SQLite rollback journal names such as "db_gift.sqlite-journal".
				return filename.endsWith("-journal");
			}
		});
		// listFiles returns null when the folder does not exist yet, as on a first run.
		if (mustRemoveFiles != null && mustRemoveFiles.length > 0)
			for (File file : mustRemoveFiles) {
				file.delete();
			}
		File file = new File(outFileName);
		// Copying only when the file is absent keeps an existing database and its data untouched.
		if (!file.exists()) {// 若数据库不存在
			InputStream myInput = null;// 输入流
			OutputStream myOutput = null;
			try {
				// 路径不存在,则创建
				File baseFile = new File(DATABASE_PATH);
				if (!baseFile.exists()) {
					baseFile.mkdirs();
				}
				myInput = context.getAssets().open(DATABASE_NAME);// 读取assets下的数据库文件
				myOutput = new FileOutputStream(outFileName);// 数据库文件的输出
				byte[] buffer = new byte[2048];// 定义缓冲区
				int length = 0;// 长度
				// read returns -1 at end of stream; a 5000-byte asset is written as 2048, 2048 and
				// 904 bytes.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Removes a half-written file so the next init() sees it as missing and copies
				// again.
				file.delete();
			} finally {
				try {
					if (myOutput != null) {
						myOutput.flush();
						myOutput.close();
					}
					if (myInput != null) {
						myInput.close();
					}
				} catch (IOException e) {
				}
			}
		}
	}

	// **************************其他*************************//

	/**
	 * 获取当前数据库版本号
	 * 
	 * @return
	 */
	public int getCurrentDatabaseVersion() {
		// Stays 1 when the table or column is missing, the table is empty, or any exception is
		// caught.
		int version = 1;

		Cursor c = null;

		try {
			String sql = "select * from data_base_version";

			if (db != null) {

				c = db.rawQuery(sql, null);

				int culIndex = c.getColumnIndex("version_num");

				if (c != null && c.moveToFirst()) {
					// Only the first row's version_num is read.
					version = c.getInt(culIndex);
				}
			}
		} catch (Exception e) {

			MyLog.e(TAG, e.getMessage());
		} finally {

			// 释放游标
			if (c != null)
				c.close();
		}

		return version;
	}
}
