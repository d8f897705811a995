/*
 * React Native package that creates the nine native modules of the app, each with the same
 * ReactApplicationContext, when React Native asks for them. MainApplication's host returns this
 * package alone, so a module left out of this list cannot be called from JavaScript.
 */
package com.syvovik.huiban.teacher;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.syvovik.huiban.teacher.module.AppInitModule;
import com.syvovik.huiban.teacher.module.CheckUpdateModule;
import com.syvovik.huiban.teacher.module.CheckVideoModule;
import com.syvovik.huiban.teacher.module.PenCommitModule;
import com.syvovik.huiban.teacher.module.PenConnectModule;
import com.syvovik.huiban.teacher.module.PostilModule;
import com.syvovik.huiban.teacher.module.RnJumpNativeActivityModule;
import com.syvovik.huiban.teacher.module.ScanPenModule;
import com.syvovik.huiban.teacher.module.WebViewLoadVideoModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the app's native modules with React Native.
 */
public class TeacherReactPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call makes a new list and new module objects; the package keeps no reference to
        // them.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new AppInitModule(reactContext));
        modules.add(new PenCommitModule(reactContext));
        modules.add(new PenConnectModule(reactContext));
        modules.add(new ScanPenModule(reactContext));
        modules.add(new CheckVideoModule(reactContext));
        modules.add(new CheckUpdateModule(reactContext));
        modules.add(new PostilModule(reactContext));
        modules.add(new RnJumpNativeActivityModule(reactContext));
        modules.add(new WebViewLoadVideoModule(reactContext));
        // The order of additions is the order in which the modules are handed to React Native.
        return modules;
    }
}
