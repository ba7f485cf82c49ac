/*
 * Gathers the app's compile-time constants: sentinel ids, fetch and sync batch sizes, byte and
 * time limits, request-code offsets, message header names and boolean feature switches. Every
 * member is a static final primitive or string set by a constant expression, so the compiler
 * inlines these values into the classes that read them, and changing one means recompiling those
 * readers. Several values are built from others, so editing a base value such as MB_IN_BYTE or
 * MILLISECONDS_IN_A_DAY also moves the values derived from it.
 */
package com.solnerio.constant;

/**
 * Centralized application constants.
 */
public class AppConst {

    /**
     * Sentinel meaning no uid; DRAFT_UID_VALUE is computed from it.
     */
    public static final int INVALID_UID_VALUE = -1;
    public static final long INVALID_THREAD_ID_VALUE = -1;
    public static final String INVALID_PARTID = "-1";
    public static final int MAX_USER_ACCOUNT_LIMIT = 5;
    public static final int EXPAND_GROUP_SHOW_THREAD_LIMIT = 3;
    public static final int SEARCH_FETCH_AMOUNT = 10;
    /**
     * -1 - 9999 = -10000, a negative value kept apart from INVALID_UID_VALUE; it shifts if
     * INVALID_UID_VALUE changes.
     */
    public static final int DRAFT_UID_VALUE = AppConst.INVALID_UID_VALUE - 9999;
    /**
     * 1024 * 1024 = 1048576 bytes; the size limits below are multiples of it.
     */
    public static final int MB_IN_BYTE = 1024 * 1024;
    /**
     * 20 * 1048576 = 20971520 bytes.
     */
    public static final int ATTACHMENT_SIZE_LIMIT = 20 * MB_IN_BYTE;
    public static final int MAX_PREVIEW_TEXT_LENGTH = 512;
    public static final int IMAGE_PREVIEW_MAX_HEIGHT = 133;
    public static final int IMAGE_PREVIEW_MAX_WIDTH = 200;
    public static final int BUBBLE_PREVIEW_TEXT_MAX_LINE = 15;
    /**
     * Exactly one MB_IN_BYTE, that is 1048576 bytes.
     */
    public static final int SMALL_IMAGE_SIZE_THRESHOLD = MB_IN_BYTE;
    /**
     * 4 * 1048576 = 4194304 bytes, four times SMALL_IMAGE_SIZE_THRESHOLD.
     */
    public static final int DOWNLOAD_IMAGE_IN_BACKGROUND_SIZE_LIMIT = 4 * MB_IN_BYTE;
    public static final float AVATAR_WIDTH_TO_FONT_SIZE_RATIO = 0.648f;

    /**
     * The offsets rise by factors of ten (10, 100, 1000, 10000) and all stay above
     * SYSTEM_RESERVED_REQUEST_CODE, which is 0.
     */
    public static final int GROUP_LIST_REQUEST_CODE_OFFSET = 10;
    public static final int THREAD_LIST_REQUEST_CODE_OFFSET = 100;
    public static final int SELF_NOTE_REQUEST_CODE_OFFSET = 1000;
    public static final int SEARCH_REQUEST_CODE_OFFSET = 10000;
    public static final int SYSTEM_RESERVED_REQUEST_CODE = 0;

    public static final boolean DISABLE_DELETE_SYNC_RECORD_FOR_DEBUG = false;
    public static final boolean CONFIG_ENABLE_VOICE_MAIL_UI = true;


    /**
     * Custom header name with the X- prefix used for non-standard message headers; the three names
     * that follow are the standard headers that identify a message and the messages it replies to.
     */
    public static final String WEMAIL_PENDING_SEND_MESSAGE_ID_HEADER_NAME = "X-WEMAIL-PENDING-SEND-MESSAGE-ID";
    public static final String MIME_MESSAGE_ID_HEADER_NAME = "Message-ID";
    public static final String MIME_REFERENCES_HEADER_NAME = "References";
    public static final String MIME_IN_REPLY_TO_HEADER_NAME = "In-Reply-To";
    public static final boolean ENABLE_THREADS_WITH_CONTACT = false;
    public static final boolean ENABLE_IDLE = true;
    public static final boolean USE_WEMAIL_API_FETCH = false;
    public static final boolean ENABLE_ACCEPT_ALL_SSL_CERT_BY_DEFAULT = true;
    public static final boolean ENABLE_AD_TRACKER = true;
    public static final boolean ENABLE_WESEARCH = true;
    /**
     * 1000 * 60 * 60 * 24 = 86400000 ms, computed in int arithmetic; multiplying it by more than
     * 24 overflows int, e.g. 25 * 86400000 = 2160000000 > 2147483647, so longer spans must be
     * computed as long.
     */
    public static final int MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24;
    public static final boolean BETA_RELEASE = false;

    public static final int GMAIL_INITIAL_FETCH_AMOUNT = 50;
    public static final int GMAIL_FETCH_AMOUNT_OLD_MAIL = 50;
    public static final int OTHER_PROVIDER_INITIAL_FETCH_AMOUNT = 15;
    public static final int OTHER_PROVIDER_FETCH_AMOUNT_OLD_MAIL = 15;
    public static final int INVALID_GMAIL_THREAD_ID_VALUE = -1;
    public static final int PER_THREAD_FETCH_AMOUNT_OLD_MAIL = 50;

    public static final boolean ENABLE_MARK_FLAGGED = false;
    public static final boolean ENABLE_LOAD_IMAGE_ATTACHMENT_IN_BG = false;
    public static final boolean ENABLE_RECORD_PUSH_TEST = false;
    public static final boolean ENABLE_DIRECT_TO_UNIFIED_INBOX_AFTER_ADD_ACCOUNT = true;
    public static final boolean ENABLE_SENT_FROM_WEMAIL_DEFAULT_SIGNATURE = true;
    public static final boolean ENABLE_DELETE_CONVERSATION_THREAD_ACTIVITY = false;
    public static final boolean ENABLE_FETCH_PARTIAL_CONTENT = true;
    public static final boolean SKIP_TUTORIAL = false;
    public static final boolean ENABLE_SHOW_SP_IN_INBOX = true;
    public static final boolean ENABLE_SP_IN_OTHERS = false;
    public static final boolean ENABLE_INSTANT_MESSAGE = true;
    public static final boolean ENABLE_INSTANT_MESSAGE_COMPOSE = true;
    public static final boolean ENABLE_INSTANT_MESSAGE_FOR_OUTLOOK = false;
    public static final boolean ENABLE_SUBMIT_ALL_IMAP_COMMAND_TO_REMOTE_LOG = true;
    public static final boolean HIDE_WEMAIL_VOICE_IN_ATTACHMENT = true;
    public static final boolean ENABLE_UID_VALIDITY_CHECK = false;
    public static final boolean ENABLE_WHITE_LIST_CHECK = false;

    public static final boolean ENABLE_CUSTOM_IMAP = true;
    public static final boolean ENABLE_GROUP_BY_MEMBERS = true;
    public static final boolean ENABLE_SHARE_STATS_PROMPT = true;
    public static final boolean ENABLE_CLEAN_UP_ATTACHMENT = false;
    public static final boolean ENABLE_HASH_PUSH_CHANNEL = true;
    public static final boolean ENABLE_IDLE_IF_NO_PUSH_CHECKING = true;
    public static final boolean ENABLE_DEFAULT_FILTER_SP_IN_UNIFIED_INBOX = true;
    public static final boolean ENABLE_PROMOTE_EMOJI_SIGNATURE = false;
    public static final boolean ENABLE_SOCIAL_PROMOTION_FOR_OTHER_PROVIDER = false;
    public static final boolean ENABLE_EXPAND_LAST_EMAIL_BUBBLE_BY_DEFAULT = true;
    public static final boolean ENABLE_GMAIL_SOCIAL_PROMOTION_CATEGORY = true;
    public static final boolean ENABLE_SLOW_GROUP_DELETE_TRICK = false;

    public static final int MIN_SYNC_FOLDER_INTERVAL = 30000; // 30 second
    /**
     * 1000 * 60 * 15 = 900000 ms.
     */
    public static final int PERIODIC_SYNC_TASK_EXPIRE_INTERVAL = 1000 * 60 * 15; // 15 min
    public static final int DEFAULT_KEEP_DURATION = 30;
    public static final int DEFAULT_SYNC_INTERVAL = 1000 * 60 * 15;      // 15 min
    public static final int DEFAULT_THEME = 0;
    public static final int SYNC_BEGIN_PARTIAL_FETCH_THRESHOLD = 8;
    public static final int FREQUENT_SYNC_MAIL_AMOUNT = 500;
    public static final int FETCH_CONTENT_BATCH_AMOUNT = 8;
    public static final int SHORT_MESSAGE_MAX_LENGTH = 144;
    /**
     * 100 * 1024 = 102400.
     */
    public static final int MAX_INSTANT_MESSAGE_CONTENT_LENGTH = 100 * 1024;
    public static final int FOLDER_CACHE_TIMEOUT_IN_SECOND = 3600;
    public static final int TUTORIAL_LOAD_MAIL_TIME_LIMIT = 30000;
    public static final int TEST_CONNECTION_TIMEOUT = 3000;
    public static final int AUTO_CONFIG_TEST_CONNECTION_TIMEOUT = 2000;
    public static final boolean ENABLE_GA_STATS = true;
    public static final boolean ENABLE_INSTANT_DELETE = false;
    public static final int NUMBER_OF_PREVIEW_IN_MULTIPLE_NEW_NOTIFICATION = 6;
    public static final int SHOW_STATS_MIN_COUNT = 50;
    /**
     * 7 * 86400000 = 604800000 ms, still inside int range.
     */
    public static final int SHOW_STATS_THRESHOLD = 7 * MILLISECONDS_IN_A_DAY; // 7 days
    /**
     * 20 * 1000 = 20000.
     */
    public static final int MAX_VOICE_RECORD_DURATION = 20 * 1000;

    public static final boolean ENABLE_LONG_CLICK = true;

    public static final String VOICE_FILE_PREFIX = "WeMail-VoiceFile";
}
