/*
 * Maps DotInfo objects to rows of the dot_info SQLite table and back for greenDAO's AbstractDao,
 * which calls these hooks while inserting, updating, loading and querying. Each column has a fixed
 * position: property ordinal n is bound at statement index n+1 and read at cursor column offset+n.
 * The Properties list, the CREATE TABLE column order, both bindValues methods and both readEntity
 * methods must therefore change together. The Long key comes from SQLite's row id on insert and is
 * copied back into the entity, so a new entity can be saved with a null id.
 */
package com.syvovik.penlibrary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.syvovik.huiban.penlibrary.db.bean.DotInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "dot_info".
 */
public class DotInfoDao extends AbstractDao<DotInfo, Long> {

    /**
     * Matches the table literal used in createTable and dropTable; renaming one without the others
     * would point them at different tables.
     */
    public static final String TABLENAME = "dot_info";

    /**
     * Properties of entity DotInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key (the true flag) and maps to the "_id" column, so readKey
         * and readEntity read it at cursor column offset+0.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Counter = new Property(1, int.class, "Counter", false, "COUNTER");
        public final static Property SectionID = new Property(2, int.class, "SectionID", false, "SECTION_ID");
        public final static Property OwnerID = new Property(3, int.class, "OwnerID", false, "OWNER_ID");
        public final static Property BookID = new Property(4, int.class, "BookID", false, "BOOK_ID");
        public final static Property PageID = new Property(5, int.class, "PageID", false, "PAGE_ID");
        /**
         * Declared long rather than int, so it is bound and read with the 64-bit calls; narrowing
         * it to int would truncate values above Integer.MAX_VALUE.
         */
        public final static Property Timelong = new Property(6, long.class, "timelong", false, "TIMELONG");
        public final static Property X = new Property(7, int.class, "x", false, "X");
        public final static Property Y = new Property(8, int.class, "y", false, "Y");
        public final static Property Fx = new Property(9, int.class, "fx", false, "FX");
        public final static Property Fy = new Property(10, int.class, "fy", false, "FY");
        public final static Property Force = new Property(11, int.class, "force", false, "FORCE");
        public final static Property Angle = new Property(12, int.class, "angle", false, "ANGLE");
        public final static Property Type = new Property(13, String.class, "type", false, "TYPE");
        public final static Property StuId = new Property(14, String.class, "stuId", false, "STU_ID");
        public final static Property BookPage = new Property(15, String.class, "bookPage", false, "BOOK_PAGE");
        /**
         * Both float properties are stored as REAL. bindDouble widens the float exactly and
         * getFloat narrows it back, so a stored value reads back unchanged.
         */
        public final static Property Ab_x = new Property(16, float.class, "ab_x", false, "AB_X");
        public final static Property Ab_y = new Property(17, float.class, "ab_y", false, "AB_Y");
        public final static Property Color = new Property(18, int.class, "color", false, "COLOR");
    }


    /**
     * Both constructors only pass the config to AbstractDao; the second one also links the DAO to
     * a DaoSession.
     */
    public DotInfoDao(DaoConfig config) {
        super(config);
    }
    
    public DotInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so it can run on
        // every start without failing once the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every data column except the three TEXT ones is NOT NULL, matching the primitive entity
        // fields, which cannot hold null.
        db.execSQL("CREATE TABLE " + constraint + "\"dot_info\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"COUNTER\" INTEGER NOT NULL ," + // 1: Counter
                "\"SECTION_ID\" INTEGER NOT NULL ," + // 2: SectionID
                "\"OWNER_ID\" INTEGER NOT NULL ," + // 3: OwnerID
                "\"BOOK_ID\" INTEGER NOT NULL ," + // 4: BookID
                "\"PAGE_ID\" INTEGER NOT NULL ," + // 5: PageID
                "\"TIMELONG\" INTEGER NOT NULL ," + // 6: timelong
                "\"X\" INTEGER NOT NULL ," + // 7: x
                "\"Y\" INTEGER NOT NULL ," + // 8: y
                "\"FX\" INTEGER NOT NULL ," + // 9: fx
                "\"FY\" INTEGER NOT NULL ," + // 10: fy
                "\"FORCE\" INTEGER NOT NULL ," + // 11: force
                "\"ANGLE\" INTEGER NOT NULL ," + // 12: angle
                "\"TYPE\" TEXT," + // 13: type
                "\"STU_ID\" TEXT," + // 14: stuId
                "\"BOOK_PAGE\" TEXT," + // 15: bookPage
                "\"AB_X\" REAL NOT NULL ," + // 16: ab_x
                "\"AB_Y\" REAL NOT NULL ," + // 17: ab_y
                "\"COLOR\" INTEGER NOT NULL );"); // 18: color
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, SQLite reports an error when the table is absent, and execSQL
        // surfaces that error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"dot_info\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DotInfo entity) {
        // Statements are reused across entities, so bindings are cleared first. Otherwise a null
        // id or string skipped below would keep the previous entity's value instead of becoming
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound, so it is NULL, which lets the AUTOINCREMENT key choose the
        // next row id; updateKeyAfterInsert then writes that id back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Index 2 holds property ordinal 1; every index here is the ordinal plus one.
        stmt.bindLong(2, entity.getCounter());
        stmt.bindLong(3, entity.getSectionID());
        stmt.bindLong(4, entity.getOwnerID());
        stmt.bindLong(5, entity.getBookID());
        stmt.bindLong(6, entity.getPageID());
        stmt.bindLong(7, entity.getTimelong());
        stmt.bindLong(8, entity.getX());
        stmt.bindLong(9, entity.getY());
        stmt.bindLong(10, entity.getFx());
        stmt.bindLong(11, entity.getFy());
        stmt.bindLong(12, entity.getForce());
        stmt.bindLong(13, entity.getAngle());
 
        // Nullable strings are bound only when they are non-null. A null leaves the column NULL,
        // which readEntity turns back into null.
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(14, type);
        }
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(15, stuId);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(16, bookPage);
        }
        stmt.bindDouble(17, entity.getAb_x());
        stmt.bindDouble(18, entity.getAb_y());
        stmt.bindLong(19, entity.getColor());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DotInfo entity) {
        // Does the same binding on Android's SQLiteStatement; the index layout must stay identical
        // to the DatabaseStatement overload above.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getCounter());
        stmt.bindLong(3, entity.getSectionID());
        stmt.bindLong(4, entity.getOwnerID());
        stmt.bindLong(5, entity.getBookID());
        stmt.bindLong(6, entity.getPageID());
        stmt.bindLong(7, entity.getTimelong());
        stmt.bindLong(8, entity.getX());
        stmt.bindLong(9, entity.getY());
        stmt.bindLong(10, entity.getFx());
        stmt.bindLong(11, entity.getFy());
        stmt.bindLong(12, entity.getForce());
        stmt.bindLong(13, entity.getAngle());
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(14, type);
        }
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(15, stuId);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(16, bookPage);
        }
        stmt.bindDouble(17, entity.getAb_x());
        stmt.bindDouble(18, entity.getAb_y());
        stmt.bindLong(19, entity.getColor());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the first column of this entity in the cursor row, so the entity's columns can
        // start partway through a wider row. For offset 0 this reads "_id", and a NULL there
        // yields null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DotInfo readEntity(Cursor cursor, int offset) {
        // Builds a new entity through the all-fields constructor, so the argument order must match
        // both that constructor and the column order.
        DotInfo entity = new DotInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // Counter
            cursor.getInt(offset + 2), // SectionID
            cursor.getInt(offset + 3), // OwnerID
            cursor.getInt(offset + 4), // BookID
            cursor.getInt(offset + 5), // PageID
            cursor.getLong(offset + 6), // timelong
            cursor.getInt(offset + 7), // x
            cursor.getInt(offset + 8), // y
            cursor.getInt(offset + 9), // fx
            cursor.getInt(offset + 10), // fy
            cursor.getInt(offset + 11), // force
            cursor.getInt(offset + 12), // angle
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // type
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // stuId
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // bookPage
            cursor.getFloat(offset + 16), // ab_x
            cursor.getFloat(offset + 17), // ab_y
            cursor.getInt(offset + 18) // color
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DotInfo entity, int offset) {
        // Refills an existing entity in place with the same column mapping as the constructor
        // path, for callers that reuse an object instead of allocating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCounter(cursor.getInt(offset + 1));
        entity.setSectionID(cursor.getInt(offset + 2));
        entity.setOwnerID(cursor.getInt(offset + 3));
        entity.setBookID(cursor.getInt(offset + 4));
        entity.setPageID(cursor.getInt(offset + 5));
        entity.setTimelong(cursor.getLong(offset + 6));
        entity.setX(cursor.getInt(offset + 7));
        entity.setY(cursor.getInt(offset + 8));
        entity.setFx(cursor.getInt(offset + 9));
        entity.setFy(cursor.getInt(offset + 10));
        entity.setForce(cursor.getInt(offset + 11));
        entity.setAngle(cursor.getInt(offset + 12));
        entity.setType(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setStuId(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setBookPage(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setAb_x(cursor.getFloat(offset + 16));
        entity.setAb_y(cursor.getFloat(offset + 17));
        entity.setColor(cursor.getInt(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(DotInfo entity, long rowId) {
        // rowId is the id SQLite assigned to the inserted row. Storing it makes later update or
        // delete calls on this entity address that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(DotInfo entity) {
        // Returns null for a null entity instead of throwing, and also for an entity that has not
        // been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(DotInfo entity) {
        // Unlike getKey, this dereferences the entity directly, so a null argument throws
        // NullPointerException.
        return entity.getId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update on these entities.
        return true;
    }
    
}
