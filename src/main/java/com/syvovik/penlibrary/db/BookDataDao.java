/*
 * Maps BookData objects to rows of the book_data SQLite table for greenDAO. Properties gives each
 * field's ordinal and column name, and createTable and dropTable manage the schema. The two
 * bindValues methods write an entity into an insert or update statement, and the readEntity
 * methods build or refill an entity from a cursor. The ordinals in Properties, the column order in
 * createTable, the bind indexes and the cursor offsets must all agree. Bind index is ordinal plus
 * one, since statement parameters count from 1 and cursor columns from 0. The generated _id
 * reaches the entity through updateKeyAfterInsert.
 */
package com.syvovik.penlibrary.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.syvovik.huiban.penlibrary.db.bean.BookData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "book_data": the papers (v6) written on per student, with their commit status.
 */
public class BookDataDao extends AbstractDao<BookData, Long> {

    /**
     * Used in greenDAO's configuration for this DAO; the SQL in createTable and dropTable spells
     * the same name in quotes.
     */
    public static final String TABLENAME = "book_data";

    /**
     * Properties of entity BookData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the only primary key, mapped to _id. It is a Long, so a new entity can
         * carry null and get its id from the database.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property WorkId = new Property(1, String.class, "workId", false, "WORK_ID");
        public final static Property StuId = new Property(2, String.class, "stuId", false, "STU_ID");
        public final static Property BookPage = new Property(3, String.class, "bookPage", false, "BOOK_PAGE");
        public final static Property EndTime = new Property(4, String.class, "endTime", false, "END_TIME");
        public final static Property Pdf = new Property(5, String.class, "pdf", false, "PDF");
        public final static Property Detail = new Property(6, String.class, "detail", false, "DETAIL");
        public final static Property AddTime = new Property(7, String.class, "addTime", false, "ADD_TIME");
        /**
         * A primitive int, so its column is declared NOT NULL and the value is always bound,
         * unlike the String fields.
         */
        public final static Property Type = new Property(8, int.class, "type", false, "TYPE");
        public final static Property DotInfo = new Property(9, String.class, "dotInfo", false, "DOT_INFO");
        public final static Property PageInfo = new Property(10, String.class, "pageInfo", false, "PAGE_INFO");
        /**
         * Start and end kept as longs here, while endTime and addTime above are Strings.
         */
        public final static Property MyStartTime = new Property(11, long.class, "myStartTime", false, "MY_START_TIME");
        public final static Property MyEndTime = new Property(12, long.class, "myEndTime", false, "MY_END_TIME");
        /**
         * Another primitive column, always written; an entity never given a status is stored as 0.
         */
        public final static Property CommitStatus = new Property(13, int.class, "commitStatus", false, "COMMIT_STATUS");
        public final static Property AnswerContent = new Property(14, String.class, "answerContent", false, "ANSWER_CONTENT");
        public final static Property SubName = new Property(15, String.class, "subName", false, "SUB_NAME");
        public final static Property Theme = new Property(16, String.class, "theme", false, "THEME");
        public final static Property Title = new Property(17, String.class, "title", false, "TITLE");
        public final static Property ExamType = new Property(18, int.class, "examType", false, "EXAM_TYPE");
        public final static Property PaperId = new Property(19, int.class, "paperId", false, "PAPER_ID");
        public final static Property PenSource = new Property(20, int.class, "penSource", false, "PEN_SOURCE");
        /**
         * Highest ordinal, 21. A new field needs ordinal 22 plus matching changes in createTable,
         * both bindValues methods and both readEntity methods.
         */
        public final static Property PenSourceName = new Property(21, String.class, "penSourceName", false, "PEN_SOURCE_NAME");
    }


    public BookDataDao(DaoConfig config) {
        super(config);
    }

    public BookDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "book_data" (...),
        // which leaves an existing table alone; with false it fails if the table is already there.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"book_data\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"WORK_ID\" TEXT," + // 1: workId
                "\"STU_ID\" TEXT," + // 2: stuId
                "\"BOOK_PAGE\" TEXT," + // 3: bookPage
                "\"END_TIME\" TEXT," + // 4: endTime
                "\"PDF\" TEXT," + // 5: pdf
                "\"DETAIL\" TEXT," + // 6: detail
                "\"ADD_TIME\" TEXT," + // 7: addTime
                "\"TYPE\" INTEGER NOT NULL ," + // 8: type
                "\"DOT_INFO\" TEXT," + // 9: dotInfo
                "\"PAGE_INFO\" TEXT," + // 10: pageInfo
                "\"MY_START_TIME\" INTEGER NOT NULL ," + // 11: myStartTime
                "\"MY_END_TIME\" INTEGER NOT NULL ," + // 12: myEndTime
                "\"COMMIT_STATUS\" INTEGER NOT NULL ," + // 13: commitStatus
                "\"ANSWER_CONTENT\" TEXT," + // 14: answerContent
                "\"SUB_NAME\" TEXT," + // 15: subName
                "\"THEME\" TEXT," + // 16: theme
                "\"TITLE\" TEXT," + // 17: title
                "\"EXAM_TYPE\" INTEGER NOT NULL ," + // 18: examType
                "\"PAPER_ID\" INTEGER NOT NULL ," + // 19: paperId
                "\"PEN_SOURCE\" INTEGER NOT NULL ," + // 20: penSource
                "\"PEN_SOURCE_NAME\" TEXT);"); // 21: penSourceName
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there throws, so callers that may meet
        // a fresh file pass true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"book_data\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, BookData entity) {
        // clearBindings sets every parameter back to NULL. A null field that is skipped below is
        // therefore stored as NULL, not as a value left over from the previous entity bound to
        // this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // When the id is null, parameter 1 stays NULL, and AUTOINCREMENT picks the key on
            // insert.
            stmt.bindLong(1, id);
        }
 
        String workId = entity.getWorkId();
        if (workId != null) {
            stmt.bindString(2, workId);
        }
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(3, stuId);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(4, bookPage);
        }
 
        String endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindString(5, endTime);
        }
 
        String pdf = entity.getPdf();
        if (pdf != null) {
            stmt.bindString(6, pdf);
        }
 
        String detail = entity.getDetail();
        if (detail != null) {
            stmt.bindString(7, detail);
        }
 
        String addTime = entity.getAddTime();
        if (addTime != null) {
            stmt.bindString(8, addTime);
        }
        // Primitive getters cannot return null, so these indexes are bound without a check,
        // matching the NOT NULL columns.
        stmt.bindLong(9, entity.getType());
 
        String dotInfo = entity.getDotInfo();
        if (dotInfo != null) {
            stmt.bindString(10, dotInfo);
        }
 
        String pageInfo = entity.getPageInfo();
        if (pageInfo != null) {
            stmt.bindString(11, pageInfo);
        }
        stmt.bindLong(12, entity.getMyStartTime());
        stmt.bindLong(13, entity.getMyEndTime());
        // Index 14 is commitStatus, ordinal 13.
        stmt.bindLong(14, entity.getCommitStatus());
 
        String answerContent = entity.getAnswerContent();
        if (answerContent != null) {
            stmt.bindString(15, answerContent);
        }
 
        String subName = entity.getSubName();
        if (subName != null) {
            stmt.bindString(16, subName);
        }
 
        String theme = entity.getTheme();
        if (theme != null) {
            stmt.bindString(17, theme);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(18, title);
        }
        stmt.bindLong(19, entity.getExamType());
        stmt.bindLong(20, entity.getPaperId());
        stmt.bindLong(21, entity.getPenSource());
 
        String penSourceName = entity.getPenSourceName();
        if (penSourceName != null) {
            // Index 22 is ordinal 21 plus one, the last parameter.
            stmt.bindString(22, penSourceName);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, BookData entity) {
        // Same binding for the platform SQLiteStatement, which greenDAO uses when it holds one
        // directly. Any change to the method above has to be repeated here.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String workId = entity.getWorkId();
        if (workId != null) {
            stmt.bindString(2, workId);
        }
 
        String stuId = entity.getStuId();
        if (stuId != null) {
            stmt.bindString(3, stuId);
        }
 
        String bookPage = entity.getBookPage();
        if (bookPage != null) {
            stmt.bindString(4, bookPage);
        }
 
        String endTime = entity.getEndTime();
        if (endTime != null) {
            stmt.bindString(5, endTime);
        }
 
        String pdf = entity.getPdf();
        if (pdf != null) {
            stmt.bindString(6, pdf);
        }
 
        String detail = entity.getDetail();
        if (detail != null) {
            stmt.bindString(7, detail);
        }
 
        String addTime = entity.getAddTime();
        if (addTime != null) {
            stmt.bindString(8, addTime);
        }
        stmt.bindLong(9, entity.getType());
 
        String dotInfo = entity.getDotInfo();
        if (dotInfo != null) {
            stmt.bindString(10, dotInfo);
        }
 
        String pageInfo = entity.getPageInfo();
        if (pageInfo != null) {
            stmt.bindString(11, pageInfo);
        }
        stmt.bindLong(12, entity.getMyStartTime());
        stmt.bindLong(13, entity.getMyEndTime());
        stmt.bindLong(14, entity.getCommitStatus());
 
        String answerContent = entity.getAnswerContent();
        if (answerContent != null) {
            stmt.bindString(15, answerContent);
        }
 
        String subName = entity.getSubName();
        if (subName != null) {
            stmt.bindString(16, subName);
        }
 
        String theme = entity.getTheme();
        if (theme != null) {
            stmt.bindString(17, theme);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(18, title);
        }
        stmt.bindLong(19, entity.getExamType());
        stmt.bindLong(20, entity.getPaperId());
        stmt.bindLong(21, entity.getPenSource());
 
        String penSourceName = entity.getPenSourceName();
        if (penSourceName != null) {
            stmt.bindString(22, penSourceName);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, which lets greenDAO read rows
        // whose columns do not begin at 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public BookData readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's parameter order, which must match the ordinals. Text
        // columns go through isNull so NULL becomes null, while NOT NULL columns are read
        // directly.
        BookData entity = new BookData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // workId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // stuId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // bookPage
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // endTime
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // pdf
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // detail
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // addTime
            cursor.getInt(offset + 8), // type
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // dotInfo
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // pageInfo
            cursor.getLong(offset + 11), // myStartTime
            cursor.getLong(offset + 12), // myEndTime
            cursor.getInt(offset + 13), // commitStatus
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // answerContent
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // subName
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // theme
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // title
            cursor.getInt(offset + 18), // examType
            cursor.getInt(offset + 19), // paperId
            cursor.getInt(offset + 20), // penSource
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21) // penSourceName
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, BookData entity, int offset) {
        // Refills an object greenDAO already holds rather than making a new one, so other
        // references to it see the stored values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setWorkId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStuId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBookPage(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEndTime(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPdf(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDetail(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAddTime(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setType(cursor.getInt(offset + 8));
        entity.setDotInfo(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPageInfo(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        // Read as longs so the full millisecond-sized values that bindLong wrote come back
        // unchanged.
        entity.setMyStartTime(cursor.getLong(offset + 11));
        entity.setMyEndTime(cursor.getLong(offset + 12));
        entity.setCommitStatus(cursor.getInt(offset + 13));
        entity.setAnswerContent(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setSubName(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setTheme(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setTitle(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setExamType(cursor.getInt(offset + 18));
        entity.setPaperId(cursor.getInt(offset + 19));
        entity.setPenSource(cursor.getInt(offset + 20));
        // Last column, offset + 21, mirroring bind index 22.
        entity.setPenSourceName(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(BookData entity, long rowId) {
        // Puts the new row id on the entity so later update, refresh or delete calls can find the
        // row. The same value is returned as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(BookData entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(BookData entity) {
        // Unlike getKey, this expects a non-null entity. A null id means the row key is still
        // unknown, as for an entity not yet inserted.
        return entity.getId() != null;
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // Tells greenDAO that stored entities can be refilled in place through the setters used by
        // readEntity(cursor, entity, offset).
        return true;
    }
    
}
