/*
 * Supplies the field names and the key value that a crash report form post uses. Each getter
 * returns a fixed string, so instances hold no state and any instance gives the same names.
 */
package com.zalderia.wallpaper.api;

/**
 * Field names of the crash report form.
 */
public class ReportFields {

    public String getKeyField() {
        return "key";
    }

    public String getKeyValue() {
        return "YOUR_REPORT_KEY";
    }

    public String getAppCodeField() {
        return "app_code";
    }

    public String getAppNameField() {
        return "app_name";
    }

    public String getDeviceIdField() {
        return "device_id";
    }

    public String getDeviceModelField() {
        return "device_model";
    }

    public String getStacktraceField() {
        return "stacktrace";
    }

    public String getVersionNameField() {
        return "version_name";
    }

    public String getAndroidVersionField() {
        return "android_version";
    }

    public String getSdkVersionField() {
        return "sdk_version";
    }

    public String getStoreField() {
        return "store";
    }
}
