/*
 * React Native bridge module that lets JS resubmit a locally stored book record through the pen
 * library and read back the stored submission records as JSON. Both methods go through the
 * PenLibraryInit singleton's database manager, so that library must be initialised first.
 */
package com.belvoto.huiban.teacher;

import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.belvoto.huiban.penlibrary.PenLibraryInit;
import com.belvoto.huiban.penlibrary.data.Constant;
import com.belvoto.huiban.penlibrary.db.bean.BookData;
import com.belvoto.huiban.penlibrary.db.bean.RecordBookData;

import java.util.List;

public class PenCommitModule extends ReactContextBaseJavaModule {
    private final static String TAG = "PenCommitModule";

    public PenCommitModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS addresses the module by this string, the class's simple name.
        return getClass().getSimpleName();
    }


    @ReactMethod
    public void reCommit(String stuId, String id, Callback callback) {

        Log.e(TAG, "reCommit:stuId---" + stuId + "-----id--->" + id);

        BookData bookData = PenLibraryInit.getInstance().getDbManager().findBookById(stuId, id);
        if (bookData != null) {
            // The 2002 code is sent before recommit runs, so it reports that the record was found,
            // not how resubmission went; a bridge callback can be invoked only once.
            callback.invoke(2002);
            Log.e(TAG, "reCommit:2002:2002");


            PenLibraryInit.getInstance().getPenInitUtils().recommit(bookData, true);

            Log.e(TAG, "reCommit:stuid:" + stuId + "---id:" + id + "-----bookData:" + bookData.toString());
        } else {
            callback.invoke(1004);//本地没有该数据
            Log.e(TAG, "reCommit:1004:1004");
        }
    }

    @ReactMethod
    public void getCommitRecord(Callback callback) {
        List<RecordBookData> records = PenLibraryInit.getInstance().getDbManager().findRecordBook();
        Gson gson = new Gson();
        String json = gson.toJson(records);
        callback.invoke(json);
        Log.e(TAG, "getCommitRecord:stuid:" + Constant.stuId + "---callback:" + json);
    }
}
