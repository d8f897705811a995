package com.syvovik.huiban.teacher.util.bean;

import java.util.List;

/**
 * Answer of the version check: {code, msg, data: [{versionName, versionCode, description,
 * upgradeadress, upgradetype}]}.
 */
public class AppUpgradeInfo {

    private String code;
    private String msg;
    private List<DataBean> data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String versionName;
        /** A number, sent as text. */
        private String versionCode;
        private String description;
        /** Where the APK is downloaded from. */
        private String upgradeadress;
        private String upgradetype;

        public String getVersionName() {
            return versionName;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public String getDescription() {
            return description;
        }

        public String getUpgradeadress() {
            return upgradeadress;
        }

        public String getUpgradetype() {
            return upgradetype;
        }
    }
}
