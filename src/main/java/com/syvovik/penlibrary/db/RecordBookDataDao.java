/*
 * Maps RecordBookData objects to rows of record_book_data and back through greenDAO's AbstractDao.
 * bindValues fills an insert or update statement from the entity, and readEntity rebuilds one from
 * a cursor row. Both follow the Properties order, with each bind index equal to the ordinal plus
 * one. The table has no index beyond its primary key, so several rows may share a bookId and
 * stuId. After an insert, updateKeyAfterInsert stores the assigned row id on the entity so that
 * later updates and deletes address that row.
 */
package com.syvovik.penlibrary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.syvovik.huiban.penlibrary.db.bean.RecordBookData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "record_book_data": the commit record of each BookData (bookId).
 */
public class RecordBookDataDao extends AbstractDao<RecordBookData, Long> {

    /**
     * Has to equal the table name written in createTable and dropTable.
     */
    public static final String TABLENAME = "record_book_data";

    /**
     * Properties of entity RecordBookData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0 to 7 are also the cursor offsets and, plus one, the bind indexes; reordering
         * here means reordering all of them.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * bookId is a nullable Long stored as INTEGER; no foreign key ties it to another table.
         */
        public final static Property BookId = new Property(1, Long.class, "bookId", false, "BOOK_ID");
        public final static Property StuId = new Property(2, String.class, "stuId", false, "STU_ID");
        public final static Property BookPage = new Property(3, String.class, "bookPage", false, "BOOK_PAGE");
        public final static Property Title = new Property(4, String.class, "title", false, "TITLE");
        /**
         * CommitStatus and Month are primitive, so their columns are NOT NULL and are never
         * skipped when binding.
         */
        public final static Property CommitStatus = new Property(5, int.class, "commitStatus", false, "COMMIT_STATUS");
        public final static Property Month = new Property(6, long.class, "month", false, "MONTH");
        public final static Property SubName = new Property(7, String.class, "subName", false, "SUB_NAME");
    }


    /**
     * For use without a session; DaoSession passes itself through the other constructor.
     */
    public RecordBookDataDao(DaoConfig config) {
        super(config);
    }

    public RecordBookDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is, and its columns are not
        // compared with the ones below.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"record_book_data\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BOOK_ID\" INTEGER," + // 1: bookId
                "\"STU_ID\" TEXT," + // 2: stuId
                "\"BOOK_PAGE\" TEXT," + // 3: bookPage
                "\"TITLE\" TEXT," + // 4: title
                "\"COMMIT_STATUS\" INTEGER NOT NULL ," + // 5: commitStatus
                "\"MONTH\" INTEGER NOT NULL ," + // 6: month
                "\"SUB_NAME\" TEXT);"); // 7: subName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, a missing table makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"record_book_data\"";
        db.execSQL(sql);
    }

    /**
     * Skips null object fields, leaving them NULL. Because _id is skipped when id is null, SQLite
     * assigns the next AUTOINCREMENT id.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, RecordBookData entity) {
        // Clearing first stops a value bound for the previous entity from leaking into a field
        // that is null here.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long bookId = entity.getBookId();
        if (bookId != null) {
            stmt.bindLong(2, bookId);
        }
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(3, stuId);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(4, bookPage);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
        // Both are bound unconditionally, so a commitStatus of 0 or a month of 0 is stored as 0.
        stmt.bindLong(6, entity.getCommitStatus());
        stmt.bindLong(7, entity.getMonth());
 
        String subName = entity.getSubName();
        if (subName != null) {
            stmt.bindString(8, subName);
        }
    }

    /**
     * Mirrors the DatabaseStatement version for an Android SQLiteStatement; keep the two
     * identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, RecordBookData entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long bookId = entity.getBookId();
        if (bookId != null) {
            stmt.bindLong(2, bookId);
        }
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(3, stuId);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(4, bookPage);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(5, title);
        }
        stmt.bindLong(6, entity.getCommitStatus());
        stmt.bindLong(7, entity.getMonth());
 
        String subName = entity.getSubName();
        if (subName != null) {
            stmt.bindString(8, subName);
        }
    }

    /**
     * Returns null for a NULL _id.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * Columns are read at offset plus ordinal, so with offset 0, title comes from column 4 and
     * subName from column 7. NULL id or text columns become null fields.
     */
    @Override
    public RecordBookData readEntity(Cursor cursor, int offset) {
        RecordBookData entity = new RecordBookData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // bookId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // stuId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // bookPage
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // title
            cursor.getInt(offset + 5), // commitStatus
            cursor.getLong(offset + 6), // month
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // subName
        );
        return entity;
    }
     
    /**
     * Fills an existing instance from the row, replacing every field, including id.
     */
    @Override
    public void readEntity(Cursor cursor, RecordBookData entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBookId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStuId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBookPage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCommitStatus(cursor.getInt(offset + 5));
        entity.setMonth(cursor.getLong(offset + 6));
        entity.setSubName(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
     }
    
    /**
     * Stores the id SQLite gave the new row. For example, if the largest id ever used in the table
     * is 9, AUTOINCREMENT assigns 10, and the entity's id becomes 10.
     */
    @Override
    protected final Long updateKeyAfterInsert(RecordBookData entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * A null entity yields null.
     */
    @Override
    public Long getKey(RecordBookData entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Returns true once id is set, which makes save() update the existing row rather than insert a
     * new one.
     */
    @Override
    public boolean hasKey(RecordBookData entity) {
        return entity.getId() != null;
    }

    /**
     * Permits updates of existing rows.
     */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
