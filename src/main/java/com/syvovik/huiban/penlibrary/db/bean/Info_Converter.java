/*
 * greenDAO property converter that saves a page's Info as JSON text with the shared Gson from
 * PenLibraryInit and parses it back the same way.
 */
package com.syvovik.huiban.penlibrary.db.bean;

import com.syvovik.huiban.penlibrary.PenLibraryInit;
import com.syvovik.huiban.penlibrary.data.NewPaperMarkBean;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * Stores the areas and commit boxes of a page (NewTsdBookData.info) as JSON text.
 */
public class Info_Converter implements PropertyConverter<NewPaperMarkBean.PaperMark.Info, String> {

    @Override
    public NewPaperMarkBean.PaperMark.Info convertToEntityProperty(String databaseValue) {
        // A null or empty column value gives a null Info.
        return PenLibraryInit.getGson().fromJson(databaseValue, NewPaperMarkBean.PaperMark.Info.class);
    }

    @Override
    public String convertToDatabaseValue(NewPaperMarkBean.PaperMark.Info entityProperty) {
        return PenLibraryInit.getGson().toJson(entityProperty);
    }
}
