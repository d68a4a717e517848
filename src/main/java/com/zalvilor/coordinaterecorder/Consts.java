/*
 * Gathers the app's shared constants in one place: location update intervals in milliseconds, the
 * server base URL, login result strings and action codes, activity request codes, intent extra
 * keys, SharedPreferences keys, folder names and field names used for stored or exchanged records.
 * Every member is static final, and the private constructor keeps the class from being
 * instantiated, so it is used only through its static fields.
 */
package com.zalvilor.coordinaterecorder;

public class Consts {

	/* Time in milliseconds */
    public static final int UPDATE_INTERVAL = 5000;
    /**
     * With the values as set, the fastest interval of 1000 ms is one fifth of the 5000 ms regular
     * update interval.
     */
    public static final int FASTEST_INTERVAL = 1000;
    
    /* Server configuration*/
    public static final String WEB_SERVER_PROTOCOL = "http://";
    public static final String WEB_SERVER_ADDRESS = "mapserver.example";
    public static final String WEB_SERVER_URL_NOPORT = WEB_SERVER_PROTOCOL+WEB_SERVER_ADDRESS;
	/* Maximum number of items to load */
	public static final int LIMIT_DEFAULT = 25;
    /* Map types upload (STATE) */
    public static final String EDITABLE = "editable";
	/* Expert users (super) */
	public static final String SUPER = "super";
	/* Login info*/
	public static final String ERROR = "error";
    /**
     * These result strings are compared by value, so changing one changes what any code matching
     * on it will recognise.
     */
    public static final String SUCCESS = "success";
    public static final String NULL_RESPONSE = "null response";
    public static final String NULL_MESSAGE = "logging null message";
    /*login/signup request*/
    public static final int DO_LOGIN = 101;
    /**
     * The login, logout and signup codes are 101, 102 and 103, a range apart from the request
     * codes 0 to 4 and 9000 below.
     */
    public static final int DO_LOGOUT = 102;
	public static final int DO_SIGNUP = 103;
    
    /**** Request codes *****/
    //camera
    public static final int CAMERA_PIC_REQUEST = 0;
	/**
	 * Declaration order does not matter here, only the values: the dialog variant is 2 while the
	 * plain gallery request is 1.
	 */
	public static final int GALLERY_PIC_REQUEST_DIALOG = 2;
    public static final int GALLERY_PIC_REQUEST = 1;
	//crop
	public static final int CROP_PIC_REQUEST = 3;
	//offset
	public static final int PANO_OFFSET_REQUEST = 4;
	//connection failure resolution
	public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    //listed items
    public static final String LIMIT = "limit";
    /* Handle MapView/image*/
    public static final String PICTURE_EXTRA = "picturePath";
    public static final String ANON_USER = "anonymous";
    public static final String UTF8 = "UTF-8";
    public static final String UNKNOWN_TASK = "unknown task";
    public static final String CAMERA_IMAGE_URI = "cameraImageUri";
    public static final String RELOAD = "reload";
    /* SharedPreferences file */
    public static final String PREF_FILE = "com.zalvilor.coordinaterecorder.preferences";
    public static final String PREF_LOGGED_IN = "logged_in";
    public static final String PREF_MAIL = "prefMail";
    public static final String PREF_PWD = "prefPassword";
    public static final String PREF_NAME = "prefName";
    public static final String PREF_TEMP_NAME = "prefNameChange";
    public static final String PREF_TEMP_PWD = "prefPasswordChange";
    public static final String PREF_REMEMBER_DATA = "prefRememberData";
	public static final String UNKNOWN_OPTION = "unknown option";
	
	/**
	 * Only THUMBS ends in a slash, so it can be put directly in front of a file name while the
	 * other folder names need a separator added.
	 */
	public static final String MAPSPICS = "maps";
	public static final String PANOS = "panoramas";
	public static final String MARKERPICS = "markerpics";
	public static final String THUMBS = "thumbs/";
    /** IDs in databases **/
    public static final String ID = "id";
	public static final String PATH = "path";
    public static final String THUMBPATH= "thumbpath";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	public static final String LAT = "lat";
	public static final String LON = "lon";
	public static final String ANGLE = "angle";
	public static final String ANGLE_OFFSET = "angleOffset";
	public static final String STATUS = "status";
	public static final String SESSION_ID = "sessionId";
	public static final String OWNER = "owner";
	public static final String CAMERA_ALT = "cameraAlt";
	public static final String PITCH = "pitch";
	public static final String STATE = "state";
	public static final String ALTITUDE = "altitude";
	public static final String OWNER_EMAIL = "ownerEmail";
	public static final String MAP_MAKER = "MapMaker";
	public static final String MAPS_SERVICE = "mapoverlays";
	/**
	 * PANORAMA_SERVICE has the same value as PANOS, "panoramas", so the two are interchangeable as
	 * strings.
	 */
	public static final String PANORAMA_SERVICE = "panoramas";
	public static final String POSITION = "position";
	public static final String IDMARKERS_SERVICE = "markers";
	public static final String ANCHOR = "anchor";
	public static final String USER_TOKEN = "userToken";
	public static final String MARKER_ID = "markerID";
	public static final String METAIO_ID = "metaioid";
	public static final String PANO_PATH = "panoPath";
	public static final String PANO_IMAGE = "panoimage";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String BEARING = "mapBearing";
	public static final String NEIGHBORS = "neighbors";

	/**
	 * Private so the class cannot be instantiated.
	 */
	private Consts() {}
}
