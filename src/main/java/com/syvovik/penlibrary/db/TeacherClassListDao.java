/*
 * Maps TeacherClassList objects, each an id plus two text values, to rows of teacher_class_list
 * through greenDAO's AbstractDao. bindValues writes an entity into a statement and readEntity
 * reads one back, both in the order id, bookPage, classId. Nothing in the schema stops two rows
 * from holding the same bookPage and classId, so duplicates are kept as separate rows.
 */
package com.syvovik.penlibrary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.syvovik.huiban.penlibrary.db.bean.TeacherClassList;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "teacher_class_list": the class pages of the teacher.
 */
public class TeacherClassListDao extends AbstractDao<TeacherClassList, Long> {

    /**
     * Must match the table name used in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "teacher_class_list";

    /**
     * Properties of entity TeacherClassList.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0, 1 and 2 are the cursor offsets, and the bind index of each is one higher.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BookPage = new Property(1, String.class, "bookPage", false, "BOOK_PAGE");
        public final static Property ClassId = new Property(2, String.class, "classId", false, "CLASS_ID");
    }


    /**
     * Session-less form; DaoSession uses the other constructor.
     */
    public TeacherClassListDao(DaoConfig config) {
        super(config);
    }

    public TeacherClassListDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Both text columns allow NULL; only _id is constrained.
        db.execSQL("CREATE TABLE " + constraint + "\"teacher_class_list\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"BOOK_PAGE\" TEXT," + // 1: bookPage
                "\"CLASS_ID\" TEXT);"); // 2: classId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"teacher_class_list\"";
        db.execSQL(sql);
    }

    /**
     * A null bookPage or classId is left unbound after clearBindings, so it is stored as NULL. A
     * null id lets SQLite pick the next AUTOINCREMENT value.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, TeacherClassList entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(2, bookPage);
        }
 
        String classId = entity.getClassId();
        if (classId != null) {
            stmt.bindString(3, classId);
        }
    }

    /**
     * Performs the same binding as the DatabaseStatement version, but on an Android
     * SQLiteStatement.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, TeacherClassList entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(2, bookPage);
        }
 
        String classId = entity.getClassId();
        if (classId != null) {
            stmt.bindString(3, classId);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * With offset 0, id, bookPage and classId come from columns 0, 1 and 2, and a NULL in any of
     * them gives a null field.
     */
    @Override
    public TeacherClassList readEntity(Cursor cursor, int offset) {
        TeacherClassList entity = new TeacherClassList( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // bookPage
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // classId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TeacherClassList entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setBookPage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setClassId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /**
     * Writes the new row id back onto the entity so that later updates address that row.
     */
    @Override
    protected final Long updateKeyAfterInsert(TeacherClassList entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(TeacherClassList entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * save() inserts when this returns false and updates when it returns true.
     */
    @Override
    public boolean hasKey(TeacherClassList entity) {
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
