/*
 * Keeps search history in one SQLite table of keyword, time in Unix seconds and a use count,
 * reached through DictDbHelper. open() must run before any other call, since it creates the helper
 * and both database handles. Queries return raw Cursors, which the callers here close. Updates
 * first find a row through queryKeywords and then write it by _id. Import and export move keywords
 * as UTF-8 text, one per line, with line order standing for recency.
 */
package cn.velvevik.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SearchHistoryStore {
    private Context context=null;
    private SQLiteDatabase writableDb = null;
    private SQLiteDatabase readableDb = null;
    private DictDbHelper helper = null;
    private String databaseName=null;
	/**
	 * _id is an INTEGER PRIMARY KEY, so SQLite assigns it when insertKeyword leaves it out.
	 */
	private String createSql=null;

    public SearchHistoryStore(Context context,String databaseName) {
        this.context = context;
        this.databaseName = databaseName;
        createSql = "CREATE TABLE table1 "
                + "("
                + " _id INTEGER PRIMARY KEY"
                + ",keyword TEXT NOT NULL"
                + ",time INTEGER NOT NULL"
                + ",sum INTEGER NOT NULL)";
    }

    /**
     * A null or empty keyword lists the whole table: sortBy 0 sorts by sum, 1 by time, and any
     * other value by keyword ignoring case. Reverse changes sum and time from descending to
     * ascending and keyword from A–Z to Z–A. With a keyword, prefix chooses a LIKE 'kw%' match or
     * exact equality, and sortBy is ignored. Returns null when the query throws.
     */
    public Cursor queryKeywords(String keywords,int sortBy,boolean prefix,boolean Reverse) {
        String sql = null;
        if (keywords!=null && !keywords.equals("")) {
            // Doubling single quotes keeps a keyword such as o'clock inside the quoted SQL
            // literal.
            keywords=keywords.replace("'", "''");
            if (prefix)
                sql = "SELECT * FROM table1 WHERE keyword LIKE '" + keywords + "%'";
            else
                sql = "SELECT * FROM table1 WHERE keyword = '" + keywords + "'";
        }else {
            if (sortBy == 0) {
                if (Reverse)
                    sql = "SELECT * FROM table1 ORDER BY sum";
                else
                    sql = "SELECT * FROM table1 ORDER BY sum DESC";
            } else if (sortBy == 1) {
                if (Reverse)
                    sql = "SELECT * FROM table1 ORDER BY time";
                else
                    sql = "SELECT * FROM table1 ORDER BY time DESC";
            } else {
                sql = Reverse ? "SELECT * FROM table1 ORDER BY keyword COLLATE NOCASE DESC"
                        : "SELECT * FROM table1 ORDER BY keyword COLLATE NOCASE";
            }
        }
        Cursor cur = null;
        try {
            cur = readableDb.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cur;
    }

    public void open() {
		helper = new DictDbHelper(context, databaseName, null, 1,createSql,"table1");
        writableDb = helper.getWritableDatabase();
        readableDb = helper.getReadableDatabase();
    }
	
    public boolean addKeyword(String keywords) {
        // Time is stored in seconds, not milliseconds; updateSum and importFromFile use the same
        // unit.
        long time = System.currentTimeMillis() / 1000;
        return insertKeyword(keywords, time);
    }

    /**
     * Uses the first row that matches the keyword exactly. A positive newSum adds to the stored
     * count, a negative one resets it to 1, and zero keeps it; for example, a stored 4 with newSum
     * 2 becomes 6. Returns false when no row matches or when the query or update fails.
     */
    public boolean updateSum(String keywords, int newSum, boolean updateTime) {
        boolean hr = false;
        Cursor cursor = queryKeywords(keywords,0,false,false);
        if (cursor == null) {
            return false;
        }
        if (cursor.getCount() <= 0) {
            cursor.close();
            return false;
        }
        try {
            cursor.moveToFirst();
            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            int sum = cursor.getInt(cursor.getColumnIndex("sum"));
            if(newSum>0) newSum += sum;
			else if(newSum<0) newSum = 1;
			else newSum=sum;
            // Time is read and written as int seconds, cast from the long clock value.
            int time = updateTime?(int) (System.currentTimeMillis() / 1000):cursor.getInt(cursor.getColumnIndex("time"));
            cursor.close();
            String sql = "UPDATE table1 set sum =" + newSum + ", time =" + time + " WHERE  _id=" + id;
            writableDb.execSQL(sql);
            hr = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hr;
    }

    public boolean insertKeyword(String keywords, long time) {
        boolean hr = false;
        // An empty keyword is skipped and returns false; a null one throws NullPointerException
        // here, outside the try. Each new row starts with sum 1, and no duplicate check is made.
        if (keywords.length() > 0) {
            try {
                ContentValues values = new ContentValues();
                values.put("keyword", keywords);
                values.put("time", time);
                values.put("sum", 1);
                writableDb.insert("table1", null, values);
                hr = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return hr;
    }

    public void close() {
        helper.close();
    }

	public boolean removeKeyword(String keywords){
		 boolean hr = true;
		 try{
			 keywords=keywords.replace("'", "''");
			 int res=writableDb.delete("table1","keyword = '"+keywords+"'", null);
			 // True only when exactly one row was deleted; if the keyword had duplicates, all of
			 // them are removed but false is returned.
			 if(res != 1) hr = false;
		 } catch(Exception e){
			 e.printStackTrace();
			 hr = false;
		 }
		 return hr;
	}

    public void clearAll() {
		try {
			writableDb.execSQL("delete from table1");
		} catch (Exception e) {
                e.printStackTrace();
        }
	}
	
    /**
     * Writes keywords newest first (time descending) in UTF-8 with CRLF line ends, replacing any
     * existing file. An empty history returns false without creating the file.
     */
    public boolean exportToFile(String path){
		boolean hr=false;
		FileOutputStream out=null;
		OutputStreamWriter osw=null;
		Cursor cursor=queryKeywords(null,1,false,false);
        if(cursor==null){
            return false;
		}
		if(cursor.getCount() <= 0){
			cursor.close();
			return false;
		}
		int cc = cursor.getCount();
		if(cc>0){
			try{
				out = new FileOutputStream(path, false);
				osw=new OutputStreamWriter(out,"utf-8");
				String kw;
				for(int i=0;i<cc && cursor.moveToPosition(i);i++){
					kw = cursor.getString(cursor.getColumnIndex("keyword"));
					osw.write(kw);
					osw.write("\r\n");
				}
				osw.flush();
				osw.close();
				hr = true;
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				cursor.close();
				try {
					if(osw!=null) osw.close();
					else if(out!=null) out.close();
				} catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		return hr;
    }

	public boolean importFromFile(String path){
		boolean hr;
		FileInputStream fis=null;
		BufferedReader reader=null;
		try{
			fis=new FileInputStream(path);
			reader=new BufferedReader(new InputStreamReader(fis,"utf-8"));
			writableDb.beginTransaction();	
			// Existing history is cleared before reading starts, inside the transaction, so a
			// failed import keeps it.
			clearAll();	
			String keywords;
			// The first line gets the current time and each later line one second less, so the
			// newest-first order written by exportToFile survives a round trip: lines a, b, c read
			// at T get T, T-1 and T-2. insertKeyword drops empty lines.
			long time=System.currentTimeMillis()/1000;
			while ((keywords = reader.readLine()) != null){
			 insertKeyword(keywords,time);
			 time--;
			}
			writableDb.setTransactionSuccessful();
			writableDb.endTransaction();
			hr = true;
		} catch(Exception e){
			e.printStackTrace();
			hr = false;
		} finally {
			// Only after a failure: the import's rows and the clearing are rolled back.
			if(writableDb.inTransaction())
				writableDb.endTransaction();
			try {
				if(reader!=null) reader.close();
				else if(fis!=null) fis.close();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	 return hr;
	}


}
