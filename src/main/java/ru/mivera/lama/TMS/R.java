package ru.mivera.lama.TMS;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int loadDictTypesDefaultValue = 2130903040;
        public static final int loadDictTypesName = 2130903041;
        public static final int loadDictTypesValue = 2130903042;
        public static final int loadTaskTypesDefaultValue = 2130903043;
        public static final int loadTaskTypesName = 2130903044;
        public static final int loadTaskTypesValue = 2130903045;
        public static final int scanDevices = 2130903046;
        public static final int scanDevicesValues = 2130903047;
    }

    public static final class color {
        private color() {}

        public static final int colorAccent = 2131099695;
        public static final int colorBlack = 2131099696;
        public static final int colorDisable = 2131099697;
        public static final int colorOffline = 2131099698;
        public static final int colorOnline = 2131099699;
        public static final int colorPaleGreen = 2131099700;
        public static final int colorPaleRed = 2131099701;
        public static final int colorPaleYellow = 2131099702;
        public static final int colorPrimary = 2131099703;
        public static final int colorPrimaryDark = 2131099704;
        public static final int colorWhite = 2131099705;
        public static final int ic_launcher_lama_background = 2131099754;
    }

    public static final class drawable {
        private drawable() {}

        public static final int disable_img = 2131230855;
        public static final int ic_add = 2131230856;
        public static final int ic_done = 2131230867;
        public static final int ic_error = 2131230868;
        public static final int ic_in_work = 2131230869;
        public static final int ic_launcher_background = 2131230871;
        public static final int ic_launcher_foreground = 2131230872;
        public static final int ic_launcher_lama_foreground = 2131230873;
        public static final int ic_new = 2131230881;
        public static final int ic_search = 2131230882;
        public static final int ic_send = 2131230884;
        public static final int lama_logo = 2131230886;
        public static final int lama_logo_round = 2131230887;
        public static final int offline_img = 2131230960;
        public static final int online_img = 2131230961;
        public static final int update_done = 2131230966;
    }

    public static final class id {
        private id() {}

        public static final int btnAssemble = 2131296356;
        public static final int btnAssembleShipPlaces = 2131296357;
        public static final int btnAuthAction = 2131296358;
        public static final int btnDisassemble = 2131296359;
        public static final int btnDisassembleShipPlaces = 2131296360;
        public static final int btnDone = 2131296361;
        public static final int btnRouteSheet = 2131296362;
        public static final int btnScan = 2131296363;
        public static final int cbShowCompleted = 2131296370;
        public static final int etBarcode = 2131296449;
        public static final int etLogin = 2131296450;
        public static final int etNewPassword = 2131296451;
        public static final int etOldPassword = 2131296452;
        public static final int etPassword = 2131296453;
        public static final int etRepeatNewPassword = 2131296454;
        public static final int itemAddShipPlace = 2131296505;
        public static final int itemChangePassword = 2131296506;
        public static final int itemChangeUser = 2131296507;
        public static final int itemClearDB = 2131296508;
        public static final int itemCopyDB = 2131296509;
        public static final int itemGetDictionaries = 2131296510;
        public static final int itemGetTasks = 2131296511;
        public static final int itemParams = 2131296512;
        public static final int itemRecreateDB = 2131296513;
        public static final int itemRequestLog = 2131296514;
        public static final int itemResetAttempts = 2131296515;
        public static final int itemSaveLog = 2131296516;
        public static final int itemSearch = 2131296517;
        public static final int itemUpdate = 2131296518;
        public static final int itemUpdateTasks = 2131296519;
        public static final int ivIsAdded = 2131296521;
        public static final int ivStatus = 2131296522;
        public static final int llItemOperation = 2131296535;
        public static final int llItemTask = 2131296536;
        public static final int llItemTransOrder = 2131296537;
        public static final int llOnlineIndicator = 2131296538;
        public static final int lvItems = 2131296541;
        public static final int lvOldShipPlaceList = 2131296542;
        public static final int mainAppBar = 2131296544;
        public static final int online = 2131296626;
        public static final int prefData = 2131296659;
        public static final int rvOperationList = 2131296679;
        public static final int rvRequestLog = 2131296680;
        public static final int rvShipPlaceList = 2131296681;
        public static final int rvTaskList = 2131296682;
        public static final int rvTransportOrderList = 2131296683;
        public static final int spType = 2131296724;
        public static final int swpRequestLogCon = 2131296751;
        public static final int swpTaskListCon = 2131296752;
        public static final int toolbar = 2131296788;
        public static final int tvAttempts = 2131296803;
        public static final int tvAuthUser = 2131296804;
        public static final int tvBarcode = 2131296805;
        public static final int tvDescription = 2131296806;
        public static final int tvDocDate = 2131296807;
        public static final int tvDocNum = 2131296808;
        public static final int tvError = 2131296809;
        public static final int tvInfo = 2131296810;
        public static final int tvItem = 2131296811;
        public static final int tvMessage = 2131296812;
        public static final int tvOnline = 2131296813;
        public static final int tvOperationTime = 2131296814;
        public static final int tvProgress = 2131296815;
        public static final int tvRequestLogCount = 2131296816;
        public static final int tvScanDevice = 2131296817;
        public static final int tvShipPlaceType = 2131296818;
        public static final int tvStatus = 2131296819;
        public static final int tvTime = 2131296820;
        public static final int tvType = 2131296821;
        public static final int vOnline = 2131296827;
    }

    public static final class integer {
        private integer() {}

        public static final int checkOnlinePeriod = 2131361797;
        public static final int dbVersion = 2131361799;
        public static final int updateDictsPeriod = 2131361865;
        public static final int updateTasksPeriod = 2131361866;
        public static final int updateUIPeriod = 2131361867;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_assemble_sp = 2131492892;
        public static final int activity_auth = 2131492893;
        public static final int activity_disassemble_sp = 2131492894;
        public static final int activity_main = 2131492895;
        public static final int activity_operation = 2131492896;
        public static final int activity_pref = 2131492897;
        public static final int activity_request_log = 2131492898;
        public static final int activity_route_sheet = 2131492899;
        public static final int activity_task_list = 2131492900;
        public static final int activity_trans_order_by_point = 2131492901;
        public static final int alert_change_password = 2131492902;
        public static final int alert_new_ship_place = 2131492903;
        public static final int alert_with_list_view = 2131492904;
        public static final int item_operation = 2131492925;
        public static final int item_request_log = 2131492926;
        public static final int item_ship_place = 2131492927;
        public static final int item_task = 2131492928;
        public static final int item_transport_order = 2131492929;
        public static final int online_indicator = 2131492996;
        public static final int spinner_dropdown_item = 2131493016;
        public static final int spinner_item = 2131493017;
        public static final int toolbar = 2131493019;
    }

    public static final class menu {
        private menu() {}

        public static final int main_options_menu = 2131623936;
        public static final int request_log_menu = 2131623937;
        public static final int task_list_options_menu = 2131623938;
        public static final int task_options_menu = 2131623939;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_lama = 2131689473;
        public static final int ic_launcher_lama_foreground = 2131689474;
        public static final int ic_launcher_lama_round = 2131689475;
        public static final int ic_launcher_round = 2131689476;
    }

    public static final class string {
        private string() {}

        public static final int LogOperDoneClick = 2131886080;
        public static final int LogOperDoneRequest = 2131886081;
        public static final int NotifTaskUpdatedDesc = 2131886082;
        public static final int NotifTaskUpdatedName = 2131886083;
        public static final int actionCanceled = 2131886111;
        public static final int actionLogSave = 2131886112;
        public static final int add = 2131886113;
        public static final int addressTitle = 2131886114;
        public static final int allShipPlaceDoneMessage = 2131886115;
        public static final int app_name = 2131886117;
        public static final int app_version = 2131886118;
        public static final int askCheckingNests = 2131886120;
        public static final int askClearDB = 2131886121;
        public static final int askLogOut = 2131886122;
        public static final int askRecreateDB = 2131886123;
        public static final int assemble = 2131886124;
        public static final int assembleSPInfo = 2131886125;
        public static final int assembleSPList = 2131886126;
        public static final int assembleShipPlaces = 2131886127;
        public static final int attemptsReset = 2131886128;
        public static final int attention = 2131886129;
        public static final int authAction = 2131886130;
        public static final int barcodeScanProcess = 2131886131;
        public static final int barcodeTitle = 2131886132;
        public static final int cameraNotFound = 2131886146;
        public static final int cancel = 2131886147;
        public static final int change = 2131886148;
        public static final int changePassword = 2131886149;
        public static final int changePassword2 = 2131886150;
        public static final int changeUser = 2131886151;
        public static final int check = 2131886155;
        public static final int checkNestedProcess = 2131886156;
        public static final int checkingNests = 2131886157;
        public static final int checkingNestsMessage = 2131886158;
        public static final int clearDB = 2131886159;
        public static final int clearDBDone = 2131886160;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131886162;
        public static final int connect = 2131886164;
        public static final int connectParamsChanged = 2131886165;
        public static final int copyDB = 2131886167;
        public static final int cursorNotBeMoveToPos = 2131886168;
        public static final int databaseCopy = 2131886169;
        public static final int databaseNotFound = 2131886170;
        public static final int dateTitle = 2131886171;
        public static final int dbName = 2131886172;
        public static final int deniedHaveLoadOperationInLog = 2131886173;
        public static final int deniedTaskHaveOperationsInLog = 2131886174;
        public static final int dictNotFound = 2131886175;
        public static final int dictsUpdated = 2131886176;
        public static final int disableOfflineModeQ = 2131886177;
        public static final int disassemble = 2131886178;
        public static final int disassembleSPInfo = 2131886179;
        public static final int disassembleSPWarning = 2131886180;
        public static final int disassembleShipPlaces = 2131886181;
        public static final int done = 2131886182;
        public static final int enableOfflineModeQ = 2131886183;
        public static final int enterNewPassword = 2131886184;
        public static final int enterNewPasswordAlert = 2131886185;
        public static final int enterOldPassword = 2131886186;
        public static final int enterOldPasswordAlert = 2131886187;
        public static final int errLoadOperationByPointNotDone = 2131886188;
        public static final int errOperationIsDone = 2131886189;
        public static final int errorTryAgain = 2131886190;
        public static final int errorWithMessage = 2131886191;
        public static final int extractParamsFailed = 2131886196;
        public static final int gcm_defaultSenderId = 2131886199;
        public static final int getDictionaries = 2131886200;
        public static final int getInWork = 2131886201;
        public static final int getOperationError = 2131886202;
        public static final int getOperationMessage = 2131886203;
        public static final int getOperationSuccess = 2131886204;
        public static final int getRouteSheetError = 2131886205;
        public static final int getRouteSheetMessage = 2131886206;
        public static final int getRouteSheetSuccess = 2131886207;
        public static final int getTask = 2131886208;
        public static final int getTasks = 2131886209;
        public static final int google_api_key = 2131886210;
        public static final int google_app_id = 2131886211;
        public static final int google_crash_reporting_api_key = 2131886212;
        public static final int google_storage_bucket = 2131886213;
        public static final int groupShipPlaceAlreadyScan = 2131886214;
        public static final int isDone = 2131886217;
        public static final int laserAtolE3NotFound = 2131886219;
        public static final int laserHWN6603NotFound = 2131886220;
        public static final int laserUrovoNotFound = 2131886221;
        public static final int laserZebraNotInit = 2131886222;
        public static final int lineDeleted = 2131886223;
        public static final int loadMessageAssembleOrder = 2131886224;
        public static final int loadMessageChangePassword = 2131886225;
        public static final int loadMessageCheckBarcode = 2131886226;
        public static final int loadMessageCheckShipPlace = 2131886227;
        public static final int loadMessageDefault = 2131886228;
        public static final int loadMessageDisassembleOrder = 2131886229;
        public static final int loadMessageGetATemporaryArrivingTime = 2131886230;
        public static final int loadMessageGetDictionaries = 2131886231;
        public static final int loadMessageGetOperation = 2131886232;
        public static final int loadMessageGetTask = 2131886233;
        public static final int loadMessageGetTasks = 2131886234;
        public static final int loadMessageLogIn = 2131886235;
        public static final int loadMessageOperationDone = 2131886236;
        public static final int loadMessageTaskDone = 2131886237;
        public static final int loaded = 2131886238;
        public static final int login = 2131886239;
        public static final int loginBadFormat = 2131886240;
        public static final int mainActivity = 2131886257;
        public static final int methodNotImplemented = 2131886280;
        public static final int newPasswordsNotMatch = 2131886343;
        public static final int newShipPlace = 2131886344;
        public static final int newShipPlaceCreated = 2131886345;
        public static final int newShipPlaceInUploadingNotAllow = 2131886346;
        public static final int no = 2131886347;
        public static final int notAllOperationDoneMessage = 2131886348;
        public static final int notBeCallIfNotCursor = 2131886349;
        public static final int notCheckNestedDone = 2131886350;
        public static final int notInUnloadingPoint = 2131886351;
        public static final int offline = 2131886353;
        public static final int offlineMode = 2131886354;
        public static final int offlineModeError = 2131886355;
        public static final int offlineModeLimits = 2131886356;
        public static final int ok = 2131886357;
        public static final int online = 2131886358;
        public static final int operationCanceled = 2131886359;
        public static final int operationDoneError = 2131886360;
        public static final int operationDoneLog = 2131886361;
        public static final int operationDoneMessage = 2131886362;
        public static final int operationDoneSuccess = 2131886363;
        public static final int operationTimeTitle = 2131886364;
        public static final int parameters = 2131886365;
        public static final int password = 2131886366;
        public static final int passwordEmpty = 2131886367;
        public static final int passwordHasBeenChanged = 2131886368;
        public static final int permission_denied = 2131886374;
        public static final int phonePrefix = 2131886375;
        public static final int pointHaveNotAddedLines = 2131886376;
        public static final int prefChangesCanceledRequestLog = 2131886377;
        public static final int prefDefaultCheckOnlinePeriod = 2131886378;
        public static final int prefDefaultCheckTaskUpdatesPeriod = 2131886379;
        public static final int prefDefaultScanDevice = 2131886380;
        public static final int prefDefaultSendRequestAttemptsCount = 2131886381;
        public static final int prefDefaultSendRequestsPeriod = 2131886382;
        public static final int prefDefaultServerTimeout = 2131886383;
        public static final int prefDefaultWriteToLogPeriod = 2131886384;
        public static final int prefKeyAuthUserLogin = 2131886385;
        public static final int prefKeyAuthUserName = 2131886386;
        public static final int prefKeyAuthUserNum = 2131886387;
        public static final int prefKeyAuthUserPassword = 2131886388;
        public static final int prefKeyAuthUserRole = 2131886389;
        public static final int prefKeyCheckOnlinePeriod = 2131886390;
        public static final int prefKeyCheckTaskUpdatesPeriod = 2131886391;
        public static final int prefKeyDictTypes = 2131886392;
        public static final int prefKeyLastDictUpdate = 2131886393;
        public static final int prefKeyLastTasksUpdate = 2131886394;
        public static final int prefKeyOfflineMode = 2131886395;
        public static final int prefKeyOnlineStatus = 2131886396;
        public static final int prefKeyRequestLogCount = 2131886397;
        public static final int prefKeyScanDevice = 2131886398;
        public static final int prefKeySendRequestAttemptsCount = 2131886399;
        public static final int prefKeySendRequestsPeriod = 2131886400;
        public static final int prefKeyServerAddress = 2131886401;
        public static final int prefKeyServerLogin = 2131886402;
        public static final int prefKeyServerNamespace = 2131886403;
        public static final int prefKeyServerPassword = 2131886404;
        public static final int prefKeyServerTimeout = 2131886405;
        public static final int prefKeyTaskTypes = 2131886406;
        public static final int prefKeyTaskUpdateNotifId = 2131886407;
        public static final int prefKeyWriteToLogPeriod = 2131886408;
        public static final int prefTitleCheckOnlinePeriod = 2131886409;
        public static final int prefTitleCheckTaskUpdatesPeriod = 2131886410;
        public static final int prefTitleDictTypes = 2131886411;
        public static final int prefTitleScanDevice = 2131886412;
        public static final int prefTitleSendRequestAttemptsCount = 2131886413;
        public static final int prefTitleSendRequestsPeriod = 2131886414;
        public static final int prefTitleServerAddress = 2131886415;
        public static final int prefTitleServerLogin = 2131886416;
        public static final int prefTitleServerNamespace = 2131886417;
        public static final int prefTitleServerPassword = 2131886418;
        public static final int prefTitleServerTimeout = 2131886419;
        public static final int prefTitleTaskTypes = 2131886420;
        public static final int prefTitleWriteToLogPeriod = 2131886421;
        public static final int progressMessageDefault = 2131886423;
        public static final int project_id = 2131886424;
        public static final int recreateDB = 2131886425;
        public static final int recreateDBDone = 2131886426;
        public static final int remove = 2131886427;
        public static final int repeatNewPassword = 2131886428;
        public static final int repeatNewPasswordAlert = 2131886429;
        public static final int requestLog = 2131886430;
        public static final int requestLogNotEmpty = 2131886431;
        public static final int requestLogSourceNotFound = 2131886432;
        public static final int resetAttempts = 2131886433;
        public static final int returnInWork = 2131886434;
        public static final int returnStr = 2131886435;
        public static final int routeSheet = 2131886436;
        public static final int routeSheetDone = 2131886437;
        public static final int routeSheetDoneMessage = 2131886438;
        public static final int routeSheetHaveNotDoneOperations = 2131886439;
        public static final int saveLog = 2131886440;
        public static final int scan = 2131886441;
        public static final int scanDataError = 2131886442;
        public static final int scanDeviceNotFound = 2131886443;
        public static final int scanNewShipPlaceBarcode = 2131886444;
        public static final int scanSPBarcodeFirst = 2131886445;
        public static final int scanSPForAssambleFirst = 2131886446;
        public static final int scanShipPlaceAlreadyScan = 2131886447;
        public static final int scanWaiting = 2131886448;
        public static final int search = 2131886449;
        public static final int selectShipPlaceType = 2131886454;
        public static final int shipPlaceAlreadyAdded = 2131886455;
        public static final int shipPlaceBarcodeEmpty = 2131886456;
        public static final int shipPlaceCannotDisassemble = 2131886457;
        public static final int shipPlaceFoundInOtherTransOrder = 2131886458;
        public static final int shipPlaceIsDisassebled = 2131886459;
        public static final int shipPlaceListContainsGroupSP = 2131886460;
        public static final int shipPlaceNotFound = 2131886461;
        public static final int shipPlaceNotFoundIn1C = 2131886462;
        public static final int shipPlaceTypeDictIsEmptyAdd = 2131886463;
        public static final int shipPlaceTypeDictIsEmptyAssemble = 2131886464;
        public static final int shipPlaceTypeEmpty = 2131886465;
        public static final int showCompleted = 2131886466;
        public static final int status = 2131886469;
        public static final int taskDoneError = 2131886472;
        public static final int taskDoneLog = 2131886473;
        public static final int taskDoneSuccess = 2131886474;
        public static final int taskNotAllowed = 2131886475;
        public static final int taskTypeNotAllowed = 2131886476;
        public static final int taskUpdatedTitle = 2131886477;
        public static final int tasksUpdated = 2131886478;
        public static final int update = 2131886479;
        public static final int updateTasks = 2131886480;
        public static final int uploaded = 2131886481;
        public static final int useScanByButton = 2131886482;
        public static final int userRoleNotFind = 2131886483;
        public static final int userTitle = 2131886484;
        public static final int versionTooLowNeedUpdate = 2131886487;
        public static final int welcomeUserName = 2131886488;
        public static final int xmlAction = 2131886489;
        public static final int xmlActionList = 2131886490;
        public static final int xmlAddress = 2131886491;
        public static final int xmlBarCode = 2131886492;
        public static final int xmlBeginDateTimeFact = 2131886493;
        public static final int xmlBeginDateTimePlan = 2131886494;
        public static final int xmlCanDisassemble = 2131886495;
        public static final int xmlCarNumber = 2131886496;
        public static final int xmlCompleted = 2131886497;
        public static final int xmlDTRequest = 2131886498;
        public static final int xmlDTResponse = 2131886499;
        public static final int xmlDictId = 2131886500;
        public static final int xmlDictionaryList = 2131886501;
        public static final int xmlDocDate = 2131886502;
        public static final int xmlDocNum = 2131886503;
        public static final int xmlDocType = 2131886504;
        public static final int xmlEndDateTimeFact = 2131886505;
        public static final int xmlEndDateTimePlan = 2131886506;
        public static final int xmlError = 2131886507;
        public static final int xmlErrorMessage = 2131886508;
        public static final int xmlIsGroupedShipPlace = 2131886509;
        public static final int xmlIsTransit = 2131886510;
        public static final int xmlLineNum = 2131886511;
        public static final int xmlLogin = 2131886512;
        public static final int xmlMayBeEmpty = 2131886513;
        public static final int xmlMinimalVersion = 2131886514;
        public static final int xmlName = 2131886515;
        public static final int xmlNewPassword = 2131886516;
        public static final int xmlNewShipPlaceBarcode = 2131886517;
        public static final int xmlNewShipPlaceType = 2131886518;
        public static final int xmlNotFoundIn1C = 2131886519;
        public static final int xmlOperation = 2131886520;
        public static final int xmlOperationID = 2131886521;
        public static final int xmlOperationList = 2131886522;
        public static final int xmlParam = 2131886523;
        public static final int xmlPassword = 2131886524;
        public static final int xmlProp1 = 2131886525;
        public static final int xmlResult = 2131886526;
        public static final int xmlShipPlace = 2131886527;
        public static final int xmlShipPlaceBarcode = 2131886528;
        public static final int xmlShipPlaceInsideList = 2131886529;
        public static final int xmlShipPlaceList = 2131886530;
        public static final int xmlShipPlaceQty = 2131886531;
        public static final int xmlShipPlaceTypeId = 2131886532;
        public static final int xmlTask = 2131886533;
        public static final int xmlTaskID = 2131886534;
        public static final int xmlTaskList = 2131886535;
        public static final int xmlTaskVersionList = 2131886536;
        public static final int xmlTransOrderId = 2131886537;
        public static final int xmlTransportOrder = 2131886538;
        public static final int xmlTransportOrderID = 2131886539;
        public static final int xmlTransportOrderList = 2131886540;
        public static final int xmlType = 2131886541;
        public static final int xmlUTF8 = 2131886542;
        public static final int xmlUserName = 2131886543;
        public static final int xmlUserNum = 2131886544;
        public static final int xmlUserRole = 2131886545;
        public static final int xmlVersion = 2131886546;
        public static final int yes = 2131886547;
        public static final int zero = 2131886548;
    }

    public static final class style {
        private style() {}

        public static final int AppTheme = 2131951627;
        public static final int AppTheme_AppBarOverlay = 2131951628;
        public static final int AppTheme_PopupOverlay = 2131951629;
    }

    public static final class xml {
        private xml() {}

        public static final int main_preferences = 2132082688;
    }
}
