/*
 * Maps NewTsdBookData objects to rows of the new_tsd_book_info SQLite table and back for
 * greenDAO's AbstractDao. The primary key is the caller-supplied string book_Id at property
 * ordinal 1, not 0, so readKey looks at column offset+1 and inserts never take a key from SQLite.
 * The info field holds an object rather than a plain value: the shared infoConverter turns it into
 * a string when binding and back into an object when reading. Property ordinal n is bound at index
 * n+1 and read at cursor column offset+n, so the Properties, the table definition and the bind and
 * read methods must be edited together.
 */
package com.syvovik.penlibrary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.syvovik.huiban.penlibrary.data.NewPaperMarkBean;
import com.syvovik.huiban.penlibrary.db.bean.Info_Converter;
import com.syvovik.huiban.penlibrary.db.bean.NewTsdBookData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "new_tsd_book_info".
 */
public class NewTsdBookDataDao extends AbstractDao<NewTsdBookData, String> {

    /**
     * Matches the table literal used in createTable and dropTable.
     */
    public static final String TABLENAME = "new_tsd_book_info";

    /**
     * Properties of entity NewTsdBookData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property StuId = new Property(0, String.class, "stuId", false, "STU_ID");
        /**
         * This is the only property flagged as primary key. The name book_Id becomes the column
         * BOOK__ID with a double underscore, and raw SQL must use that exact spelling.
         */
        public final static Property Book_Id = new Property(1, String.class, "book_Id", true, "BOOK__ID");
        public final static Property BookPage = new Property(2, String.class, "bookPage", false, "BOOK_PAGE");
        public final static Property WorkId = new Property(3, String.class, "workId", false, "WORK_ID");
        /**
         * SQLite has no boolean type, so this property is stored as an INTEGER holding 1 or 0.
         */
        public final static Property MoreClass = new Property(4, boolean.class, "moreClass", false, "MORE_CLASS");
        /**
         * Declared String.class because that is the column type; the entity field is a
         * NewPaperMarkBean.PaperMark.Info that passes through infoConverter.
         */
        public final static Property Info = new Property(5, String.class, "info", false, "INFO");
        public final static Property Type = new Property(6, int.class, "type", false, "TYPE");
        public final static Property ExamType = new Property(7, int.class, "examType", false, "EXAM_TYPE");
        public final static Property ParentId = new Property(8, String.class, "ParentId", false, "PARENT_ID");
        /**
         * The name workId_ParentId likewise becomes the column WORK_ID__PARENT_ID.
         */
        public final static Property WorkId_ParentId = new Property(9, String.class, "workId_ParentId", false, "WORK_ID__PARENT_ID");
        public final static Property PenSource = new Property(10, int.class, "penSource", false, "PEN_SOURCE");
        public final static Property PenSourceName = new Property(11, String.class, "penSourceName", false, "PEN_SOURCE_NAME");
        public final static Property AddTime = new Property(12, String.class, "addTime", false, "ADD_TIME");
        public final static Property EndTime = new Property(13, String.class, "endTime", false, "END_TIME");
        public final static Property SubName = new Property(14, String.class, "subName", false, "SUB_NAME");
        public final static Property Theme = new Property(15, String.class, "theme", false, "THEME");
        public final static Property Title = new Property(16, String.class, "title", false, "TITLE");
    }

    /**
     * One converter instance serves both bindValues and both readEntity methods, so writing and
     * reading the INFO column always use the same conversion pair.
     */
    private final Info_Converter infoConverter = new Info_Converter();


    /**
     * Both constructors only pass the config to AbstractDao; the second one also links the DAO to
     * a DaoSession.
     */
    public NewTsdBookDataDao(DaoConfig config) {
        super(config);
    }
    
    public NewTsdBookDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so it can run
        // repeatedly without failing once the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // BOOK__ID is declared TEXT PRIMARY KEY NOT NULL, so each row needs a distinct non-null
        // book id. A plain INSERT of a second entity with an existing id fails on the uniqueness
        // constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"new_tsd_book_info\" (" + //
                "\"STU_ID\" TEXT," + // 0: stuId
                "\"BOOK__ID\" TEXT PRIMARY KEY NOT NULL ," + // 1: book_Id
                "\"BOOK_PAGE\" TEXT," + // 2: bookPage
                "\"WORK_ID\" TEXT," + // 3: workId
                "\"MORE_CLASS\" INTEGER NOT NULL ," + // 4: moreClass
                "\"INFO\" TEXT," + // 5: info
                "\"TYPE\" INTEGER NOT NULL ," + // 6: type
                "\"EXAM_TYPE\" INTEGER NOT NULL ," + // 7: examType
                "\"PARENT_ID\" TEXT," + // 8: ParentId
                "\"WORK_ID__PARENT_ID\" TEXT," + // 9: workId_ParentId
                "\"PEN_SOURCE\" INTEGER NOT NULL ," + // 10: penSource
                "\"PEN_SOURCE_NAME\" TEXT," + // 11: penSourceName
                "\"ADD_TIME\" TEXT," + // 12: addTime
                "\"END_TIME\" TEXT," + // 13: endTime
                "\"SUB_NAME\" TEXT," + // 14: subName
                "\"THEME\" TEXT," + // 15: theme
                "\"TITLE\" TEXT);"); // 16: title
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, SQLite reports an error when the table is absent, and execSQL
        // surfaces that error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"new_tsd_book_info\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, NewTsdBookData entity) {
        // Statements are reused across entities, so bindings are cleared first. Otherwise any null
        // field skipped below would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(1, stuId);
        }
 
        // The key goes to index 2 because it is ordinal 1. A null book_Id stays unbound, and
        // SQLite then rejects the row because of the NOT NULL primary key.
        String book_Id = entity.getBook_Id();
        if (book_Id != null) {
            stmt.bindString(2, book_Id);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(3, bookPage);
        }
 
        String workId = entity.getWorkId();
        if (workId != null) {
            stmt.bindString(4, workId);
        }
        // true binds 1 and false binds 0; readEntity treats any non-zero stored value as true.
        stmt.bindLong(5, entity.getMoreClass() ? 1L: 0L);
 
        // A null info leaves INFO NULL without calling the converter. Reading a NULL back also
        // yields null without calling it, so the converter only ever handles non-null values.
        NewPaperMarkBean.PaperMark.Info info = entity.getInfo();
        if (info != null) {
            stmt.bindString(6, infoConverter.convertToDatabaseValue(info));
        }
        // type and examType are primitives and are always bound, matching their NOT NULL columns.
        stmt.bindLong(7, entity.getType());
        stmt.bindLong(8, entity.getExamType());
 
        String ParentId = entity.getParentId();
        if (ParentId != null) {
            stmt.bindString(9, ParentId);
        }
 
        String workId_ParentId = entity.getWorkId_ParentId();
        if (workId_ParentId != null) {
            stmt.bindString(10, workId_ParentId);
        }
        // penSource is always bound for the same reason; its NOT NULL column cannot be left empty.
        stmt.bindLong(11, entity.getPenSource());
 
        String penSourceName = entity.getPenSourceName();
        if (penSourceName != null) {
            stmt.bindString(12, penSourceName);
        }
 
        String addTime = entity.getAddTime();
        if (addTime != null) {
            stmt.bindString(13, addTime);
        }
 
        String endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindString(14, endTime);
        }
 
        String subName = entity.getSubName();
        if (subName != null) {
            stmt.bindString(15, subName);
        }
 
        String theme = entity.getTheme();
        if (theme != null) {
            stmt.bindString(16, theme);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(17, title);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, NewTsdBookData entity) {
        // Does the same binding on Android's SQLiteStatement; the index layout must stay identical
        // to the DatabaseStatement overload above.
        stmt.clearBindings();
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(1, stuId);
        }
 
        String book_Id = entity.getBook_Id();
        if (book_Id != null) {
            stmt.bindString(2, book_Id);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(3, bookPage);
        }
 
        String workId = entity.getWorkId();
        if (workId != null) {
            stmt.bindString(4, workId);
        }
        // Uses the same 1/0 encoding as the other overload so both statement types write identical
        // values.
        stmt.bindLong(5, entity.getMoreClass() ? 1L: 0L);
 
        NewPaperMarkBean.PaperMark.Info info = entity.getInfo();
        if (info != null) {
            stmt.bindString(6, infoConverter.convertToDatabaseValue(info));
        }
        stmt.bindLong(7, entity.getType());
        stmt.bindLong(8, entity.getExamType());
 
        String ParentId = entity.getParentId();
        if (ParentId != null) {
            stmt.bindString(9, ParentId);
        }
 
        String workId_ParentId = entity.getWorkId_ParentId();
        if (workId_ParentId != null) {
            stmt.bindString(10, workId_ParentId);
        }
        stmt.bindLong(11, entity.getPenSource());
 
        String penSourceName = entity.getPenSourceName();
        if (penSourceName != null) {
            stmt.bindString(12, penSourceName);
        }
 
        String addTime = entity.getAddTime();
        if (addTime != null) {
            stmt.bindString(13, addTime);
        }
 
        String endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindString(14, endTime);
        }
 
        String subName = entity.getSubName();
        if (subName != null) {
            stmt.bindString(15, subName);
        }
 
        String theme = entity.getTheme();
        if (theme != null) {
            stmt.bindString(16, theme);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(17, title);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads offset+1 because book_Id is the second property. For offset 0 this is the BOOK__ID
        // column, and a NULL there gives null.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }    

    /** @inheritdoc */
    @Override
    public NewTsdBookData readEntity(Cursor cursor, int offset) {
        // Builds a new entity through the all-fields constructor, so the argument order must match
        // the constructor and the column order. For example, MORE_CLASS holding 1 gives true
        // through getShort(offset + 4) != 0, and 0 gives false.
        NewTsdBookData entity = new NewTsdBookData( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // stuId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // book_Id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // bookPage
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // workId
            cursor.getShort(offset + 4) != 0, // moreClass
            cursor.isNull(offset + 5) ? null : infoConverter.convertToEntityProperty(cursor.getString(offset + 5)), // info
            cursor.getInt(offset + 6), // type
            cursor.getInt(offset + 7), // examType
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // ParentId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // workId_ParentId
            cursor.getInt(offset + 10), // penSource
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // penSourceName
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // addTime
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // endTime
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // subName
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // theme
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // title
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, NewTsdBookData entity, int offset) {
        // Refills an existing entity in place with the same column mapping as the constructor
        // path, for callers that reuse an object.
        entity.setStuId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setBook_Id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setBookPage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setWorkId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMoreClass(cursor.getShort(offset + 4) != 0);
        // The converter runs only when INFO is non-NULL, so a row saved with a null info reads
        // back as null.
        entity.setInfo(cursor.isNull(offset + 5) ? null : infoConverter.convertToEntityProperty(cursor.getString(offset + 5)));
        entity.setType(cursor.getInt(offset + 6));
        entity.setExamType(cursor.getInt(offset + 7));
        entity.setParentId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setWorkId_ParentId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPenSource(cursor.getInt(offset + 10));
        entity.setPenSourceName(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setAddTime(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setEndTime(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setSubName(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setTheme(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setTitle(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(NewTsdBookData entity, long rowId) {
        // rowId is ignored because the key is the string the caller set before inserting, and
        // SQLite's internal row id is not stored in the entity; the existing book_Id is returned
        // unchanged.
        return entity.getBook_Id();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(NewTsdBookData entity) {
        // Returns null for a null entity instead of throwing, and also for an entity whose book_Id
        // was never set.
        if(entity != null) {
            return entity.getBook_Id();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(NewTsdBookData entity) {
        // Unlike getKey, this dereferences the entity directly, so a null argument throws
        // NullPointerException; an entity with a null book_Id reports that it has no key.
        return entity.getBook_Id() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao run update on these entities, matching rows by BOOK__ID.
        return true;
    }
    
}
