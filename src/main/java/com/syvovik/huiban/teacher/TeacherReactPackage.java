package com.syvovik.huiban.teacher;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.syvovik.huiban.teacher.module.AppInitModule;
import com.syvovik.huiban.teacher.module.PenCommitModule;
import com.syvovik.huiban.teacher.module.PenConnectModule;
import com.syvovik.huiban.teacher.module.ScanPenModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the app's native modules with React Native.
 */
public class TeacherReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AppInitModule(reactContext));
        modules.add(new PenCommitModule(reactContext));
        modules.add(new PenConnectModule(reactContext));
        modules.add(new ScanPenModule(reactContext));
        return modules;
    }
}
