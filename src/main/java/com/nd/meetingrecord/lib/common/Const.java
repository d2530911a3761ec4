/*
 * Holds the shared constants of the note and meeting-record app. These are numeric codes for note,
 * sync, encryption and UI states; string keys for preferences, database columns and extras; HTML
 * fragments spliced into edited notes; and date patterns. Related values are grouped into nested
 * classes, so callers write, for example, Const.NOTE_TYPE.NOTE_PDF. The screen size and share flag
 * are plain statics that hold runtime state rather than fixed values. DateTimeFun reads TAG and
 * DATETIME_FORMAT.YYYYMMDDhhmmss from here, so changing those changes its log tag and the pattern
 * it parses.
 */
package com.nd.meetingrecord.lib.common;

public class Const {
	public static final int APP_ID = 93;
	public static final String TAG = "com.nd.android.note";
	// 默认笔记字符集
	public static final String DEF_CHARSET = "utf-8";
	// htmledit 名字
	public static final String HtmlEditLib = "htmledit";
	// 编辑插入的地方标识
	public static final String EDIT_LOCATION = "android";
	// 编辑地方的HTML分割
	public static final String ADDBEGIN_HTML = "<div class=\"addbegin\" style=\"background-color:#FEC55E; font-size:1.5em;margin-bottom:10px;\">...</div>";
	/**
	 * The two markers differ only in class name and in which margin they set: the begin marker
	 * pads below itself and the last marker pads above, so each stays apart from the note body
	 * next to it.
	 */
	public static final String ADDLAST_HTML = "<div class=\"addlast\" style=\"background-color:#FEC55E; font-size:1.5em;margin-top:10px;\">...</div>";
	
	/**
	 * Holds only the two script tags, ready to be inserted inside an existing head element; the
	 * relative paths climb two directories to reach the lib folder beside the note files.
	 */
	public static final String JSSRC_HTML = "\n\t<script type=\"text/javascript\" src=\"../../lib/jquery126.js\"></script>" + "\n\t<script type=\"text/javascript\" src=\"../../lib/handler.js\"></script>\n";
	/**
	 * Carries the same two script tags as JSSRC_HTML but wrapped in a complete head element, for
	 * documents that have no head of their own to insert into.
	 */
	public static final String NO_HEAD_JSSRC_HTML = "<head>\n\t<script type=\"text/javascript\" src=\"../../lib/jquery126.js\"></script>" + "\n\t<script type=\"text/javascript\" src=\"../../lib/handler.js\"></script>\n</head>";
	// 默认笔迹id
	public static final String DEFAULT_NOTE_ID = "00000000-0000-0000-0000-000000000000";
	public static final String CATALOG_DEFAULT_ICON = "catalog_ico_unknow";
	public static final String CATALOG_DEFAULT_COLOR = "catalog_bg1";

    /**
     * Not final and not initialised here, so it reads 0 until some code assigns the real value;
     * the same holds for SCREEN_HEIGHT.
     */
    public static int SCREEN_WIDTH; // Screen width
	public static int SCREEN_HEIGHT; // Screen height

    /**
     * Mutable runtime flag that starts false; any code can flip it, and every reader sees the same
     * shared value.
     */
    public static boolean isShareToAttendPerson = false;

    // 默认图片存储文件名
    public static final String TEMP_CAMERA_FILE = "camera.jpg";

    // list count per page
    public static final int JSON_PAGE_SIZE = 20;
    /**
     * Two separate page sizes: JSON_PAGE_SIZE (20) and LIST_COUNT_PER_PAGE (100) are independent,
     * so changing one does not change the other.
     */
    public static final int LIST_COUNT_PER_PAGE = 100;

    public static final String PREFS_FILE_NAME = "NotePrefsFile";
    public static final String SYNC_PREFS_FILE_NAME = "NoteSyncPrefsFile";
    public static final String DocumentDir = "document";
    public static final String ExperienceDir = "experience";
    /**
     * The leading dot makes this a hidden directory by the usual convention of Unix-like file
     * systems.
     */
    public static final String MRDir = ".91meetingrecord";

    public static final String TempDir = "temp";

    // local preference key
    public static final String PREFS_KEY_UPGRADE = "upgrade_ver";
    /**
     * Contains a %d placeholder and must go through String.format with an integer before use; for
     * example, 5 yields "last_sync_time_5", so each integer gets its own stored time.
     */
    public static final String PREFS_KEY_LASTSYNC_TIME = "last_sync_time_%d";
    public static final String PREFS_KEY_CHANNEL_SEND = "channel_send";

    public static final String PLATFORM = "91MeetingRecord_ANDROID";

    public static final int SEARCH_NOTE_MAX_CNT = 20; // 模糊搜索 返回的最多记录数


    public static final String SIM_SN = "sim_sn";
    public static final String SIM_SN_ISSAVED = "sim_sn_issaved";

    public static final String GUID_NULL = "00000000-0000-0000-0000-000000000000";

    /**
     * Lists both schemes so a source string can be tested against either prefix.
     */
    public static final String[] SRC_PREFIX = {"http://", "https://"};

    /**
     * 20 * 1024 evaluates to 20480 bytes.
     */
    public static final int AS_APP_BUF_SIZE = 20 * 1024;

    //默认卡片更新目录
    public static final String OLD_DEFAULT_CATALOG = "Mobile Default Catalog";

    //图片质量相关宽度
    public static final int WIDTH = 480;
    public static final int HEIGHT = 960;

    // 最大的有效的请求间隔时间
    public static final int SEND_TICK_TIME = 14 * 1000;

    // 响应报文 主题ID
    public static final int RESPONSE_SUBJECT_ID = 615;

	/**
	 * Three distinct source codes, 0, 1 and 2; a stored value outside this range matches none of
	 * them.
	 */
	public static final int CONST_FROM_HAND =0;
	public static final int CONST_FROM_SIM = 1;
	public static final int CONST_FROM_UNIT = 2;

    /**
     * Codes start at 1, so 0 is not any operation type.
     */
    public static final class SYNC_OPER_TYPE{
        public static final int DOWNLOAD = 1;// 下载文件
        public static final int DOWNLOAD_NOTES = 2; //下载笔记  descend
        public static final int UPLOAD_NOTES = 3; // 上传笔记   ascend
    }
	
	public static final class LABEL_STATE{
		public static int LIST = 0;//用于标签管理
		public static int EDIT = 1;//用于编辑器添加更新标签
		public static int ADD = 2;//用于标签管理添加标签
	}
	
	public static final class IN_THE_VIEW{
		public static String VIEW_BASE = "base";
		public static String VIEW_ADD = "add";
		public static String VIEW_EDIT = "edit";
		public static String VIEW_SEE = "see";
	}
	public static final class SETTING_INFO{
		public static final String FONT_SETTING = "FONT_SETTING";
		public static final String PIC_QUALITY = "PIC_QUALITY";
		public static final String WIFI_SYN_NOTE = "WIFI_SYN_NOTE";
		public static final String TXT_MERGE = "TXT_MERGE";

	}
	
	public static final class SEARCH_STATE{
		public static final int SEARCH_HIDE = 0;
		public static final int SEARCH_SHOW = 1;
	}
	
	/**
	 * MIME type patterns. OPEN_IMAGES is a bare "image/" prefix rather than a wildcard pattern
	 * like OPEN_IMAGE, and OPEN_UNKONW matches any type.
	 */
	public static final class OPEN_ATTACH_TYPE{
		public static final String OPEN_IMAGES = "image/";
		public static final String OPEN_IMAGE = "image/*";
		public static final String OPEN_AUDIO = "audio/*";
		public static final String OPEN_VIDEO = "video/*";
		public static final String OPEN_TEXT = "text/*";
		public static final String OPEN_APP = "application/*";
		public static final String OPEN_UNKONW = "*/*";
	}

	
	/**
	 * Fourteen colour codes run from "e1" to "e14", each numbered to match its field name.
	 */
	public static final class CATALOG_COLOR{
		public static String COLOR1 = "e1";
		public static String COLOR2 = "e2";
		public static String COLOR3 = "e3";
		public static String COLOR4 = "e4";
		public static String COLOR5 = "e5";
		public static String COLOR6 = "e6";
		public static String COLOR7 = "e7";
		public static String COLOR8 = "e8";
		public static String COLOR9 = "e9";
		public static String COLOR10 = "e10";
		public static String COLOR11 = "e11";
		public static String COLOR12 = "e12";
		public static String COLOR13 = "e13";
		public static String COLOR14 = "e14";
	}
	public static final class VERSION_TYPE{
		public static int FROM_SERVER = 0;
		public static int FROM_LOCAL = 1;
	}
	
	/**
	 * SimpleDateFormat patterns; HH is the 24-hour field, so "2012-11-10 14:05:00" matches the
	 * first pattern. DateTimeFun.getWeekday parses with it.
	 */
	public static final class DATETIME_FORMAT{
		public static String YYYYMMDDhhmmss = "yyyy-MM-dd HH:mm:ss";
		public static String YYYYMMDD = "yyyy-MM-dd";
	}
	public static final class DELETE_STATE{
		public static int NORMAL = 0;
		public static int DELETE = 1;
	}
	
	public static final class EDIT_STATE{
		public static int NORMAL = 0;
		public static int EDITED = 1;
	}
	
	public static final class CONFLICT_STATE{
		public static int NORMAL = 0;
		public static int CONFLICT = 1;
	}
	
	/**
	 * Flags run consecutively from 100000 for PC to 100009; the values between them tag the
	 * different note kinds.
	 */
	public static final class MOBILE_FLAG{
		public static int PC= 100000;//pc端
		public static int MOBILE_UNKOWN = 100001;//unkown 
		public static int MOBILE_LIHUI = 100002;//立会笔记
		public static int MOBILE_PROJECT = 100003;//项目笔记
		public static int MOBILE_PEIXUN = 100004;//培训笔记
		public static int MOBILE_YANTAOHUI = 100005;//研讨笔记
		public static int MOBILE_GONGZUO = 100006;//工作笔记
		public static int MOBILE_PINGSHEN = 100007;//评审笔记
		public static int MOBILE_LOG = 100008;//日志笔记
		public static int MOBILE = 100009;//手机笔记
	}
	
	public static final class NEED_DOWNLOAD{
		public static int NEED = 1;
		public static int NO_NEED = 0;
	}
	public static final class SORT_COLUMN{
		/**
		 * Contains the same four column names as TIME, STAR, SIZE and TITLE, in that order, so
		 * index 0 is "modify_time"; CREATE_TIME is not in the array.
		 */
		public static String[] SORT_FIELD = { "modify_time","star_level","note_size", "note_title"};
		public static final String TIME = "modify_time";
		public static final String STAR = "star_level";
		public static final String SIZE= "note_size";
		public static final String TITLE= "note_title";
		public static final String CREATE_TIME = "create_time";		
	}
	
	public static final class SORT_ORDER{
		public static final String ASC = "asc";
		public static final String DESC = "desc";
	}
	
	public static final class SORT_BY{
		public static final String UPDATE_TIME = "update_time";		
		public static final String MEETING_TIME = "meeting_time";
		public static final String SHARED_TIME = "shared_time";	
	}
	/**
	 * Codes run without gaps from 0 to 17, then jump to 49 for the unknown type, so a range check
	 * of 0 to 17 excludes NOTE_UNKNOWN.
	 */
	public static final class NOTE_TYPE{
		public static final int NOTE_PIC = 0;//图片笔记
		public static final int NOTE_WEB = 1;//网页笔记
		public static final int NOTE_CUST_DRAW =2;//自定义笔记（手绘）
		public static final int NOTE_CUST_WRITE = 3;//自定义笔记（手写）
		public static final int NOTE_FLASH = 4;//Flash笔记
		public static final int NOTE_VIDEO =5;//视频笔记
		public static final int NOTE_AUDIO = 6;//录音笔记
		public static final int NOTE_CATE = 7;//类别笔记

		public static final int NOTE_WORD = 8;//Word笔记
		public static final int NOTE_EXCEL = 9;//Excel笔记
		public static final int NOTE_PDF = 10;//PDF笔记
		public static final int NOTE_EXE = 11;//可执行笔记
		public static final int NOTE_TXT= 12;//Txt笔记
		public static final int NOTE_RTF= 13;//Rtf笔记
		public static final int NOTE_POWERPOINT= 14;//PPT笔记
		public static final int NOTE_COMPRESS= 15;//压缩包笔记
		public static final int NOTE_CHM= 16;//CHM笔记

		public static final int NOTE_VISIO= 17;//Visio笔记
		public static final int NOTE_UNKNOWN= 49;//未知类型笔记
	}
	
	public static final class ATTACH_STATE { 
		public static final int NORMAL = 1;
	}
	
	/**
	 * Three item kinds, numbered 0, 1 and 2.
	 */
	public static final class ITEM_TYPE{
		public static final int NI_MAIN = 0;
		public static final int NI_MAIN_ATTACH = 1;
		public static final int NI_ATTACH = 2;
	}
	
	public static final class FILE_EXT{
		public static final String HTML = "html";
		public static final String HTM = "htm";
		public static final String JPG = "jpg";
		public static final String PNG = "png";
		public static final String GIF = "gif";
		public static final String MP3 = "mp3";
		public static final String AMR = "amr";
		public static final String WMA = "wma";
		public static final String RMVB = "rmvb";
		public static final String FLAC = "flac";
		public static final String OGG = "ogg";
		public static final String DOC = "doc";
		public static final String DOCX = "docx";
		public static final String XLSX = "xlsx";
		public static final String PDF = "pdf";
		public static final String TXT = "txt";
		public static final String RAR = "rar";
		public static final String ZIP = "zip";
	}
	public static final class ATTACH_ACTION{
		public static final int DELETE = 1;
		public static final int VIEW = 2;
	}
	
	/**
	 * Encryption levels increase with the value: 0 means none, 1 normal and 2 high.
	 */
	public static final class ENCRYPT_FLAG{
		public static final int UNENCRYPT = 0; //未加密 
		public static final int NORMAL_ENCRYPTED = 1; //正常加密
		public static final int HIGH_ENCRYPTED = 2; //高级加密		
	}
	
	/**
	 * Many of these strings repeat ones in VAL1, such as "IMAGE_QUALITY" and "TXT_MERGE", so the
	 * same text can serve as both a column name and a value key.
	 */
	public static final class COL_NAME{
		public static String CATALOG_ICON = "CATALOG_ICON";
		public static String CATALOG_COLOR = "CATALOG_COLOR";
		public static String CATALOG_ENCRYPT = "CATALOG_ENCRYPT";
		public static String CATALOG_SYNC = "CATALOG_SYNC";
		public static String PASSWORD = "PASSWORD";
		public static String SOFT_PASSWORD = "SOFT_PASSWORD";
		public static String IMAGE_QUALITY = "IMAGE_QUALITY";//照片质量相关
		public static String FONT_SIZE  = "FONT_SIZE";//字体大小相关
		public static String USER_MASTER_KEY  = "USER_MASTER_KEY";//用户相关
		public static String TOP_CATALOG  = "TOP_CATALOG";//置顶目录相关
		public static String TXT_MERGE  = "TXT_MERGE";//合并TXT笔记相关
		public static String AUTO_SYNC  = "AUTO_SYNC";//自动同步

	}
	public static final class VAL1{
		public static final String CATALOG_PASSWORD = "CATALOG_PASSWORD";
		public static final String IMAGE_QUALITY = "IMAGE_QUALITY";//照片质量相关
		public static final String FONT_SIZE  = "FONT_SIZE";//字体大小相关
		public static final String USER_MASTER_KEY  = "USER_MASTER_KEY";//用户相关
		public static final String TXT_MERGE  = "TXT_MERGE";//合并TXT笔记相关

		public static String SOFT_PASSWORD = "SOFT_PASSWORD";
		public static String SOFT_PASSWORD_HINT = "SOFT_PASSWORD_HINT";
		public static String AUTO_SYNC = "AUTO_SYNC";
		
		public static String TOP_CATALOG = "TOP_CATALOG";
	}

    //列表搜索，图片缩略图大小
    public static final int MAX_THUMB_WIDTH = 50;
    public static final int MAX_THUMB_HEIGHT = 50;


	/**
	 * The two constants tell whether a change came from the user or from synchronisation.
	 */
	public static enum OPER_SOURCE {
		USER_OPER, //用户操作
		SYN_OPER   //同步数据操作
	}

    /**
     * Year bounds, 1900 and 2099; 1900 is also the offset that java.util.Date.getYear() subtracts.
     */
    public static final int MIN_YEAR = 1900;
    public static final int MAX_YEAR = 2099;
	
	//图片质量类型
	public static final class IMAGE_QUALITY{
		public static final int LOW_QUALITY = 0;//低质量
		public static final int MID_QUALITY = 1;//按照标准
		public static final int HIGH_QUALITY = 2;//高质量
		
		/**
		 * Indexed by the quality constants above: LOW_QUALITY (0) selects 640, MID_QUALITY (1)
		 * selects 1280, and HIGH_QUALITY (2) selects 0.
		 */
		public static final int []QUALITY_WIDTH = new int[]{640,1280,0};
	}
	
	// PUSH消息处理
	public static final class HANDLE_MSG_STATE{
		/**
		 * Message codes 1001 and 1002 sit apart from the 257 to 259 sync codes below, so one
		 * handler can receive both sets without a clash.
		 */
		public static final int LOGIN_REFRESH = 1001;	//首次登录后，刷新列表
		public static final int TO_SYN = 1002;	//需要进行同步
	}

	public static final String GUID = "guid";
	public static final String DRAWABLE = "drawable";
	
	public static final class LIST_VIEW{
		public static final String LIST_VIEW = "list_view";
		public static final String SUMMARY_VIEW = "summary_view";
		
	}

    // 评论长度不超过 140个字符
    public static final int ADVISE_MAX_LENGTH = 140;

    //意见反馈
    public static final class ADVISE_URL {
        public static final String EXTRANET = "http://feedback.example/apps/index.php/xs/";
    }

    // 不负责更新UI, 后台发送广播到UI的 状态信息
    public static final int MSG_SYNCH_FINISH = 257;
    /**
     * MSG_SYNCH_FINISH, MSG_SYNCH_PROGRESS and MSG_AFTER_LOGIN take the consecutive values 257,
     * 258 and 259, which keeps each message distinguishable.
     */
    public static final int MSG_SYNCH_PROGRESS = 258;

    // 需要在前台更新UI的操作
    public static final int MSG_AFTER_LOGIN = 259;

    public static final class ExtraParam {

        public static final String NOTE_ID = "note_id";
        /**
         * The key string is "isEdit", not "edit_state"; go by this value when reading or writing
         * the entry.
         */
        public static final String EDIT_STATE = "isEdit";
        public static final String FAST_ACTION = "fast_action";
        public static final String CONTENT_TYPE = "content_type";
        public static final String MEETING_INFO = "meeting_info";
        public static final String SELECTED_TAG_IDS = "tag_ids";
        public static final String TAG_ID = "tag_id";
        public static final String TAG_NAME = "tag_name";
        public static final String LABEL_LIST_STATE = "label_list_state";
        public static final String ATTACH_LIST = "attach_list";

        public static final String FAST_CAMERA = "fast_camera";
        public static final String FAST_RECORD = "fast_record";

        public static final String MEETING_RECORD = "meeting_record";
    }

    /**
     * Upper- and lower-case forms are kept because matching is case-sensitive. The opening tags
     * and the head end tags omit '>', so "<body" also matches "<body class=x>". The body and html
     * end tags include '>'.
     */
    public static final class HTML_TAG {

        public static final String HTML_END_TAG = "</HTML>";
        public static final String HTML_END_LOWCASE_TAG = "</html>";
        public static final String HEAD_TAG = "<HEAD";
        public static final String HEAD_TAG_LOWCASE = "<head";
        public static final String HEAD_END_TAG = "</HEAD";
        public static final String HEAD_END_TAG_LOWCASE = "</head";
        public static final String BODY_TAG = "<BODY";
        public static final String BODY_TAG_LOWCASE = "<body";
        public static final String BODY_END_TAG = "</BODY>";
        public static final String BODY_END_TAG_LOWCASE = "</body>";
    }

    /**
     * 1000 * 60 * 60 = 3,600,000 ms; the next constant is 1000 * 60 = 60,000 ms.
     */
    public static final int REC_MAX_DURATION = 1000 * 60 * 60; // 1 hour
    public static final int REC_INCREASE_DURATION = 1000 * 60; // 1 minute
}
