// Stand-in for the app's backend: the table of its functions, each answer computed from the request and the records.
package th.go.obvivex.server

import com.google.gson.JsonObject

typealias Handler = (Request, Store) -> String

/** Function name to handler: each area adds its rows here. A name not here answers 404. */
val FUNCTIONS: Map<String, Handler> = mapOf(
    "checkAppVersion" to ::checkAppVersion,
    "iconList" to ::serviceIconList, // Services.kt: service icons when rows is sent, else the home devices
    "messageList" to ::messageList,
    "knowladge_list" to ::knowladgeList,
    "notiCount" to ::notiCount,
    "setNotiToken" to ::setNotiToken,
    "notiList" to ::notiList,
    "faqList" to ::faqList,
    "callCategory" to ::callCategory,
    "callList" to ::callList,
    "callDetail" to ::callDetail,
    "callDetail2" to ::callDetail2,
    "callPhone" to ::callPhone,
    "categoryList" to ::categoryList,
    "informImage" to ::informImage,
    "informAdminReply" to ::informAdminReply,
    "informUpdate" to ::informUpdate,
    "newsList" to ::newsList,
    "newsDetail" to ::newsDetail,
    "galleryDetail" to ::galleryDetail,
    "commentList" to ::commentList,
    "commentAdd" to ::commentAdd,
    "documentList" to ::documentList,
    "documentDetail" to ::documentDetail,
    "liveDetail" to ::liveDetail,
    "ebookList" to ::ebookList,
    "ebookDetail" to ::ebookDetail,
    "addLove" to ::addLove,
    "removeLove" to ::removeLove,
    "eventsList2" to ::eventsList2,
    "eventsMain" to ::eventsMain,
    "events2List" to ::events2List,
    "events2Detail" to ::events2Detail,
    "calendarList" to ::calendarList,
    "activityFrontList" to ::activityFrontList,
    "galleryList" to ::galleryList,
    "videoList" to ::videoList,
    "liveVideoList" to ::liveVideoList,
    "personalBoardList" to ::personalBoardList,
    "pollList" to ::pollList,
    "voteAdd" to ::voteAdd,
    "userLogin" to ::userLogin,
    "checkFacebookID" to ::checkFacebookID,
    "setOtpRegister" to ::setOtpRegister,
    "setOtpRegisterFb" to ::setOtpRegisterFb,
    "checkOtpRegister" to ::checkOtpRegister,
    "updatePass" to ::updatePass,
    "userRegistAdd" to ::userRegistAdd,
    "checkHavePhone" to ::checkHavePhone,
    "checkOtp" to ::checkOtp,
    "changePasswordOtp" to ::changePasswordOtp,
    "forgot_password" to ::forgotPassword,
    "mangerMapMarker" to ::mangerMapMarker,
    "checkHaveUsers" to ::checkHaveUsers,
    "updateCitizenID" to ::updateCitizenID,
    "getTaxYearLast" to ::getTaxYearLast,
    "provinceList" to ::provinceList,
    "amphurList" to ::amphurList,
    "complainAdd" to ::complainAdd,
    "complainList" to ::complainList,
    "followUpdateRead" to ::followUpdateRead,
    "contactusList" to ::contactusList,
    "checkUserLogin" to ::checkUserLogin,
    "contactusAdd" to ::contactusAdd,
    "contactCityAdd" to ::contactCityAdd,
    "setOtp" to ::setOtp,
    "informAdd" to ::informAdd,
    "informList" to ::informList,
    "serviceFormList" to ::serviceFormList,
    "contentServiceCount" to ::contentServiceCount,
    "contentServiceList" to ::contentServiceList,
    "tourCount" to ::tourCount,
    "tourList" to ::tourList,
    "serviceFormAdd" to ::serviceFormAdd,
    "categoryListService" to ::categoryListService,
    "iconCitizenList" to ::iconCitizenList,
    "iconCitizenHiList" to ::iconCitizenHiList,
    "citizenGuideSlide" to ::citizenGuideSlide,
    "citizenGuideList" to ::citizenGuideList,
    "citizenGuideDetail" to ::citizenGuideDetail,
    "serviceWelcome" to ::serviceWelcome,
    "serviceDescription" to ::serviceDescription,
    "get_service_subject" to ::getServiceSubject,
    "serviceCenterCategory" to ::serviceCenterCategory,
    "serviceCenterMarkers" to ::serviceCenterMarkers,
    "onedayList" to ::onedayList,
    "travelList" to ::travelList,
    "restList" to ::restList,
    "eatList" to ::eatList,
    "eventsList" to ::eventsList,
    "otopList" to ::otopList,
    "foodList" to ::foodList,
    "importantPlaceList" to ::importantPlaceList,
    "onedayDetail" to ::onedayDetail,
    "travelDetail" to ::travelDetail,
    "restDetail" to ::restDetail,
    "eatDetail" to ::eatDetail,
    "eventsDetail" to ::eventsDetail,
    "otopDetail" to ::otopDetail,
    "foodDetail" to ::foodDetail,
    "importantPlaceDetail" to ::importantPlaceDetail,
    "getImage" to ::getImage,
    "countMarkerList" to ::countMarkerList,
    "travelMarkers" to ::travelMarkers,
    "restMarkers" to ::restMarkers,
    "eatMarkers" to ::eatMarkers,
    "contactusLocation" to ::contactusLocation,
    "provinceByGoogle" to ::provinceByGoogle,
    "waterList" to ::waterList,
    "json.php" to ::weatherForecast,
    "deviceList" to ::deviceList,
    "deviceMemberList" to ::deviceMemberList,
    "getAddressID" to ::getAddressID,
    "getProvinceSelect" to ::getProvinceSelect,
    "getAmphurSelect" to ::getAmphurSelect,
    "getTambonSelect" to ::getTambonSelect,
    "checkPhonePermission" to ::checkPhonePermission,
    "addTool" to ::addTool,
    "setNotiRequestDevice" to ::setNotiRequestDevice,
    "checkCode" to ::checkCode,
    "addDeviceResult" to ::addDeviceResult,
    "deviceHistoryList" to ::deviceHistoryList,
    "changeStatusTool" to ::changeStatusTool,
    "personList" to ::personList,
    "addPersonDeviceNormal" to ::addPersonDeviceNormal,
    "delPersonDeviceNormal" to ::delPersonDeviceNormal,
    "searchDeviceNew" to ::searchDeviceNew,
)

/**
 * Status "0" with the url, msg and important of the platform's record in app_version when the sent
 * version is older than that record's; else status "1".
 */
fun checkAppVersion(req: Request, store: Store): String {
    val current = store.table("app_version").find { it.str("platform") == req.str("platform") }
    val due = current != null && compareVersions(req.str("version"), current.str("version")) < 0
    val rec = if (due) current!! else JsonObject()
    return json(mapOf("status" to if (due) "0" else "1", "url" to rec.str("url"), "msg" to rec.str("msg"),
        "important" to rec.str("important")))
}

/** Dotted versions compared part by part as numbers ("1.0.9" < "1.0.50"); a missing part counts 0. */
private fun compareVersions(a: String, b: String): Int {
    val x = a.split(".").map { it.trim().toIntOrNull() ?: 0 }
    val y = b.split(".").map { it.trim().toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
