/*
 * Stores and reads the app's key-value settings in one SharedPreferences file, opened through the
 * application context on every call. Each put method writes through its own editor and commits
 * synchronously, returning whether the write succeeded. Each getter falls back to an empty string,
 * zero or false. A device identifier is built once from the Android ID and the telephony device
 * ID, saved together with a flag, and read back from the same file by getUUID on later calls. Key
 * holds the key names that callers pass to these methods.
 */
package com.evrivo.gift.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.evrivo.gift.app.GiftApp;

import java.util.Random;
import java.util.UUID;

/**
 * Preferences
 */
public class Preferences {

    /**
     * 基础SharedPreferences文件名称
     */
    private static String SHARED_NAME = "gift";
    /**
     * Flag key set by saveUUID; hasUUID reads it to decide whether getUUID must create an
     * identifier first.
     */
    private static String HAS_UUID = "has_uuid";
    /**
     * Key under which the identifier string is stored. In a type position, such as the declaration
     * in createUUID, the name still resolves to java.util.UUID; in expressions it means this key.
     */
    private static String UUID = "uuid";

    /**
     * 获取基础SharedPreferences
     *
     * @return
     */
    private static SharedPreferences getSharedPreferences() {
        Context context = GiftApp.getApp();
        // Mode 0 is Context.MODE_PRIVATE, so every method here opens the same file, visible only
        // to this app.
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_NAME, 0);
        return sharedPreferences;
    }

    /**
     * 从基础SharedPreferences中获取 String 属性
     *
     * @param key   保存该属性的 key
     * @return 获取 key 属性的值，否则返回空串("")
     */
    public static String getString(String key) {
        SharedPreferences sharedPrefrence = getSharedPreferences();
        return sharedPrefrence.getString(key, "");
    }

    /**
     * 将Sting 属性保存到基础SharedPreferences中
     *
     * @param key   保存该属性的 key
     * @param value 待保存该属性的值
     */
    public static boolean putString(String key, String value) {
        SharedPreferences sharedPrefrence = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPrefrence.edit();
        editor.putString(key, value);
        // commit writes synchronously and returns false if the write failed; remove and the other
        // put methods follow the same pattern.
        return editor.commit();
    }

    /**
     * 从基础SharedPreferences中获取int属性
     *
     * @param key
     * @return
     */
    public static int getInt(String key) {
        SharedPreferences sharedPrefrence = getSharedPreferences();
        return sharedPrefrence.getInt(key, 0);
    }

    /**
     * 将int属性保存到基础SharedPreferences中
     *
     * @param key
     * @return
     */
    public static boolean putInt(String key, int value) {
        SharedPreferences sharedPrefrence = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPrefrence.edit();
        editor.putInt(key, value);
        return editor.commit();

    }

    /**
     * 从基础SharedPreferences中获取boolean属性
     *
     * @param key
     * @return
     */
    public static boolean getBoolean(String key) {
        SharedPreferences sharedPrefrence = getSharedPreferences();
        return sharedPrefrence.getBoolean(key, false);
    }

    /**
     * 将boolean属性保存到基础SharedPreferences中
     *
     * @param key
     * @return
     */
    public static boolean putBoolean(String key, boolean value) {
        SharedPreferences sharedPrefrence = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPrefrence.edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    /**
     * 将属性从基础SharedPreferences中移除（由key指定）
     *
     * @param key
     * @return
     */
    public static boolean remove(String key) {
        SharedPreferences sharedPrefrence = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPrefrence.edit();
        editor.remove(key);
        return editor.commit();
    }

    /**
     * 清除基础SharedPreferences中所有属性设置
     */
    public static void cleanAll() {
        SharedPreferences sharedPrefrence = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPrefrence.edit();
        // The boolean returned by commit is dropped here, so callers cannot learn whether clearing
        // succeeded.
        editor.clear().commit();
    }

    /**
     * 保存UUID
     */
    private static void saveUUID() {
        String uuid = createUUID(GiftApp.getApp());
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(UUID, uuid);
        editor.putBoolean(HAS_UUID, true);
        // HAS_UUID is set to true whatever createUUID returned. When it returned null, putString
        // with null removes the key, so getUUID later reads back an empty string and does not
        // create one again.
        editor.commit();
    }

    public static String getUUID() {
        String uuid;
        // The first call takes the else branch, which creates and saves the identifier and then
        // reads it back from the file, so both branches return the stored value.
        if (hasUUID()) {
            SharedPreferences sharedPreference = GiftApp.getApp().getSharedPreferences(SHARED_NAME, 0);
            uuid = sharedPreference.getString(UUID, "");
        } else {
            saveUUID();
            uuid = getSharedPreferences().getString(UUID, "");
        }
        return uuid;
    }

    /**
     * 生成UUID
     */
    private static String createUUID(Context context) {
        // We're here because we have not found a UUID. Let's go and create one
        String uuidString = null;

        TelephonyManager telephoneManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String tmDevice = telephoneManager.getDeviceId();

        /**
         * 获取AndroidId
         */
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // If either of these is null, generate a random number in its place
        if ((androidId != null && androidId.length() > 0)
                || (tmDevice != null && tmDevice.length() > 0)) {
            // Reaching this point needs at least one non-empty id; if both are null or empty, no
            // UUID is built and null is returned. Only a null id is replaced with a random number
            // below; an empty one passes through unchanged.
            if (androidId == null) {
                // nextInt(10000000) yields 0 to 9999999, so the number used lies between 999999
                // and 10999998.
                androidId = "" + (new Random().nextInt(10000000) + 999999);
            }
            if (tmDevice == null) {
                tmDevice = "" + (new Random().nextInt(10000000) + 999999);
            }

            // The Android ID hash, sign-extended from int, fills the high 64 bits. The device ID
            // hash shifted left by 32 fills the low 64 bits, whose lower 32 bits are always zero.
            // Example: hashes 5 and 1 give 00000000-0000-0005-0000-000100000000.
            UUID mUUID = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32));
            uuidString = mUUID.toString();

        }
        return uuidString;
    }

    private static boolean hasUUID() {
        return getSharedPreferences().getBoolean(HAS_UUID, false);
    }

    /**
     * Key
     */
    public static class Key {
        /**
         * Key names shared by callers of the getters and setters above; AddressActivity, for
         * example, reads MEMBERID to build its requests.
         */
        public static final String USERNAME = "userName";
        public static final String PASSWORD = "passWord";
        public static final String MOBILENUM = "mobileNum";
        public static String SESSIONID = "sessionId";
        public static String MEMBERID = "memberId";
        public static String INVITECODE = "inviteCode";
        public static final String HEADIMG_URL = "headImg";
        public static final String SIGN = "sign";
        public static String FIRSTLOGIN = "firstLogin";
        public static final String AUTOLOGIN = "autoLogin";
        public static String VERSIONCODE = "versionCode";
        public static String FRIENDSMESSAGENUM = "friends_messagenum";
        public static String NEWFRIENDSMESSAGENUM = "new_friends_messagenum";
        public static String GIFTMESSAGENUM = "gift_messagenum";
        public static String ISBINDWX = "isBindWX";
        public static String PAYTYPE = "payType";
        public static final String SENDCOUNT = "sendCount";
        public static final String RECEIVECOUNT = "receiveCount";
        public static String RAISE_DATE = "raise_date";

    }
}
