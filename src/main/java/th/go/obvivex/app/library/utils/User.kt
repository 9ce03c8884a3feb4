/*
 * Keeps the signed-in user's profile and session in the EasyPrefs key-value store and ties it to
 * Firebase topic subscriptions and Facebook login. The init block configures the global Prefs
 * store, and each property then reads or writes one key, returning a fixed default when the key is
 * absent. login writes the profile fields and marks the session active. logout and clearUserData
 * both unsubscribe topics first, because the topic names are built from stored values. logout then
 * blanks most fields with empty strings, so the getters return "" rather than their defaults.
 * clearUserData instead wipes the whole store, so the getters fall back to their defaults.
 */
package th.go.obvivex.app.library.utils

import android.content.Context
import android.util.Log

import com.facebook.login.LoginManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.pixplicity.easyprefs.library.Prefs

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import th.go.obvivex.app.library.Object.GsonObject
import th.go.obvivex.app.library.service.HttpService

/**
 * Holds no profile data itself: every property goes through the static Prefs store, so two
 * instances see and change the same values.
 */
class User(private val mContext: Context) {
    /**
     * Prefs is a process-wide singleton, so the properties below work only once some User has been
     * constructed. Each new instance rebuilds the store with the same private mode and settings.
     */
    init {
        Prefs.Builder()
                .setContext(mContext)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(mContext.packageName)
                .setUseDefaultSharedPreference(true)
                .build()
    }
    /**
     * Defaults to false until login sets it; logout writes false explicitly.
     */
    var logInState: Boolean
        get() = Prefs.getBoolean(KEY_USER_LOGED_IN, false)
        set(state) = Prefs.putBoolean(KEY_USER_LOGED_IN, state)

    /**
     * "no_Type" appears only when the key was never written or was wiped by clearUserData. After
     * logout the stored value is "", so a read returns "" rather than "no_Type".
     */
    var logInType: String
        get() = Prefs.getString(KEY_USER_LOGED_IN_TYPE, "no_Type")
        set(state) = Prefs.putString(KEY_USER_LOGED_IN_TYPE, state)

    /**
     * Reads "0" on a fresh install, but "" after logout, since logout stores an empty string
     * instead of removing the key.
     */
    var userId: String
        get() = Prefs.getString(KEY_USER_ID, "0")
        set(state) = Prefs.putString(KEY_USER_ID, state)

    var userFBId: String
        get() = Prefs.getString(KEY_USER_FB_ID, "0")
        set(state) = Prefs.putString(KEY_USER_FB_ID, state)

    var userFullname: String
        get() = Prefs.getString(KEY_USER_FULLNAME, "")
        set(state) = Prefs.putString(KEY_USER_FULLNAME, state)

    var userFname: String
        get() = Prefs.getString(KEY_USER_FNAME, "")
        set(state) = Prefs.putString(KEY_USER_FNAME, state)

    var userLname: String
        get() = Prefs.getString(KEY_USER_LNAME, "")
        set(state) = Prefs.putString(KEY_USER_LNAME, state)

    var userPrefix: String
        get() = Prefs.getString(KEY_USER_PREFIX, "")
        set(state) = Prefs.putString(KEY_USER_PREFIX, state)

    var userDescription: String
        get() = Prefs.getString(KEY_USER_DESCRIPTION, "")
        set(state) = Prefs.putString(KEY_USER_DESCRIPTION, state)

    var userPosition: String
        get() = Prefs.getString(KEY_POSITION, "")
        set(state) = Prefs.putString(KEY_POSITION, state)

    var userGovernment: String
        get() = Prefs.getString(KEY_GOVERNMENT, "")
        set(state) = Prefs.putString(KEY_GOVERNMENT, state)

    var userAvatar: String
        get() = Prefs.getString(KEY_USER_AVATAR, "")
        set(state) = Prefs.putString(KEY_USER_AVATAR, state)

    var userBelongTo: String
        get() = Prefs.getString(KEY_USER_BELONG_TO, "")
        set(state) = Prefs.putString(KEY_USER_BELONG_TO, state)

    var userCoin: String
        get() = Prefs.getString(KEY_USER_COIN, "")
        set(state) = Prefs.putString(KEY_USER_COIN, state)

    var userSkull: String
        get() = Prefs.getString(KEY_USER_SKULL, "")
        set(state) = Prefs.putString(KEY_USER_SKULL, state)

    var userXP: String
        get() = Prefs.getString(KEY_USER_XP, "")
        set(state) = Prefs.putString(KEY_USER_XP, state)

    var userMaxXP: String
        get() = Prefs.getString(KEY_USER_MAX_XP, "")
        set(state) = Prefs.putString(KEY_USER_MAX_XP, state)

    var userLevel: String
        get() = Prefs.getString(KEY_USER_LEVEL, "")
        set(state) = Prefs.putString(KEY_USER_LEVEL, state)

    var userUploadfile: String
        get() = Prefs.getString(KEY_USER_UPLOADFILE, "")
        set(state) = Prefs.putString(KEY_USER_UPLOADFILE, state)

    var userUploadnews: String
        get() = Prefs.getString(KEY_USER_UPLOADNEWS, "")
        set(state) = Prefs.putString(KEY_USER_UPLOADNEWS, state)

    var userGiveCoin: String
        get() = Prefs.getString(KEY_USER_GIVE_COIN, "")
        set(state) = Prefs.putString(KEY_USER_GIVE_COIN, state)

    var userGcmToken: String
        get() = Prefs.getString(KEY_USER_GCM_TOKEN, "")
        set(state) = Prefs.putString(KEY_USER_GCM_TOKEN, state)

    /**
     * Stored as display text, not a number. logout writes back the same "0/10" as this default, so
     * a logged-out read matches a fresh one.
     */
    var userTodayCoin: String
        get() = Prefs.getString(KEY_USER_TODAY_COIN, "0/10")
        set(state) = Prefs.putString(KEY_USER_TODAY_COIN, state)

    var userCoverBg: String
        get() = Prefs.getString(KEY_USER_COVER_BG, "")
        set(state) = Prefs.putString(KEY_USER_COVER_BG, state)

    var userNotification: Boolean
        get() = Prefs.getBoolean(KEY_USER_NOTIFICATION, false)
        set(state) = Prefs.putBoolean(KEY_USER_NOTIFICATION, state)

    var userEmail: String
        get() = Prefs.getString(KEY_USER_EMAIL, "")
        set(state) = Prefs.putString(KEY_USER_EMAIL, state)

    var userCnumber: String
        get() = Prefs.getString(KEY_USER_CNUMBER, "")
        set(state) = Prefs.putString(KEY_USER_CNUMBER, state)

    var userPhone: String
        get() = Prefs.getString(KEY_USER_PHONE, "")
        set(state) = Prefs.putString(KEY_USER_PHONE, state)

    var userAddress: String
        get() = Prefs.getString(KEY_USER_ADDRESS, "")
        set(state) = Prefs.putString(KEY_USER_ADDRESS, state)

    var userTambon: String
        get() = Prefs.getString(KEY_USER_TAMBON, "")
        set(state) = Prefs.putString(KEY_USER_TAMBON, state)

    var userAmphur: String
        get() = Prefs.getString(KEY_USER_AMPHUR, "")
        set(state) = Prefs.putString(KEY_USER_AMPHUR, state)

    var userProvince: String
        get() = Prefs.getString(KEY_USER_PROVINCE, "")
        set(state) = Prefs.putString(KEY_USER_PROVINCE, state)

    var userPostcode: String
        get() = Prefs.getString(KEY_USER_POST_CODE, "")
        set(state) = Prefs.putString(KEY_USER_POST_CODE, state)

    var userLocalId: String
        get() = Prefs.getString(KEY_USER_LOCAL_ID, "")
        set(state) = Prefs.putString(KEY_USER_LOCAL_ID, state)

    /**
     * Besides being profile data, this value is used verbatim as a Firebase topic name by logout
     * and clearUserData.
     */
    var userClass: String
        get() = Prefs.getString(KEY_USER_CLASS, "0")
        set(state) = Prefs.putString(KEY_USER_CLASS, state)

    /**
     * Default "0" only when absent; logout and login can both store "", which then reads back as
     * "".
     */
    var userAuthenToken: String
        get() = Prefs.getString(KEY_USER_AUTHEN_TOKEN, "0")
        set(state) = Prefs.putString(KEY_USER_AUTHEN_TOKEN, state)

    var userCitizenID: String
        get() = Prefs.getString(KEY_USER_CITIZEN_ID, "0")
        set(state) = Prefs.putString(KEY_USER_CITIZEN_ID, state)

    var userCountNoti: String
        get() = Prefs.getString(KEY_USER_COUNT_NOTI, "0")
        set(state) = Prefs.putString(KEY_USER_COUNT_NOTI, state)

    var userBirthDate: String
        get() = Prefs.getString(KEY_USER_BIRTH_DATE, "0")
        set(state) = Prefs.putString(KEY_USER_BIRTH_DATE, state)

    /**
     * Defaults to "male" only when absent; after logout the stored "" is returned.
     */
    var userGender: String
        get() = Prefs.getString(KEY_USER_GENDER, "male")
        set(state) = Prefs.putString(KEY_USER_GENDER, state)

    /**
     * Pass "fb" to also end the Facebook session; any other value, including the default "", skips
     * that step.
     */
    fun logout(type: String = "") {
        // Topic names come from the stored values, e.g. local id "42" gives "local.id.42" and user
        // id "7" gives "users_7". These calls must run before the fields are blanked below, or the
        // empty names would be unsubscribed instead.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("local.id."+userLocalId)
        FirebaseMessaging.getInstance().unsubscribeFromTopic("users_"+userId)
        // The class value itself is the topic name. With nothing stored, the default "0" is what
        // gets unsubscribed. An empty stored class is skipped.
        if (userClass.isNotEmpty()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(userClass)
        }
        // Taken before the stored id is cleared below
        val loggedOutUserId = userId
        // The server call runs on a background thread, and the fields below are cleared at once
        // without waiting for it. The reply is logged on the UI thread only when it is non-empty.
        doAsync {
            var result = setToken(loggedOutUserId)
            uiThread {
                if(result.length > 0) {
                    Log.e("resultresultresult", result)
                }
            }
        }

        // Writes empty values rather than removing keys, so getters return "" instead of their
        // defaults. userFBId, userDescription, userGovernment, userCnumber and userGcmToken are
        // not touched here and keep their values.
        logInState = false
        logInType = ""
        userId = ""
        userFullname = ""
        userFname = ""
        userLname = ""
        userPrefix = ""
        userAddress = ""
        userTambon = ""
        userAmphur = ""
        userProvince = ""
        userPostcode = ""
        userPosition = ""
        userBelongTo = ""
        userAvatar = ""
        userCoin = ""
        userSkull = ""
        userXP  = ""
        userMaxXP  = ""
        userLevel = ""
        userUploadfile = ""
        userUploadnews = ""
        userGiveCoin = ""
        userTodayCoin = "0/10"
        userCoverBg = ""
        userNotification = false
        userEmail = ""
        userPhone = ""
        userLocalId = ""
        userAuthenToken = ""
        userClass = ""
        userCitizenID = ""
        userCountNoti = ""
        userBirthDate = ""
        userGender = ""

        // Checks the parameter, not the stored logInType, which has already been blanked above.
        if(type.equals("fb")){
            LoginManager.getInstance().logOut()
        }
    }

    // Sends an empty notification token for the user to the server
    private fun setToken(
            userId: String
    ): String {
        // The value of this call is not kept; the token sent below is always the empty string.
        FirebaseInstanceId.getInstance().token

        val gsonObj = GsonObject()
        val gson = Gson()
        gsonObj.token = ""
        gsonObj.uid = userId
        gsonObj.platform = "android"
        gsonObj.key = "YOUR_API_KEY"

        // Gson serializes the GsonObject with its token, uid, platform and key fields set above.
        val json = gson.toJson(gsonObj)
        // Returns whatever string HttpService.execute() gives for the "setNotiToken" request;
        // logout only logs it when non-empty.
        return HttpService("setNotiToken", json).execute()
    }

    /**
     * Every parameter is written unconditionally, so an argument left out overwrites any earlier
     * value with "" (or "0" for countNoti). No topic subscriptions are made here.
     */
    fun login(
            type: String = "",
            id: String = "",
            fullname: String = "",
            avatar: String = "",
            email: String = "",
            phone: String = "",
            fname: String = "",
            lname: String = "",
            prefix: String = "",
            address: String = "",
            tambon: String = "",
            amphur: String = "",
            province: String = "",
            postcode: String = "",
            local_id: String = "",
            userclass: String = "",
            authenToken: String = "",
            citizen_id: String = "",
            countNoti: String = "0",
            birthDate: String = "",
            gender: String = "",
            position: String = "",
            government: String = ""
    ) {
        // Set before the other fields, so a reader on another thread could see the flag true while
        // the profile is still being written.
        logInState = true
        logInType = type
        userId = id
        userFullname = fullname
        userEmail = email
        userPhone = phone
        userAvatar = avatar

        userFname = fname
        userLname = lname
        userPrefix = prefix
        userAddress = address
        userTambon = tambon
        userAmphur = amphur
        userProvince = province
        userPostcode = postcode
        userLocalId = local_id
        userClass = userclass
        userAuthenToken = authenToken
        userCitizenID = citizen_id
        userCountNoti = countNoti

        userBirthDate = birthDate
        userGender = gender

        userGovernment = government
        userPosition = position

    }

    /**
     * Unlike logout, this neither sends the token request nor logs out of Facebook. Afterwards
     * every getter returns its default, e.g. logInType "no_Type" and userId "0".
     */
    fun clearUserData()
    {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("local.id."+userLocalId)
        FirebaseMessaging.getInstance().unsubscribeFromTopic("users_"+userId)
        // An empty stored class is skipped.
        if (userClass.isNotEmpty()) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(userClass)
        }
        // Must run after the unsubscribe calls, since those read the topic names from the store
        // this removes. It clears every entry in the Prefs store, not only the keys listed below.
        Prefs.clear()
    }

    /**
     * These strings are the stored key names. Renaming one makes the matching property stop seeing
     * values saved under the old name.
     */
    private companion object {
        const val KEY_USER_LOGED_IN = "user_loged_in"
        const val KEY_USER_LOGED_IN_TYPE = "user_loged_in_type"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_FB_ID = "user_fb_id"
        const val KEY_USER_FULLNAME = "user_fullname"
        const val KEY_USER_FNAME = "user_userfname"
        const val KEY_USER_LNAME = "user_userlname"
        const val KEY_USER_PREFIX = "user_userprefix"
        const val KEY_USER_DESCRIPTION = "user_description"
        const val KEY_POSITION = "user_position"
        const val KEY_GOVERNMENT = "user_government"
        const val KEY_USER_AVATAR = "user_avatar"
        const val KEY_USER_BELONG_TO = "user_belong"
        const val KEY_USER_COIN = "user_coin"
        const val KEY_USER_SKULL = "user_skull"
        const val KEY_USER_XP = "user_xp"
        const val KEY_USER_MAX_XP = "user_max_xp"
        const val KEY_USER_LEVEL = "user_level"
        const val KEY_USER_UPLOADFILE = "user_uploadfile"
        const val KEY_USER_UPLOADNEWS = "user_uploadnews"
        const val KEY_USER_GIVE_COIN = "user_give_coin"
        const val KEY_USER_GCM_TOKEN = "user_gcm_oken"
        const val KEY_USER_TODAY_COIN = "user_today_coin"
        const val KEY_USER_COVER_BG = "user_cover_bg"
        const val KEY_USER_NOTIFICATION = "user_notification"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_USER_CNUMBER = "user_cnumber"
        const val KEY_USER_PHONE = "user_phone"
        const val KEY_USER_ADDRESS = "user_address"
        const val KEY_USER_TAMBON = "user_tambon"
        const val KEY_USER_AMPHUR = "user_amphur"
        const val KEY_USER_PROVINCE = "user_province"
        const val KEY_USER_POST_CODE = "user_postcode"
        const val KEY_USER_LOCAL_ID = "user_local_id"
        const val KEY_USER_CLASS = "login_user_class"
        const val KEY_USER_AUTHEN_TOKEN = "authenToken"
        const val KEY_USER_CITIZEN_ID = "user_citizen_id"
        const val KEY_USER_COUNT_NOTI = "user_count_noti"
        const val KEY_USER_BIRTH_DATE = "user_birth_date"
        const val KEY_USER_GENDER = "user_gender"
    }

}
