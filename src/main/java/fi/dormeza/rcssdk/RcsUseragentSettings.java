package fi.dormeza.rcssdk;

/*
    This class contains useragent setting constant values. Defines all
    setting keys in the module.

    The following values can be used to configure the RCS-e stack.
    All values are receivable by RcsUseragent.getProfileValue()
*/
public class RcsUseragentSettings {
    // RCS-e UA enabled
    // define: _mx2_ua_enabled_
    // value type: BOOL
    public static final int RCS_SETTING_UA_ENABLED =                                    2000;

    // RCS-e registration enabled
    // define: _mx2_ua_reg_enabled_
    // value type: BOOL
    public static final int RCS_SETTING_UA_REGISTRATION_ENABLED =                       2001;

    // RCS-e display name
    // define: _mx2_ua_display_name_
    // value type: STR
    public static final int RCS_SETTING_UA_DISPLAY_NAME =                               2002;

    // Enables Circuit Switched features of RCS-e
    // define: _mx2_ua_has_cs_
    // value type: BOOL
    public static final int RCS_SETTING_UA_HAS_CS =                                     2003;

    // RCS-e outbound proxy address
    // define: _mx2_ua_ip_addr_
    // value type: STR
    public static final int RCS_SETTING_UA_LOCK_PROXY_ADDR =                            2004;

    // RCS-e outbound proxy port
    // define: _mx2_ua_port_
    // value type: INT
    public static final int RCS_SETTING_UA_LOCK_PROXY_PORT =                            2005;

    // RCS-e: Initial authorization header before credentials received
    // define: _mx2_ua_initial_auth_header_
    // value type: STR
    public static final int RCS_SETTING_UA_INITIAL_AUTH_HEADER =                        2006;

    // RCS-e: Root certificate filename
    // define: _mx2_ua_certificate_file_
    // value type: STR
    public static final int RCS_SETTING_UA_CERTIFICATE_FILENAME =                       2007;

    // RCS-e: GRUU header value
    // define: _mx2_ua_gruu_
    // value type: STR
    public static final int RCS_SETTING_UA_GRUU =                                       2008;

    // RCS-e: Contact URL sip-instance field
    // define: _mx2_ua_sip_instance_
    // value type: STR
    public static final int RCS_SETTING_UA_SIP_INSTANCE =                               2009;

    // RCS-e: Registration expiration update in seconds
    // define: _mx2_ua_reg_expires_
    // value type: INT
    public static final int RCS_SETTING_UA_REG_DEFAULT_EXPIRES =                        2010;

    // RCS-e: Indicates if too many requests happened
    // define: _mx2_ua_isr_
    // value type: BOOL
    public static final int RCS_SETTING_UA_REG_LAST_EXPIRES =                           2011;

    // RCS-e: Minimum registration expiration in seconds
    // define: -
    // value type: INT
    public static final int RCS_SETTING_UA_REG_MIN_EXPIRES =                            2012;

    // Maximum number of simultaneous capability requests
    // define: _mx2_ua_max_cap_requests_
    // value type: INT
    public static final int RCS_SETTING_CAP_MAX_REQ_NUMBER =                            2013;

    // Capability cache objects TTL in seconds
    // define: _mx2_ua_cap_reuse_timeout_
    // value type: INT
    public static final int RCS_SETTING_CAP_REUSE_TIMEOUT =                             2014;

    // Minimum timeout between two subsequent capability requests to the same destination
    // define: _mx2_ua_min_cap_pull_timeout_
    // value type: INT
    public static final int RCS_SETTING_CAP_MIN_PULL_TIMEOUT =                          2015;

    // Maximum allowed errors while retrieving capabilites
    // define: _mx2_ua_max_error_caps_
    // value type: INT
    public static final int RCS_SETTING_CAP_MAX_ERRORS_AMOUNT =                         2016;

    // Capability cache TTL for all objects with error caps
    // define: _mx2_ua_error_cap_timeout_
    // value type: INT
    public static final int RCS_SETTING_CAP_ERROR_TIMEOUT =                             2017;

    // RCS-e: Send reports about displayed messages
    // define: _mx2_ua_chat_send_read_
    // value type: INT
    public static final int RCS_SETTING_IM_SEND_READ_NOTIFICATIONS =                    2018;

    // RCS-e chat: add message ID, timestamp, contributed and readed fields to the chat event log
    // define: _mx2_ua_chat_add_events_info_
    // value type: BOOL
    public static final int RCS_SETTING_IM_ADD_CHAT_EVENTS =                            2019;

    // RCS-e chat: store CPIM message display name in chat log
    // define: _mx2_ua_chat_store_cpim_display_name_
    // value type: BOOL
    public static final int RCS_SETTING_IM_STORE_CPIM_DISPLAY_NAME =                    2020;

    // RCS-e file transfer download directory
    // define: _mx2_ua_ft_download_directory_
    // value type: STR
    public static final int RCS_SETTING_FT_DOWNLOAD_PATH =                              2021;

    // RCS-e file transfer: Only warnings about file size
    // define: _mx2_ua_ft_size_only_warning_
    // value type: BOOL
    public static final int RCS_SETTING_FT_IGNORE_SIZE_WARNINGS =                       2022;

    // RCS-e file transfer: User is able to choose whether file should be sent or not
    // define: _mx2_ua_ft_default_disable_max_size_
    // value type: BOOL
    public static final int RCS_SETTING_FT_IGNORE_SIZE_LIMITS =                         2023;

    // RCS-e file transfer: Automatic accepting of FT invitation
    // define: _mx2_ua_ft_auto_accept_immediately_
    // value type: BOOL
    public static final int RCS_SETTING_FT_AUTO_ACCEPT =                                2024;

    // Presence URI resource format
    // define: _mx2_ua_pres_uri_format_
    // value type: ENUM: EnumUriType
    public static final int RCS_SETTING_PRESENCE_URI_FORMAT =                           2025;

    // Video rotation method
    // define: _mx2_ua_video_rotation_method_
    // value type: ENUM: RotationMethod
    public static final int RCS_SETTING_VIDEO_ROTATION_METHOD =                         2026;

    // Video profile ID
    // define: _mx2_ua_video_profile_level_
    // value type: STR
    public static final int RCS_SETTING_VIDEO_PROFILE_LEVEL_ID =                        2027;

    // Timeout in seconds
    // define: _mx2_ua_video_max_lost_frames_interval_
    // value type: INT
    public static final int RCS_SETTING_VIDEO_MAX_LOST_TIMEOUT =                        2028;

    // Timeout in seconds
    // define: _mx2_ua_audio_max_lost_frames_interval_
    // value type: INT
    public static final int RCS_SETTING_AUDIO_MAX_LOST_TIMEOUT =                        2029;

    // Default call verifying timeout in seconds
    // define: _mx2_ua_call_verifying_timer_
    // value type: INT
    public static final int RCS_SETTING_CALL_VERIFYING_TIMEOUT =                        2030;

    // Default call P-associated-URI:tel field
    // define: _mx2_ua_pai_tel_
    // value type: STR
    public static final int RCS_SETTING_UA_PAI_TEL =                                    2031;

    // Default call P-associated-URI:sip field
    // define: _mx2_ua_pai_sip_
    // value type: STR
    public static final int RCS_SETTING_UA_PAI_SIP =                                    2032;

    // Default call ending timeout in seconds
    // define: _mx2_ua_call_ending_timer_
    // value type: INT
    public static final int RCS_SETTING_CALL_ENDING_TIMEOUT =                           2033;

    // Defines if the call BYE reason field must be included in SIP requests
    // define: _mx2_ua_al_add_bye_reason_
    // value type: INT
    public static final int RCS_SETTING_IM_ADD_BYE_REASON =                             2034;

    // Maximum amount of time between registrations when the reregistration service is required
    // define: _mx2_ua_max_reconnection_timeout_
    // value type: INT
    public static final int RCS_SETTING_UA_MAX_RECONNECTION_TIMEOUT =                   2035;

    // User-Agent SIP header value
    // define: _mx2_ua_product_id_
    // value type: STR
    public static final int RCS_SETTING_UA_PRODUCT_ID =                                 2036;

    // User-Agent SIP header value
    // define: _mx2_ua_product_name_
    // value type: STR
    public static final int RCS_SETTING_UA_PRODUCT_NAME =                               2037;

    // User-Agent SIP header value
    // define: _mx2_ua_product_version_
    // value type: STR
    public static final int RCS_SETTING_UA_PRODUCT_VERSION =                            2038;

    // User-Agent SIP timer field value
    // define: _mx2_ua_sip_timer_mode_
    // value type: INT
    public static final int RCS_SETTING_SIP_TIMER_MODE =                                2039;

    // User-Agent SIP timer field value
    // define: _mx2_ua_sip_session_timer_
    // value type: INT
    public static final int RCS_SETTING_SIP_TIMER_EXPIRES =                             2040;

    // User-Agent SIP timer field value
    // define: _mx2_ua_sip_session_timer_min_se_
    // value type: INT
    public static final int RCS_SETTING_SIP_TIMER_MIN_EXPIRES =                         2041;

    // User-Agent SIP 180 RINGING handling
    // define: _mx2_ua_sip_handle_early_media_180_
    // value type: ENUM: EnumEarlyMedia
    public static final int RCS_SETTING_CALL_EARLY_MEDIA =                             2042;

    // Default call DTMF sending mode
    // define: _mx2_ua_dtmf_sending_mode_
    // value type: INT
    public static final int RCS_SETTING_CALL_DTMF_MODE =                                2043;

    // Enables rport SIP header
    // define: _mx2_ua_use_rport_
    // value type: BOOL
    public static final int RCS_SETTING_SIP_USE_RPORT =                                 2044;

    // Enables user endpoint alias SIP url
    // define: _mx2_ua_use_alias_
    // value type: INT
    public static final int RCS_SETTING_SIP_USE_ALIAS =                                 2045;

    // UA SIP headers stored as name:value;... pairs list
    // define: _mx2_ua_application_custom_heaaders_
    // value type: STR
    public static final int RCS_SETTING_SIP_USER_DEFINED_HEADERS =                      2046;

    // Configuration features supported by UA
    // define: _mx2_ua_supported_features_
    // value type: INT
    public static final int RCS_SETTING_UA_FEATURES =                                   2047;

    // Default application configuration
    // define: _mx2_ua_configuration_profile_
    // value type: ENUM: EnumUseCaseProfile
    public static final int RCS_SETTING_UA_CONFIGURATION_PROFILE =                      2048;

    // Allows to put client call event records in chat log
    // define: _mx2_ua_add_call_events_chat_
    // value type: BOOL
    public static final int RCS_SETTING_IM_ADD_CALL_EVENTS =                            2049;

    // SMS message center for CS chat support
    // define: _mx2_ua_smsc_
    // value type: STR
    public static final int RCS_SETTING_IM_SMSC =                                      2050;

    // Defines the SIP call preconditions support level
    // define: _mx2_ua_call_preconditions_
    // value type: INT
    public static final int RCS_SETTING_CALL_PRECONDITIONS =                           2051;

    // Enables client SIP call precondition support
    // define: _mx2_ua_enable_preconditions_
    // value type: BOOL
    public static final int RCS_SETTING_CALL_ENABLE_PRECONDITIONS =                    2052;

    // Call anonyimzation mode
    // define: _mx2_ua_call_anonymization_mode_
    // value type: INT
    public static final int RCS_SETTING_CALL_ANONYMIZATION =                           2053;

    // Call engine connection timeout in milliseconds
    // define: _mx2_ua_reconnection_timeout_
    // value type: INT
    public static final int RCS_SETTING_UA_RECONNECTION_TIMEOUT =                      2054;

    // SIP Connection timeout in milliseconds
    // define: _mx2_ua_connection_timeout_
    // value type: INT
    public static final int RCS_SETTING_UA_CONNECTION_TIMEOUT =                        2055;

    // Telephony tag value in SDP
    // define: _mx2_ua_telephony_tag_
    // value type: STR
    public static final int RCS_SETTING_UA_TELEPHONY_TAG =                              2056;

    // Defines if the REG event package subscription is enabled
    // define: _mx2_ua_reg_event_subscription_
    // value type: ENUM: EnumRegEventSubscribe
    public static final int RCS_SETTING_UA_REG_EVENT_SUBSCRIPTION =                     2057;

    // Add user=phone in contact header.
    // define: _mx2_ua_add_user_phone_param_
    // value type: BOOL
    public static final int RCS_SETTING_UA_ADD_USER_PHONE =                             2058;

    // Call volume in range from 0 to 1.
    // define: _mx_ua_call_gain_
    // value type: INT
    public static final int RCS_SETTING_CALL_VOLUME =                                   2059;

    // MmsGateway profile.
    // define: _mx_ua_mms_gateway_
    // value type: Profile <MmsGateway>
    public static final int RCS_SETTING_IM_MMS_GATEWAY =                                2060;

    // MMS Maximum message size allowed in bytes.
    // define: _mx_ua_mms_max_message_size_
    // value type: INT
    public static final int RCS_SETTING_IM_MMS_MAXSIZE =                                2061;

    // Enables preferred CPM fallback mode to MMS in case of failure
    // define: _mx2_ua_ft_fallback_to_mms_preferred_
    // value type: BOOL
    public static final int RCS_SETTING_FT_FALLBACK_PREFER_MMS =                        2062;

    // Disables phone-context part in tel uris
    // define: _mx2_ua_disable_phone_context_
    // value type: BOOL
    public static final int RCS_SETTING_UA_DISABLE_PHONE_CONTEXT =                      2063;

    // RTP Jitter Buffer size in milliseconds
    // define: _mx2_ua_al_jitter_buffer_size_
    // value type: INT
    public static final int RCS_SETTING_AUDIO_JB_SIZE =                                2064;

    // RTP Jitter Buffer minimum waiting threshold in milliseconds
    // define: _mx2_ua_al_jitter_bufer_prefetch_min_
    // value type: INT
    public static final int RCS_SETTING_AUDIO_JB_PREFETCH_MIN =                        2065;

    // RTP Jitter Buffer maximum waiting threshold in milliseconds
    // define: _mx2_ua_al_jitter_bufer_prefetch_max_
    // value type: INT
    public static final int RCS_SETTING_AUDIO_JB_PREFETCH_MAX =                        2066;

    // RTP Jitter Buffer initial buildup in milliseconds
    // define: _mx2_ua_al_jitter_bufer_prefetch_init_
    // value type: INT
    public static final int RCS_SETTING_AUDIO_JB_PREFETCH_INIT =                       2067;

    // Enables reducing of receiving packet tasting interval by minimizing jitter buffer
    // define: _mx2_ua_al_minimize_jitter_bufer_
    // value type: BOOL
    public static final int RCS_SETTING_AUDIO_MIN_CFG =                                2068;

    //End of settings
    public static final int RCS_SETTING_END =                                           2069;
}
