/*
 * Maps NewWorkInfo objects to rows of new_work_info and back through greenDAO's AbstractDao.
 * Writes go through bindValues, which fills a reused insert or update statement from the entity
 * and turns the mark list into text with the entity's MarkConverter. Reads go through readEntity,
 * which rebuilds an entity from a cursor row in the same column order. The Properties ordinals,
 * the column order in createTable, the bind indexes and the cursor offsets must all agree, with
 * each bind index equal to the property ordinal plus one. After an insert, updateKeyAfterInsert
 * copies the row id SQLite assigned back onto the entity.
 */
package com.syvovik.penlibrary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.syvovik.huiban.penlibrary.db.bean.NewWorkInfo;
import com.syvovik.huiban.penlibrary.db.bean.TeacherMarkArea;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table "new_work_info": the lessons (7.0) per student. The unique index keeps one row per
 * student and workId_parentId, so insertOrReplace of a fresh object replaces that row.
 */
public class NewWorkInfoDao extends AbstractDao<NewWorkInfo, Long> {

    /**
     * Must match the table name in the createTable and dropTable SQL.
     */
    public static final String TABLENAME = "new_work_info";

    /**
     * Properties of entity NewWorkInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position, from 0 for _id up to 10 for PEN_SOURCE, the
         * same number readEntity adds to its offset. Only Id is marked as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property WorkId_parentId = new Property(1, String.class, "workId_parentId", false, "WORK_ID_PARENT_ID");
        public final static Property ParentId = new Property(2, String.class, "parentId", false, "PARENT_ID");
        public final static Property StuId = new Property(3, String.class, "stuId", false, "STU_ID");
        public final static Property WorkId = new Property(4, String.class, "workId", false, "WORK_ID");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        /**
         * Month, CommitStatus and PenSource use primitive types, which is why their columns are
         * NOT NULL and are bound and read without null checks.
         */
        public final static Property Month = new Property(6, long.class, "month", false, "MONTH");
        public final static Property Mark = new Property(7, String.class, "mark", false, "MARK");
        public final static Property CommitStatus = new Property(8, int.class, "commitStatus", false, "COMMIT_STATUS");
        public final static Property AddTime = new Property(9, String.class, "addTime", false, "ADD_TIME");
        public final static Property PenSource = new Property(10, int.class, "penSource", false, "PEN_SOURCE");
    }

    /**
     * One converter serves both bind paths and both read paths, so a mark list written as text is
     * read back through the same format.
     */
    private final NewWorkInfo.MarkConverter markConverter = new NewWorkInfo.MarkConverter();


    /**
     * Builds the DAO without a session; DaoSession uses the two-argument form so the DAO is tied
     * to that session.
     */
    public NewWorkInfoDao(DaoConfig config) {
        super(config);
    }

    public NewWorkInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is also applied to the index statement, so calling with ifNotExists true
        // on an existing schema changes nothing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The unique index covers STU_ID and then WORK_ID_PARENT_ID. SQLite treats NULLs as
        // distinct in a unique index, so rows whose stuId or workId_parentId is null never
        // conflict with each other.
        db.execSQL("CREATE TABLE " + constraint + "\"new_work_info\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"WORK_ID_PARENT_ID\" TEXT," + // 1: workId_parentId
                "\"PARENT_ID\" TEXT," + // 2: parentId
                "\"STU_ID\" TEXT," + // 3: stuId
                "\"WORK_ID\" TEXT," + // 4: workId
                "\"NAME\" TEXT," + // 5: name
                "\"MONTH\" INTEGER NOT NULL ," + // 6: month
                "\"MARK\" TEXT," + // 7: mark
                "\"COMMIT_STATUS\" INTEGER NOT NULL ," + // 8: commitStatus
                "\"ADD_TIME\" TEXT," + // 9: addTime
                "\"PEN_SOURCE\" INTEGER NOT NULL);"); // 10: penSource
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_new_work_info_STU_ID_WORK_ID_PARENT_ID ON \"new_work_info\"" +
                " (\"STU_ID\" ASC,\"WORK_ID_PARENT_ID\" ASC);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // SQLite drops the table's unique index along with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"new_work_info\"";
        db.execSQL(sql);
    }

    /**
     * Fills the statement from the entity in column order. A null object field is skipped, which
     * leaves its parameter NULL; a null id leaves _id NULL, so SQLite assigns the next
     * AUTOINCREMENT value.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, NewWorkInfo entity) {
        // The statement is reused across entities, so without clearing, a null field would keep
        // the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String workId_parentId = entity.getWorkId_parentId();
        if (workId_parentId != null) {
            stmt.bindString(2, workId_parentId);
        }
 
        String parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindString(3, parentId);
        }
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(4, stuId);
        }
 
        String workId = entity.getWorkId();
        if (workId != null) {
            stmt.bindString(5, workId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
        // This is a primitive long and is always bound, so a month of 0 is stored as 0, never as
        // NULL.
        stmt.bindLong(7, entity.getMonth());
 
        // The mark list is stored in a single TEXT column. A null list stays NULL, while any
        // non-null list, even an empty one, is passed through the converter.
        List<TeacherMarkArea> mark = entity.getMark();
        if (mark != null) {
            stmt.bindString(8, markConverter.convertToDatabaseValue(mark));
        }
        stmt.bindLong(9, entity.getCommitStatus());
 
        String addTime = entity.getAddTime();
        if (addTime != null) {
            stmt.bindString(10, addTime);
        }
        stmt.bindLong(11, entity.getPenSource());
    }

    /**
     * Performs the same binding as the DatabaseStatement version, but on a plain Android
     * SQLiteStatement; the two must change together.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, NewWorkInfo entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String workId_parentId = entity.getWorkId_parentId();
        if (workId_parentId != null) {
            stmt.bindString(2, workId_parentId);
        }
 
        String parentId = entity.getParentId();
        if (parentId != null) {
            stmt.bindString(3, parentId);
        }
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(4, stuId);
        }
 
        String workId = entity.getWorkId();
        if (workId != null) {
            stmt.bindString(5, workId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
        stmt.bindLong(7, entity.getMonth());
 
        List<TeacherMarkArea> mark = entity.getMark();
        if (mark != null) {
            stmt.bindString(8, markConverter.convertToDatabaseValue(mark));
        }
        stmt.bindLong(9, entity.getCommitStatus());
 
        String addTime = entity.getAddTime();
        if (addTime != null) {
            stmt.bindString(10, addTime);
        }
        stmt.bindLong(11, entity.getPenSource());
    }

    /**
     * Only column offset+0 is read, so a row whose _id is NULL gives a null key.
     */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /**
     * offset is where this entity's first column sits in the row: 0 for a plain select, and higher
     * when its columns follow another table's. For example, with offset 4, stuId is read from
     * column 7.
     */
    @Override
    public NewWorkInfo readEntity(Cursor cursor, int offset) {
        // isNull is checked first so that a NULL column gives a null field; the mark text is
        // decoded by the converter only when it is present.
        NewWorkInfo entity = new NewWorkInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // workId_parentId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // parentId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // stuId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // workId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.getLong(offset + 6), // month
            cursor.isNull(offset + 7) ? null : markConverter.convertToEntityProperty(cursor.getString(offset + 7)), // mark
            cursor.getInt(offset + 8), // commitStatus
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // addTime
            cursor.getInt(offset + 10) // penSource
        );
        return entity;
    }
     
    /**
     * Overwrites every field of an existing instance from the row, including id, so the object
     * passed in mirrors the row, as when a cached entity is refreshed.
     */
    @Override
    public void readEntity(Cursor cursor, NewWorkInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setWorkId_parentId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setParentId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStuId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setWorkId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setMonth(cursor.getLong(offset + 6));
        entity.setMark(cursor.isNull(offset + 7) ? null : markConverter.convertToEntityProperty(cursor.getString(offset + 7)));
        entity.setCommitStatus(cursor.getInt(offset + 8));
        entity.setAddTime(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPenSource(cursor.getInt(offset + 10));
     }
    
    /**
     * Receives the row id SQLite returned after an insert; writing it onto the entity lets later
     * update or delete calls find the row. For example, inserting into an empty table with a null
     * id gives rowId 1, and id becomes 1.
     */
    @Override
    protected final Long updateKeyAfterInsert(NewWorkInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /**
     * A null entity gives null rather than throwing.
     */
    @Override
    public Long getKey(NewWorkInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * A non-null id means the entity already has a row, so greenDAO's save() updates it instead of
     * inserting a new one.
     */
    @Override
    public boolean hasKey(NewWorkInfo entity) {
        return entity.getId() != null;
    }

    /**
     * Rows may be updated in place, since the key is a settable field.
     */
    @Override    
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
}
