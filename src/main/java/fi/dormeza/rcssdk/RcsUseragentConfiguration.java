package fi.dormeza.rcssdk;

/**
 * Identifiers of the RCS user agent auto-configuration parameters.
 */
public class RcsUseragentConfiguration {
    /** Parameter RCS_AC_VERSION. */
    public static final int RCS_AC_VERSION = 4000;

    /** Parameter RCS_AC_VALIDITY. */
    public static final int RCS_AC_VALIDITY = 4001;

    /** Parameter RCS_AC_TOKEN. */
    public static final int RCS_AC_TOKEN = 4002;

    /** Parameter RCS_AC_TOKEN_VALIDITY. */
    public static final int RCS_AC_TOKEN_VALIDITY = 4003;

    /** Parameter RCS_AC_MSG_TITLE. */
    public static final int RCS_AC_MSG_TITLE = 4004;

    /** Parameter RCS_AC_MSG_MESSAGE. */
    public static final int RCS_AC_MSG_MESSAGE = 4005;

    /** Parameter RCS_AC_MSG_ACCEPT_BTN. */
    public static final int RCS_AC_MSG_ACCEPT_BTN = 4006;

    /** Parameter RCS_AC_MSG_REJECT_BTN. */
    public static final int RCS_AC_MSG_REJECT_BTN = 4007;

    /** Parameter RCS_AC_IMSAPP_APPID. */
    public static final int RCS_AC_IMSAPP_APPID = 4008;

    /** Parameter RCS_AC_IMSAPP_NAME. */
    public static final int RCS_AC_IMSAPP_NAME = 4009;

    /** Parameter RCS_AC_IMSAPP_APPREF. */
    public static final int RCS_AC_IMSAPP_APPREF = 4010;

    /** Parameter RCS_AC_CONREFS. */
    public static final int RCS_AC_CONREFS = 4011;

    /** Parameter RCS_AC_PDPCONTEXTOPERPREF. */
    public static final int RCS_AC_PDPCONTEXTOPERPREF = 4012;

    /** Parameter RCS_AC_TIMER1. */
    public static final int RCS_AC_TIMER1 = 4013;

    /** Parameter RCS_AC_TIMER2. */
    public static final int RCS_AC_TIMER2 = 4014;

    /** Parameter RCS_AC_TIMER4. */
    public static final int RCS_AC_TIMER4 = 4015;

    /** Parameter RCS_AC_PRIVATEUSERID. */
    public static final int RCS_AC_PRIVATEUSERID = 4016;

    /** Parameter RCS_AC_PUBLICUSERID. */
    public static final int RCS_AC_PUBLICUSERID = 4017;

    /** Parameter RCS_AC_HOMEDOMAINNAME. */
    public static final int RCS_AC_HOMEDOMAINNAME = 4018;

    /** Parameter RCS_AC_NATURLFMT. */
    public static final int RCS_AC_NATURLFMT = 4019;

    /** Parameter RCS_AC_INTURLFMT. */
    public static final int RCS_AC_INTURLFMT = 4020;

    /** Parameter RCS_AC_QVALUE. */
    public static final int RCS_AC_QVALUE = 4021;

    /** Parameter RCS_AC_SDPAR_VOICECALLS. */
    public static final int RCS_AC_SDPAR_VOICECALLS = 4022;

    /** Parameter RCS_AC_SDPAR_CHAT. */
    public static final int RCS_AC_SDPAR_CHAT = 4023;

    /** Parameter RCS_AC_SDPAR_SENDSMS. */
    public static final int RCS_AC_SDPAR_SENDSMS = 4024;

    /** Parameter RCS_AC_SDPAR_SENDMMS. */
    public static final int RCS_AC_SDPAR_SENDMMS = 4025;

    /** Parameter RCS_AC_SDPAR_FILETRANSFER. */
    public static final int RCS_AC_SDPAR_FILETRANSFER = 4026;

    /** Parameter RCS_AC_SDPAR_VIDEOSHARE. */
    public static final int RCS_AC_SDPAR_VIDEOSHARE = 4027;

    /** Parameter RCS_AC_SDPAR_IMAGESHARE. */
    public static final int RCS_AC_SDPAR_IMAGESHARE = 4028;

    /** Parameter RCS_AC_SDPAR_VIDEOCALL. */
    public static final int RCS_AC_SDPAR_VIDEOCALL = 4029;

    /** Parameter RCS_AC_SDPAR_GEOLOCPUSH. */
    public static final int RCS_AC_SDPAR_GEOLOCPUSH = 4030;

    /** Parameter RCS_AC_MAXSIZEIMAGESHARE. */
    public static final int RCS_AC_MAXSIZEIMAGESHARE = 4031;

    /** Parameter RCS_AC_MAXTIMEVIDEOSHARE. */
    public static final int RCS_AC_MAXTIMEVIDEOSHARE = 4032;

    /** Parameter RCS_AC_ICSI. */
    public static final int RCS_AC_ICSI = 4033;

    /** Parameter RCS_AC_ICSIRESALLOCMODE. */
    public static final int RCS_AC_ICSIRESALLOCMODE = 4034;

    /** Parameter RCS_AC_ADDRESS. */
    public static final int RCS_AC_ADDRESS = 4035;

    /** Parameter RCS_AC_ADDRESSTYPE. */
    public static final int RCS_AC_ADDRESSTYPE = 4036;

    /** Parameter RCS_AC_VOICEDOMAINPREFEUTRAN. */
    public static final int RCS_AC_VOICEDOMAINPREFEUTRAN = 4037;

    /** Parameter RCS_AC_SMSOVERIPINDI. */
    public static final int RCS_AC_SMSOVERIPINDI = 4038;

    /** Parameter RCS_AC_KEEPALIVEENABLED. */
    public static final int RCS_AC_KEEPALIVEENABLED = 4039;

    /** Parameter RCS_AC_VOICEDOMAINPREFUTRAN. */
    public static final int RCS_AC_VOICEDOMAINPREFUTRAN = 4040;

    /** Parameter RCS_AC_MOBMANIMSVOICETERMINATION. */
    public static final int RCS_AC_MOBMANIMSVOICETERMINATION = 4041;

    /** Parameter RCS_AC_REGRETRYBASETIME. */
    public static final int RCS_AC_REGRETRYBASETIME = 4042;

    /** Parameter RCS_AC_REGRETRYMAXTIME. */
    public static final int RCS_AC_REGRETRYMAXTIME = 4043;

    /** Parameter RCS_AC_PHONECONTEXT. */
    public static final int RCS_AC_PHONECONTEXT = 4044;

    /** Parameter RCS_AC_PC_PUBLICUSERID. */
    public static final int RCS_AC_PC_PUBLICUSERID = 4045;

    /** Parameter RCS_AC_AUTHTYPE. */
    public static final int RCS_AC_AUTHTYPE = 4046;

    /** Parameter RCS_AC_REALM. */
    public static final int RCS_AC_REALM = 4047;

    /** Parameter RCS_AC_USERNAME. */
    public static final int RCS_AC_USERNAME = 4048;

    /** Parameter RCS_AC_USERPWD. */
    public static final int RCS_AC_USERPWD = 4049;

    /** Parameter RCS_AC_RCSAPP_APPID. */
    public static final int RCS_AC_RCSAPP_APPID = 4050;

    /** Parameter RCS_AC_RCSAPP_NAME. */
    public static final int RCS_AC_RCSAPP_NAME = 4051;

    /** Parameter RCS_AC_RCSAPP_APPREF. */
    public static final int RCS_AC_RCSAPP_APPREF = 4052;

    /** Parameter RCS_AC_RCSAPP_IMS_TOAPPREF. */
    public static final int RCS_AC_RCSAPP_IMS_TOAPPREF = 4053;

    /** Parameter RCS_AC_SERVICES_PRESENCE. */
    public static final int RCS_AC_SERVICES_PRESENCE = 4054;

    /** Parameter RCS_AC_SERVICES_CHAT. */
    public static final int RCS_AC_SERVICES_CHAT = 4055;

    /** Parameter RCS_AC_SERVICES_GROUPCHAT. */
    public static final int RCS_AC_SERVICES_GROUPCHAT = 4056;

    /** Parameter RCS_AC_SERVICES_FILE_TRANSFER. */
    public static final int RCS_AC_SERVICES_FILE_TRANSFER = 4057;

    /** Parameter RCS_AC_SERVICES_STANDALONE_MSG. */
    public static final int RCS_AC_SERVICES_STANDALONE_MSG = 4058;

    /** Parameter RCS_AC_SERVICES_GEOLOCPULL. */
    public static final int RCS_AC_SERVICES_GEOLOCPULL = 4059;

    /** Parameter RCS_AC_SERVICES_GEOLOCPUSH. */
    public static final int RCS_AC_SERVICES_GEOLOCPUSH = 4060;

    /** Parameter RCS_AC_SERVICES_VIDEO_SHARE. */
    public static final int RCS_AC_SERVICES_VIDEO_SHARE = 4061;

    /** Parameter RCS_AC_SERVICES_IMAGE_SHARE. */
    public static final int RCS_AC_SERVICES_IMAGE_SHARE = 4062;

    /** Parameter RCS_AC_SERVICES_IP_VOICE_CALL. */
    public static final int RCS_AC_SERVICES_IP_VOICE_CALL = 4063;

    /** Parameter RCS_AC_SERVICES_IP_VIDEO_CALL. */
    public static final int RCS_AC_SERVICES_IP_VIDEO_CALL = 4064;

    /** Parameter RCS_AC_REVOKETIMER. */
    public static final int RCS_AC_REVOKETIMER = 4065;

    /** Parameter RCS_AC_ENABLEPNBMANAGEMENT. */
    public static final int RCS_AC_ENABLEPNBMANAGEMENT = 4066;

    /** Parameter RCS_AC_ENABLEXDMSUBSCRIBE. */
    public static final int RCS_AC_ENABLEXDMSUBSCRIBE = 4067;

    /** Parameter RCS_AC_XCAPROOTURI. */
    public static final int RCS_AC_XCAPROOTURI = 4068;

    /** Parameter RCS_AC_XCAPAUTHENTICATIONUSERNAME. */
    public static final int RCS_AC_XCAPAUTHENTICATIONUSERNAME = 4069;

    /** Parameter RCS_AC_XCAPAUTHENTICATIONSECRET. */
    public static final int RCS_AC_XCAPAUTHENTICATIONSECRET = 4070;

    /** Parameter RCS_AC_XCAPAUTHENTICATIONTYPE. */
    public static final int RCS_AC_XCAPAUTHENTICATIONTYPE = 4071;

    /** Parameter RCS_AC_GEOLOC_TEXTMAXLENGTH. */
    public static final int RCS_AC_GEOLOC_TEXTMAXLENGTH = 4072;

    /** Parameter RCS_AC_GEOLOC_LOCINFOMAXVALID. */
    public static final int RCS_AC_GEOLOC_LOCINFOMAXVALID = 4073;

    /** Parameter RCS_AC_GEOLOC_OPEN. */
    public static final int RCS_AC_GEOLOC_OPEN = 4074;

    /** Parameter RCS_AC_GEOLOC_PULLAPIGWADDR. */
    public static final int RCS_AC_GEOLOC_PULLAPIGWADDR = 4075;

    /** Parameter RCS_AC_GEOLOC_PULLBLOCKTIMER. */
    public static final int RCS_AC_GEOLOC_PULLBLOCKTIMER = 4076;

    /** Parameter RCS_AC_GEOLOC_ADDR. */
    public static final int RCS_AC_GEOLOC_ADDR = 4077;

    /** Parameter RCS_AC_GEOLOC_ADDRTYPE. */
    public static final int RCS_AC_GEOLOC_ADDRTYPE = 4078;

    /** Parameter RCS_AC_IM_MSGTECH. */
    public static final int RCS_AC_IM_MSGTECH = 4079;

    /** Parameter RCS_AC_IMCAPALWAYSON. */
    public static final int RCS_AC_IMCAPALWAYSON = 4080;

    /** Parameter RCS_AC_GROUPCHATFULLSTANDFWD. */
    public static final int RCS_AC_GROUPCHATFULLSTANDFWD = 4081;

    /** Parameter RCS_AC_GROUPCHATONLYFSTANDFWD. */
    public static final int RCS_AC_GROUPCHATONLYFSTANDFWD = 4082;

    /** Parameter RCS_AC_IMWARNSF. */
    public static final int RCS_AC_IMWARNSF = 4083;

    /** Parameter RCS_AC_SMSFALLBACKAUTH. */
    public static final int RCS_AC_SMSFALLBACKAUTH = 4084;

    /** Parameter RCS_AC_IMCAPNONRCS. */
    public static final int RCS_AC_IMCAPNONRCS = 4085;

    /** Parameter RCS_AC_IMWARNIW. */
    public static final int RCS_AC_IMWARNIW = 4086;

    /** Parameter RCS_AC_AUTACCEPT. */
    public static final int RCS_AC_AUTACCEPT = 4087;

    /** Parameter RCS_AC_IMSESSIONSTART. */
    public static final int RCS_AC_IMSESSIONSTART = 4088;

    /** Parameter RCS_AC_AUTACCEPTGROUPCHAT. */
    public static final int RCS_AC_AUTACCEPTGROUPCHAT = 4089;

    /** Parameter RCS_AC_IM_FIRSTMSGINVITE. */
    public static final int RCS_AC_IM_FIRSTMSGINVITE = 4090;

    /** Parameter RCS_AC_TIMERIDLE. */
    public static final int RCS_AC_TIMERIDLE = 4091;

    /** Parameter RCS_AC_MAXCONCURRENTSESSION. */
    public static final int RCS_AC_MAXCONCURRENTSESSION = 4092;

    /** Parameter RCS_AC_IM_MULTIMEDIACHAT. */
    public static final int RCS_AC_IM_MULTIMEDIACHAT = 4093;

    /** Parameter RCS_AC_MAXSIZE1TO1. */
    public static final int RCS_AC_MAXSIZE1TO1 = 4094;

    /** Parameter RCS_AC_MAXSIZE1TOM. */
    public static final int RCS_AC_MAXSIZE1TOM = 4095;

    /** Parameter RCS_AC_FTWARNSIZE. */
    public static final int RCS_AC_FTWARNSIZE = 4096;

    /** Parameter RCS_AC_MAXSIZEFILETR. */
    public static final int RCS_AC_MAXSIZEFILETR = 4097;

    /** Parameter RCS_AC_FTTHUMB. */
    public static final int RCS_AC_FTTHUMB = 4098;

    /** Parameter RCS_AC_FTFTSTANDFWENABLED. */
    public static final int RCS_AC_FTFTSTANDFWENABLED = 4099;

    /** Parameter RCS_AC_FTCAPALWAYSON. */
    public static final int RCS_AC_FTCAPALWAYSON = 4100;

    /** Parameter RCS_AC_FTAUTACCEPT. */
    public static final int RCS_AC_FTAUTACCEPT = 4101;

    /** Parameter RCS_AC_FTHTTPCSURI. */
    public static final int RCS_AC_FTHTTPCSURI = 4102;

    /** Parameter RCS_AC_FTHTTPCSUSER. */
    public static final int RCS_AC_FTHTTPCSUSER = 4103;

    /** Parameter RCS_AC_FTHTTPCSPWD. */
    public static final int RCS_AC_FTHTTPCSPWD = 4104;

    /** Parameter RCS_AC_FTDEFAULTMECH. */
    public static final int RCS_AC_FTDEFAULTMECH = 4105;

    /** Parameter RCS_AC_PRESSRVCAP. */
    public static final int RCS_AC_PRESSRVCAP = 4106;

    /** Parameter RCS_AC_DEFERREDMSGFUNCURI. */
    public static final int RCS_AC_DEFERREDMSGFUNCURI = 4107;

    /** Parameter RCS_AC_MAXADHOCGROUPSIZE. */
    public static final int RCS_AC_MAXADHOCGROUPSIZE = 4108;

    /** Parameter RCS_AC_CONFFCTYURI. */
    public static final int RCS_AC_CONFFCTYURI = 4109;

    /** Parameter RCS_AC_EXPLODERURI. */
    public static final int RCS_AC_EXPLODERURI = 4110;

    /** Parameter RCS_AC_POLLINGPERIOD. */
    public static final int RCS_AC_POLLINGPERIOD = 4111;

    /** Parameter RCS_AC_POLLINGRATE. */
    public static final int RCS_AC_POLLINGRATE = 4112;

    /** Parameter RCS_AC_POLLINGRATEPERIOD. */
    public static final int RCS_AC_POLLINGRATEPERIOD = 4113;

    /** Parameter RCS_AC_CAPINFOEXPIRY. */
    public static final int RCS_AC_CAPINFOEXPIRY = 4114;

    /** Parameter RCS_AC_CAPDISCOVERY_DEFAULTDISC. */
    public static final int RCS_AC_CAPDISCOVERY_DEFAULTDISC = 4115;

    /** Parameter RCS_AC_CAP_MSGCAPVALIDITY. */
    public static final int RCS_AC_CAP_MSGCAPVALIDITY = 4116;

    /** Parameter RCS_AC_RCSEONLYAPN. */
    public static final int RCS_AC_RCSEONLYAPN = 4117;

    /** Parameter RCS_AC_ENABLERCSESWITCH. */
    public static final int RCS_AC_ENABLERCSESWITCH = 4118;

    /** Parameter RCS_AC_APN_ALWAYSUSEIMSAPN. */
    public static final int RCS_AC_APN_ALWAYSUSEIMSAPN = 4119;

    /** Parameter RCS_AC_ENDUSERCONFREQID. */
    public static final int RCS_AC_ENDUSERCONFREQID = 4120;

    /** Parameter RCS_AC_OTHER_ALLOWVSSAVE. */
    public static final int RCS_AC_OTHER_ALLOWVSSAVE = 4121;

    /** Parameter RCS_AC_PSSIGNALLING. */
    public static final int RCS_AC_PSSIGNALLING = 4122;

    /** Parameter RCS_AC_PSMEDIA. */
    public static final int RCS_AC_PSMEDIA = 4123;

    /** Parameter RCS_AC_PSRTMEDIA. */
    public static final int RCS_AC_PSRTMEDIA = 4124;

    /** Parameter RCS_AC_WIFISIGNALLING. */
    public static final int RCS_AC_WIFISIGNALLING = 4125;

    /** Parameter RCS_AC_WIFIMEDIA. */
    public static final int RCS_AC_WIFIMEDIA = 4126;

    /** Parameter RCS_AC_WIFIRTMEDIA. */
    public static final int RCS_AC_WIFIRTMEDIA = 4127;

    /** Parameter RCS_AC_OTHER_UUIDVALUE. */
    public static final int RCS_AC_OTHER_UUIDVALUE = 4128;

    /** Parameter RCS_AC_OTHER_IPCALLBREAKOUT. */
    public static final int RCS_AC_OTHER_IPCALLBREAKOUT = 4129;

    /** Parameter RCS_AC_OTHER_IPCALLBREAKOUTCS. */
    public static final int RCS_AC_OTHER_IPCALLBREAKOUTCS = 4130;
    /** Parameter RCS_AC_OTHER_RCSIPVIDEOCALLUPGRADEFROMCS. */
    public static final int RCS_AC_OTHER_RCSIPVIDEOCALLUPGRADEFROMCS = 4131;
    /** Parameter RCS_AC_OTHER_RCSIPVIDEOCALLUPGRADEONCAPERROR. */
    public static final int RCS_AC_OTHER_RCSIPVIDEOCALLUPGRADEONCAPERROR = 4132;
    /** Parameter RCS_AC_OTHER_RCSIPVIDEOCALLUPGRADEATTEMPTEARLY. */
    public static final int RCS_AC_OTHER_RCSIPVIDEOCALLUPGRADEATTEMPTEARLY = 4133;
    /** Parameter RCS_AC_UX_MESSAGINGUX. */
    public static final int RCS_AC_UX_MESSAGINGUX = 4134;
    /** Parameter RCS_AC_DELIVERYTIMEOUT. */
    public static final int RCS_AC_DELIVERYTIMEOUT = 4135;
    /** Parameter RCS_AC_FTHTTPCAPALWAYSON. */
    public static final int RCS_AC_FTHTTPCAPALWAYSON = 4136;
    /** Parameter RCS_AC_CUSTOM_CONTACTS_URL. */
    public static final int RCS_AC_CUSTOM_CONTACTS_URL = 4137;
    /** Parameter RCS_AC_AVAILABILITYAUTH. */
    public static final int RCS_AC_AVAILABILITYAUTH = 4138;
    /** Parameter RCS_AC_AUTMA. */
    public static final int RCS_AC_AUTMA = 4139;
    /** Parameter RCS_AC_FAVLINK_OPFAVURL. */
    public static final int RCS_AC_FAVLINK_OPFAVURL = 4140;
    /** Parameter RCS_AC_FAVLINK_LABELMAXLENGTH. */
    public static final int RCS_AC_FAVLINK_LABELMAXLENGTH = 4141;
    /** Parameter RCS_AC_ICONMAXSIZE. */
    public static final int RCS_AC_ICONMAXSIZE = 4142;
    /** Parameter RCS_AC_NOTEMAXSIZE. */
    public static final int RCS_AC_NOTEMAXSIZE = 4143;
    /** Parameter RCS_AC_PRESENCE_VIP_NONVIPPOLLPERIODSETTING. */
    public static final int RCS_AC_PRESENCE_VIP_NONVIPPOLLPERIODSETTING = 4144;
    /** Parameter RCS_AC_PRESENCE_VIP_NONVIPMAXPOLLPERPERIOD. */
    public static final int RCS_AC_PRESENCE_VIP_NONVIPMAXPOLLPERPERIOD = 4145;
    /** Parameter RCS_AC_PUBLISHTIMER. */
    public static final int RCS_AC_PUBLISHTIMER = 4146;
    /** Parameter RCS_AC_PRESENCE_NICKNAMELENGTH. */
    public static final int RCS_AC_PRESENCE_NICKNAMELENGTH = 4147;
    /** Parameter RCS_AC_PRESENCE_LOCATION_TEXTMAXLENGTH. */
    public static final int RCS_AC_PRESENCE_LOCATION_TEXTMAXLENGTH = 4148;
    /** Parameter RCS_AC_PRESENCE_LOCATION_LOCINFOMAXVALIDTIME. */
    public static final int RCS_AC_PRESENCE_LOCATION_LOCINFOMAXVALIDTIME = 4149;
    /** Parameter RCS_AC_CLIENTOBJDATALIMIT. */
    public static final int RCS_AC_CLIENTOBJDATALIMIT = 4150;
    /** Parameter RCS_AC_CONTENTSERVERURI. */
    public static final int RCS_AC_CONTENTSERVERURI = 4151;
    /** Parameter RCS_AC_SOURCETHROTTLEPUBLISH. */
    public static final int RCS_AC_SOURCETHROTTLEPUBLISH = 4152;
    /** Parameter RCS_AC_MAXNUMBEROFSUBSINPRESENCELIST. */
    public static final int RCS_AC_MAXNUMBEROFSUBSINPRESENCELIST = 4153;
    /** Parameter RCS_AC_SERVICEURITEMPLATE. */
    public static final int RCS_AC_SERVICEURITEMPLATE = 4154;
    /** Parameter RCS_AC_RLSURI. */
    public static final int RCS_AC_RLSURI = 4155;
    /** Parameter RCS_AC_CPM_STANDALONEMSG_MAXSIZESTANDALONE. */
    public static final int RCS_AC_CPM_STANDALONEMSG_MAXSIZESTANDALONE = 4156;
    /** Parameter RCS_AC_CPM_MESSAGESTORE_URL. */
    public static final int RCS_AC_CPM_MESSAGESTORE_URL = 4157;
    /** Parameter RCS_AC_CPM_MESSAGESTORE_AUTHPROT. */
    public static final int RCS_AC_CPM_MESSAGESTORE_AUTHPROT = 4158;
    /** Parameter RCS_AC_CPM_MESSAGESTORE_USERNAME. */
    public static final int RCS_AC_CPM_MESSAGESTORE_USERNAME = 4159;
    /** Parameter RCS_AC_CPM_MESSAGESTORE_USERPWD. */
    public static final int RCS_AC_CPM_MESSAGESTORE_USERPWD = 4160;
    /** Parameter RCS_AC_CAPDISCCOMMONSTACK. */
    public static final int RCS_AC_CAPDISCCOMMONSTACK = 4161;
    /** Parameter RCS_AC_SERVICE_IR94VIDEOAUTH. */
    public static final int RCS_AC_SERVICE_IR94VIDEOAUTH = 4162;
    /** Parameter RCS_AC_SERVICE_ALLOWRCSEXTENSIONS. */
    public static final int RCS_AC_SERVICE_ALLOWRCSEXTENSIONS = 4163;
    /** Parameter RCS_AC_IM_GROUPCHATNONRCSWHITELIST_IMCAPNONRCSGROUPCHAT. */
    public static final int RCS_AC_IM_GROUPCHATNONRCSWHITELIST_IMCAPNONRCSGROUPCHAT = 4164;
    /** Parameter RCS_AC_IM_GROUPCHATALLOWEDPREFIXES_PREFIX. */
    public static final int RCS_AC_IM_GROUPCHATALLOWEDPREFIXES_PREFIX = 4165;
    /** Parameter RCS_AC_CHATREVOKETIMER. */
    public static final int RCS_AC_CHATREVOKETIMER = 4166;
    /** Parameter RCS_AC_CPM_MESSAGESTORE_SYNCTIMER. */
    public static final int RCS_AC_CPM_MESSAGESTORE_SYNCTIMER = 4167;
    /** Parameter RCS_AC_CPM_MESSAGESTORE_SMSSTORE. */
    public static final int RCS_AC_CPM_MESSAGESTORE_SMSSTORE = 4168;
    /** Parameter RCS_AC_CPM_MESSAGESTORE_MMSSTORE. */
    public static final int RCS_AC_CPM_MESSAGESTORE_MMSSTORE = 4169;
    /** Parameter RCS_AC_NONRCSCAPINFOEXPIRY. */
    public static final int RCS_AC_NONRCSCAPINFOEXPIRY = 4170;
    /** Parameter RCS_AC_CAPDISCOVERYWL_PREFIX. */
    public static final int RCS_AC_CAPDISCOVERYWL_PREFIX = 4171;
    /** Parameter RCS_AC_OTHER_EXTENSIONSMAXMSRPSIZE. */
    public static final int RCS_AC_OTHER_EXTENSIONSMAXMSRPSIZE = 4172;
    /** Parameter RCS_AC_MAX_RRAM_DURATION. */
    public static final int RCS_AC_MAX_RRAM_DURATION = 4173;
    /** Parameter RCS_AC_MAXSIZEFILETRINCOMING. */
    public static final int RCS_AC_MAXSIZEFILETRINCOMING = 4174;
    /** Parameter RCS_AC_CPM_MESSAGESTORE_DATACONNECTIONSYNCTIMER. */
    public static final int RCS_AC_CPM_MESSAGESTORE_DATACONNECTIONSYNCTIMER = 4175;
    /** Parameter. RCS_AC_CPM_MESSAGESTORE_DISABLEDIRECTIONHEADER. */
    public static final int RCS_AC_CPM_MESSAGESTORE_DISABLEDIRECTIONHEADER = 4176;
    /** Parameter. RCS_AC_CAPDISCOVERY_DISABLEINITIALADDRESSBOOKSCAN. */
    public static final int RCS_AC_CAPDISCOVERY_DISABLEINITIALADDRESSBOOKSCAN = 4177;
    /** Parameter. RCS_AC_APN_NOMSRPSUPPORT. */
    public static final int RCS_AC_APN_NOMSRPSUPPORT = 4178;
    /** Parameter. RCS_AC_OTHER_IPVIDEOCALLDEFAULTMECH Default mechanism for IP video calls. */
    public static final int RCS_AC_OTHER_IPVIDEOCALLDEFAULTMECH = 4179;

    /** Parameter. RCS_AC_NAP_ID. */
    public static final int RCS_AC_NAP_ID = 4180;


    /** Parameter. RCS_AC_NAP_NAME. */
    public static final int RCS_AC_NAP_NAME = 4181;
    /** Parameter. RCS_AC_NAP_ADDRTYPE. */
    public static final int RCS_AC_NAP_ADDRTYPE = 4182;
    /** Parameter. RCS_AC_NAP_ADDR. */
    public static final int RCS_AC_NAP_ADDR = 4183;
    /** Parameter. RCS_AC_NAP_BEARERTYPE. */
    public static final int RCS_AC_NAP_BEARERTYPE = 4184;
    /** Parameter. RCS_AC_NAP_AUTHINFO_AUTHTYPE. */
    public static final int RCS_AC_NAP_AUTHINFO_AUTHTYPE = 4185;
    /** Parameter. RCS_AC_NAP_AUTHINFO_AUTHNAME. */
    public static final int RCS_AC_NAP_AUTHINFO_AUTHNAME = 4186;
    /** Parameter. RCS_AC_NAP_AUTHINFO_AUTHSECRET. */
    public static final int RCS_AC_NAP_AUTHINFO_AUTHSECRET = 4187;
    /** Parameter. RCS_AC_NAP_BEARERPARAMS_3GPPPS_PDPTYPE. */
    public static final int RCS_AC_NAP_BEARERPARAMS_3GPPPS_PDPTYPE = 4188;
    /** Parameter. RCS_AC_PROXY_ID. */
    public static final int RCS_AC_PROXY_ID = 4189;
    /** Parameter. RCS_AC_PROXY_NAME. */
    public static final int RCS_AC_PROXY_NAME = 4190;
    /** Parameter. RCS_AC_PROXY_ADDDRTYPE. */
    public static final int RCS_AC_PROXY_ADDDRTYPE = 4191;
    /** Parameter. RCS_AC_PROXY_ADDR. */
    public static final int RCS_AC_PROXY_ADDR = 4192;
    /** Parameter. RCS_AC_PROXY_AUHTINFO_AUTHTYPE. */
    public static final int RCS_AC_PROXY_AUHTINFO_AUTHTYPE = 4193;
    /** Parameter. RCS_AC_PROXY_AUHTINFO_AUTHNAME. */
    public static final int RCS_AC_PROXY_AUHTINFO_AUTHNAME = 4194;
    /** Parameter. RCS_AC_PROXY_AUHTINFO_AUTHSECRET. */
    public static final int RCS_AC_PROXY_AUHTINFO_AUTHSECRET = 4195;
    /** Parameter. RCS_AC_PROXY_CONREF. */
    public static final int RCS_AC_PROXY_CONREF = 4196;
    /** Parameter. RCS_AC_PROXY_PORT1_NBR. */
    public static final int RCS_AC_PROXY_PORT1_NBR = 4197;
    /** Parameter. RCS_AC_PROXY_PORT1_SERVICENAME1. */
    public static final int RCS_AC_PROXY_PORT1_SERVICENAME1 = 4198;
    /** Parameter. RCS_AC_PROXY_PORT1_SERVICENAME2. */
    public static final int RCS_AC_PROXY_PORT1_SERVICENAME2 = 4199;
    /** Parameter. RCS_AC_PROXY_PORT2_NBR. */
    public static final int RCS_AC_PROXY_PORT2_NBR = 4200;
    /** Parameter. RCS_AC_PROXY_PORT2_SERVICENAME1. */
    public static final int RCS_AC_PROXY_PORT2_SERVICENAME1 = 4201;
    /** Parameter. RCS_AC_PROXY_PORT2_SERVICENAME2. */
    public static final int RCS_AC_PROXY_PORT2_SERVICENAME2 = 4202;
    /** Parameter. RCS_AC_MMS_NAME. */
    public static final int RCS_AC_MMS_NAME = 4203;
    /** Parameter. RCS_AC_MMS_CONREF. */
    public static final int RCS_AC_MMS_CONREF = 4204;
    /** Parameter. RCS_AC_MMS_ADDR. */
    public static final int RCS_AC_MMS_ADDR = 4205;

    /** Parameter RCS_AC_IMSAPP_JOYN_IR51PREVALENCE. */
    public static final int RCS_AC_IMSAPP_JOYN_IR51PREVALENCE = 4206;

    /** Parameter: True / False. Activates the 'Mobile Originated Multimedia Message (MOMMS)' When joyn feature is supported. */
    public static final int RCS_AC_SERVICE_EXT_JOYN_MOMMSAUTH = 4207;

    /** Parameter RCS_AC_SERVICE_EXT_JOYN_CONNMOCONTROL. */
    public static final int RCS_AC_SERVICE_EXT_JOYN_CONNMOCONTROL = 4208;

    /** Parameter: True / False. Activates the 'Mobile Originated Voice Call (MOVC)' When joyn IR.51 is supported. */
    public static final int RCS_AC_SERVICE_EXT_JOYN_IR51VOICEAUTH = 4209;

    /** Parameter: True / False. Activates the 'IP Video' When joyn IR.51 is supported. */
    public static final int RCS_AC_SERVICE_EXT_JOYN_IR51VIDEOAUTH = 4210;

    /** Parameter RCS_AC_IM_CAPAGNOSTICMSG. */
    public static final int RCS_AC_IM_CAPAGNOSTICMSG = 4211;

    /** Parameter RCS_AC_CAP_LASTSEENACTIVE. */
    public static final int RCS_AC_CAP_LASTSEENACTIVE = 4212;

    /** Parameter RCS_AC_UX_VIDEOUX. */
    public static final int RCS_AC_UX_VIDEOUX = 4213;

    /** Parameter: Yes / No. Insert UX that will confirm with user for altering current voice call to a video call. */
    public static final int RCS_AC_UX_INCALLUX  = 4214;

    /** Parameter: Yes / No. Inserts a UX in case of incoming IR.51 call to allow to disable call switch feature. */
    public static final int RCS_AC_UX_IR51SWITCHUX = 4215;

    /** Parameter RCS_AC_UX_WIFISWITCH. */
    public static final int RCS_AC_UX_WIFISWITCH = 4216;

    /** Parameter RCS_AC_UX_IPVIDEOCALLNONRCS. */
    public static final int RCS_AC_UX_IPVIDEOCALLNONRCS = 4217;

    /** Parameter RCS_AC_PSSIGNALLINGROAMING. */
    public static final int RCS_AC_PSSIGNALLINGROAMING = 4218;

    /** Parameter RCS_AC_PSMEDIAROAMING. */
    public static final int RCS_AC_PSMEDIAROAMING = 4219;

    /** Parameter RCS_AC_PSRTMEDIAROAMING. */
    public static final int RCS_AC_PSRTMEDIAROAMING = 4220;

    /** Parameter RCS_AC_P_CSCF_ADDRESS. */
    public static final int RCS_AC_P_CSCF_ADDRESS = 4221;

    /** Parameter RCS_AC_RESALLOCMODE. */
    public static final int RCS_AC_RESALLOCMODE = 4222;

    /** Parameter RCS_AC_SS_DOMAIN_SETTINGS. */
    public static final int RCS_AC_SS_DOMAIN_SETTINGS = 4223;

    /** Parameter RCS_AC_PS_DOMAIN_IMS_SS_CONTROL_PREFERENCE. */
    public static final int RCS_AC_PS_DOMAIN_IMS_SS_CONTROL_PREFERENCE = 4224;

    /** Parameter: Enables RCS Messaging. */
    public static final int RCS_AC_DATAOFF_RCSMESSAGING = 4225;

    /** Parameter: Enables File Transfer. */
    public static final int RCS_AC_DATAOFF_FILETRANSFER = 4226;

    /** Parameter: Enables SMS over IP. */
    public static final int RCS_AC_DATAOFF_SMSOIP = 4227;

    /** Parameter: Enables MMS. */
    public static final int RCS_AC_DATAOFF_MMS = 4228;

    /** Parameter: Enables CS Content share. */
    public static final int RCS_AC_DATAOFF_CONTENTSHARE = 4229;

    /** Parameter: Enables VoLTE. */
    public static final int RCS_AC_DATAOFF_VOLTE = 4230;

    /** Parameter: Enables IR.94. */
    public static final int RCS_AC_DATAOFF_IR94 = 4231;

    /** Parameter: Enables RCS IP video. */
    public static final int RCS_AC_DATAOFF_RCSIPVIDEO = 4232;

    /** Parameter: Enables Provisioning. */
    public static final int RCS_AC_DATAOFF_PROVISIONING = 4233;

    /** Parameter: Enables joyn extensions. */
    public static final int RCS_AC_DATAOFF_EXTENSIONS = 4234;

    /** Parameter: Enables Synchronization. */
    public static final int RCS_AC_DATAOFF_SYNC = 4235;

    /** Parameter: User is allowed to send message only to non-rcs contacts existing in the whitelist*/
    public static final int RCS_AC_IM_GROUPCHATNONRCSWHITELIST_IMCAPNONRCSLIMITGROUPCHAT = 4236;

    /** Parameter RCS_AC_MAXSIZE. */
    public static final int RCS_AC_MAXSIZE = 4237;

    /** Parameter: Call Composer Timer Idle for the session */
    public static final int RCS_AC_OTHER_CALLCOMPOSERTIMERIDLE = 4238;

    /** Parameter RCS_AC_CPM_MESSAGESTORE_EVENTRPTING. */
    public static final int RCS_AC_CPM_MESSAGESTORE_EVENTRPTING = 4239;

    /** Parameter: Authorised Archive. If enabled messages can be sent to Archive */
    public static final int RCS_AC_CPM_MESSAGESTORE_AUTHARCHIVE = 4240;

    /** Parameter: NW Vvm synchronization enabler */
    public static final int RCS_AC_RCSVVMAILSYNC = 4241;

    /** Parameter RCS_AC_SERVICE_COMPOSERAUTH. */
    public static final int RCS_AC_SERVICE_COMPOSERAUTH = 4242;

    /** Parameter RCS_AC_SERVICE_SHAREDMAPAUTH. */
    public static final int RCS_AC_SERVICE_SHAREDMAPAUTH = 4243;

    /** Parameter RCS_AC_SERVICE_SHAREDSKETCHAUTH. */
    public static final int RCS_AC_SERVICE_SHAREDSKETCHAUTH = 4244;

    /** Parameter RCS_AC_SERVICE_POSTCALLAUTH. */
    public static final int RCS_AC_SERVICE_POSTCALLAUTH = 4245;

    /** Parameter RCS_AC_SERVICE_IR51VOICEAUTH. */
    public static final int RCS_AC_SERVICE_IR51VOICEAUTH = 4246;

    /** Parameter RCS_AC_SERVICE_IR51VIDEOAUTH. */
    public static final int RCS_AC_SERVICE_IR51VIDEOAUTH = 4247;

    /** Parameter RCS_AC_SERVICE_VVMAUTH. */
    public static final int RCS_AC_SERVICE_VVMAUTH = 4248;

    /** Parameter RCS_AC_UX_USERALIASAUTH. */
    public static final int RCS_AC_UX_USERALIASAUTH = 4249;

    /** Parameter RCS_AC_UX_VIDEOANDENCALLUX. */
    public static final int RCS_AC_UX_VIDEOANDENCALLUX = 4250;

    /** Parameter RCS_AC_UX_MSGFBDEFAULT. */
    public static final int RCS_AC_UX_MSGFBDEFAULT = 4251;

    /** Parameter RCS_AC_UX_FTFBDEFAULT. */
    public static final int RCS_AC_UX_FTFBDEFAULT = 4252;

    /** Parameter RCS_AC_UX_CALLLOGSBEARERDIFFER. */
    public static final int RCS_AC_UX_CALLLOGSBEARERDIFFER = 4253;

    /** Parameter RCS_AC_CC_RECONNECTGUARDTIMER. */
    public static final int RCS_AC_CC_RECONNECTGUARDTIMER                      = 4254;

    /** Parameter RCS_AC_CC_CFSTRIGGER. */
    public static final int RCS_AC_CC_CFSTRIGGER                               = 4255;

    /** Parameter RCS_AC_CC_MAX1TOMANYRECIPIENTS. */
    public static final int RCS_AC_CC_MAX1TOMANYRECIPIENTS                     = 4256;

    /** Parameter: Gateway Tech Selection for Call Composer */
    public static final int RCS_AC_CC_1TOMANYSELECTEDTECH                      = 4257;

    /** Parameter: Activate/Deactivate Display Notification Service*/
    public static final int RCS_AC_CC_DISPLAYNOTIFICATIONSWITCH                = 4258;

    /** Parameter RCS_AC_CC_FTMAX1TOMANYRECIPIENTS. */
    public static final int RCS_AC_CC_FTMAX1TOMANYRECIPIENTS                   = 4259;

    /** Parameter RCS_AC_CC_SERVICEAVAILABILITYINFOEXPIRY. */
    public static final int RCS_AC_CC_SERVICEAVAILABILITYINFOEXPIRY            = 4260;

    /** Parameter. Last parameter. */
    public static final int RCS_AC_LAST = 4261;
}
