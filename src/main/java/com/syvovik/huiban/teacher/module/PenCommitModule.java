/*
 * Lets React Native resubmit pen-written data stored by the pen library, read the list of failed
 * submissions, and clear it. Every call goes through the PenLibraryInit singleton: its database
 * manager for lookups and deletes, its pen utilities for resubmission, and its listener for
 * refreshing. Results reach JavaScript either as numeric codes, 1004 when a record is not found
 * and 2002 when it is accepted, or as a JSON string.
 */
package com.syvovik.huiban.teacher.module;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.Constant;
import com.syvovik.huiban.penlibrary.db.bean.BookData;
import com.syvovik.huiban.penlibrary.db.bean.NewTsdBookData;
import com.syvovik.huiban.penlibrary.db.bean.NewWorkInfo;
import com.syvovik.huiban.penlibrary.db.bean.RecordBookData;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;

import java.util.List;

public class PenCommitModule extends ReactContextBaseJavaModule {
    private static final String TAG = "PenCommitModule";
    public PenCommitModule(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * 手动重新提交指定的书写数据
     * @param stuId
     */
    @ReactMethod
    public void reCommit(String stuId, String id, Callback callback){
        // This global flag is set before the lookup and stays set whether or not a record is
        // found.
        Constant.manualSubmission = true;
        Log.e(TAG, "reCommit:stuId---" +stuId+"-----id--->"+id);
        // Looks the record up by student id together with the record id.
        BookData bookData = PenLibraryInit.getInstance().getDbManager().findByBookId(stuId, id);
        if (bookData == null){
            callback.invoke(1004);
            Log.e(TAG, "reCommit:1004:1004");
        }else {
            // 2002 is sent before recommit runs, so it means the record was found and resubmission
            // started, not that it finished.
            callback.invoke(2002);
            Log.e(TAG, "reCommit:2002:2002");
            PenLibraryInit.getInstance().getPenInitUtils().recommit(bookData, true);
            Log.e(TAG, "reCommit:stuid:"+stuId+"---id:"+id+"-----bookData:"+bookData.toString());
        }
    }


    /**
     * 重新提交
     * @param type
     * @param stuId
     * @param id
     * @param callback
     */
    @ReactMethod
    public void reCommit_V7(String type,String stuId, String id, Callback callback){
        // Always answers 2002 before resubmitting by id; type is not read here.
        callback.invoke(2002);
        PenLibraryInit.getInstance().getPenInitUtils().recommit_V7(id, stuId,true);
    }

    //获取错误提交记录
    @ReactMethod
    public void getCommitRecord(Callback callback){
        List<RecordBookData> recordBooks = PenLibraryInit.getInstance().getDbManager().findRecordBook();
        Gson gson = new Gson();
        // The records are serialized with Gson, so JavaScript receives a JSON array string, which
        // is "[]" when the list is empty.
        String s = gson.toJson(recordBooks);
        callback.invoke(s);
        Log.e(TAG, "getCommitRecord:stuid:"+Constant.stuId+"---callback:"+s);
    }


    @ReactMethod
    public void removeAll(){
        // 清空所有错误提交记录
        PenLibraryInit.getInstance().getDbManager().removeAll(new NewWorkInfo());
        // Both the work-info and book-data tables are emptied before the listener is asked to
        // refresh with a null argument.
        PenLibraryInit.getInstance().getDbManager().removeAll(new NewTsdBookData());
        // 重新请求赋值
        PenLibraryInit
                .getInstance()
                .getOnMPenListener()
                .onBookRefresh(null);
    }
}
