package com.melvera.SmartGPS;

public final class R {
	public static final class layout {
		/** Activity that displays ArrivalScreen view
	    */
		public static final int activity_arrival_screen = 0x7f030000;

		/** Activity for downloading additional content 
	     */
	    public static final int activity_bundle_download = 0x7f030001;

		/** Activity that contains view to display the list of categories
	    */
		public static final int activity_category_list = 0x7f030002;

        /** Activity for creating an account 
	     */
	    public static final int activity_create_account = 0x7f030003;

		public static final int activity_engineload = 0x7f030004;

		public static final int activity_error = 0x7f030005;

	    public static final int activity_go = 0x7f030006;

		/** The main activity that hosts the main view
	    */
		public static final int activity_main = 0x7f030007;

		public static final int activity_navigation = 0x7f030008;

		public static final int activity_placeinfo = 0x7f030009;

		/** Activity that displays the product info
	    */
		public static final int activity_product_info = 0x7f03000a;

		public static final int activity_product_list = 0x7f03000b;

		public static final int activity_search = 0x7f03000c;

		public static final int activity_search_results = 0x7f03000d;

	    public static final int activity_splitmap = 0x7f03000e;

	    /** Activity that displays the terms and conditions
	    */
	    public static final int activity_terms_and_conditions = 0x7f03000f;

	    /** Activity that contains view to display the list of turns 
	    */
	    public static final int activity_turnlist = 0x7f030010;

	    public static final int activity_use_account = 0x7f030011;

	    public static final int activity_viewcycler_finished = 0x7f030012;
	    
	    public static final int fragment_view_map = 0x7f030013;

	    public static final int fragment_view_myplaces = 0x7f030014;

	    public static final int fragment_view_turnlist = 0x7f030015;

	    public static final int notification_longdescription = 0x7f030016;

	    /** Acknowledgements view for Settings screen
	     */
	    public static final int settings_general_acknowledgements = 0x7f030017;

	    /** EULA view for Settings screen
	     */
	    public static final int settings_general_eula = 0x7f030018;
	    
	    /** Layout XML for Alerts square
	     */
	    public static final int square_alerts = 0x7f030019;
	    
	    /** Layout XML for Current Location square
	     */
	    public static final int square_current_location = 0x7f03001a;
	    
	    public static final int square_empty = 0x7f03001b;
	    
	    public static final int square_foursquare = 0x7f03001c;
	    
	    /** Layout XML for Gas square
	     */
	    public static final int square_gas = 0x7f03001d;
	    
	    /** Layout XML for MENUmania square
	     */
	    public static final int square_menumania = 0x7f03001e;
	    
	    /** Layout XML for Traffic square
	     */
	    public static final int square_traffic = 0x7f03001f;
	    
	    public static final int square_turn_list = 0x7f030020;
	    
	    /** Layout XML for Weather square
	     */
	    public static final int square_weather = 0x7f030021;
	    
	    public static final int square_weather_no_data = 0x7f030022;

	    public static final int square_yelp = 0x7f030023;
	    
	    public static final int tab_splitmap = 0x7f030024;

	    public static final int view_action_menu = 0x7f030025;

	    public static final int view_action_menu_land = 0x7f030026;

	    public static final int view_bubble = 0x7f030027;

	    public static final int view_checkbox_showmessage = 0x7f030028;

	    public static final int view_controlbar_bottom = 0x7f030029;

	    public static final int view_controlbar_sublayout = 0x7f03002a;

	    public static final int view_controlbar_top = 0x7f03002b;

	    public static final int view_controlbar_top_without_back_button = 0x7f03002c;

	    public static final int view_edit_text = 0x7f03002d;

	    /** Layout XML for a list item displaying a feature name.  
	     */
	    public static final int view_feature_list_item = 0x7f03002e;

	    public static final int view_go_button = 0x7f03002f;

	    /** Layout XML for an item displaying the guidance bar 
	     */
	    public static final int view_guidancebar = 0x7f030030;

	    /** Layout XML for showing the loading view
	    */
	    public static final int view_loading = 0x7f030031;

	    public static final int view_location_list_item = 0x7f030032;

	    public static final int view_menulist_item = 0x7f030033;

	    public static final int view_myplaces_list_item = 0x7f030034;

	    /** Layout XML for myroute options
	     */
	    public static final int view_myroute_options = 0x7f030035;

	    public static final int view_pagedtabs = 0x7f030036;

	    public static final int view_placeinfo = 0x7f030037;

	    /** View for place info review text
	    */
	    public static final int view_placeinfo_review_text = 0x7f030038;

	    public static final int view_product_list_item = 0x7f030039;

	    public static final int view_progress = 0x7f03003a;

	    public static final int view_search_list_item = 0x7f03003b;

	    /** View for SearchBar 
	    */
	    public static final int view_searchbar = 0x7f03003c;

	    public static final int view_simulation_controls = 0x7f03003d;

	    public static final int view_speed_limit_widget = 0x7f03003e;

	    /** Layout XML for Square Text View
	    */
	    public static final int view_square_text = 0x7f03003f;
	    
	    public static final int view_turnlist_item = 0x7f030040;

	}

	public static final class string {


		public static final int PREF_KEY_INAPPSTORE_DIRTY = 0x7f070343;

		public static final int PREF_KEY_REGISTRATION_MAGELLAN_ID = 0x7f07033f;

		public static final int PREF_KEY_REGISTRATION_PROMPT_SHOWN = 0x7f070342;

		public static final int SEARCH_FACTORY_DEFAULT_PROVIDER = 0x7f070132;

		/** Key for the offboard RESTful search format.
		 */
		public static final int OFFBOARD_KEYWORD_SEARCH_FORMAT = 0x7f07012e;

		/** Key for the offboard RESTful category search format.
		 */
		public static final int OFFBOARD_CATEGORY_SEARCH_FORMAT = 0x7f07012f;

		/** Key for the offboard RESTful reverse geocode format.
		 */
		public static final int OFFBOARD_REVERSE_GEOCODE_FORMAT = 0x7f070130;

		/** Key for the offboard RESTful batch reverse geocode format.
		 */
		public static final int OFFBOARD_BATCH_REVERSE_GEOCODE_FORMAT = 0x7f070131;

		public static final int TRAFFIC_PROVIDER_TABLE = 0x7f07012d;

		public static final int TRAFFIC_SERVER_TYPE = 0x7f07012c;

		public static final int RESLISTRESULT_NS = 0x7f070129;

		/** The root path for loading downloaded resources
		 */
		public static final int RESLOAD_ROOT_PATH = 0x7f07012a;

		/** The root path for talking to the resource list server.
		 */
		public static final int RESLIST_PATH = 0x7f07012b;

		public static final int MAPLIST_PATH = 0x7f070128;

	    public static final int MAPLOAD_ROOT_PATH = 0x7f070127;

	    public static final int MAPLISTRESULT_NS = 0x7f070126;

	    public static final int SKU_PACKAGE_NAME = 0x7f070125;

	    public static final int PREF_KEY_CLOUDMADE_DEVICE_TOKEN = 0x7f07011f;

	    public static final int PREF_KEY_START_VIEWCYCLER = 0x7f07011e;

	    public static final int PREF_KEY_RECORD_GPS = 0x7f07011d;

		public static final int PREF_KEY_REGISTRATION_DEVICE_TOKEN = 0x7f070340;

		public static final int PREF_KEY_REGISTRATION_USER_TOKEN = 0x7f070341;

	    public static final int PREF_KEY_SIMULATION_CONTROLS = 0x7f07011c;

	    public static final int PREF_KEY_LOCATION_SOURCE = 0x7f07011b;

	    /** The local preference value for the geographic area/region 
	     */
	    public static final int PREF_KEY_REGION = 0x7f07011a;

	    /** The local preference value for the geographic area/region 
	     */
	    public static final int PREF_KEY_GEOGRAPHICAREA = 0x7f070119;

	    /** The local preference value for the device serial number 
	     */
	    public static final int PREF_KEY_SERIALNUMBER = 0x7f070118;

	    public static final int PREF_KEY_MAPSAFE_WIFIONLY = 0x7f070117;

	    /** The local preference value for weather temperature 
	     */
	    public static final int PREF_KEY_WEATHER_TEMPERATURE_UNIT = 0x7f070112;

	    /** The local preference value to display gas prices 
	     */
	    public static final int PREF_KEY_GAS_PRICES = 0x7f070111;

	    /**The preference key to get autoupdate alerts*/
	    public static final int PREF_KEY_SAFETY_ALERT_UPDATES = 0x7f070114;
	    
	    /** The Preference key to find traffic notifications and warnings preference 
	     */
	    public static final int PREF_KEY_TRAFFICUPDATES = 0x7f070115;
	    
	    /** The Preference key to find backup traffic notifications and warnings preference 
	     */
	    public static final int PREF_KEY_TRAFFICUPDATES_BACKUP = 0x7f070116;
	    
	    /**The Preference key to find squareUpdates in Preference
	     */
	    public static final int PREF_KEY_SQUAREUPDATES = 0x7f070113;

	    public static final int PREF_KEY_NAVIGATION_LAST_DRIVING_ROUTE_OPTION = 0x7f070110;

	    public static final int PREF_KEY_NAVIGATION_ROUTE_OPTION = 0x7f07010f;

	    public static final int PREF_KEY_NAVIGATION_INFO_TYPE = 0x7f07010d;

	    public static final int PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING = 0x7f07010e;

	    public static final int PREF_KEY_SHARE_ROUTE_AUTO_ACCEPT = 0x7f07010c;

	    public static final int PREF_KEY_SHARE_ROUTE = 0x7f07010b;

	    /** The Preference key to find speed warning for highways in Preference
	     */
	    public static final int PREF_KEY_SPEEDWARN_HIGHWAY = 0x7f070109;
	    
	    /** The Preference key to find speed warning for non-highways in Preference
	     */
	    public static final int PREF_KEY_SPEEDWARN_OTHER = 0x7f07010a;

	    /** The Preference key to find speed warning in Preference
	     */
	    public static final int PREF_KEY_VISIBLE_SPEED_WARNING = 0x7f070108;
	    
	    /** The Preference key to find night mode in Preference
	     */
	    public static final int PREF_KEY_NIGHTMODE = 0x7f070107;
	    
	    /** The Preference key to find Live Traffic in Preference
	     */
	    public static final int PREF_KEY_LIVETRAFFIC = 0x7f070106;
	    
	    /** The Preference key to find Map Orientation in Preference
	     */
	    public static final int PREF_KEY_MAP_ORIENTATION = 0x7f070105;
	    
	    /** The Preference key to find Units in Preference
	     */
	    public static final int PREF_KEY_UNITS = 0x7f070104;
	    
	    /** The Preference key to find minimize unsealed roads in Preference
	     */
	    public static final int PREF_KEY_MINIMIZE_UNSEALED = 0x7f070103;
	    
	    /** The Preference key to find minimize tollroads in Preference
	     */
	    public static final int PREF_KEY_MINIMIZE_TOLLROADS = 0x7f070102;
	    
	    /** The Preference key to find zoom in Preference
	     */
	    public static final int PREF_KEY_AUTOZOOM = 0x7f070101;
	    
	    /** The Preference key to find audible safety alerts in Preference
	     */
	    public static final int PREF_KEY_AUDIBLE_SAFETY_ALERTS = 0x7f0700ff;
	    
	    /** The Preference key to find audible speed warnings in Preference
	     */
	    public static final int PREF_KEY_AUDIBLE_SPEED_WARNINGS = 0x7f0700fa;
	    
	    /** The Preference key to find minimize U-Turns in Preference
	     */
	    public static final int PREF_KEY_MINIMIZE_UTURNS = 0x7f070100;

	    /** The Preference key to find language in Preference
	     */
	    public static final int PREF_KEY_GUIDANCE_LANGUAGE = 0x7f0700fe;

	    /** The Preference key to find Spoken Guidance in Preference
	     */
	    public static final int PREF_KEY_SPOKEN_GUIDANCE = 0x7f0700fc;

	    /** The Preference key to find Spoken Street Name in Preference
	     */
	    public static final int PREF_KEY_SPOKEN_STREET_NAMES = 0x7f0700fb;

	    /** The Preference key to find Chime Guidance Sound in Preference
	     */
	    public static final int PREF_KEY_CHIME_GUIDANCE_SOUND = 0x7f0700fd;

	    /** The Preference key to find traffic warnings in Preference
	     */
	    public static final int PREF_KEY_TRAFFIC_WARNINGS = 0x7f0700f9;

	    public static final int PREF_KEY_SMART_VOLUME = 0x7f0700f8;

	    /** The Preference key to find Volume in Preference
	     */
	    public static final int PREF_KEY_VOLUME = 0x7f0700f7;

	    public static final int common_signin_button_text_long = 0x7f070013;
		public static final int common_signin_button_text = 0x7f070012;
		public static final int common_google_play_services_update_button = 0x7f070011;
		public static final int common_google_play_services_unsupported_date_text = 0x7f070010;
		public static final int common_google_play_services_unsupported_text = 0x7f07000f;
		public static final int common_google_play_services_unsupported_title = 0x7f07000e;
		public static final int common_google_play_services_unknown_issue = 0x7f07000d;
		public static final int common_google_play_services_invalid_account_text = 0x7f07000c;
		public static final int common_google_play_services_invalid_account_title = 0x7f07000b;
		public static final int common_google_play_services_network_error_text = 0x7f07000a;
		public static final int common_google_play_services_network_error_title = 0x7f070009;
		public static final int common_google_play_services_enable_button = 0x7f070006;
		public static final int common_google_play_services_enable_text = 0x7f070005;
		public static final int common_google_play_services_enable_title = 0x7f070004;
		public static final int common_google_play_services_install_button = 0x7f070003;
		public static final int common_google_play_services_install_text_phone = 0x7f070001;
		public static final int common_google_play_services_install_text_tablet = 0x7f070002;
		public static final int common_google_play_services_install_title = 0x7f070000;
		public static final int common_google_play_services_update_text = 0x7f070008;
		public static final int common_google_play_services_update_title = 0x7f070007;

		public static final int auth_client_needs_enabling_title = 0x7f070015;
		public static final int auth_client_needs_installation_title = 0x7f070016;
		public static final int auth_client_needs_update_title = 0x7f070017;
		public static final int auth_client_play_services_err_notification_msg = 0x7f070018;
		public static final int auth_client_requested_by_msg = 0x7f070019;
		public static final int auth_client_using_bad_version_title = 0x7f070014;

	    public static final int ID_SETTINGS_WEATHER_TEMPERATURE_UNIT_CELSIUS = 0x7f0702a4;
	    public static final int ID_SETTINGS_WEATHER_TEMPERATURE_UNIT_FAHRENHEIT = 0x7f0702a5;

	    /*
	     * Keys for Strings for Settings Safety Alerts List
	     */

	    public static final int ID_SETTINGS_SQUARES_SAFETY_ALERTS_STANDARD_ALERTS = 0x7f070295;

	    public static final int ID_SETTINGS_SQUARES_SAFETY_ALERTS_REDLIGHTCAMERAS = 0x7f070296;

	    public static final int ID_SETTINGS_SQUARES_SAFETY_ALERTS_RAILROADCROSSINGS = 0x7f07029c;

	    public static final int ID_SETTINGS_SQUARES_SAFETY_ALERTS_SCHOOLZONES = 0x7f07029b;

	    public static final int ID_SETTINGS_SQUARES_SAFETY_ALERTS_SPEEDTRAPS = 0x7f07029d;

	    public static final int ID_SQUARE_NO_ROUTE = 0x7f07016d;

		public static final int ID_SHARED_ROUTE_NEW_ROUTE_MESSAGE_TEXT = 0x7f0702bb;
		public static final int ID_SHARED_ROUTE_NEW_ROUTE_ACCEPT_BUTTON_TEXT = 0x7f0702bc;
		public static final int ID_SHARED_ROUTE_NEW_ROUTE_IGNORE_BUTTON_TEXT = 0x7f0702bd;

		public static final int ID_SHARED_ROUTE_CANCEL_TITLE = 0x7f0702be;
		public static final int ID_SHARED_ROUTE_CANCEL_STOP_NAVIGATION_BUTTON_TEXT = 0x7f0702bf;
		public static final int ID_SHARED_ROUTE_CANCEL_DELETE_SHARED_ROUTE_BUTTON_TEXT = 0x7f0702c0;
		
		public static final int ID_SHARED_ROUTE_RESUME_NAVIGATION_MESSAGE_TEXT = 0x7f0702c1;
		public static final int ID_SHARED_ROUTE_RESUME_NAVIGATION_DRIVE_BUTTON_TEXT = 0x7f0702c3;
		public static final int ID_SHARED_ROUTE_RESUME_NAVIGATION_WALK_BUTTON_TEXT = 0x7f0702c2;

		public static final int ID_SHARE_SEND_TO_SMARTGPS_LINK_APP_NOT_INSTALLED = 0x7f0702b6;
		public static final int ID_SHARE_SEND_TO_SMARTGPS_FAILED = 0x7f0702b5;
		public static final int ID_SHARE_SEND_TO_SMARTGPS_NOT_CONNECTED = 0x7f0702b8;
		public static final int ID_SHARE_SEND_TO_SMARTGPS_INSTALL_LINK_APP_BUTTON = 0x7f0702b9;
		public static final int ID_SHARE_SEND_TO_SMARTGPS_START_LINK_BUTTON = 0x7f0702ba;
		public static final int ID_SHARE_SEND_TO_SMARTGPS_LINK_SERVICE_NOT_STARTED = 0x7f0702b7;

	    public static final int ID_SUBSCRIPTION_JLRINCONTROL_SCREEN = 0x7f0702eb;
		public static final int ID_TERMS_CONDITIONS_HEADER_NA = 0x7f0700ed;
		public static final int ID_TERMS_CONDITIONS_HEADER = 0x7f0700ec;
		/** The button that allows the user to agree to the terms and conditions */
		public static final int ID_TERMS_CONDITIONS_BUTTON_AGREE = 0x7f0702e7;
		/** The button that allows the user to disagree to the terms and conditions */
		public static final int ID_TERMS_CONDITIONS_BUTTON_DISAGREE = 0x7f0702e8;

		public static final int ID_SUBSCRIPTION_PHANTOMALERT_SCREEN = 0x7f0702e9;
		
		/**
		 * Paid Subscription Navigation Screens
		 */
		public static final int ID_SUBSCRIPTION_NAVIGATION_SCREEN = 0x7f0702ea;
		public static final int ID_SUBSCRIPTION_NAVIGATION_LIFETIME_LIST_TITLE = 0x7f0702ec;
		public static final int ID_SUBSCRIPTION_NAVIGATION_LIFETIME_LIST_SUBTITLE = 0x7f0702ed;
		public static final int ID_SUBSCRIPTION_NAVIGATION_YEAR_LIST_TITLE = 0x7f0702ee;
		public static final int ID_SUBSCRIPTION_NAVIGATION_YEAR_LIST_SUBTITLE = 0x7f0702ef;
		public static final int ID_SUBSCRIPTION_NAVIGATION_YEAR_LIST_SUBTITLE_ADD = 0x7f0702f0;
		public static final int ID_SUBSCRIPTION_NAVIGATION_MONTHLY_LIST_TITLE = 0x7f0702f1;
		public static final int ID_SUBSCRIPTION_NAVIGATION_MONTHLY_LIST_SUBTITLE = 0x7f0702f2;
		public static final int ID_SUBSCRIPTION_NAVIGATION_MONTHLY_LIST_SUBTITLE_ADD = 0x7f0702f3;
		
	    public static final int ID_SUBSCRIPTION_JLRINCONTROL_LIST_SUBTITLE = 0x7f0702fd;
	    public static final int ID_SUBSCRIPTION_JLRINCONTROL_LIST_TITLE = 0x7f0702fc;
	    /*
	     * 	Map Alerts Strings
	     */
	    public static final int ID_SUBSCRIPTION_ALERTS_LIFETIME_LIST_TITLE = 0x7f0702f4;
	    public static final int ID_SUBSCRIPTION_ALERTS_LIFETIME_LIST_SUBTITLE = 0x7f0702f5;
	    public static final int ID_SUBSCRIPTION_ALERTS_YEAR_LIST_TITLE = 0x7f0702f6;
	    public static final int ID_SUBSCRIPTION_ALERTS_YEAR_LIST_SUBTITLE = 0x7f0702f7;
	    public static final int ID_SUBSCRIPTION_ALERTS_YEAR_LIST_SUBTITLE_ADD = 0x7f0702f8;
	    public static final int ID_SUBSCRIPTION_ALERTS_MONTHLY_LIST_TITLE = 0x7f0702f9;
	    public static final int ID_SUBSCRIPTION_ALERTS_MONTHLY_LIST_SUBTITLE = 0x7f0702fa;
	    public static final int ID_SUBSCRIPTION_ALERTS_MONTHLY_LIST_SUBTITLE_ADD = 0x7f0702fb;
	    
	    /** Build id used by Crashlytics */
		public static final int com_crashlytics_android_build_id = 0x7f0700f6;
		public static final int ID_SUBSCRIPTION_EXPIRATION_LABEL = 0x7f070312;
		/** Label displayed when subscription is lifetime */
		public static final int ID_SUBSCRIPTION_LIFETIME_OWNED_LABEL = 0x7f070313;
		/** Expiration displayed when subscription is lifetime */
		public static final int ID_SUBSCRIPTION_LIFETIME_EXPIRATION = 0x7f070314;
		/** Expiration displayed when subscription is expired */
		public static final int ID_SUBSCRIPTION_EXPIRED = 0x7f070315;

		/** Use account pop-up message **/
		public static final int ID_USE_ACCOUNT_DIALOG_WARNING_MESSAGE = 0x7f0702c9;
		/** Use account pop-up title **/
		public static final int ID_USE_ACCOUNT_DIALOG_WARNING_TITLE = 0x7f0702c8;
		/** The text for managing account spinning wheel dialog */
		public static final int ID_USE_ACCOUNT_SPINNING_WHEEL_TITLE = 0x7f0702ca;
		public static final int ID_USE_ACCOUNT_FORGOT_PASSWORD_DIALOG_WARNING_TITLE = 0x7f0702c5;
		public static final int ID_USE_ACCOUNT_FORGOT_PASSWORD_DIALOG_WARNING_MESSAGE = 0x7f0702c6;
		public static final int ID_USE_ACCOUNT_FORGOT_PASSWORD = 0x7f0702c4;
		public static final int ID_USE_ACCOUNT_BUTTON_REGISTER = 0x7f0702c7;
		public static final int ID_USE_ACCOUNT_REREGISTER_DIALOG_MESSAGE = 0x7f0702cb;
		public static final int ID_USE_ACCOUNT_REREGISTER_DIALOG_BUTTON_REGISTER = 0x7f0702cc;

	    /** The text that appears on the splash screen while the application 
		 *  is loading. 
		 */
		public static final int ID_STARTUP_LOADING_TITLE = 0x7f070139;
		
	    /** 
		 * Text for the title for the license information 
		 */
	    public static final int ID_STARTUP_LICENSE_TITLE = 0x7f07013a;

	    /** 
		 * Text for the title for the open resource failed info dialog 
		 */
	    public static final int ID_STARTUP_MISSING_TITLE = 0x7f07013b;
	    
	    /** This constant is the resource entry for the missing resources title. */
		public static final int ID_STARTUP_RESOURCE_MISSING_TITLE = 0x7f07013c;
		
	    /** This constant is the resource entry for the undefined return data from startup. */
		public static final int ID_STARTUP_UNDEFINED_TITLE = 0x7f07013d;

	    /** 
		 * Text for the text or failure reason for open resources failure info dialog 
		 */
	    public static final int ID_STARTUP_MISSING_STORAGE = 0x7f07013e;
	    
	    public static final int ID_STARTUP_MISSING_STORAGE_EXT = 0x7f07013f;

	    public static final int ID_TRAFFIC_UNKNOWN_DELAY = 0x7f070338;

	    /**
		 * Turnlist strings
		 */
	    /** Text for Route Overview entry in top of TurnList */
	    public static final int ID_TURNLIST_ROUTE_OVERVIEW = 0x7f0701be;
	    
		/** The title for the turn list */
		public static final int ID_TURNLIST_TITLE = 0x7f0701bd;

	    /**
		 * Squares strings
		 */
	    /** The entry of update options in the Square Update preference */
	    public static final int ID_SQUARE_UPDATES_DEFAULT_ENTRY = 0x7f07032a;
		
		/*
		 * TTS strings, not displayed to the user
		 */
	    /** The TTS template for speed limit */
	    public static final int ID_TTS_SPEED_LIMIT_FORMAT = 0x7f0700b6;

		/** The TTS template for speed warning */
	    public static final int ID_TTS_SPEED_LIMIT_WARNING = 0x7f0700b5;

	    /*
	     * Traffic info strings
	     */
	    
		public static final int ID_TRAFFIC_TITLE = 0x7f0701f2;

		/** This constant is resource id for Buttons for maintain current route button in traffic info bar */
		public static final int ID_TRAFFIC_STAY_BUTTON = 0x7f0701f4;

		/** This constant is resource id for Buttons for detour route button in traffic info bar */
		public static final int ID_TRAFFIC_DETOUR_BUTTON = 0x7f0701f5;

		public static final int ID_TRAFFIC_TEXT_ACCIDENT = 0x7f0701e8;
		public static final int ID_TRAFFIC_TEXT_ROAD_CLOSURE = 0x7f0701e9;
		public static final int ID_TRAFFIC_TEXT_DANGER = 0x7f0701ea;
		public static final int ID_TRAFFIC_TEXT_EQUIPMENT = 0x7f0701eb;

		public static final int ID_TRAFFIC_TEXT_LANE_RESTRICTION = 0x7f0701ec;
		public static final int ID_TRAFFIC_TEXT_ROAD_WORK = 0x7f0701ed;
		public static final int ID_TRAFFIC_TEXT_CONGESTION = 0x7f0701ee;

		public static final int ID_TRAFFIC_TEXT_VEHICLE_RESTRICTION = 0x7f0701ef;
		public static final int ID_TRAFFIC_TEXT_SEVERE_WEATHER = 0x7f0701f0;
		public static final int ID_TRAFFIC_TEXT_STATIONARY = 0x7f0701f1;

		public static final int ID_TRAFFIC_DETOUR_RECOMMENDED = 0x7f0701f3;

		public static final int ID_TRAFFIC_DETOUR_ROUTE_TEXT = 0x7f0701f7;
		public static final int ID_TRAFFIC_CURRENT_ROUTE_TEXT = 0x7f0701f6;
		public static final int ID_TRAFFIC_DELAY_TEXT = 0x7f0701f9;
		public static final int ID_TRAFFIC_ETA_TEXT = 0x7f0701f8;
		public static final int ID_TRAFFIC_SAVE_TEXT = 0x7f0701fa;
		public static final int ID_TRAFFIC_VIA_TEXT = 0x7f0701fb;
		
		public static final int ID_TRAFFIC_NO_ALTERNATIVE_ROUTE = 0x7f0701fc;

		public static final int ID_TRAFFIC_CLEARED = 0x7f0701fd;

		/** This gives the disabled message */
		public static final int ID_TRAFFIC_DISABLED = 0x7f0701e4;

		public static final int ID_UNITS_METRES = 0x7f0700c1;
		public static final int ID_UNITS_M = 0x7f0700c0;
		public static final int ID_UNITS_KILOMETERS = 0x7f0700bc;
		public static final int ID_UNITS_KM = 0x7f0700be;
		public static final int ID_UNITS_YARDS = 0x7f0700cc;
		public static final int ID_UNITS_YD = 0x7f0700cd;
		public static final int ID_UNITS_FEET = 0x7f0700b7;
		public static final int ID_UNITS_FT = 0x7f0700b8;
		public static final int ID_UNITS_MILES = 0x7f0700c4;
		public static final int ID_UNITS_MI = 0x7f0700c3;
		public static final int ID_UNITS_KILOMETERS_PER_HOUR = 0x7f0700bd;
		public static final int ID_UNITS_KMH = 0x7f0700bf;
		public static final int ID_UNITS_MILES_PER_HOUR = 0x7f0700c5;
		public static final int ID_UNITS_MPH = 0x7f0700c8;
		public static final int ID_UNITS_SECONDS = 0x7f0700cb;
		public static final int ID_UNITS_S = 0x7f0700ca;
		public static final int ID_UNITS_METRES_PER_SECOND = 0x7f0700c2;
		public static final int ID_UNITS_MS = 0x7f0700c9;
		public static final int ID_UNITS_HOURS = 0x7f0700ba;
		public static final int ID_UNITS_HR = 0x7f0700bb;
		public static final int ID_UNITS_MINUTES = 0x7f0700c7;
		public static final int ID_UNITS_MIN = 0x7f0700c6;
		public static final int ID_UNITS_HMM = 0x7f0700b9;
		
		public static final int ID_SETTING_GAS_FUEL_TYPE = 0x7f07032e;
		public static final int ID_SETTING_GAS_FUEL_TYPE_DEFAULT = 0x7f07032f;

		public static final int ID_SETTING_GAS_SORT_BY = 0x7f070330;
		public static final int ID_SETTING_GAS_SORT_BY_DEFAULT = 0x7f070331;

		public static final int ID_SETTING_GAS_NOT_IN_LIST = 0x7f070334;
		public static final int ID_SETTING_GAS_NOT_IN_LIST_DEFAULT = 0x7f070335;

		public static final int ID_SETTING_GAS_LIST = 0x7f070332;
		public static final int ID_SETTING_GAS_LIST_DEFAULT = 0x7f070333;
	}
}
