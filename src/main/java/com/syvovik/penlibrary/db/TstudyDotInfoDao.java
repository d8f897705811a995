/*
 * Maps TstudyDotInfo objects to rows of the tsd_dot_info SQLite table through greenDAO: it creates
 * and drops the table, binds entity fields into prepared statements, and rebuilds entities from
 * cursor rows. One column order, positions 0 to 9, is shared by Properties, the CREATE TABLE text,
 * the bind indices (position plus one) and the cursor offsets, so all four must change together.
 * The id is an autoincrement key: a null id is left unbound so SQLite assigns one, and
 * updateKeyAfterInsert then writes that row id back into the entity.
 */
package com.syvovik.penlibrary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.syvovik.huiban.penlibrary.db.bean.TstudyDotInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class TstudyDotInfoDao extends AbstractDao<TstudyDotInfo, Long> {

    /**
     * Must match the quoted table name written literally in createTable and dropTable.
     */
    public static final String TABLENAME = "tsd_dot_info";

    /**
     * Properties of entity TstudyDotInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id is the only property flagged as primary key, and it maps to the "_id" column rather
         * than an upper-case name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property State = new Property(1, int.class, "state", false, "STATE");
        public final static Property PageAddress = new Property(2, String.class, "pageAddress", false, "PAGE_ADDRESS");
        public final static Property NX = new Property(3, int.class, "nX", false, "N_X");
        public final static Property NY = new Property(4, int.class, "nY", false, "N_Y");
        public final static Property NForce = new Property(5, int.class, "nForce", false, "N_FORCE");
        public final static Property StrokeNum = new Property(6, int.class, "strokeNum", false, "STROKE_NUM");
        public final static Property Time = new Property(7, long.class, "time", false, "TIME");
        public final static Property StuId = new Property(8, String.class, "stuId", false, "STU_ID");
        public final static Property BookPage = new Property(9, String.class, "bookPage", false, "BOOK_PAGE");
    }


    public TstudyDotInfoDao(DaoConfig config) {
        super(config);
    }

    public TstudyDotInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this on a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Primitive fields become NOT NULL columns, while the id and the three String fields may
        // hold NULL, which is why only those four are null-checked when binding and reading.
        db.execSQL("CREATE TABLE " + constraint + "\"tsd_dot_info\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"STATE\" INTEGER NOT NULL ," + // 1: state
                "\"PAGE_ADDRESS\" TEXT," + // 2: pageAddress
                "\"N_X\" INTEGER NOT NULL ," + // 3: nX
                "\"N_Y\" INTEGER NOT NULL ," + // 4: nY
                "\"N_FORCE\" INTEGER NOT NULL ," + // 5: nForce
                "\"STROKE_NUM\" INTEGER NOT NULL ," + // 6: strokeNum
                "\"TIME\" INTEGER NOT NULL ," + // 7: time
                "\"STU_ID\" TEXT," + // 8: stuId
                "\"BOOK_PAGE\" TEXT);"); // 9: bookPage
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"tsd_dot_info\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TstudyDotInfo entity) {
        // Clearing first makes every field skipped below bind as NULL, so a reused statement never
        // keeps a value from the previous entity.
        stmt.clearBindings();
 
        // SQLite parameters are 1-based, so each bind index is the property position plus one; for
        // example state at position 1 binds to index 2.
        Long id = entity.getId();
        // A null id stays unbound (NULL), letting AUTOINCREMENT pick the row id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getState());
 
        String pageAddress = entity.getPageAddress();
        if (pageAddress != null) {
            stmt.bindString(3, pageAddress);
        }
        stmt.bindLong(4, entity.getNX());
        stmt.bindLong(5, entity.getNY());
        stmt.bindLong(6, entity.getNForce());
        stmt.bindLong(7, entity.getStrokeNum());
        stmt.bindLong(8, entity.getTime());
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(9, stuId);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(10, bookPage);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TstudyDotInfo entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getState());
 
        String pageAddress = entity.getPageAddress();
        if (pageAddress != null) {
            stmt.bindString(3, pageAddress);
        }
        stmt.bindLong(4, entity.getNX());
        stmt.bindLong(5, entity.getNY());
        stmt.bindLong(6, entity.getNForce());
        stmt.bindLong(7, entity.getStrokeNum());
        stmt.bindLong(8, entity.getTime());
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(9, stuId);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(10, bookPage);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor index of this entity's first column, so column k of the table is
        // read at offset + k.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public TstudyDotInfo readEntity(Cursor cursor, int offset) {
        // Nullable columns are tested with isNull before reading, while NOT NULL columns are read
        // directly, such as time through getLong at offset + 7.
        TstudyDotInfo entity = new TstudyDotInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // state
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pageAddress
            cursor.getInt(offset + 3), // nX
            cursor.getInt(offset + 4), // nY
            cursor.getInt(offset + 5), // nForce
            cursor.getInt(offset + 6), // strokeNum
            cursor.getLong(offset + 7), // time
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // stuId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // bookPage
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TstudyDotInfo entity, int offset) {
        // Fills an existing entity in place, overwriting all ten fields with the same offsets as
        // the constructor-based read above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setState(cursor.getInt(offset + 1));
        entity.setPageAddress(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNX(cursor.getInt(offset + 3));
        entity.setNY(cursor.getInt(offset + 4));
        entity.setNForce(cursor.getInt(offset + 5));
        entity.setStrokeNum(cursor.getInt(offset + 6));
        entity.setTime(cursor.getLong(offset + 7));
        entity.setStuId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setBookPage(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(TstudyDotInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TstudyDotInfo entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(TstudyDotInfo entity) {
        // True once an id exists, whether the caller set it or updateKeyAfterInsert did after an
        // insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets this DAO run updates on entities in place.
        return true;
    }
    
}
