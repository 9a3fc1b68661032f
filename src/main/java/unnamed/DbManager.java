/*
 * SQLite storage behind one shared helper. A connects table holds both local and VPN connections,
 * told apart by kind, and an apps table links its rows to a connection through parent_id. Local
 * and VPN records are written through separate toValues overloads and read back by column
 * position. Every public method is synchronized on the single instance, so calls from different
 * threads run one at a time, and deleting a connection also deletes its apps.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velrolor.data.AppInfo;
import com.velrolor.data.LocalConnectData;
import com.velrolor.data.TuneConnectData;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地数据库：连接 (本地连接与 VPN 连接同表，kind 区分，id 不会重复) 和连接下的应用
 */
public class DbManager extends SQLiteOpenHelper {

	/**
	 * These values are stored in the kind column; queries filter on it so each list reads only its
	 * own records.
	 */
	private static final int KIND_LOCAL = 0;
	private static final int KIND_TUNE = 1;
	private static DbManager instance;
	private Context context;

	private DbManager(Context context) {
		super(context, "ntls.db", null, 1);
		this.context = context;
	}

	public static synchronized DbManager getInstance(Context context) {
		if (instance == null) {
			// Keeping the application context avoids holding on to whichever activity first asked
			// for the instance.
			instance = new DbManager(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The readers below use column positions from this order: id 0, kind 1, name 2, server 3,
		// ip 4, port 5, pkey 6, palg 7, zip 8, auto 9, reconnect 10, router 11, status 12, handle
		// 13, protocol 14. Adding or reordering columns must be matched there.
		db.execSQL("CREATE TABLE connects (id INTEGER PRIMARY KEY AUTOINCREMENT, kind INTEGER, name TEXT, server TEXT,"
				+ " ip TEXT, port TEXT, pkey TEXT, palg INTEGER, zip INTEGER, auto INTEGER, reconnect INTEGER,"
				+ " router INTEGER, status INTEGER, handle TEXT, protocol INTEGER)");
		db.execSQL("CREATE TABLE apps (id INTEGER PRIMARY KEY AUTOINCREMENT, parent_id INTEGER, name TEXT,"
				+ " package TEXT, type INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	private ContentValues toValues(LocalConnectData data) {
		ContentValues values = new ContentValues();
		values.put("kind", KIND_LOCAL);
		values.put("name", data.getConnectsName());
		// An empty server is saved as NULL, so it reads back as null, the same as a missing one.
		values.put("server", data.getServer() == null || data.getServer().length() == 0 ? null : data.getServer());
		values.put("ip", data.getIp());
		values.put("port", data.getPort());
		values.put("pkey", data.getPkey());
		values.put("palg", data.getPalg());
		values.put("zip", data.getZip());
		values.put("auto", data.getAutoDoConnect());
		values.put("reconnect", data.getReConnect());
		values.put("router", data.getRouterMode());
		values.put("status", data.getStatus());
		values.put("handle", data.getHandle());
		values.put("protocol", data.getProtocol());
		return values;
	}

	/**
	 * VPN rows set no server, palg, zip, router or protocol, so those columns stay NULL and the
	 * VPN reader ignores them.
	 */
	private ContentValues toValues(TuneConnectData data) {
		ContentValues values = new ContentValues();
		values.put("kind", KIND_TUNE);
		values.put("name", data.getConnectsName());
		values.put("ip", data.getIp());
		values.put("port", data.getPort());
		values.put("pkey", data.getPkey());
		values.put("auto", data.getAutoDoConnect());
		values.put("reconnect", data.getReConnect());
		values.put("status", data.getStatus());
		values.put("handle", data.getHandle());
		return values;
	}

	/**
	 * Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does.
	 */
	public synchronized long insertConnect(LocalConnectData data) {
		return getWritableDatabase().insert("connects", null, toValues(data));
	}

	public synchronized long insertTuneConnect(TuneConnectData data) {
		return getWritableDatabase().insert("connects", null, toValues(data));
	}

	/** 返回连接 id，失败返回 -1 */
	public synchronized int updateConnect(LocalConnectData data) {
		return update(data.getId(), toValues(data));
	}

	public synchronized int updateTuneConnect(TuneConnectData data) {
		return update(data.getId(), toValues(data));
	}

	private int update(int id, ContentValues values) {
		// For example, updating id 7 returns 7 when row 7 exists and -1 when no row matched.
		int rows = getWritableDatabase().update("connects", values, "id=?", new String[] { String.valueOf(id) });
		return rows > 0 ? id : -1;
	}

	public synchronized ArrayList<LocalConnectData> getAllConnects() {
		ArrayList<LocalConnectData> list = new ArrayList<LocalConnectData>();
		// Rows come back in id order, which under AUTOINCREMENT is insertion order.
		Cursor c = queryConnects(KIND_LOCAL);
		while (c.moveToNext()) {
			LocalConnectData data = new LocalConnectData();
			data.setId(c.getInt(0));
			data.setConnectsName(c.getString(2));
			data.setServer(c.getString(3));
			data.setIp(c.getString(4));
			data.setPort(c.getString(5));
			data.setPkey(c.getString(6));
			data.setPalg(c.getInt(7));
			data.setZip(c.getInt(8));
			data.setAutoDoConnect(c.getInt(9));
			data.setReConnect(c.getInt(10));
			data.setRouterMode(c.getInt(11));
			data.setStatus(c.getInt(12));
			data.setHandle(c.getString(13));
			data.setProtocol(c.getInt(14));
			list.add(data);
		}
		c.close();
		return list;
	}

	public synchronized ArrayList<TuneConnectData> getAllTuneConnects() {
		ArrayList<TuneConnectData> list = new ArrayList<TuneConnectData>();
		Cursor c = queryConnects(KIND_TUNE);
		while (c.moveToNext()) {
			TuneConnectData data = new TuneConnectData();
			data.setId(c.getInt(0));
			data.setConnectsName(c.getString(2));
			data.setIp(c.getString(4));
			data.setPort(c.getString(5));
			data.setPkey(c.getString(6));
			data.setAutoDoConnect(c.getInt(9));
			data.setReConnect(c.getInt(10));
			data.setStatus(c.getInt(12));
			data.setHandle(c.getString(13));
			list.add(data);
		}
		c.close();
		return list;
	}

	private Cursor queryConnects(int kind) {
		return getReadableDatabase().rawQuery("SELECT * FROM connects WHERE kind=? ORDER BY id",
				new String[] { String.valueOf(kind) });
	}

	/** 删除连接及其应用 */
	public synchronized void deleteConnects(List<String> ids) {
		// Ids arrive as text. Each id removes the connection row and then its apps, and an id with
		// no rows changes nothing.
		SQLiteDatabase db = getWritableDatabase();
		for (String id : ids) {
			db.delete("connects", "id=?", new String[] { id });
			db.delete("apps", "parent_id=?", new String[] { id });
		}
	}

	public synchronized void insertApplications(List<AppInfo> apps) {
		for (AppInfo app : apps) {
			// Calling the synchronized insertApplication from here does not block, because Java
			// monitors are reentrant.
			insertApplication(app);
		}
	}

	public synchronized long insertApplication(AppInfo app) {
		ContentValues values = new ContentValues();
		values.put("parent_id", app.getParentId());
		values.put("name", app.getAppName());
		values.put("package", app.getPackageName());
		values.put("type", app.getAppType());
		return getWritableDatabase().insert("apps", null, values);
	}

	/** 返回更新的行数 */
	public synchronized long updateApplication(AppInfo app) {
		// parent_id is not part of the update, so this cannot move an app to another connection.
		ContentValues values = new ContentValues();
		values.put("name", app.getAppName());
		values.put("package", app.getPackageName());
		values.put("type", app.getAppType());
		return getWritableDatabase().update("apps", values, "id=?", new String[] { String.valueOf(app.getId()) });
	}

	public synchronized ArrayList<AppInfo> getApplications(int parentId) {
		ArrayList<AppInfo> list = new ArrayList<AppInfo>();
		Cursor c = getReadableDatabase().rawQuery("SELECT id, name, package, type FROM apps WHERE parent_id=? ORDER BY id",
				new String[] { String.valueOf(parentId) });
		PackageManager pm = context.getPackageManager();
		while (c.moveToNext()) {
			AppInfo app = new AppInfo();
			app.setId(c.getInt(0));
			app.setParentId(parentId);
			app.setAppName(c.getString(1));
			app.setPackageName(c.getString(2));
			app.setAppType(c.getInt(3));
			// Icons are loaded only for type 1 apps, falling back to the system default icon when
			// the package is not installed. Other types get no icon set here.
			if (app.getAppType() == 1) {
				try {
					app.setIcon(pm.getApplicationIcon(app.getPackageName()));
				} catch (PackageManager.NameNotFoundException e) {
					app.setIcon(pm.getDefaultActivityIcon());
				}
			}
			list.add(app);
		}
		c.close();
		return list;
	}

	public synchronized void deleteApplication(int id) {
		getWritableDatabase().delete("apps", "id=?", new String[] { String.valueOf(id) });
	}
}
