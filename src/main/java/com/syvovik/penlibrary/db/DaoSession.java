/*
 * Builds one database session: each of the seven entity DAOs gets its own copy of the shared
 * DaoConfig, an identity scope of the requested type, and a registration under its entity class so
 * the base session can route generic calls to it. The configs are kept after construction because
 * clear() works through them. Callers obtain the session and then take a DAO from its getters.
 * clear() drops the cached entities of every DAO at once without touching the database.
 */
package com.syvovik.penlibrary.db;

import java.util.Map;

import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.db.bean.DotInfo;
import com.syvovik.huiban.penlibrary.db.bean.NewTsdBookData;
import com.syvovik.huiban.penlibrary.db.bean.NewWorkInfo;
import com.syvovik.huiban.penlibrary.db.bean.RecordBookData;
import com.syvovik.huiban.penlibrary.db.bean.TeacherClassList;
import com.syvovik.huiban.penlibrary.db.bean.TstudyDotInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * One session over the schema: a DAO of each entity, sharing the session's identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies of the shared configs; each holds this session's identity scope, which
     * clear() empties.
     */
    private final DaoConfig bookDataDaoConfig;
    private final DaoConfig dotInfoDaoConfig;
    private final DaoConfig newTsdBookDataDaoConfig;
    private final DaoConfig newWorkInfoDaoConfig;
    private final DaoConfig recordBookDataDaoConfig;
    private final DaoConfig teacherClassListDaoConfig;
    private final DaoConfig tstudyDotInfoDaoConfig;

    /**
     * One DAO per entity, built once in the constructor and returned unchanged by the getters.
     */
    private final BookDataDao bookDataDao;
    private final DotInfoDao dotInfoDao;
    private final NewTsdBookDataDao newTsdBookDataDao;
    private final NewWorkInfoDao newWorkInfoDao;
    private final RecordBookDataDao recordBookDataDao;
    private final TeacherClassListDao teacherClassListDao;
    private final TstudyDotInfoDao tstudyDotInfoDao;

    /**
     * daoConfigMap must hold a config for each of the seven DAO classes: a missing key makes get
     * return null, and the clone call then throws NullPointerException. type decides whether
     * loaded entities are cached within this session (SESSION) or not at all (NONE).
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up on the next line private to this session, so two
        // sessions built from the same map don't share cached entities.
        bookDataDaoConfig = daoConfigMap.get(BookDataDao.class).clone();
        bookDataDaoConfig.initIdentityScope(type);

        dotInfoDaoConfig = daoConfigMap.get(DotInfoDao.class).clone();
        dotInfoDaoConfig.initIdentityScope(type);

        newTsdBookDataDaoConfig = daoConfigMap.get(NewTsdBookDataDao.class).clone();
        newTsdBookDataDaoConfig.initIdentityScope(type);

        newWorkInfoDaoConfig = daoConfigMap.get(NewWorkInfoDao.class).clone();
        newWorkInfoDaoConfig.initIdentityScope(type);

        recordBookDataDaoConfig = daoConfigMap.get(RecordBookDataDao.class).clone();
        recordBookDataDaoConfig.initIdentityScope(type);

        teacherClassListDaoConfig = daoConfigMap.get(TeacherClassListDao.class).clone();
        teacherClassListDaoConfig.initIdentityScope(type);

        tstudyDotInfoDaoConfig = daoConfigMap.get(TstudyDotInfoDao.class).clone();
        tstudyDotInfoDaoConfig.initIdentityScope(type);

        // Each DAO is created only after its config has been cloned and scoped, since the DAO is
        // built on that config.
        bookDataDao = new BookDataDao(bookDataDaoConfig, this);
        dotInfoDao = new DotInfoDao(dotInfoDaoConfig, this);
        newTsdBookDataDao = new NewTsdBookDataDao(newTsdBookDataDaoConfig, this);
        newWorkInfoDao = new NewWorkInfoDao(newWorkInfoDaoConfig, this);
        recordBookDataDao = new RecordBookDataDao(recordBookDataDaoConfig, this);
        teacherClassListDao = new TeacherClassListDao(teacherClassListDaoConfig, this);
        tstudyDotInfoDao = new TstudyDotInfoDao(tstudyDotInfoDaoConfig, this);

        // Registration maps each entity class to its DAO, so session-level calls such as
        // insert(entity) or load(Class, key) reach the right DAO by the object's class.
        registerDao(BookData.class, bookDataDao);
        registerDao(DotInfo.class, dotInfoDao);
        registerDao(NewTsdBookData.class, newTsdBookDataDao);
        registerDao(NewWorkInfo.class, newWorkInfoDao);
        registerDao(RecordBookData.class, recordBookDataDao);
        registerDao(TeacherClassList.class, teacherClassListDao);
        registerDao(TstudyDotInfo.class, tstudyDotInfoDao);
    }

    /**
     * Empties the identity scope of all seven configs, so later loads build fresh objects from the
     * database instead of returning cached instances; stored rows are untouched.
     */
    public void clear() {
        bookDataDaoConfig.clearIdentityScope();
        dotInfoDaoConfig.clearIdentityScope();
        newTsdBookDataDaoConfig.clearIdentityScope();
        newWorkInfoDaoConfig.clearIdentityScope();
        recordBookDataDaoConfig.clearIdentityScope();
        teacherClassListDaoConfig.clearIdentityScope();
        tstudyDotInfoDaoConfig.clearIdentityScope();
    }

    public BookDataDao getBookDataDao() {
        return bookDataDao;
    }

    public DotInfoDao getDotInfoDao() {
        return dotInfoDao;
    }

    public NewTsdBookDataDao getNewTsdBookDataDao() {
        return newTsdBookDataDao;
    }

    public NewWorkInfoDao getNewWorkInfoDao() {
        return newWorkInfoDao;
    }

    public RecordBookDataDao getRecordBookDataDao() {
        return recordBookDataDao;
    }

    public TeacherClassListDao getTeacherClassListDao() {
        return teacherClassListDao;
    }

    public TstudyDotInfoDao getTstudyDotInfoDao() {
        return tstudyDotInfoDao;
    }
}
