/*
 * Stand-in for the native RCS/IMS engine library librcs_jni (the engine behind fi.dormeza.rcssdk),
 * which cannot be had. This file holds every native of the SDK except the messaging ones (those
 * are in rcs_messaging.c): RcsEngine, RcsVideo, utils.RcsFields, RcsUseragent, RcsSettings,
 * RcsConfiguration, RcsProfile, RcsContact, RcsMsisdn, RcsAddressbook, RcsCall, RcsCalls and
 * RcsAutoconfiguration, plus the far-end control fi.dormeza.rcssdk.farend.FarEnd
 * (stubs/fi/dormeza/rcssdk/farend/FarEnd.java), which has no counterpart in the real engine.
 *
 * It speaks no protocol and uses no network. Everything lives in memory, in a process-wide
 * registry keyed by the user agent's working directory, so a user agent destroyed and created
 * again finds its settings, configuration, profiles, features and address book again. The far end
 * (remote callers, the registrar, the autoconfiguration server) is played through FarEnd.
 *
 * The stand-in holds no licence: rcsLicenseExpiryTime always reports a time already past.
 *
 * Threading: one recursive mutex guards all state. Events are collected while it is held and
 * delivered to Java after it is released, synchronously on the calling thread (the Java side
 * posts them to the main looper). Java callback objects are held as weak global references.
 * Handles are (type << 24 | index), checked on every call; indices of user agents, calls and
 * sessions are never reused, and RcsFields handles carry a generation above bit 32.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

/* Messaging part (rcs_messaging.c) */
extern jlong rcs_msg_db_open(JNIEnv *env, const char *workdir);
extern void rcs_msg_db_reset(JNIEnv *env, jlong db);
extern int rcs_msg_conv_valid(jlong conv);
extern void rcs_msg_user_typing(jlong conv, int typing);

#define FN(cls, name) JNICALL Java_fi_dormeza_rcssdk_##cls##_##name

/* Handle types (1..15 belong to this file) */
enum { H_UA = 1, H_FIELDS = 2, H_AB = 3, H_CALL = 4, H_AC = 5 };
#define MKH(t, i) ((((jlong)(t)) << 24) | (jlong)(i))

/* Enum values shared with Java */
enum { UA_DISABLED, UA_UNCONFIGURED, UA_ENABLING, UA_CONNECTED, UA_DISABLING, UA_FAILED };
enum { REG_DISABLED, REG_REGISTERING, REG_REGISTERED, REG_UPDATING, REG_UNREGISTERING, REG_FAILED };
enum { EV_STATE = 0, EV_REG_STATE = 1, EV_CAPABILITIES = 2,
       EV_CALL_ADDED = 8, EV_CALL_REMOVED = 9, EV_CALL_STATE = 10, EV_CALL_MEDIA = 11 };
enum { F_STATUS = 0, F_MSISDN = 1, F_ACTIVE_FEATURES = 4, F_CALL_STATE = 9, F_CALL_LAST_STATE = 10,
       F_CALL_TYPE = 11, F_UA_STATE = 12, F_REG_STATE = 13 };
enum { CS_INIT, CS_VERIFYING, CS_DIALLING, CS_RINGING, CS_CONNECTING, CS_CONNECTED, CS_UPDATING,
       CS_DISCONNECTING, CS_ENDED };
enum { CT_FULL, CT_CONFERENCE };
enum { MS_NONE, MS_CONNECTING, MS_CONNECTED };
enum { AC_MSISDN_REQUIRED, AC_PIN_REQUIRED, AC_PASSWORD_REQUIRED, AC_COMPLETED, AC_ERROR };
enum { PT_INT, PT_BOOL, PT_STR, PT_STRLIST };
enum { AB_INVALID, AB_NEW, AB_ADDED };
enum { FAR_ANSWER, FAR_RING, FAR_REJECT };

#define LICENCE_EXPIRY      1577836800LL    /* 2020-01-01T00:00:00Z: already past */
#define CONFIG_PROFILES     8
#define MAX_IN_CONFERENCE   5
#define AB_TAGS             4
#define AB_NAME_PARTS       5
#define DOMAIN              "stub.invalid"
#define AC_VALIDITY         "2592000"       /* 30 days, in seconds */
#define AC_TOKEN_VALIDITY   2592000LL
#define FT_WARN_DEFAULT     5242880LL
#define FT_MAX_DEFAULT      20971520LL

static pthread_mutex_t g_lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;
#define LOCK() pthread_mutex_lock(&g_lock)
#define UNLOCK() pthread_mutex_unlock(&g_lock)

/* ------------------------------------------------------------------------------------------ */
/* Small helpers                                                                              */
/* ------------------------------------------------------------------------------------------ */

static void *xrealloc(void *p, size_t n)
{
    void *q = realloc(p, n ? n : 1);
    if (!q) {
        abort();
    }
    return q;
}

static void *xcalloc(size_t n)
{
    void *p = calloc(1, n ? n : 1);
    if (!p) {
        abort();
    }
    return p;
}

static char *xstrdup(const char *s)
{
    if (!s) {
        return NULL;
    }
    size_t n = strlen(s) + 1;
    char *p = xrealloc(NULL, n);
    memcpy(p, s, n);
    return p;
}

#define GROW(arr, n, cap) do { \
        if ((n) >= (cap)) { \
            (cap) = (cap) ? (cap) * 2 : 8; \
            (arr) = xrealloc((arr), sizeof(*(arr)) * (size_t)(cap)); \
        } \
    } while (0)

static int streq(const char *a, const char *b)
{
    return a && b && strcmp(a, b) == 0;
}

static int empty(const char *s)
{
    return !s || !*s;
}

static long long now_s(void)
{
    return (long long)time(NULL);
}

static unsigned rnd(void)
{
    unsigned v = 0;
    FILE *f = fopen("/dev/urandom", "rb");
    if (!f || fread(&v, sizeof v, 1, f) != 1) {
        v = (unsigned)time(NULL) * 2654435761u ^ (unsigned)clock();
    }
    if (f) {
        fclose(f);
    }
    return v;
}

/* jstring to a malloc'd modified-UTF-8 string; NULL for a null jstring */
static char *jstr(JNIEnv *env, jstring s)
{
    if (!s) {
        return NULL;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) {
        return NULL;
    }
    char *r = xstrdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

/* New jstring from a malloc'd string, which is freed */
static jstring jnew_free(JNIEnv *env, char *s)
{
    jstring r = s ? (*env)->NewStringUTF(env, s) : NULL;
    free(s);
    return r;
}

/* Parses a leading decimal number ("16000/320" gives 16000), or true/false; 0 if none */
static int parse_ll(const char *s, long long *out)
{
    if (!s) {
        return 0;
    }
    while (*s == ' ' || *s == '\t') {
        s++;
    }
    if (strcmp(s, "true") == 0) {
        *out = 1;
        return 1;
    }
    if (strcmp(s, "false") == 0) {
        *out = 0;
        return 1;
    }
    char *end = NULL;
    long long v = strtoll(s, &end, 10);
    if (end == s) {
        return 0;
    }
    *out = v;
    return 1;
}

static jintArray jints(JNIEnv *env, const jint *v, int n)
{
    jintArray a = (*env)->NewIntArray(env, n);
    if (a && n > 0) {
        (*env)->SetIntArrayRegion(env, a, 0, n, v);
    }
    return a;
}

/* android.util.Log.d from native code; used for RcsFields.dump only */
static void jlog(JNIEnv *env, const char *tag, const char *msg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log) {
        jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
        jstring jt = (*env)->NewStringUTF(env, tag);
        jstring jm = (*env)->NewStringUTF(env, msg);
        if (d && jt && jm) {
            (*env)->CallStaticIntMethod(env, log, d, jt, jm);
        }
        (*env)->DeleteLocalRef(env, jt);
        (*env)->DeleteLocalRef(env, jm);
        (*env)->DeleteLocalRef(env, log);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
}

/* A table of never-reused indices (slot 0 unused): user agents, calls, sessions */
typedef struct {
    void **p;
    int n;
    int cap;
} tab_t;

static int tab_add(tab_t *t, void *x)
{
    if (t->n == 0) {
        t->n = 1;
    }
    if (t->n >= 0xffffff) {
        return 0;
    }
    GROW(t->p, t->n, t->cap);
    t->p[t->n] = x;
    return t->n++;
}

static void *tab_get(tab_t *t, int i)
{
    return (i > 0 && i < t->n) ? t->p[i] : NULL;
}

static void *tab_handle(tab_t *t, jlong h, int type)
{
    if (h <= 0 || (h >> 24) != type) {
        return NULL;
    }
    return tab_get(t, (int)(h & 0xffffff));
}

/* ------------------------------------------------------------------------------------------ */
/* Field stores: id -> int or string (RcsFields, settings, configuration)                     */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    int id;
    int isstr;
    int ival;
    char *sval;
} fval_t;

typedef struct {
    fval_t *v;
    int n;
    int cap;
} fstore_t;

static fval_t *fs_find(const fstore_t *f, int id)
{
    for (int i = 0; i < f->n; i++) {
        if (f->v[i].id == id) {
            return &f->v[i];
        }
    }
    return NULL;
}

static fval_t *fs_slot(fstore_t *f, int id)
{
    fval_t *x = fs_find(f, id);
    if (!x) {
        GROW(f->v, f->n, f->cap);
        x = &f->v[f->n++];
        memset(x, 0, sizeof *x);
        x->id = id;
    }
    return x;
}

static void fs_set_int(fstore_t *f, int id, int v)
{
    fval_t *x = fs_slot(f, id);
    free(x->sval);
    x->sval = NULL;
    x->isstr = 0;
    x->ival = v;
}

static int fs_remove(fstore_t *f, int id)
{
    for (int i = 0; i < f->n; i++) {
        if (f->v[i].id == id) {
            free(f->v[i].sval);
            memmove(&f->v[i], &f->v[i + 1], sizeof(fval_t) * (size_t)(f->n - i - 1));
            f->n--;
            return 0;
        }
    }
    return -1;
}

/* A null string removes the value */
static void fs_set_str(fstore_t *f, int id, const char *s)
{
    if (!s) {
        fs_remove(f, id);
        return;
    }
    fval_t *x = fs_slot(f, id);
    char *c = xstrdup(s);
    free(x->sval);
    x->sval = c;
    x->isstr = 1;
    x->ival = 0;
}

static void fs_clear(fstore_t *f)
{
    for (int i = 0; i < f->n; i++) {
        free(f->v[i].sval);
    }
    f->n = 0;
}

static void fs_copy(fstore_t *dst, const fstore_t *src, int replace)
{
    if (dst == src) {
        return;
    }
    for (int i = 0; i < src->n; i++) {
        const fval_t *s = &src->v[i];
        if (!replace && fs_find(dst, s->id)) {
            continue;
        }
        if (s->isstr) {
            fs_set_str(dst, s->id, s->sval);
        } else {
            fs_set_int(dst, s->id, s->ival);
        }
    }
}

static fstore_t *fs_new(void)
{
    return xcalloc(sizeof(fstore_t));
}

static fstore_t *fs_dup(const fstore_t *src)
{
    fstore_t *f = fs_new();
    if (src) {
        fs_copy(f, src, 1);
    }
    return f;
}

static void fs_free(fstore_t *f)
{
    if (f) {
        fs_clear(f);
        free(f->v);
        free(f);
    }
}

/* String form of a value, ints included; malloc'd, NULL if absent */
static char *fs_strconv(const fstore_t *f, int id)
{
    const fval_t *x = fs_find(f, id);
    if (!x) {
        return NULL;
    }
    if (x->isstr) {
        return xstrdup(x->sval);
    }
    char buf[24];
    snprintf(buf, sizeof buf, "%d", x->ival);
    return xstrdup(buf);
}

/* Number form of a value, strings parsed; 0 if absent or not a number */
static int fs_numconv(const fstore_t *f, int id, long long *out)
{
    const fval_t *x = fs_find(f, id);
    if (!x) {
        return 0;
    }
    if (!x->isstr) {
        *out = x->ival;
        return 1;
    }
    return parse_ll(x->sval, out);
}

/* RcsFields handles: slots are reused, so a generation in bits 32..62 tells stale handles apart */
typedef struct {
    fstore_t *fs;
    unsigned gen;
} fslot_t;

static fslot_t *g_fslots;
static int g_nfslots, g_capfslots;
static int *g_ffree;
static int g_nffree, g_capffree;

static jlong fields_register(fstore_t *fs)
{
    int i;
    if (g_nffree > 0) {
        i = g_ffree[--g_nffree];
    } else {
        if (g_nfslots == 0) {
            g_nfslots = 1;
        }
        if (g_nfslots >= 0xffffff) {
            fs_free(fs);
            return 0;
        }
        GROW(g_fslots, g_nfslots, g_capfslots);
        i = g_nfslots++;
        g_fslots[i].gen = 0;
    }
    g_fslots[i].fs = fs;
    g_fslots[i].gen = (g_fslots[i].gen + 1) & 0x7fffffff;
    if (g_fslots[i].gen == 0) {
        g_fslots[i].gen = 1;
    }
    return ((jlong)g_fslots[i].gen << 32) | MKH(H_FIELDS, i);
}

static fstore_t *fields_get(jlong h)
{
    int i = (int)(h & 0xffffff);
    if (h <= 0 || ((h >> 24) & 0xff) != H_FIELDS || i <= 0 || i >= g_nfslots) {
        return NULL;
    }
    if (!g_fslots[i].fs || g_fslots[i].gen != (unsigned)(h >> 32)) {
        return NULL;
    }
    return g_fslots[i].fs;
}

static void fields_destroy(jlong h)
{
    if (!fields_get(h)) {
        return;
    }
    int i = (int)(h & 0xffffff);
    fs_free(g_fslots[i].fs);
    g_fslots[i].fs = NULL;
    GROW(g_ffree, g_nffree, g_capffree);
    g_ffree[g_nffree++] = i;
}

/* A new Java RcsFields owning fs (through its private RcsFields(long) constructor) */
static jobject new_jfields(JNIEnv *env, fstore_t *fs)
{
    LOCK();
    jlong h = fields_register(fs);
    UNLOCK();
    if (!h) {
        return NULL;
    }
    jobject obj = NULL;
    jclass cls = (*env)->FindClass(env, "fi/dormeza/rcssdk/utils/RcsFields");
    if (cls) {
        jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
        if (ctor) {
            obj = (*env)->NewObject(env, cls, ctor, h);
        }
        (*env)->DeleteLocalRef(env, cls);
    }
    if (!obj) {
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        LOCK();
        fields_destroy(h);
        UNLOCK();
    }
    return obj;
}

/* The native handle inside a Java RcsFields (its "handler" field) */
static jlong jfields_handle(JNIEnv *env, jobject fields)
{
    if (!fields) {
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, fields);
    jfieldID fid = (*env)->GetFieldID(env, cls, "handler", "J");
    (*env)->DeleteLocalRef(env, cls);
    if (!fid) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    return (*env)->GetLongField(env, fields, fid);
}

/* ------------------------------------------------------------------------------------------ */
/* Registry: one store per working directory                                                  */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    char *key;
    int type;
    long long ival;
    int bval;
    char *sval;
    char **arr;
    int narr;
} pitem_t;

typedef struct {
    char *name;
    pitem_t *it;
    int n;
    int cap;
} prof_t;

typedef struct {
    char *name;
    char *value;
    int req;
    int resp;
    jlong id;
} hdr_t;

typedef struct {
    int id;
    char *names[AB_NAME_PARTS];
    jlong tags[AB_TAGS];
    int state;
} abc_t;

typedef struct {
    int id;
    int contact;
    char *msisdn;
    char *alias;
    int state;
} abm_t;

typedef struct {
    int idx;
    char *workdir;
    fstore_t settings;
    fstore_t config;
    prof_t *prof;
    int nprof, capprof;
    int cfg_profile;
    int features;
    hdr_t *hdr;
    int nhdr, caphdr;
    jlong next_hdr;
    abc_t *abc;
    int nabc, capabc;
    abm_t *abm;
    int nabm, capabm;
    int next_ab_id;
    /* what the autoconfiguration server remembers of this client */
    char *ac_token;
    long long ac_token_until;
    char *ac_msisdn;
} store_t;

static tab_t g_stores;

static store_t *store_for(const char *workdir)
{
    for (int i = 1; i < g_stores.n; i++) {
        store_t *s = g_stores.p[i];
        if (s && strcmp(s->workdir, workdir) == 0) {
            return s;
        }
    }
    store_t *s = xcalloc(sizeof(store_t));
    s->workdir = xstrdup(workdir);
    s->features = -1;
    s->next_hdr = 1;
    s->next_ab_id = 1;
    s->idx = tab_add(&g_stores, s);
    return s;
}

static int configured(const store_t *s)
{
    long long v;
    return fs_numconv(&s->config, 4000, &v) && v > 0;
}

/* The number in the public user id 4017 ("sip:<n>@host", "tel:<n>"); malloc'd, NULL if none */
static char *own_number(const store_t *s)
{
    const fval_t *x = fs_find(&s->config, 4017);
    if (!x || !x->isstr || empty(x->sval)) {
        return NULL;
    }
    const char *p = x->sval;
    const char *colon = strchr(p, ':');
    const char *at = strchr(p, '@');
    if (colon && (!at || colon < at)) {
        p = colon + 1;
    }
    size_t n = strcspn(p, "@;>");
    if (n == 0) {
        return NULL;
    }
    char *r = xrealloc(NULL, n + 1);
    memcpy(r, p, n);
    r[n] = 0;
    return r;
}

/* ------------------------------------------------------------------------------------------ */
/* User agents, calls, sessions                                                               */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    int idx;
    store_t *st;
    jweak obj;
    int enabled;
    int reg_enabled;
    int state;
    int reg;
    jlong active_conv;
} ua_t;

typedef struct {
    int idx;
    int ua;
    int state;
    int prev;
    int type;
    int incoming;
    int held;
    int rheld;
    int muted;
    int error;
    int removed;
    int ending;
    int video_offer;
    int in_video;
    int out_video;
    int parent;
    long long start;
    char *msisdn;
    char *callid;
    char dtmf[64];
} call_t;

enum { AC_NEW, AC_WAIT_MSISDN, AC_WAIT_PIN };

typedef struct {
    int idx;
    int ua;
    store_t *st;
    jweak obj;
    int phase;
    char *msisdn;
    char *version;
    char pin[8];
} acs_t;

typedef struct {
    char *msisdn;
    int features;
} cap_t;

static tab_t g_uas;
static tab_t g_calls;
static tab_t g_acs;
static cap_t *g_caps;
static int g_ncaps, g_capcaps;
static int g_conn_mode;
static int g_answer_mode = FAR_ANSWER;
static int g_answer_code;
static int g_reg_fail;

static ua_t *ua_get(jlong h)
{
    return tab_handle(&g_uas, h, H_UA);
}

static call_t *call_get(jlong h)
{
    return tab_handle(&g_calls, h, H_CALL);
}

static call_t *call_at(int idx)
{
    return tab_get(&g_calls, idx);
}

static int registered(const ua_t *u)
{
    return u->state == UA_CONNECTED && u->reg == REG_REGISTERED;
}

/* The user agent created last that still exists: the device the far end talks to */
static ua_t *ua_current(void)
{
    for (int i = g_uas.n - 1; i > 0; i--) {
        if (g_uas.p[i]) {
            return g_uas.p[i];
        }
    }
    return NULL;
}

static int caps_of(const char *msisdn)
{
    for (int i = 0; msisdn && i < g_ncaps; i++) {
        if (strcmp(g_caps[i].msisdn, msisdn) == 0) {
            return g_caps[i].features;
        }
    }
    return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* Events: collected under the lock, delivered after it is released                           */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    int ac;             /* 0: RcsUseragent.onUseragentEvent, 1: RcsAutoconfiguration event */
    jobject target;     /* local reference */
    jlong handle;
    int type;
    int error;
    fstore_t *fs;
    jlong object;
} ev_t;

typedef struct {
    JNIEnv *env;
    ev_t *e;
    int n;
    int cap;
} evq_t;

static void q_push(evq_t *q, int ac, jweak weak, jlong handle, int type, int error, fstore_t *fs, jlong object)
{
    jobject target = weak ? (*q->env)->NewLocalRef(q->env, weak) : NULL;
    if (!target) {
        fs_free(fs);
        return;
    }
    GROW(q->e, q->n, q->cap);
    ev_t *e = &q->e[q->n++];
    e->ac = ac;
    e->target = target;
    e->handle = handle;
    e->type = type;
    e->error = error;
    e->fs = fs;
    e->object = object;
}

static void q_flush(evq_t *q)
{
    JNIEnv *env = q->env;
    for (int i = 0; i < q->n; i++) {
        ev_t *e = &q->e[i];
        jobject fields = NULL;
        if (!e->ac) {
            /* no events for an agent destroyed meanwhile on another thread */
            LOCK();
            int alive = tab_handle(&g_uas, e->handle, H_UA) != NULL;
            UNLOCK();
            if (!alive) {
                fs_free(e->fs);
                (*env)->DeleteLocalRef(env, e->target);
                continue;
            }
        }
        if (e->fs) {
            fields = new_jfields(env, e->fs);
            e->fs = NULL;
        }
        jclass cls = (*env)->GetObjectClass(env, e->target);
        if (!e->ac) {
            jmethodID m = (*env)->GetMethodID(env, cls, "onUseragentEvent",
                                              "(JIILfi/dormeza/rcssdk/utils/RcsFields;J)V");
            if (m && fields) {
                (*env)->CallVoidMethod(env, e->target, m, e->handle, e->type, e->error, fields, e->object);
            }
        } else {
            jmethodID m = (*env)->GetMethodID(env, cls, "onAutoconfigurationEvent",
                                              "(IILfi/dormeza/rcssdk/utils/RcsFields;)V");
            if (m) {
                (*env)->CallVoidMethod(env, e->target, m, e->type, e->error, fields);
            }
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, cls);
        if (fields) {
            (*env)->DeleteLocalRef(env, fields);
        }
        (*env)->DeleteLocalRef(env, e->target);
    }
    free(q->e);
    q->e = NULL;
    q->n = q->cap = 0;
}

/* ------------------------------------------------------------------------------------------ */
/* Registration state machine                                                                 */
/* ------------------------------------------------------------------------------------------ */

static void ua_emit_state(ua_t *u, int state, int reg, int status, evq_t *q)
{
    int type = (state != u->state) ? EV_STATE : EV_REG_STATE;
    u->state = state;
    u->reg = reg;
    fstore_t *fs = fs_new();
    fs_set_int(fs, F_STATUS, status);
    fs_set_int(fs, F_UA_STATE, state);
    fs_set_int(fs, F_REG_STATE, reg);
    q_push(q, 0, u->obj, MKH(H_UA, u->idx), type, status, fs, 0);
}

static void calls_drop(ua_t *u, evq_t *q);

/* Brings the state in line with the enable flag, the configuration and the registrar */
static void ua_eval(ua_t *u, evq_t *q)
{
    int state, reg, status = 0;
    if (!u->enabled) {
        state = UA_DISABLED;
        reg = REG_DISABLED;
    } else if (!configured(u->st)) {
        state = UA_UNCONFIGURED;
        reg = REG_DISABLED;
    } else if (!u->reg_enabled) {
        state = UA_CONNECTED;
        reg = REG_DISABLED;
    } else if (g_reg_fail) {
        state = UA_CONNECTED;
        reg = REG_FAILED;
        status = g_reg_fail;
    } else {
        state = UA_CONNECTED;
        reg = REG_REGISTERED;
    }
    if (state == u->state && reg == u->reg) {
        return;
    }
    int was = registered(u);
    int will = (state == UA_CONNECTED && reg == REG_REGISTERED);
    if (was && !will) {
        calls_drop(u, q);
        if (state == UA_DISABLED) {
            ua_emit_state(u, UA_DISABLING, REG_UNREGISTERING, 0, q);
        }
    }
    if (!was && will && u->reg != REG_REGISTERING) {
        ua_emit_state(u, u->state == UA_CONNECTED ? UA_CONNECTED : UA_ENABLING, REG_REGISTERING, 0, q);
    }
    ua_emit_state(u, state, reg, status, q);
}

static void ua_eval_store(store_t *st, evq_t *q)
{
    for (int i = 1; i < g_uas.n; i++) {
        ua_t *u = g_uas.p[i];
        if (u && (!st || u->st == st)) {
            ua_eval(u, q);
        }
    }
}

/* A new REGISTER (or a new connection): registered agents pass through REGISTERING again */
static void ua_reregister(ua_t *u, int reconnect, evq_t *q)
{
    if (registered(u)) {
        if (reconnect) {
            ua_emit_state(u, UA_ENABLING, REG_REGISTERING, 0, q);
        }
        ua_emit_state(u, UA_CONNECTED, REG_REGISTERED, 0, q);
    } else {
        ua_eval(u, q);
    }
}

/* ------------------------------------------------------------------------------------------ */
/* RcsFields                                                                                  */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jlong FN(utils_RcsFields, rcsCreateFields)(JNIEnv *env, jobject self)
{
    LOCK();
    jlong h = fields_register(fs_new());
    UNLOCK();
    return h;
}

JNIEXPORT jlong FN(utils_RcsFields, rcsCreateFieldsCopy)(JNIEnv *env, jobject self, jlong src)
{
    LOCK();
    jlong h = fields_register(fs_dup(fields_get(src)));
    UNLOCK();
    return h;
}

JNIEXPORT void FN(utils_RcsFields, rcsDestroyFields)(JNIEnv *env, jobject self, jlong hdl)
{
    LOCK();
    fields_destroy(hdl);
    UNLOCK();
}

JNIEXPORT jint FN(utils_RcsFields, rcsCopyFields)(JNIEnv *env, jobject self, jlong dst, jlong src, jboolean replace)
{
    LOCK();
    fstore_t *d = fields_get(dst), *s = fields_get(src);
    if (d && s) {
        fs_copy(d, s, replace);
    }
    UNLOCK();
    return (d && s) ? 0 : -1;
}

JNIEXPORT void FN(utils_RcsFields, rcsResetFields)(JNIEnv *env, jobject self, jlong hdl)
{
    LOCK();
    fstore_t *f = fields_get(hdl);
    if (f) {
        fs_clear(f);
    }
    UNLOCK();
}

JNIEXPORT void FN(utils_RcsFields, rcsFieldsDump)(JNIEnv *env, jobject self, jlong hdl)
{
    char *text = NULL;
    size_t len = 0, cap = 0;
    LOCK();
    fstore_t *f = fields_get(hdl);
    for (int i = 0; f && i < f->n; i++) {
        char line[1024];
        if (f->v[i].isstr) {
            snprintf(line, sizeof line, "%sFIELD_%d = \"%s\"", i ? "\n" : "", f->v[i].id, f->v[i].sval);
        } else {
            snprintf(line, sizeof line, "%sFIELD_%d = %d", i ? "\n" : "", f->v[i].id, f->v[i].ival);
        }
        size_t n = strlen(line);
        if (len + n + 1 > cap) {
            cap = (len + n + 1) * 2;
            text = xrealloc(text, cap);
        }
        memcpy(text + len, line, n + 1);
        len += n;
    }
    UNLOCK();
    jlog(env, "RcsFields", text ? text : "(no values)");
    free(text);
}

JNIEXPORT jint FN(utils_RcsFields, rcsSetIntValue)(JNIEnv *env, jobject self, jlong hdl, jint id, jint val)
{
    LOCK();
    fstore_t *f = fields_get(hdl);
    if (f) {
        fs_set_int(f, id, val);
    }
    UNLOCK();
    return f ? 0 : -1;
}

JNIEXPORT jint FN(utils_RcsFields, rcsSetStrValue)(JNIEnv *env, jobject self, jlong hdl, jint id, jstring val)
{
    char *s = jstr(env, val);
    LOCK();
    fstore_t *f = fields_get(hdl);
    if (f) {
        fs_set_str(f, id, s);
    }
    UNLOCK();
    free(s);
    return f ? 0 : -1;
}

JNIEXPORT jstring FN(utils_RcsFields, rcsGetStrValue)(JNIEnv *env, jobject self, jlong hdl, jint id)
{
    char *s = NULL;
    LOCK();
    fstore_t *f = fields_get(hdl);
    fval_t *x = f ? fs_find(f, id) : NULL;
    if (x && x->isstr) {
        s = xstrdup(x->sval);
    }
    UNLOCK();
    return jnew_free(env, s);
}

JNIEXPORT jintArray FN(utils_RcsFields, rcsGetIntValue)(JNIEnv *env, jobject self, jlong hdl, jint id)
{
    jint r[2] = { -1, 0 };
    int n = 0;
    LOCK();
    fstore_t *f = fields_get(hdl);
    fval_t *x = f ? fs_find(f, id) : NULL;
    if (x) {
        n = 2;
        if (!x->isstr) {
            r[0] = 0;
            r[1] = x->ival;
        }
    }
    UNLOCK();
    return jints(env, r, n);
}

JNIEXPORT jintArray FN(utils_RcsFields, rcsListFields)(JNIEnv *env, jobject self, jlong hdl)
{
    jint *ids = NULL;
    int n = 0;
    LOCK();
    fstore_t *f = fields_get(hdl);
    if (f && f->n > 0) {
        ids = xrealloc(NULL, sizeof(jint) * (size_t)f->n);
        for (n = 0; n < f->n; n++) {
            ids[n] = f->v[n].id;
        }
    }
    UNLOCK();
    jintArray a = jints(env, ids, n);
    free(ids);
    return a;
}

JNIEXPORT jint FN(utils_RcsFields, rcsFieldsCount)(JNIEnv *env, jobject self, jlong hdl)
{
    LOCK();
    fstore_t *f = fields_get(hdl);
    int n = f ? f->n : 0;
    UNLOCK();
    return n;
}

JNIEXPORT jint FN(utils_RcsFields, rcsRemoveValue)(JNIEnv *env, jobject self, jlong hdl, jint id)
{
    LOCK();
    fstore_t *f = fields_get(hdl);
    int r = f ? fs_remove(f, id) : -1;
    UNLOCK();
    return r;
}

JNIEXPORT jboolean FN(utils_RcsFields, rcsHasValue)(JNIEnv *env, jobject self, jlong hdl, jint id)
{
    LOCK();
    fstore_t *f = fields_get(hdl);
    int r = f && fs_find(f, id);
    UNLOCK();
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring FN(utils_RcsFields, rcsDumpFieldName)(JNIEnv *env, jclass cls, jint id)
{
    char buf[32];
    snprintf(buf, sizeof buf, "FIELD_%d", id);
    return (*env)->NewStringUTF(env, buf);
}

/* ------------------------------------------------------------------------------------------ */
/* RcsEngine and RcsVideo                                                                     */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jint FN(RcsEngine, initEngine)(JNIEnv *env, jclass cls, jobject connectivity)
{
    return 0;
}

JNIEXPORT void FN(RcsEngine, registerThread)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void FN(RcsEngine, rcsSetConnectionMode)(JNIEnv *env, jclass cls, jint mode)
{
    evq_t q = { .env = env };
    LOCK();
    if (mode >= 0 && mode <= 3) {
        g_conn_mode = mode;
    }
    ua_eval_store(NULL, &q);
    UNLOCK();
    q_flush(&q);
}

JNIEXPORT jint FN(RcsEngine, rcsGetConnectionMode)(JNIEnv *env, jclass cls)
{
    LOCK();
    int m = g_conn_mode;
    UNLOCK();
    return m;
}

/* No licence: the expiry is a fixed time in the past, whatever happens */
JNIEXPORT jlong FN(RcsEngine, rcsLicenseExpiryTime)(JNIEnv *env, jclass cls)
{
    return LICENCE_EXPIRY;
}

JNIEXPORT jint FN(RcsVideo, rcsVideoInit)(JNIEnv *env, jclass cls)
{
    return 0;
}

/* The engine opens the chosen camera (RcsCamera: 0 the other one, 1 front, 2 back) through the
   camera wrapper, org.pjsip.PjCamera, by its index there (0 front, 1 back) */
JNIEXPORT jboolean FN(RcsVideo, rcsSwitchCamera)(JNIEnv *env, jclass cls, jint device)
{
    static int camera;
    if (device < 0 || device > 2) {
        return JNI_FALSE;
    }
    LOCK();
    camera = (device == 0) ? 1 - camera : device - 1;
    int index = camera;
    UNLOCK();
    jclass pj = (*env)->FindClass(env, "org/pjsip/PjCamera");
    jmethodID open = pj ? (*env)->GetStaticMethodID(env, pj, "open", "(I)V") : NULL;
    if (!open) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    (*env)->CallStaticVoidMethod(env, pj, open, index);
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(RcsVideo, rcsChangeOrientation)(JNIEnv *env, jclass cls, jint angle)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(RcsVideo, rcsSetVideoSurface)(JNIEnv *env, jclass cls, jint deviceId, jobject surface)
{
    return JNI_TRUE;
}

/* ------------------------------------------------------------------------------------------ */
/* RcsUseragent                                                                               */
/* ------------------------------------------------------------------------------------------ */

static void ac_drop_for(int ua_idx, JNIEnv *env);

JNIEXPORT jlong FN(RcsUseragent, rcsUseragentCreate)(JNIEnv *env, jobject self, jstring working_directory)
{
    char *wd = jstr(env, working_directory);
    LOCK();
    ua_t *u = xcalloc(sizeof(ua_t));
    u->st = store_for(wd ? wd : "");
    u->reg_enabled = 1;
    u->state = UA_DISABLED;
    u->reg = REG_DISABLED;
    u->obj = (*env)->NewWeakGlobalRef(env, self);
    u->idx = tab_add(&g_uas, u);
    if (!u->idx) {
        (*env)->DeleteWeakGlobalRef(env, u->obj);
        free(u);
        u = NULL;
    }
    UNLOCK();
    /* RcsUseragent builds its RcsDatabase next; rcs_messaging.c hands it the database opened here */
    if (u) {
        rcs_msg_db_open(env, wd ? wd : "");
    }
    free(wd);
    return u ? MKH(H_UA, u->idx) : 0;
}

/* No events after this; the agent's calls and sessions go away silently. A repeat does nothing. */
JNIEXPORT void FN(RcsUseragent, rcsUseragentDestroy)(JNIEnv *env, jobject self, jlong handler)
{
    LOCK();
    ua_t *u = ua_get(handler);
    if (u) {
        g_uas.p[u->idx] = NULL;
        for (int i = 1; i < g_calls.n; i++) {
            call_t *c = g_calls.p[i];
            if (c && c->ua == u->idx && !c->removed) {
                c->removed = 1;
                c->prev = c->state;
                c->state = CS_ENDED;
                c->parent = 0;
            }
        }
        ac_drop_for(u->idx, env);
        (*env)->DeleteWeakGlobalRef(env, u->obj);
        free(u);
    }
    UNLOCK();
}

JNIEXPORT jboolean FN(RcsUseragent, rcsUseragentEnabled)(JNIEnv *env, jobject self, jlong handler)
{
    LOCK();
    ua_t *u = ua_get(handler);
    int r = u && u->enabled;
    UNLOCK();
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(RcsUseragent, rcsUseragentSetEnabled)(JNIEnv *env, jobject self, jlong handler, jboolean enable)
{
    evq_t q = { .env = env };
    LOCK();
    ua_t *u = ua_get(handler);
    if (u) {
        u->enabled = enable ? 1 : 0;
        ua_eval(u, &q);
    }
    UNLOCK();
    q_flush(&q);
}

JNIEXPORT jint FN(RcsUseragent, rcsUseragentState)(JNIEnv *env, jobject self, jlong handler)
{
    LOCK();
    ua_t *u = ua_get(handler);
    int r = u ? u->state : UA_DISABLED;
    UNLOCK();
    return r;
}

JNIEXPORT jint FN(RcsUseragent, rcsUseragentRegistrationState)(JNIEnv *env, jobject self, jlong handler)
{
    LOCK();
    ua_t *u = ua_get(handler);
    int r = u ? u->reg : REG_DISABLED;
    UNLOCK();
    return r;
}

JNIEXPORT jboolean FN(RcsUseragent, rcsUseragentIsConfigured)(JNIEnv *env, jobject self, jlong handler)
{
    LOCK();
    ua_t *u = ua_get(handler);
    int r = u && configured(u->st);
    UNLOCK();
    return r ? JNI_TRUE : JNI_FALSE;
}

/* Replaces the whole configuration with a copy of fields; the configured flag follows at once */
JNIEXPORT jint FN(RcsUseragent, rcsUseragentUpdateConfiguration)(JNIEnv *env, jobject self, jlong handler,
                                                                 jobject fields, jboolean blocking)
{
    jlong fh = jfields_handle(env, fields);
    evq_t q = { .env = env };
    int r = -1;
    LOCK();
    ua_t *u = ua_get(handler);
    fstore_t *src = fields_get(fh);
    if (u && src) {
        fstore_t *copy = fs_dup(src);
        fs_clear(&u->st->config);
        fs_copy(&u->st->config, copy, 1);
        fs_free(copy);
        ua_eval_store(u->st, &q);
        r = 0;
    }
    UNLOCK();
    q_flush(&q);
    return r;
}

JNIEXPORT void FN(RcsUseragent, rcsUseragentResetConfiguration)(JNIEnv *env, jobject self, jlong handler)
{
    evq_t q = { .env = env };
    LOCK();
    ua_t *u = ua_get(handler);
    if (u) {
        fs_clear(&u->st->config);
        ua_eval_store(u->st, &q);
    }
    UNLOCK();
    q_flush(&q);
}

JNIEXPORT jstring FN(RcsUseragent, rcsUseragentGetLocalContact)(JNIEnv *env, jobject self, jlong handler)
{
    char *r = NULL;
    LOCK();
    ua_t *u = ua_get(handler);
    if (u) {
        char *own = own_number(u->st);
        size_t n = (own ? strlen(own) : 9) + sizeof(DOMAIN) + 8;
        r = xrealloc(NULL, n);
        snprintf(r, n, "<sip:%s@%s>", own ? own : "anonymous", DOMAIN);
        free(own);
    }
    UNLOCK();
    return jnew_free(env, r);
}

JNIEXPORT jboolean FN(RcsUseragent, rcsUseragentRegistrationEnabled)(JNIEnv *env, jobject self, jlong handler)
{
    LOCK();
    ua_t *u = ua_get(handler);
    int r = u && u->reg_enabled;
    UNLOCK();
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(RcsUseragent, rcsUseragentSetRegistrationEnabled)(JNIEnv *env, jobject self, jlong handler,
                                                                    jboolean enable)
{
    evq_t q = { .env = env };
    LOCK();
    ua_t *u = ua_get(handler);
    if (u) {
        u->reg_enabled = enable ? 1 : 0;
        ua_eval(u, &q);
    }
    UNLOCK();
    q_flush(&q);
}

JNIEXPORT jlong FN(RcsUseragent, rcsUseragentNextRegistration)(JNIEnv *env, jobject self, jlong handler)
{
    return now_s() + 3600;
}

JNIEXPORT void FN(RcsUseragent, rcsResetConnection)(JNIEnv *env, jobject self, jlong handler)
{
    evq_t q = { .env = env };
    LOCK();
    ua_t *u = ua_get(handler);
    if (u) {
        ua_reregister(u, 1, &q);
    }
    UNLOCK();
    q_flush(&q);
}

JNIEXPORT void FN(RcsUseragent, rcsReconnect)(JNIEnv *env, jobject self, jlong handler)
{
    FN(RcsUseragent, rcsResetConnection)(env, self, handler);
}

JNIEXPORT jint FN(RcsUseragent, rcsRegister)(JNIEnv *env, jobject self, jlong handler)
{
    evq_t q = { .env = env };
    LOCK();
    ua_t *u = ua_get(handler);
    if (u) {
        ua_reregister(u, 0, &q);
    }
    UNLOCK();
    q_flush(&q);
    return u ? 0 : -1;
}

JNIEXPORT jint FN(RcsUseragent, rcsConfigGetProfile)(JNIEnv *env, jobject self, jlong handler)
{
    LOCK();
    ua_t *u = ua_get(handler);
    int r = u ? u->st->cfg_profile : 0;
    UNLOCK();
    return r;
}

JNIEXPORT jint FN(RcsUseragent, rcsConfigSetProfile)(JNIEnv *env, jobject self, jlong handler, jint profile)
{
    LOCK();
    ua_t *u = ua_get(handler);
    int ok = u && profile >= 0 && profile < CONFIG_PROFILES;
    if (ok) {
        u->st->cfg_profile = profile;
    }
    UNLOCK();
    return ok ? 0 : -1;
}

/* Schemas (rcsGetSchema): the settings 2000.. (RcsUseragentSettings) and configuration 4000..
 * (RcsUseragentConfiguration) fields the stand-in knows, one entry per id in order: the name
 * without its RCS_SETTING_ / RCS_AC_ prefix, and a type letter (b bool, i int, s string; settings
 * as their value types, enums as int; configuration as the RCS parameters they name). */
static const char *const g_setting_names[] = {
    "UA_ENABLED", "UA_REGISTRATION_ENABLED", "UA_DISPLAY_NAME", "UA_HAS_CS", "UA_LOCK_PROXY_ADDR",
    "UA_LOCK_PROXY_PORT", "UA_INITIAL_AUTH_HEADER", "UA_CERTIFICATE_FILENAME", "UA_GRUU", "UA_SIP_INSTANCE",
    "UA_REG_DEFAULT_EXPIRES", "UA_REG_LAST_EXPIRES", "UA_REG_MIN_EXPIRES", "CAP_MAX_REQ_NUMBER",
    "CAP_REUSE_TIMEOUT", "CAP_MIN_PULL_TIMEOUT", "CAP_MAX_ERRORS_AMOUNT", "CAP_ERROR_TIMEOUT",
    "IM_SEND_READ_NOTIFICATIONS", "IM_ADD_CHAT_EVENTS", "IM_STORE_CPIM_DISPLAY_NAME", "FT_DOWNLOAD_PATH",
    "FT_IGNORE_SIZE_WARNINGS", "FT_IGNORE_SIZE_LIMITS", "FT_AUTO_ACCEPT", "PRESENCE_URI_FORMAT",
    "VIDEO_ROTATION_METHOD", "VIDEO_PROFILE_LEVEL_ID", "VIDEO_MAX_LOST_TIMEOUT", "AUDIO_MAX_LOST_TIMEOUT",
    "CALL_VERIFYING_TIMEOUT", "UA_PAI_TEL", "UA_PAI_SIP", "CALL_ENDING_TIMEOUT", "IM_ADD_BYE_REASON",
    "UA_MAX_RECONNECTION_TIMEOUT", "UA_PRODUCT_ID", "UA_PRODUCT_NAME", "UA_PRODUCT_VERSION", "SIP_TIMER_MODE",
    "SIP_TIMER_EXPIRES", "SIP_TIMER_MIN_EXPIRES", "CALL_EARLY_MEDIA", "CALL_DTMF_MODE", "SIP_USE_RPORT",
    "SIP_USE_ALIAS", "SIP_USER_DEFINED_HEADERS", "UA_FEATURES", "UA_CONFIGURATION_PROFILE",
    "IM_ADD_CALL_EVENTS", "IM_SMSC", "CALL_PRECONDITIONS", "CALL_ENABLE_PRECONDITIONS", "CALL_ANONYMIZATION",
    "UA_RECONNECTION_TIMEOUT", "UA_CONNECTION_TIMEOUT", "UA_TELEPHONY_TAG", "UA_REG_EVENT_SUBSCRIPTION",
    "UA_ADD_USER_PHONE", "CALL_VOLUME", "IM_MMS_GATEWAY", "IM_MMS_MAXSIZE", "FT_FALLBACK_PREFER_MMS",
    "UA_DISABLE_PHONE_CONTEXT", "AUDIO_JB_SIZE", "AUDIO_JB_PREFETCH_MIN", "AUDIO_JB_PREFETCH_MAX",
    "AUDIO_JB_PREFETCH_INIT", "AUDIO_MIN_CFG",
};
static const char g_setting_types[] =
    "bbsbsissssibiiiiiiibbsbbbiisiiissiiisssiiiiibisiibsibiiisibisibbiiiis";
static const char *const g_config_names[] = {
    "VERSION", "VALIDITY", "TOKEN", "TOKEN_VALIDITY", "MSG_TITLE", "MSG_MESSAGE", "MSG_ACCEPT_BTN",
    "MSG_REJECT_BTN", "IMSAPP_APPID", "IMSAPP_NAME", "IMSAPP_APPREF", "CONREFS", "PDPCONTEXTOPERPREF",
    "TIMER1", "TIMER2", "TIMER4", "PRIVATEUSERID", "PUBLICUSERID", "HOMEDOMAINNAME", "NATURLFMT", "INTURLFMT",
    "QVALUE", "SDPAR_VOICECALLS", "SDPAR_CHAT", "SDPAR_SENDSMS", "SDPAR_SENDMMS", "SDPAR_FILETRANSFER",
    "SDPAR_VIDEOSHARE", "SDPAR_IMAGESHARE", "SDPAR_VIDEOCALL", "SDPAR_GEOLOCPUSH", "MAXSIZEIMAGESHARE",
    "MAXTIMEVIDEOSHARE", "ICSI", "ICSIRESALLOCMODE", "ADDRESS", "ADDRESSTYPE", "VOICEDOMAINPREFEUTRAN",
    "SMSOVERIPINDI", "KEEPALIVEENABLED", "VOICEDOMAINPREFUTRAN", "MOBMANIMSVOICETERMINATION",
    "REGRETRYBASETIME", "REGRETRYMAXTIME", "PHONECONTEXT", "PC_PUBLICUSERID", "AUTHTYPE", "REALM", "USERNAME",
    "USERPWD", "RCSAPP_APPID", "RCSAPP_NAME", "RCSAPP_APPREF", "RCSAPP_IMS_TOAPPREF", "SERVICES_PRESENCE",
    "SERVICES_CHAT", "SERVICES_GROUPCHAT", "SERVICES_FILE_TRANSFER", "SERVICES_STANDALONE_MSG",
    "SERVICES_GEOLOCPULL", "SERVICES_GEOLOCPUSH", "SERVICES_VIDEO_SHARE", "SERVICES_IMAGE_SHARE",
    "SERVICES_IP_VOICE_CALL", "SERVICES_IP_VIDEO_CALL", "REVOKETIMER", "ENABLEPNBMANAGEMENT",
    "ENABLEXDMSUBSCRIBE", "XCAPROOTURI", "XCAPAUTHENTICATIONUSERNAME", "XCAPAUTHENTICATIONSECRET",
    "XCAPAUTHENTICATIONTYPE", "GEOLOC_TEXTMAXLENGTH", "GEOLOC_LOCINFOMAXVALID", "GEOLOC_OPEN",
    "GEOLOC_PULLAPIGWADDR", "GEOLOC_PULLBLOCKTIMER", "GEOLOC_ADDR", "GEOLOC_ADDRTYPE", "IM_MSGTECH",
    "IMCAPALWAYSON", "GROUPCHATFULLSTANDFWD", "GROUPCHATONLYFSTANDFWD", "IMWARNSF", "SMSFALLBACKAUTH",
    "IMCAPNONRCS", "IMWARNIW", "AUTACCEPT", "IMSESSIONSTART", "AUTACCEPTGROUPCHAT", "IM_FIRSTMSGINVITE",
    "TIMERIDLE", "MAXCONCURRENTSESSION", "IM_MULTIMEDIACHAT", "MAXSIZE1TO1", "MAXSIZE1TOM", "FTWARNSIZE",
    "MAXSIZEFILETR", "FTTHUMB", "FTFTSTANDFWENABLED", "FTCAPALWAYSON", "FTAUTACCEPT", "FTHTTPCSURI",
    "FTHTTPCSUSER", "FTHTTPCSPWD", "FTDEFAULTMECH", "PRESSRVCAP", "DEFERREDMSGFUNCURI", "MAXADHOCGROUPSIZE",
    "CONFFCTYURI", "EXPLODERURI", "POLLINGPERIOD", "POLLINGRATE", "POLLINGRATEPERIOD", "CAPINFOEXPIRY",
    "CAPDISCOVERY_DEFAULTDISC", "CAP_MSGCAPVALIDITY", "RCSEONLYAPN", "ENABLERCSESWITCH",
    "APN_ALWAYSUSEIMSAPN", "ENDUSERCONFREQID", "OTHER_ALLOWVSSAVE", "PSSIGNALLING", "PSMEDIA", "PSRTMEDIA",
    "WIFISIGNALLING", "WIFIMEDIA", "WIFIRTMEDIA", "OTHER_UUIDVALUE", "OTHER_IPCALLBREAKOUT",
    "OTHER_IPCALLBREAKOUTCS", "OTHER_RCSIPVIDEOCALLUPGRADEFROMCS", "OTHER_RCSIPVIDEOCALLUPGRADEONCAPERROR",
    "OTHER_RCSIPVIDEOCALLUPGRADEATTEMPTEARLY", "UX_MESSAGINGUX", "DELIVERYTIMEOUT", "FTHTTPCAPALWAYSON",
    "CUSTOM_CONTACTS_URL", "AVAILABILITYAUTH", "AUTMA", "FAVLINK_OPFAVURL", "FAVLINK_LABELMAXLENGTH",
    "ICONMAXSIZE", "NOTEMAXSIZE", "PRESENCE_VIP_NONVIPPOLLPERIODSETTING",
    "PRESENCE_VIP_NONVIPMAXPOLLPERPERIOD", "PUBLISHTIMER", "PRESENCE_NICKNAMELENGTH",
    "PRESENCE_LOCATION_TEXTMAXLENGTH", "PRESENCE_LOCATION_LOCINFOMAXVALIDTIME", "CLIENTOBJDATALIMIT",
    "CONTENTSERVERURI", "SOURCETHROTTLEPUBLISH", "MAXNUMBEROFSUBSINPRESENCELIST", "SERVICEURITEMPLATE",
    "RLSURI", "CPM_STANDALONEMSG_MAXSIZESTANDALONE", "CPM_MESSAGESTORE_URL", "CPM_MESSAGESTORE_AUTHPROT",
    "CPM_MESSAGESTORE_USERNAME", "CPM_MESSAGESTORE_USERPWD", "CAPDISCCOMMONSTACK", "SERVICE_IR94VIDEOAUTH",
    "SERVICE_ALLOWRCSEXTENSIONS", "IM_GROUPCHATNONRCSWHITELIST_IMCAPNONRCSGROUPCHAT",
    "IM_GROUPCHATALLOWEDPREFIXES_PREFIX", "CHATREVOKETIMER", "CPM_MESSAGESTORE_SYNCTIMER",
    "CPM_MESSAGESTORE_SMSSTORE", "CPM_MESSAGESTORE_MMSSTORE", "NONRCSCAPINFOEXPIRY", "CAPDISCOVERYWL_PREFIX",
    "OTHER_EXTENSIONSMAXMSRPSIZE", "MAX_RRAM_DURATION", "MAXSIZEFILETRINCOMING",
    "CPM_MESSAGESTORE_DATACONNECTIONSYNCTIMER", "CPM_MESSAGESTORE_DISABLEDIRECTIONHEADER",
    "CAPDISCOVERY_DISABLEINITIALADDRESSBOOKSCAN", "APN_NOMSRPSUPPORT", "OTHER_IPVIDEOCALLDEFAULTMECH",
    "NAP_ID", "NAP_NAME", "NAP_ADDRTYPE", "NAP_ADDR", "NAP_BEARERTYPE", "NAP_AUTHINFO_AUTHTYPE",
    "NAP_AUTHINFO_AUTHNAME", "NAP_AUTHINFO_AUTHSECRET", "NAP_BEARERPARAMS_3GPPPS_PDPTYPE", "PROXY_ID",
    "PROXY_NAME", "PROXY_ADDDRTYPE", "PROXY_ADDR", "PROXY_AUHTINFO_AUTHTYPE", "PROXY_AUHTINFO_AUTHNAME",
    "PROXY_AUHTINFO_AUTHSECRET", "PROXY_CONREF", "PROXY_PORT1_NBR", "PROXY_PORT1_SERVICENAME1",
    "PROXY_PORT1_SERVICENAME2", "PROXY_PORT2_NBR", "PROXY_PORT2_SERVICENAME1", "PROXY_PORT2_SERVICENAME2",
    "MMS_NAME", "MMS_CONREF", "MMS_ADDR", "IMSAPP_JOYN_IR51PREVALENCE", "SERVICE_EXT_JOYN_MOMMSAUTH",
    "SERVICE_EXT_JOYN_CONNMOCONTROL", "SERVICE_EXT_JOYN_IR51VOICEAUTH", "SERVICE_EXT_JOYN_IR51VIDEOAUTH",
    "IM_CAPAGNOSTICMSG", "CAP_LASTSEENACTIVE", "UX_VIDEOUX", "UX_INCALLUX", "UX_IR51SWITCHUX",
    "UX_WIFISWITCH", "UX_IPVIDEOCALLNONRCS", "PSSIGNALLINGROAMING", "PSMEDIAROAMING", "PSRTMEDIAROAMING",
    "P_CSCF_ADDRESS", "RESALLOCMODE", "SS_DOMAIN_SETTINGS", "PS_DOMAIN_IMS_SS_CONTROL_PREFERENCE",
    "DATAOFF_RCSMESSAGING", "DATAOFF_FILETRANSFER", "DATAOFF_SMSOIP", "DATAOFF_MMS", "DATAOFF_CONTENTSHARE",
    "DATAOFF_VOLTE", "DATAOFF_IR94", "DATAOFF_RCSIPVIDEO", "DATAOFF_PROVISIONING", "DATAOFF_EXTENSIONS",
    "DATAOFF_SYNC", "IM_GROUPCHATNONRCSWHITELIST_IMCAPNONRCSLIMITGROUPCHAT", "MAXSIZE",
    "OTHER_CALLCOMPOSERTIMERIDLE", "CPM_MESSAGESTORE_EVENTRPTING", "CPM_MESSAGESTORE_AUTHARCHIVE",
    "RCSVVMAILSYNC", "SERVICE_COMPOSERAUTH", "SERVICE_SHAREDMAPAUTH", "SERVICE_SHAREDSKETCHAUTH",
    "SERVICE_POSTCALLAUTH", "SERVICE_IR51VOICEAUTH", "SERVICE_IR51VIDEOAUTH", "SERVICE_VVMAUTH",
    "UX_USERALIASAUTH", "UX_VIDEOANDENCALLUX", "UX_MSGFBDEFAULT", "UX_FTFBDEFAULT", "UX_CALLLOGSBEARERDIFFER",
    "CC_RECONNECTGUARDTIMER", "CC_CFSTRIGGER", "CC_MAX1TOMANYRECIPIENTS", "CC_1TOMANYSELECTEDTECH",
    "CC_DISPLAYNOTIFICATIONSWITCH", "CC_FTMAX1TOMANYRECIPIENTS", "CC_SERVICEAVAILABILITYINFOEXPIRY",
};
static const char g_config_types[] =
    "iisissssssssiiiisssssssssssssssiisissibbiiiissssssssssbbbbbbbbbbbibbssssiibsissibbbbbbbbibbiibii"
    "iibbbbssssisissiiiiiibibsbiiiiiisiiiiiiibsbbsiiiiiiiiiisiississssbbbbsiibbisiiiibbbsssssssssssss"
    "sssssississsssibibbbbiiiiiiiisiiiiiiiiiiiiiibiibbbbbbbbbbbiiiiiiiiiii";

/* What the stand-in gives an unset field: 0 for numbers, nothing for strings, the file transfer
 * size defaults for 4096/4097; NULL or buf */
static const char *schema_default(int id, char type, char *buf, size_t size)
{
    if (type == 's') {
        return NULL;
    }
    snprintf(buf, size, "%lld", id == 4096 ? FT_WARN_DEFAULT : id == 4097 ? FT_MAX_DEFAULT : 0LL);
    return buf;
}

/* settings: true for the settings schema, false for the configuration one; RcsEngineParamDescription entries */
JNIEXPORT jobject FN(RcsUseragent, rcsGetSchema)(JNIEnv *env, jobject self, jlong handler, jboolean settings)
{
    static const char *const type_names[] = { "PARAM_TYPE_BOOL", "PARAM_TYPE_INT", "PARAM_TYPE_STR" };
    const char *const *names = settings ? g_setting_names : g_config_names;
    const char *types = settings ? g_setting_types : g_config_types;
    const char *prefix = settings ? "RCS_SETTING_" : "RCS_AC_";
    int base = settings ? 2000 : 4000;
    int n = (int)strlen(types);

    jclass lcls = (*env)->FindClass(env, "java/util/ArrayList");
    jclass dcls = (*env)->FindClass(env, "fi/dormeza/rcssdk/utils/RcsEngineParamDescription");
    jclass tcls = (*env)->FindClass(env, "fi/dormeza/rcssdk/utils/RcsEngineParamDescription$ParamType");
    if (!lcls || !dcls || !tcls) {
        return NULL;
    }
    jmethodID lctor = (*env)->GetMethodID(env, lcls, "<init>", "()V");
    jmethodID add = (*env)->GetMethodID(env, lcls, "add", "(Ljava/lang/Object;)Z");
    jmethodID dctor = (*env)->GetMethodID(env, dcls, "<init>", "(ILjava/lang/String;Ljava/lang/String;"
            "Ljava/lang/String;Lfi/dormeza/rcssdk/utils/RcsEngineParamDescription$ParamType;Ljava/lang/String;"
            "ZLjava/lang/String;Ljava/lang/String;)V");
    jobject jtypes[3];
    for (int t = 0; t < 3; t++) {
        jfieldID f = (*env)->GetStaticFieldID(env, tcls, type_names[t],
                                              "Lfi/dormeza/rcssdk/utils/RcsEngineParamDescription$ParamType;");
        jtypes[t] = f ? (*env)->GetStaticObjectField(env, tcls, f) : NULL;
    }
    jobject list = lctor ? (*env)->NewObject(env, lcls, lctor) : NULL;
    jstring group = (*env)->NewStringUTF(env, settings ? "settings" : "configuration");
    for (int i = 0; list && add && dctor && i < n && !(*env)->ExceptionCheck(env); i++) {
        char type = types[i];
        int t = type == 'b' ? 0 : type == 'i' ? 1 : 2;
        char full[96], title[96], desc[128], num[24];
        const char *def = schema_default(base + i, type, num, sizeof num);
        snprintf(full, sizeof full, "%s%s", prefix, names[i]);
        snprintf(title, sizeof title, "%s", names[i]);
        for (char *p = title; *p; p++) {
            *p = *p == '_' ? ' ' : *p;
        }
        snprintf(desc, sizeof desc, "%d, %s%s%s", base + i, type_names[t] + 11, def ? ", default " : "",
                 def ? def : "");
        jstring jfull = (*env)->NewStringUTF(env, full);
        jstring jname = (*env)->NewStringUTF(env, names[i]);
        jstring jdef = def ? (*env)->NewStringUTF(env, def) : NULL;
        jstring jtitle = (*env)->NewStringUTF(env, title);
        jstring jdesc = (*env)->NewStringUTF(env, desc);
        jobject d = (*env)->NewObject(env, dcls, dctor, (jint)(base + i), jfull, group, jname, jtypes[t], jdef,
                                      JNI_TRUE, jtitle, jdesc);
        if (d) {
            (*env)->CallBooleanMethod(env, list, add, d);
        }
        (*env)->DeleteLocalRef(env, d);
        (*env)->DeleteLocalRef(env, jfull);
        (*env)->DeleteLocalRef(env, jname);
        (*env)->DeleteLocalRef(env, jdef);
        (*env)->DeleteLocalRef(env, jtitle);
        (*env)->DeleteLocalRef(env, jdesc);
    }
    (*env)->DeleteLocalRef(env, group);
    for (int t = 0; t < 3; t++) {
        (*env)->DeleteLocalRef(env, jtypes[t]);
    }
    (*env)->DeleteLocalRef(env, lcls);
    (*env)->DeleteLocalRef(env, dcls);
    (*env)->DeleteLocalRef(env, tcls);
    return list;
}

static char *ua_workdir(jlong handler)
{
    LOCK();
    ua_t *u = ua_get(handler);
    char *wd = u ? xstrdup(u->st->workdir) : NULL;
    UNLOCK();
    return wd;
}

JNIEXPORT void FN(RcsUseragent, rcsUseragentResetDatabase)(JNIEnv *env, jobject self, jlong handler)
{
    char *wd = ua_workdir(handler);
    if (wd) {
        jlong db = rcs_msg_db_open(env, wd);
        if (db) {
            rcs_msg_db_reset(env, db);
        }
    }
    free(wd);
}

JNIEXPORT jint FN(RcsUseragent, rcsFeatureSupported)(JNIEnv *env, jobject self)
{
    return -1;
}

JNIEXPORT jint FN(RcsUseragent, rcsFeatureConfigured)(JNIEnv *env, jobject self, jlong handler)
{
    return -1;
}

static jint ua_features(jlong handler)
{
    LOCK();
    ua_t *u = ua_get(handler);
    int r = u ? u->st->features : 0;
    UNLOCK();
    return r;
}

JNIEXPORT jint FN(RcsUseragent, rcsFeatureEnabled)(JNIEnv *env, jobject self, jlong handler)
{
    return ua_features(handler);
}

JNIEXPORT jint FN(RcsUseragent, rcsFeatureActive)(JNIEnv *env, jobject self, jlong handler)
{
    return ua_features(handler);
}

static void ua_set_features(jlong handler, int mask, int how)
{
    LOCK();
    ua_t *u = ua_get(handler);
    if (u) {
        if (how > 0) {
            u->st->features |= mask;
        } else if (how < 0) {
            u->st->features &= ~mask;
        } else {
            u->st->features = mask;
        }
    }
    UNLOCK();
}

JNIEXPORT void FN(RcsUseragent, rcsFeatureEnable)(JNIEnv *env, jobject self, jlong handler, jint mask)
{
    ua_set_features(handler, mask, 1);
}

JNIEXPORT void FN(RcsUseragent, rcsFeatureDisable)(JNIEnv *env, jobject self, jlong handler, jint mask)
{
    ua_set_features(handler, mask, -1);
}

JNIEXPORT void FN(RcsUseragent, rcsFeatureSet)(JNIEnv *env, jobject self, jlong handler, jint mask)
{
    ua_set_features(handler, mask, 0);
}

JNIEXPORT jlong FN(RcsUseragent, rcsGetActiveConversation)(JNIEnv *env, jobject self, jlong handler)
{
    LOCK();
    ua_t *u = ua_get(handler);
    jlong c = u ? u->active_conv : 0;
    UNLOCK();
    return (c && rcs_msg_conv_valid(c)) ? c : 0;
}

JNIEXPORT void FN(RcsUseragent, rcsSetActiveConversation)(JNIEnv *env, jobject self, jlong handler,
                                                          jlong conversation)
{
    LOCK();
    ua_t *u = ua_get(handler);
    if (u) {
        u->active_conv = conversation;
    }
    UNLOCK();
}

/* The far end of the active conversation sees the user typing (FarEndChat.userTyping) */
JNIEXPORT void FN(RcsUseragent, rcsSetIsTyping)(JNIEnv *env, jobject self, jlong handler, jboolean is_typing)
{
    LOCK();
    ua_t *u = ua_get(handler);
    jlong c = u ? u->active_conv : 0;
    UNLOCK();
    rcs_msg_user_typing(c, is_typing);
}

/* Answered at once from what the far end has told the network (FarEnd.setCapabilities) */
JNIEXPORT jint FN(RcsUseragent, rcsRequestCapabilities)(JNIEnv *env, jobject self, jlong handler, jstring msisdn)
{
    char *m = jstr(env, msisdn);
    evq_t q = { .env = env };
    int r = -1;
    LOCK();
    ua_t *u = ua_get(handler);
    if (u && !empty(m)) {
        r = 0;
        int known = 0;
        for (int i = 0; i < g_ncaps; i++) {
            known |= strcmp(g_caps[i].msisdn, m) == 0;
        }
        if (known && registered(u)) {
            fstore_t *fs = fs_new();
            fs_set_str(fs, F_MSISDN, m);
            fs_set_int(fs, F_ACTIVE_FEATURES, caps_of(m));
            q_push(&q, 0, u->obj, MKH(H_UA, u->idx), EV_CAPABILITIES, 0, fs, 0);
        }
    }
    UNLOCK();
    q_flush(&q);
    free(m);
    return r;
}

JNIEXPORT jint FN(RcsUseragent, rcsGetCapabilities)(JNIEnv *env, jobject self, jlong handler, jstring msisdn,
                                                    jboolean update)
{
    char *m = jstr(env, msisdn);
    LOCK();
    int r = ua_get(handler) ? caps_of(m) : 0;
    UNLOCK();
    free(m);
    return r;
}

/* Stored per working directory; a header with the same name is replaced and keeps its id */
JNIEXPORT jlong FN(RcsUseragent, rcsCustomHeaderAdd)(JNIEnv *env, jobject self, jlong handler, jstring name,
                                                     jstring value, jint request, jint response)
{
    char *n = jstr(env, name);
    char *v = jstr(env, value);
    jlong id = 0;
    LOCK();
    ua_t *u = ua_get(handler);
    if (u && !empty(n)) {
        store_t *st = u->st;
        hdr_t *h = NULL;
        for (int i = 0; i < st->nhdr; i++) {
            if (strcmp(st->hdr[i].name, n) == 0) {
                h = &st->hdr[i];
            }
        }
        if (!h) {
            GROW(st->hdr, st->nhdr, st->caphdr);
            h = &st->hdr[st->nhdr++];
            h->name = xstrdup(n);
            h->value = NULL;
            h->id = st->next_hdr++;
        }
        free(h->value);
        h->value = xstrdup(v ? v : "");
        h->req = request;
        h->resp = response;
        id = h->id;
    }
    UNLOCK();
    free(n);
    free(v);
    return id;
}

/* ------------------------------------------------------------------------------------------ */
/* RcsSettings and RcsConfiguration (h = user agent)                                          */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jobject FN(RcsSettings, rcsGetCurrent)(JNIEnv *env, jobject self, jlong handle)
{
    LOCK();
    ua_t *u = ua_get(handle);
    fstore_t *copy = fs_dup(u ? &u->st->settings : NULL);
    UNLOCK();
    return new_jfields(env, copy);
}

JNIEXPORT jint FN(RcsSettings, rcsSetIntValue)(JNIEnv *env, jobject self, jlong handle, jint field, jint value)
{
    LOCK();
    ua_t *u = ua_get(handle);
    if (u) {
        fs_set_int(&u->st->settings, field, value);
    }
    UNLOCK();
    return u ? 0 : -1;
}

JNIEXPORT jint FN(RcsSettings, rcsSetStringValue)(JNIEnv *env, jobject self, jlong handle, jint field, jstring value)
{
    char *s = jstr(env, value);
    LOCK();
    ua_t *u = ua_get(handle);
    if (u) {
        fs_set_str(&u->st->settings, field, s);
    }
    UNLOCK();
    free(s);
    return u ? 0 : -1;
}

JNIEXPORT jint FN(RcsSettings, rcsUpdate)(JNIEnv *env, jobject self, jlong handle, jobject data)
{
    jlong fh = jfields_handle(env, data);
    LOCK();
    ua_t *u = ua_get(handle);
    fstore_t *src = fields_get(fh);
    if (u && src) {
        fs_copy(&u->st->settings, src, 1);
    }
    UNLOCK();
    return (u && src) ? 0 : -1;
}

JNIEXPORT jint FN(RcsSettings, rcsGetIntValue)(JNIEnv *env, jobject self, jlong handle, jint field)
{
    long long v = 0;
    LOCK();
    ua_t *u = ua_get(handle);
    if (!u || !fs_numconv(&u->st->settings, field, &v)) {
        v = 0;
    }
    UNLOCK();
    return (jint)v;
}

JNIEXPORT jstring FN(RcsSettings, rcsGetStringValue)(JNIEnv *env, jobject self, jlong handle, jint field)
{
    LOCK();
    ua_t *u = ua_get(handle);
    char *s = u ? fs_strconv(&u->st->settings, field) : NULL;
    UNLOCK();
    return jnew_free(env, s);
}

JNIEXPORT void FN(RcsSettings, rcsReset)(JNIEnv *env, jobject self, jlong handle)
{
    LOCK();
    ua_t *u = ua_get(handle);
    if (u) {
        fs_clear(&u->st->settings);
    }
    UNLOCK();
}

/* 4096 (FTWARNSIZE) and 4097 (MAXSIZEFILETR), with defaults when they are not configured */
JNIEXPORT jlong FN(RcsConfiguration, rcsGetFileTransferSize)(JNIEnv *env, jobject self, jlong handle,
                                                             jboolean warning)
{
    long long v = 0;
    LOCK();
    ua_t *u = ua_get(handle);
    if (!u || !fs_numconv(&u->st->config, warning ? 4096 : 4097, &v) || v <= 0) {
        v = warning ? FT_WARN_DEFAULT : FT_MAX_DEFAULT;
    }
    UNLOCK();
    return v;
}

JNIEXPORT jint FN(RcsConfiguration, rcsGetInt)(JNIEnv *env, jobject self, jlong handle, jint id, jint defaultValue)
{
    long long v = defaultValue;
    LOCK();
    ua_t *u = ua_get(handle);
    if (!u || !fs_numconv(&u->st->config, id, &v)) {
        v = defaultValue;
    }
    UNLOCK();
    return (jint)v;
}

JNIEXPORT jlong FN(RcsConfiguration, rcsGetLong)(JNIEnv *env, jobject self, jlong handle, jint id, jlong defaultValue)
{
    long long v = defaultValue;
    LOCK();
    ua_t *u = ua_get(handle);
    if (!u || !fs_numconv(&u->st->config, id, &v)) {
        v = defaultValue;
    }
    UNLOCK();
    return v;
}

static jstring config_str(JNIEnv *env, jlong handle, int id)
{
    LOCK();
    ua_t *u = ua_get(handle);
    char *s = u ? fs_strconv(&u->st->config, id) : NULL;
    UNLOCK();
    return jnew_free(env, s);
}

JNIEXPORT jstring FN(RcsConfiguration, rcsGetString)(JNIEnv *env, jobject self, jlong handle, jint id)
{
    return config_str(env, handle, id);
}

JNIEXPORT jobject FN(RcsConfiguration, rcsGetCurrent)(JNIEnv *env, jobject self, jlong handle)
{
    LOCK();
    ua_t *u = ua_get(handle);
    fstore_t *copy = fs_dup(u ? &u->st->config : NULL);
    UNLOCK();
    return new_jfields(env, copy);
}

JNIEXPORT jstring FN(RcsConfiguration, rcsGetPublicUserId)(JNIEnv *env, jobject self, jlong handle)
{
    return config_str(env, handle, 4017);
}

JNIEXPORT jstring FN(RcsConfiguration, rcsGetOwnNumber)(JNIEnv *env, jobject self, jlong handle)
{
    LOCK();
    ua_t *u = ua_get(handle);
    char *s = u ? own_number(u->st) : NULL;
    UNLOCK();
    return jnew_free(env, s);
}

JNIEXPORT jstring FN(RcsConfiguration, rcsGetOwnUri)(JNIEnv *env, jobject self, jlong handle)
{
    return config_str(env, handle, 4017);
}

/* ------------------------------------------------------------------------------------------ */
/* RcsProfile (h = user agent): named profiles of typed values                                */
/* ------------------------------------------------------------------------------------------ */

static prof_t *prof_find(store_t *st, const char *name, int create)
{
    const char *n = name ? name : "";
    for (int i = 0; i < st->nprof; i++) {
        if (strcmp(st->prof[i].name, n) == 0) {
            return &st->prof[i];
        }
    }
    if (!create) {
        return NULL;
    }
    GROW(st->prof, st->nprof, st->capprof);
    prof_t *p = &st->prof[st->nprof++];
    memset(p, 0, sizeof *p);
    p->name = xstrdup(n);
    return p;
}

static void pitem_clear(pitem_t *it)
{
    free(it->sval);
    it->sval = NULL;
    for (int i = 0; i < it->narr; i++) {
        free(it->arr[i]);
    }
    free(it->arr);
    it->arr = NULL;
    it->narr = 0;
}

static pitem_t *pitem_find(prof_t *p, const char *key)
{
    for (int i = 0; p && key && i < p->n; i++) {
        if (strcmp(p->it[i].key, key) == 0) {
            return &p->it[i];
        }
    }
    return NULL;
}

/* The item of key in profile name, emptied and typed, created if needed (profile too) */
static pitem_t *pitem_put(store_t *st, const char *name, const char *key, int type)
{
    prof_t *p = prof_find(st, name, 1);
    pitem_t *it = pitem_find(p, key);
    if (!it) {
        GROW(p->it, p->n, p->cap);
        it = &p->it[p->n++];
        memset(it, 0, sizeof *it);
        it->key = xstrdup(key);
    }
    pitem_clear(it);
    it->type = type;
    return it;
}

static void prof_free_items(prof_t *p)
{
    for (int i = 0; i < p->n; i++) {
        pitem_clear(&p->it[i]);
        free(p->it[i].key);
    }
    free(p->it);
    p->it = NULL;
    p->n = p->cap = 0;
}

typedef struct {
    ua_t *u;
    char *name;
    char *key;
} pargs_t;

static pargs_t pargs(JNIEnv *env, jlong handler, jstring name, jstring key)
{
    pargs_t a;
    a.name = jstr(env, name);
    a.key = jstr(env, key);
    LOCK();
    a.u = ua_get(handler);
    return a;
}

static void pargs_done(pargs_t *a)
{
    UNLOCK();
    free(a->name);
    free(a->key);
}

static pitem_t *pargs_item(pargs_t *a)
{
    return a->u ? pitem_find(prof_find(a->u->st, a->name, 0), a->key) : NULL;
}

JNIEXPORT jint FN(RcsProfile, rcsProfileCreate)(JNIEnv *env, jobject self, jlong handler, jstring profileName)
{
    pargs_t a = pargs(env, handler, profileName, NULL);
    if (a.u) {
        prof_find(a.u->st, a.name, 1);
    }
    int r = a.u ? 0 : -1;
    pargs_done(&a);
    return r;
}

JNIEXPORT jint FN(RcsProfile, rcsProfileDelete)(JNIEnv *env, jobject self, jlong handler, jstring profileName)
{
    pargs_t a = pargs(env, handler, profileName, NULL);
    int r = -1;
    prof_t *p = a.u ? prof_find(a.u->st, a.name, 0) : NULL;
    if (p) {
        store_t *st = a.u->st;
        prof_free_items(p);
        free(p->name);
        int i = (int)(p - st->prof);
        memmove(&st->prof[i], &st->prof[i + 1], sizeof(prof_t) * (size_t)(st->nprof - i - 1));
        st->nprof--;
        r = 0;
    }
    pargs_done(&a);
    return r;
}

JNIEXPORT jint FN(RcsProfile, rcsProfileGetItemType)(JNIEnv *env, jobject self, jlong handler, jstring profileName,
                                                     jstring paramName)
{
    pargs_t a = pargs(env, handler, profileName, paramName);
    pitem_t *it = pargs_item(&a);
    int r = it ? it->type : PT_STR;
    pargs_done(&a);
    return r;
}

JNIEXPORT jobjectArray FN(RcsProfile, rcsAllParams)(JNIEnv *env, jobject self, jlong handler, jstring profileName)
{
    pargs_t a = pargs(env, handler, profileName, NULL);
    prof_t *p = a.u ? prof_find(a.u->st, a.name, 0) : NULL;
    int n = p ? p->n : 0;
    char **keys = xcalloc(sizeof(char *) * (size_t)(n + 1));
    for (int i = 0; i < n; i++) {
        keys[i] = xstrdup(p->it[i].key);
    }
    pargs_done(&a);
    jclass scls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr = scls ? (*env)->NewObjectArray(env, n, scls, NULL) : NULL;
    for (int i = 0; i < n; i++) {
        if (arr) {
            jstring s = (*env)->NewStringUTF(env, keys[i]);
            (*env)->SetObjectArrayElement(env, arr, i, s);
            (*env)->DeleteLocalRef(env, s);
        }
        free(keys[i]);
    }
    free(keys);
    if (scls) {
        (*env)->DeleteLocalRef(env, scls);
    }
    return arr;
}

JNIEXPORT jint FN(RcsProfile, rcsProfileDeleteParam)(JNIEnv *env, jobject self, jlong handler, jstring profileName,
                                                     jstring paramName)
{
    pargs_t a = pargs(env, handler, profileName, paramName);
    int r = -1;
    prof_t *p = a.u ? prof_find(a.u->st, a.name, 0) : NULL;
    pitem_t *it = pitem_find(p, a.key);
    if (it) {
        pitem_clear(it);
        free(it->key);
        int i = (int)(it - p->it);
        memmove(&p->it[i], &p->it[i + 1], sizeof(pitem_t) * (size_t)(p->n - i - 1));
        p->n--;
        r = 0;
    }
    pargs_done(&a);
    return r;
}

JNIEXPORT jlong FN(RcsProfile, rcsGetIntValue)(JNIEnv *env, jobject self, jlong handler, jstring profileName,
                                               jstring paramName, jlong defaultVal)
{
    pargs_t a = pargs(env, handler, profileName, paramName);
    pitem_t *it = pargs_item(&a);
    long long v = defaultVal;
    if (it) {
        if (it->type == PT_INT) {
            v = it->ival;
        } else if (it->type == PT_BOOL) {
            v = it->bval;
        } else if (it->type != PT_STR || !parse_ll(it->sval, &v)) {
            v = defaultVal;
        }
    }
    pargs_done(&a);
    return v;
}

JNIEXPORT jboolean FN(RcsProfile, rcsGetBoolValue)(JNIEnv *env, jobject self, jlong handler, jstring profileName,
                                                   jstring paramName, jboolean defaultVal)
{
    pargs_t a = pargs(env, handler, profileName, paramName);
    pitem_t *it = pargs_item(&a);
    int v = defaultVal;
    long long n;
    if (it) {
        if (it->type == PT_BOOL) {
            v = it->bval;
        } else if (it->type == PT_INT) {
            v = it->ival != 0;
        } else if (it->type == PT_STR && parse_ll(it->sval, &n)) {
            v = n != 0;
        }
    }
    pargs_done(&a);
    return v ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring FN(RcsProfile, rcsGetStringValue)(JNIEnv *env, jobject self, jlong handler, jstring profileName,
                                                    jstring paramName)
{
    pargs_t a = pargs(env, handler, profileName, paramName);
    pitem_t *it = pargs_item(&a);
    char *s = NULL;
    if (it) {
        char buf[32];
        if (it->type == PT_STR) {
            s = xstrdup(it->sval);
        } else if (it->type == PT_INT) {
            snprintf(buf, sizeof buf, "%lld", it->ival);
            s = xstrdup(buf);
        } else if (it->type == PT_BOOL) {
            s = xstrdup(it->bval ? "true" : "false");
        }
    }
    pargs_done(&a);
    return jnew_free(env, s);
}

JNIEXPORT jobjectArray FN(RcsProfile, rcsGetArrayValue)(JNIEnv *env, jobject self, jlong handler,
                                                        jstring profileName, jstring paramName)
{
    pargs_t a = pargs(env, handler, profileName, paramName);
    pitem_t *it = pargs_item(&a);
    int n = -1;
    char **items = NULL;
    if (it && it->type == PT_STRLIST) {
        n = it->narr;
        items = xcalloc(sizeof(char *) * (size_t)(n + 1));
        for (int i = 0; i < n; i++) {
            items[i] = xstrdup(it->arr[i]);
        }
    }
    pargs_done(&a);
    if (n < 0) {
        return NULL;
    }
    jclass scls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr = scls ? (*env)->NewObjectArray(env, n, scls, NULL) : NULL;
    for (int i = 0; i < n; i++) {
        if (arr && items[i]) {
            jstring s = (*env)->NewStringUTF(env, items[i]);
            (*env)->SetObjectArrayElement(env, arr, i, s);
            (*env)->DeleteLocalRef(env, s);
        }
        free(items[i]);
    }
    free(items);
    if (scls) {
        (*env)->DeleteLocalRef(env, scls);
    }
    return arr;
}

JNIEXPORT jint FN(RcsProfile, rcsSetIntValue)(JNIEnv *env, jobject self, jlong handler, jstring profileName,
                                              jstring paramName, jlong value)
{
    pargs_t a = pargs(env, handler, profileName, paramName);
    int ok = a.u && a.key;
    if (ok) {
        pitem_put(a.u->st, a.name, a.key, PT_INT)->ival = value;
    }
    pargs_done(&a);
    return ok ? 0 : -1;
}

JNIEXPORT jint FN(RcsProfile, rcsSetBooleanValue)(JNIEnv *env, jobject self, jlong handler, jstring profileName,
                                                  jstring paramName, jboolean value)
{
    pargs_t a = pargs(env, handler, profileName, paramName);
    int ok = a.u && a.key;
    if (ok) {
        pitem_put(a.u->st, a.name, a.key, PT_BOOL)->bval = value ? 1 : 0;
    }
    pargs_done(&a);
    return ok ? 0 : -1;
}

JNIEXPORT jint FN(RcsProfile, rcsSetStringValue)(JNIEnv *env, jobject self, jlong handler, jstring profileName,
                                                 jstring paramName, jstring value)
{
    char *v = jstr(env, value);
    pargs_t a = pargs(env, handler, profileName, paramName);
    int ok = a.u && a.key;
    if (ok) {
        pitem_put(a.u->st, a.name, a.key, PT_STR)->sval = xstrdup(v ? v : "");
    }
    pargs_done(&a);
    free(v);
    return ok ? 0 : -1;
}

JNIEXPORT jint FN(RcsProfile, rcsSetArrayValue)(JNIEnv *env, jobject self, jlong handler, jstring profileName,
                                                jstring paramName, jobjectArray value)
{
    int n = value ? (*env)->GetArrayLength(env, value) : 0;
    char **items = xcalloc(sizeof(char *) * (size_t)(n + 1));
    for (int i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, value, i);
        items[i] = jstr(env, s);
        if (!items[i]) {
            items[i] = xstrdup("");
        }
        (*env)->DeleteLocalRef(env, s);
    }
    pargs_t a = pargs(env, handler, profileName, paramName);
    int ok = a.u && a.key;
    if (ok) {
        pitem_t *it = pitem_put(a.u->st, a.name, a.key, PT_STRLIST);
        it->arr = items;
        it->narr = n;
        items = NULL;
    }
    pargs_done(&a);
    if (items) {
        for (int i = 0; i < n; i++) {
            free(items[i]);
        }
        free(items);
    }
    return ok ? 0 : -1;
}

/* ------------------------------------------------------------------------------------------ */
/* Address book: RcsAddressbook, RcsContact, RcsMsisdn (h = address book = store)             */
/* ------------------------------------------------------------------------------------------ */

static store_t *ab_get(jlong h)
{
    return tab_handle(&g_stores, h, H_AB);
}

static abc_t *abc_find(store_t *st, int id)
{
    for (int i = 0; st && i < st->nabc; i++) {
        if (st->abc[i].id == id) {
            return &st->abc[i];
        }
    }
    return NULL;
}

static abm_t *abm_find(store_t *st, int id)
{
    for (int i = 0; st && i < st->nabm; i++) {
        if (st->abm[i].id == id) {
            return &st->abm[i];
        }
    }
    return NULL;
}

static void abm_remove_at(store_t *st, int i)
{
    free(st->abm[i].msisdn);
    free(st->abm[i].alias);
    memmove(&st->abm[i], &st->abm[i + 1], sizeof(abm_t) * (size_t)(st->nabm - i - 1));
    st->nabm--;
}

static int abc_delete(store_t *st, int id)
{
    abc_t *c = abc_find(st, id);
    if (!c) {
        return 0;
    }
    for (int i = st->nabm - 1; i >= 0; i--) {
        if (st->abm[i].contact == id) {
            abm_remove_at(st, i);
        }
    }
    for (int k = 0; k < AB_NAME_PARTS; k++) {
        free(c->names[k]);
    }
    int i = (int)(c - st->abc);
    memmove(&st->abc[i], &st->abc[i + 1], sizeof(abc_t) * (size_t)(st->nabc - i - 1));
    st->nabc--;
    return 1;
}

/* The address book handle and the item id from RcsAddressbookItem's fields; call before LOCK */
static int ab_item(JNIEnv *env, jobject self, jlong *ab, int *id)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jfieldID fh = (*env)->GetFieldID(env, cls, "mHandle", "J");
    jfieldID fi = fh ? (*env)->GetFieldID(env, cls, "mIndex", "I") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (!fh || !fi) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    *ab = (*env)->GetLongField(env, self, fh);
    *id = (*env)->GetIntField(env, self, fi);
    return 1;
}

JNIEXPORT jlong FN(RcsAddressbook, rcsAddressbookOpen)(JNIEnv *env, jobject self, jlong useragent)
{
    LOCK();
    ua_t *u = ua_get(useragent);
    jlong h = u ? MKH(H_AB, u->st->idx) : 0;
    UNLOCK();
    return h;
}

JNIEXPORT jint FN(RcsAddressbook, rcsAbCreateContact)(JNIEnv *env, jobject self, jlong addressbook,
                                                      jstring firstname, jstring lastname, jstring prefix,
                                                      jstring middlename, jstring suffix)
{
    /* in RcsAbContactNameAttribute order: first, last, prefix, middle, suffix */
    char *names[AB_NAME_PARTS] = { jstr(env, firstname), jstr(env, lastname), jstr(env, prefix),
                                   jstr(env, middlename), jstr(env, suffix) };
    int id = -1;
    LOCK();
    store_t *st = ab_get(addressbook);
    if (st) {
        GROW(st->abc, st->nabc, st->capabc);
        abc_t *c = &st->abc[st->nabc++];
        memset(c, 0, sizeof *c);
        c->id = id = st->next_ab_id++;
        c->state = AB_ADDED;
        for (int k = 0; k < AB_NAME_PARTS; k++) {
            c->names[k] = names[k];
            names[k] = NULL;
        }
    }
    UNLOCK();
    for (int k = 0; k < AB_NAME_PARTS; k++) {
        free(names[k]);
    }
    return id;
}

JNIEXPORT jint FN(RcsAddressbook, rcsAbFindContact)(JNIEnv *env, jobject self, jlong addressbook, jint tagIndex,
                                                    jlong tag)
{
    int id = -1;
    LOCK();
    store_t *st = ab_get(addressbook);
    for (int i = 0; st && tagIndex >= 0 && tagIndex < AB_TAGS && i < st->nabc; i++) {
        if (st->abc[i].tags[tagIndex] == tag) {
            id = st->abc[i].id;
            break;
        }
    }
    UNLOCK();
    return id;
}

JNIEXPORT jintArray FN(RcsAddressbook, rcsAbGetAllContacts)(JNIEnv *env, jobject self, jlong addressbook)
{
    jint *ids = NULL;
    int n = 0;
    LOCK();
    store_t *st = ab_get(addressbook);
    if (st && st->nabc > 0) {
        ids = xrealloc(NULL, sizeof(jint) * (size_t)st->nabc);
        for (n = 0; n < st->nabc; n++) {
            ids[n] = st->abc[n].id;
        }
    }
    UNLOCK();
    jintArray a = jints(env, ids, n);
    free(ids);
    return a;
}

JNIEXPORT jboolean FN(RcsAddressbook, rcsAbDeleteContact)(JNIEnv *env, jobject self, jlong addressbook,
                                                          jint contact)
{
    LOCK();
    int r = abc_delete(ab_get(addressbook), contact);
    UNLOCK();
    return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(RcsAddressbook, rcsAbDeleteAllContacts)(JNIEnv *env, jobject self, jlong addressbook)
{
    LOCK();
    store_t *st = ab_get(addressbook);
    while (st && st->nabc > 0) {
        abc_delete(st, st->abc[0].id);
    }
    UNLOCK();
}

JNIEXPORT jstring FN(RcsContact, getContactNamePart)(JNIEnv *env, jobject self, jint nameAttribute)
{
    jlong ab;
    int id;
    char *s = NULL;
    if (!ab_item(env, self, &ab, &id)) {
        return NULL;
    }
    LOCK();
    abc_t *c = abc_find(ab_get(ab), id);
    if (c && nameAttribute >= 0 && nameAttribute < AB_NAME_PARTS) {
        s = xstrdup(c->names[nameAttribute]);
    }
    UNLOCK();
    return jnew_free(env, s);
}

JNIEXPORT jboolean FN(RcsContact, setContactNamePart)(JNIEnv *env, jobject self, jint nameAttribute, jstring value)
{
    jlong ab;
    int id, ok = 0;
    if (!ab_item(env, self, &ab, &id)) {
        return JNI_FALSE;
    }
    char *v = jstr(env, value);
    LOCK();
    abc_t *c = abc_find(ab_get(ab), id);
    if (c && nameAttribute >= 0 && nameAttribute < AB_NAME_PARTS) {
        free(c->names[nameAttribute]);
        c->names[nameAttribute] = v;
        v = NULL;
        ok = 1;
    }
    UNLOCK();
    free(v);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Returns the new MSISDN id (non-0), or 0 */
JNIEXPORT jint FN(RcsContact, addContactMsisdn)(JNIEnv *env, jobject self, jstring msisdn, jstring alias,
                                                jstring defaultMsisdn)
{
    jlong ab;
    int cid, id = 0;
    if (!ab_item(env, self, &ab, &cid)) {
        return 0;
    }
    char *m = jstr(env, msisdn);
    char *a = jstr(env, alias);
    LOCK();
    store_t *st = ab_get(ab);
    if (!empty(m) && abc_find(st, cid)) {
        GROW(st->abm, st->nabm, st->capabm);
        abm_t *x = &st->abm[st->nabm++];
        x->id = id = st->next_ab_id++;
        x->contact = cid;
        x->msisdn = m;
        x->alias = a;
        x->state = AB_ADDED;
        m = a = NULL;
    }
    UNLOCK();
    free(m);
    free(a);
    return id;
}

JNIEXPORT jboolean FN(RcsContact, removeContactMsisdn)(JNIEnv *env, jobject self, jstring msisdn)
{
    jlong ab;
    int cid, ok = 0;
    if (!ab_item(env, self, &ab, &cid)) {
        return JNI_FALSE;
    }
    char *m = jstr(env, msisdn);
    LOCK();
    store_t *st = ab_get(ab);
    for (int i = st ? st->nabm - 1 : -1; i >= 0; i--) {
        if (st->abm[i].contact == cid && streq(st->abm[i].msisdn, m)) {
            abm_remove_at(st, i);
            ok = 1;
        }
    }
    UNLOCK();
    free(m);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jintArray FN(RcsContact, getContactMsisdns)(JNIEnv *env, jobject self)
{
    jlong ab;
    int cid = 0, n = 0;
    jint *ids = NULL;
    if (ab_item(env, self, &ab, &cid)) {
        LOCK();
        store_t *st = ab_get(ab);
        if (st && st->nabm > 0) {
            ids = xrealloc(NULL, sizeof(jint) * (size_t)st->nabm);
            for (int i = 0; i < st->nabm; i++) {
                if (st->abm[i].contact == cid) {
                    ids[n++] = st->abm[i].id;
                }
            }
        }
        UNLOCK();
    }
    jintArray a = jints(env, ids, n);
    free(ids);
    return a;
}

/* vCard features of the address book service: none in the stand-in */
JNIEXPORT jint FN(RcsContact, getFeaturesNative)(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT jlong FN(RcsContact, getTag)(JNIEnv *env, jobject self, jint index)
{
    jlong ab, tag = 0;
    int id;
    if (!ab_item(env, self, &ab, &id)) {
        return 0;
    }
    LOCK();
    abc_t *c = abc_find(ab_get(ab), id);
    if (c && index >= 0 && index < AB_TAGS) {
        tag = c->tags[index];
    }
    UNLOCK();
    return tag;
}

JNIEXPORT jint FN(RcsContact, setTag)(JNIEnv *env, jobject self, jint index, jlong tagVal)
{
    jlong ab;
    int id, ok = 0;
    if (!ab_item(env, self, &ab, &id)) {
        return -1;
    }
    LOCK();
    abc_t *c = abc_find(ab_get(ab), id);
    if (c && index >= 0 && index < AB_TAGS) {
        c->tags[index] = tagVal;
        ok = 1;
    }
    UNLOCK();
    return ok ? 0 : -1;
}

JNIEXPORT jint FN(RcsContact, getState)(JNIEnv *env, jobject self)
{
    jlong ab;
    int id, state = AB_INVALID;
    if (ab_item(env, self, &ab, &id)) {
        LOCK();
        abc_t *c = abc_find(ab_get(ab), id);
        state = c ? c->state : AB_INVALID;
        UNLOCK();
    }
    return state;
}

JNIEXPORT jint FN(RcsMsisdn, getFeatures)(JNIEnv *env, jobject self, jboolean active_only)
{
    jlong ab;
    int id, r = 0;
    if (ab_item(env, self, &ab, &id)) {
        LOCK();
        abm_t *m = abm_find(ab_get(ab), id);
        r = m ? caps_of(m->msisdn) : 0;
        UNLOCK();
    }
    return r;
}

JNIEXPORT jstring FN(RcsMsisdn, getMsisdnNative)(JNIEnv *env, jobject self)
{
    jlong ab;
    int id;
    char *s = NULL;
    if (ab_item(env, self, &ab, &id)) {
        LOCK();
        abm_t *m = abm_find(ab_get(ab), id);
        s = xstrdup(m ? m->msisdn : "");
        UNLOCK();
    }
    return jnew_free(env, s ? s : xstrdup(""));
}

/* The alias, else the contact's first and last name, else the number */
JNIEXPORT jstring FN(RcsMsisdn, getDisplayNameNative)(JNIEnv *env, jobject self)
{
    jlong ab;
    int id;
    char *s = NULL;
    if (ab_item(env, self, &ab, &id)) {
        LOCK();
        store_t *st = ab_get(ab);
        abm_t *m = abm_find(st, id);
        abc_t *c = m ? abc_find(st, m->contact) : NULL;
        if (m && !empty(m->alias)) {
            s = xstrdup(m->alias);
        } else if (c && (!empty(c->names[0]) || !empty(c->names[1]))) {
            const char *f = c->names[0] ? c->names[0] : "", *l = c->names[1] ? c->names[1] : "";
            size_t n = strlen(f) + strlen(l) + 2;
            s = xrealloc(NULL, n);
            snprintf(s, n, "%s%s%s", f, (*f && *l) ? " " : "", l);
        } else if (m) {
            s = xstrdup(m->msisdn);
        }
        UNLOCK();
    }
    return jnew_free(env, s);
}

JNIEXPORT jint FN(RcsMsisdn, getState)(JNIEnv *env, jobject self)
{
    jlong ab;
    int id, state = AB_INVALID;
    if (ab_item(env, self, &ab, &id)) {
        LOCK();
        abm_t *m = abm_find(ab_get(ab), id);
        state = m ? m->state : AB_INVALID;
        UNLOCK();
    }
    return state;
}

/* ------------------------------------------------------------------------------------------ */
/* Calls                                                                                      */
/* ------------------------------------------------------------------------------------------ */

static void call_emit(call_t *c, int type, int status, evq_t *q)
{
    ua_t *u = tab_get(&g_uas, c->ua);
    if (!u) {
        return;
    }
    fstore_t *fs = fs_new();
    fs_set_int(fs, F_STATUS, status);
    fs_set_int(fs, F_CALL_STATE, c->state);
    fs_set_int(fs, F_CALL_LAST_STATE, c->prev);
    fs_set_int(fs, F_CALL_TYPE, c->type);
    q_push(q, 0, u->obj, MKH(H_UA, u->idx), type, status, fs, MKH(H_CALL, c->idx));
}

static void call_set(call_t *c, int state, int status, evq_t *q)
{
    c->prev = c->state;
    c->state = state;
    call_emit(c, EV_CALL_STATE, status, q);
}

static int call_live(const call_t *c)
{
    return c && !c->removed;
}

static int call_unanswered(const call_t *c)
{
    return c->state < CS_CONNECTED;
}

static call_t *call_new(ua_t *u, const char *msisdn, int incoming)
{
    call_t *c = xcalloc(sizeof(call_t));
    c->ua = u->idx;
    c->incoming = incoming;
    c->start = now_s();
    c->msisdn = xstrdup(msisdn ? msisdn : "");
    c->idx = tab_add(&g_calls, c);
    if (!c->idx) {
        free(c->msisdn);
        free(c);
        return NULL;
    }
    char id[64];
    snprintf(id, sizeof id, "%08x%04x-%d@%s", rnd(), rnd() & 0xffff, c->idx, DOMAIN);
    c->callid = xstrdup(id);
    return c;
}

static int conf_count(const call_t *conf)
{
    int n = 0;
    for (int i = 1; conf->type == CT_CONFERENCE && i < g_calls.n; i++) {
        call_t *c = g_calls.p[i];
        n += call_live(c) && c->parent == conf->idx;
    }
    return n;
}

static call_t *conf_child(const call_t *conf, int k)
{
    for (int i = 1; conf->type == CT_CONFERENCE && i < g_calls.n; i++) {
        call_t *c = g_calls.p[i];
        if (call_live(c) && c->parent == conf->idx && k-- == 0) {
            return c;
        }
    }
    return NULL;
}

static void conf_child_gone(call_t *conf, evq_t *q);

/* Ends a call: [DISCONNECTING] -> ENDED -> CALL_REMOVED (carrying ENDED), status = error */
static void call_finish(call_t *c, int error, int disconnecting, evq_t *q)
{
    if (!call_live(c) || c->state == CS_ENDED || c->ending) {
        return;
    }
    c->ending = 1;
    c->error = error;
    if (c->type == CT_CONFERENCE) {
        call_t *sc;
        while ((sc = conf_child(c, 0)) != NULL) {
            call_finish(sc, error, disconnecting, q);
        }
    }
    if (disconnecting) {
        call_set(c, CS_DISCONNECTING, error, q);
    }
    call_set(c, CS_ENDED, error, q);
    c->in_video = c->out_video = MS_NONE;
    c->removed = 1;
    call_emit(c, EV_CALL_REMOVED, error, q);
    call_t *parent = call_at(c->parent);
    c->parent = 0;
    if (parent && !parent->ending) {
        conf_child_gone(parent, q);
    }
}

/* A conference left with one subcall turns back into that call, which keeps the conference's
   hold state; a conference left with none ends. Neither case passes through DISCONNECTING. */
static void conf_dissolve(call_t *conf, int held, evq_t *q)
{
    call_t *last = conf_child(conf, 0);
    if (last) {
        last->parent = 0;
        last->held = held;
        call_set(last, CS_CONNECTED, 0, q);
    }
    call_finish(conf, 0, 0, q);
}

static void conf_child_gone(call_t *conf, evq_t *q)
{
    if (conf_count(conf) <= 1) {
        conf_dissolve(conf, conf->held, q);
    }
}

static void call_connect(call_t *c, evq_t *q)
{
    c->start = now_s();
    if (c->video_offer) {
        c->in_video = c->out_video = MS_CONNECTED;
    }
    call_set(c, CS_CONNECTED, 0, q);
}

/* Every call of the agent ends (the agent left the network) */
static void calls_drop(ua_t *u, evq_t *q)
{
    for (int i = 1; i < g_calls.n; i++) {
        call_t *c = g_calls.p[i];
        if (call_live(c) && c->ua == u->idx && !c->parent) {
            call_finish(c, 0, 1, q);
        }
    }
}

static call_t *ua_call(ua_t *u, int (*match)(const call_t *, const void *), const void *arg)
{
    for (int i = 1; u && i < g_calls.n; i++) {
        call_t *c = g_calls.p[i];
        if (call_live(c) && c->ua == u->idx && match(c, arg)) {
            return c;
        }
    }
    return NULL;
}

static int match_msisdn(const call_t *c, const void *arg)
{
    return c->type == CT_FULL && streq(c->msisdn, arg);
}

static int match_callid(const call_t *c, const void *arg)
{
    return !empty(arg) && streq(c->callid, arg);
}

static int match_state(const call_t *c, const void *arg)
{
    return c->state == *(const int *)arg;
}

static int match_active(const call_t *c, const void *arg)
{
    return !c->parent && c->state == CS_CONNECTED && (arg || !c->held);
}

static jlong ch(const call_t *c)
{
    return c ? MKH(H_CALL, c->idx) : 0;
}

/* RcsCalls */

JNIEXPORT jlong FN(RcsCalls, rcsCallCreate)(JNIEnv *env, jobject self, jlong useragent, jstring msisdn)
{
    char *m = jstr(env, msisdn);
    evq_t q = { .env = env };
    call_t *c = NULL;
    LOCK();
    ua_t *u = ua_get(useragent);
    if (u && registered(u) && !empty(m)) {
        c = call_new(u, m, 0);
        if (c) {
            c->state = c->prev = CS_INIT;
            call_emit(c, EV_CALL_ADDED, 0, &q);
        }
    }
    jlong h = ch(c);
    UNLOCK();
    q_flush(&q);
    free(m);
    return h;
}

static jlong find_call(JNIEnv *env, jlong useragent, int (*match)(const call_t *, const void *), jstring s)
{
    char *arg = jstr(env, s);
    LOCK();
    jlong h = arg ? ch(ua_call(ua_get(useragent), match, arg)) : 0;
    UNLOCK();
    free(arg);
    return h;
}

JNIEXPORT jlong FN(RcsCalls, rcsCallFind)(JNIEnv *env, jobject self, jlong useragent, jstring msisdn)
{
    return find_call(env, useragent, match_msisdn, msisdn);
}

JNIEXPORT jlong FN(RcsCalls, rcsCallFindByCallId)(JNIEnv *env, jobject self, jlong useragent, jstring callId)
{
    return find_call(env, useragent, match_callid, callId);
}

JNIEXPORT jlong FN(RcsCalls, rcsCallFindWithState)(JNIEnv *env, jobject self, jlong useragent, jint state)
{
    LOCK();
    jlong h = ch(ua_call(ua_get(useragent), match_state, &state));
    UNLOCK();
    return h;
}

JNIEXPORT jlong FN(RcsCalls, rcsCallGetActive)(JNIEnv *env, jobject self, jlong useragent)
{
    LOCK();
    ua_t *u = ua_get(useragent);
    call_t *c = ua_call(u, match_active, NULL);
    if (!c) {
        c = ua_call(u, match_active, "held too");
    }
    jlong h = ch(c);
    UNLOCK();
    return h;
}

JNIEXPORT jlong FN(RcsCalls, rcsCallGetParent)(JNIEnv *env, jobject self, jlong call)
{
    LOCK();
    call_t *c = call_get(call);
    jlong h = c ? ch(call_at(c->parent)) : 0;
    UNLOCK();
    return h;
}

JNIEXPORT jint FN(RcsCalls, rcsCallCount)(JNIEnv *env, jobject self, jlong useragent)
{
    int n = 0;
    LOCK();
    ua_t *u = ua_get(useragent);
    for (int i = 1; u && i < g_calls.n; i++) {
        call_t *c = g_calls.p[i];
        n += call_live(c) && c->ua == u->idx;
    }
    UNLOCK();
    return n;
}

JNIEXPORT jint FN(RcsCalls, rcsCallMaxInConference)(JNIEnv *env, jobject self, jlong useragent)
{
    return MAX_IN_CONFERENCE;
}

JNIEXPORT jint FN(RcsCalls, rcsConferenceCallCount)(JNIEnv *env, jobject self, jlong conference)
{
    LOCK();
    call_t *c = call_get(conference);
    int n = c ? conf_count(c) : 0;
    UNLOCK();
    return n;
}

JNIEXPORT jlong FN(RcsCalls, rcsConferenceSubcall)(JNIEnv *env, jobject self, jlong conference, jint index)
{
    LOCK();
    call_t *c = call_get(conference);
    jlong h = (c && index >= 0) ? ch(conf_child(c, index)) : 0;
    UNLOCK();
    return h;
}

static void call_join(call_t *c, call_t *conf, evq_t *q)
{
    c->parent = conf->idx;
    c->held = 0;
    c->in_video = c->out_video = MS_NONE;
    call_set(c, CS_CONNECTED, 0, q);
}

/* Two connected calls make a new conference; a call and a conference make a bigger one */
JNIEXPORT jlong FN(RcsCalls, rcsCallMerge)(JNIEnv *env, jobject self, jlong first, jlong second)
{
    evq_t q = { .env = env };
    call_t *conf = NULL;
    LOCK();
    call_t *a = call_get(first), *b = call_get(second);
    if (call_live(a) && call_live(b) && a != b && a->ua == b->ua && !a->parent && !b->parent
        && a->state == CS_CONNECTED && b->state == CS_CONNECTED
        && !(a->type == CT_CONFERENCE && b->type == CT_CONFERENCE)) {
        if (a->type == CT_CONFERENCE || b->type == CT_CONFERENCE) {
            call_t *other = (a->type == CT_CONFERENCE) ? b : a;
            conf = (a->type == CT_CONFERENCE) ? a : b;
            if (conf_count(conf) < MAX_IN_CONFERENCE) {
                call_join(other, conf, &q);
                if (conf->held) {
                    conf->held = 0;
                    call_set(conf, CS_CONNECTED, 0, &q);
                }
            } else {
                conf = NULL;
            }
        } else {
            ua_t *u = tab_get(&g_uas, a->ua);
            conf = u ? call_new(u, "", 0) : NULL;
            if (conf) {
                conf->type = CT_CONFERENCE;
                free(conf->callid);
                conf->callid = xstrdup("");
                conf->prev = CS_INIT;
                conf->state = CS_CONNECTED;
                call_emit(conf, EV_CALL_ADDED, 0, &q);
                call_join(a, conf, &q);
                call_join(b, conf, &q);
            }
        }
    }
    jlong h = ch(conf);
    UNLOCK();
    q_flush(&q);
    return h;
}

/* The subcall leaves its conference and becomes the active call; the rest is held */
JNIEXPORT jlong FN(RcsCalls, rcsCallSplit)(JNIEnv *env, jobject self, jlong subcall)
{
    evq_t q = { .env = env };
    jlong h = 0;
    LOCK();
    call_t *c = call_get(subcall);
    call_t *conf = c ? call_at(c->parent) : NULL;
    if (call_live(c) && call_live(conf)) {
        c->parent = 0;
        c->held = 0;
        call_set(c, CS_CONNECTED, 0, &q);
        if (conf_count(conf) >= 2) {
            conf->held = 1;
            call_set(conf, CS_CONNECTED, 0, &q);
        } else {
            conf_dissolve(conf, 1, &q);
        }
        h = ch(c);
    }
    UNLOCK();
    q_flush(&q);
    return h;
}

/* RcsCall */

#define CALL_GETTER(name, jtype, expr, dflt) \
    JNIEXPORT jtype FN(RcsCall, name)(JNIEnv *env, jobject self, jlong call) \
    { \
        LOCK(); \
        call_t *c = call_get(call); \
        jtype r = c ? (jtype)(expr) : (dflt); \
        UNLOCK(); \
        return r; \
    }

CALL_GETTER(rcsCallState, jint, c->state, CS_ENDED)
CALL_GETTER(rcsCallType, jint, c->type, CT_FULL)
CALL_GETTER(rcsCallIsIncoming, jboolean, c->incoming, JNI_FALSE)
CALL_GETTER(rcsCallIsLocallyHeld, jboolean, c->held, JNI_FALSE)
CALL_GETTER(rcsCallIsRemotelyHeld, jboolean, c->rheld, JNI_FALSE)
CALL_GETTER(rcsCallError, jint, c->error, 0)
CALL_GETTER(rcsCallStartTime, jlong, c->start, 0)
CALL_GETTER(rcsCallGetMute, jboolean, c->muted, JNI_FALSE)

JNIEXPORT jstring FN(RcsCall, rcsCallId)(JNIEnv *env, jobject self, jlong call)
{
    LOCK();
    call_t *c = call_get(call);
    char *s = xstrdup(c ? c->callid : "");
    UNLOCK();
    return jnew_free(env, s);
}

JNIEXPORT jstring FN(RcsCall, rcsCallMsisdn)(JNIEnv *env, jobject self, jlong call)
{
    LOCK();
    call_t *c = call_get(call);
    char *s = xstrdup(c ? c->msisdn : "");
    UNLOCK();
    return jnew_free(env, s);
}

JNIEXPORT void FN(RcsCall, rcsCallSetMute)(JNIEnv *env, jobject self, jlong call, jboolean mute)
{
    LOCK();
    call_t *c = call_get(call);
    if (call_live(c)) {
        c->muted = mute ? 1 : 0;
    }
    UNLOCK();
}

JNIEXPORT jint FN(RcsCall, rcsCallMediaState)(JNIEnv *env, jobject self, jlong call, jint stream)
{
    int r = MS_NONE;
    LOCK();
    call_t *c = call_get(call);
    if (call_live(c)) {
        if (stream == 4) {
            r = c->in_video;
        } else if (stream == 8) {
            r = c->out_video;
        } else if ((stream == 1 || stream == 2) && c->state == CS_CONNECTED) {
            r = MS_CONNECTED;
        }
    }
    UNLOCK();
    return r;
}

/* The far end receives the call and, as set by FarEnd.setAnswerMode, answers it, lets it ring or
   declines it */
JNIEXPORT jint FN(RcsCall, rcsCallDial)(JNIEnv *env, jobject self, jlong call)
{
    evq_t q = { .env = env };
    int r = -1;
    LOCK();
    call_t *c = call_get(call);
    if (call_live(c) && !c->incoming && c->state == CS_INIT) {
        r = 0;
        call_set(c, CS_DIALLING, 0, &q);
        if (g_answer_mode == FAR_REJECT) {
            call_finish(c, g_answer_code, 1, &q);
        } else {
            call_set(c, CS_CONNECTING, 0, &q);
            if (g_answer_mode == FAR_ANSWER) {
                call_connect(c, &q);
            }
        }
    }
    UNLOCK();
    q_flush(&q);
    return r;
}

JNIEXPORT jint FN(RcsCall, rcsCallDoRinging)(JNIEnv *env, jobject self, jlong call)
{
    evq_t q = { .env = env };
    int r = -1;
    LOCK();
    call_t *c = call_get(call);
    if (call_live(c) && c->incoming && c->state == CS_VERIFYING) {
        call_set(c, CS_RINGING, 0, &q);
        r = 0;
    }
    UNLOCK();
    q_flush(&q);
    return r;
}

JNIEXPORT jboolean FN(RcsCall, rcsCallAccept)(JNIEnv *env, jobject self, jlong call)
{
    evq_t q = { .env = env };
    int ok = 0;
    LOCK();
    call_t *c = call_get(call);
    if (call_live(c) && c->incoming && (c->state == CS_RINGING || c->state == CS_VERIFYING)) {
        call_connect(c, &q);
        ok = 1;
    }
    UNLOCK();
    q_flush(&q);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FN(RcsCall, rcsCallReject)(JNIEnv *env, jobject self, jlong call, jint sipCode)
{
    evq_t q = { .env = env };
    int ok = 0;
    LOCK();
    call_t *c = call_get(call);
    if (call_live(c) && c->state < CS_DISCONNECTING) {
        if (c->incoming && call_unanswered(c)) {
            call_finish(c, sipCode, 0, &q);
        } else {
            call_finish(c, 0, 1, &q);
        }
        ok = 1;
    }
    UNLOCK();
    q_flush(&q);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FN(RcsCall, rcsCallEnd)(JNIEnv *env, jobject self, jlong call)
{
    evq_t q = { .env = env };
    int ok = 0;
    LOCK();
    call_t *c = call_get(call);
    if (call_live(c) && c->state < CS_DISCONNECTING) {
        call_finish(c, 0, 1, &q);
        ok = 1;
    }
    UNLOCK();
    q_flush(&q);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* Hold and resume are confirmed by a CONNECTED state event */
static jboolean call_hold(JNIEnv *env, jlong call, int hold)
{
    evq_t q = { .env = env };
    int ok = 0;
    LOCK();
    call_t *c = call_get(call);
    if (call_live(c) && !c->parent && c->state == CS_CONNECTED && c->held != hold) {
        c->held = hold;
        call_set(c, CS_CONNECTED, 0, &q);
        ok = 1;
    }
    UNLOCK();
    q_flush(&q);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FN(RcsCall, rcsCallHold)(JNIEnv *env, jobject self, jlong call)
{
    return call_hold(env, call, 1);
}

JNIEXPORT jboolean FN(RcsCall, rcsCallResume)(JNIEnv *env, jobject self, jlong call)
{
    return call_hold(env, call, 0);
}

/* Outgoing video; the far end answers with video of its own */
static jboolean call_video(JNIEnv *env, jlong call, int on)
{
    evq_t q = { .env = env };
    int ok = 0;
    LOCK();
    call_t *c = call_get(call);
    if (call_live(c) && c->type == CT_FULL && !c->parent && c->state == CS_CONNECTED) {
        int ms = on ? MS_CONNECTED : MS_NONE;
        ok = 1;
        if (c->out_video != ms || c->in_video != ms) {
            c->out_video = c->in_video = ms;
            c->prev = c->state;
            call_emit(c, EV_CALL_MEDIA, 0, &q);
        }
    }
    UNLOCK();
    q_flush(&q);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FN(RcsCall, rcsCallStartVideo)(JNIEnv *env, jobject self, jlong call)
{
    return call_video(env, call, 1);
}

JNIEXPORT jboolean FN(RcsCall, rcsCallStopVideo)(JNIEnv *env, jobject self, jlong call)
{
    return call_video(env, call, 0);
}

/* The digits reach the far end (FarEnd.receivedDtmf); the last 63 are kept */
JNIEXPORT void FN(RcsCall, rcsCallSendDtmf)(JNIEnv *env, jobject self, jlong call, jchar digit)
{
    LOCK();
    call_t *c = call_get(call);
    if (call_live(c) && c->state == CS_CONNECTED && digit > 32 && digit < 127) {
        size_t n = strlen(c->dtmf);
        if (n + 1 >= sizeof c->dtmf) {
            memmove(c->dtmf, c->dtmf + 1, n);
            n--;
        }
        c->dtmf[n] = (char)digit;
        c->dtmf[n + 1] = 0;
    }
    UNLOCK();
}

JNIEXPORT void FN(RcsCall, rcsCallCancelDtmf)(JNIEnv *env, jobject self, jlong call, jchar digit)
{
}

/* ------------------------------------------------------------------------------------------ */
/* Autoconfiguration: the session and a small configuration server                            */
/* ------------------------------------------------------------------------------------------ */

static acs_t *ac_get(jlong h)
{
    return tab_handle(&g_acs, h, H_AC);
}

static void ac_free(acs_t *s, JNIEnv *env)
{
    g_acs.p[s->idx] = NULL;
    (*env)->DeleteWeakGlobalRef(env, s->obj);
    free(s->msisdn);
    free(s->version);
    free(s);
}

static void ac_drop_for(int ua_idx, JNIEnv *env)
{
    for (int i = 1; i < g_acs.n; i++) {
        acs_t *s = g_acs.p[i];
        if (s && s->ua == ua_idx) {
            ac_free(s, env);
        }
    }
}

static void ac_emit(acs_t *s, int event, int http, fstore_t *fs, evq_t *q)
{
    q_push(q, 1, s->obj, MKH(H_AC, s->idx), event, http, fs, 0);
}

static void random_hex(char *buf, int digits)
{
    static const char hex[] = "0123456789abcdef";
    for (int i = 0; i < digits; i++) {
        buf[i] = hex[rnd() & 15];
    }
    buf[digits] = 0;
}

/* The server sends a new one-time PIN by SMS and asks for it */
static void ac_send_pin(acs_t *s, evq_t *q)
{
    snprintf(s->pin, sizeof s->pin, "%06u", rnd() % 1000000u);
    s->phase = AC_WAIT_PIN;
    fprintf(stderr, "rcs_jni stand-in: autoconfiguration one-time PIN for %s is %s\n", s->msisdn, s->pin);
    ac_emit(s, AC_PIN_REQUIRED, 200, NULL, q);
}

/* The server's answer: a configuration built from what the client sent; the session ends */
static void ac_complete(acs_t *s, evq_t *q)
{
    store_t *st = s->st;
    long long version = 0;
    char buf[256], token[33], password[17];
    fstore_t *fs = fs_new();

    if (!parse_ll(s->version, &version) || version <= 0) {
        version = 1;
    }
    snprintf(buf, sizeof buf, "%lld", version);
    fs_set_str(fs, 4000, buf);
    fs_set_str(fs, 4001, AC_VALIDITY);
    random_hex(token, 32);
    fs_set_str(fs, 4002, token);
    snprintf(buf, sizeof buf, "%lld", AC_TOKEN_VALIDITY);
    fs_set_str(fs, 4003, buf);
    if (!empty(s->msisdn)) {
        snprintf(buf, sizeof buf, "%s@%s", s->msisdn, DOMAIN);
        fs_set_str(fs, 4016, buf);
        snprintf(buf, sizeof buf, "sip:%s@%s", s->msisdn, DOMAIN);
        fs_set_str(fs, 4017, buf);
    }
    random_hex(password, 16);
    fs_set_str(fs, 4049, password);
    fs_set_str(fs, 4089, "0");
    snprintf(buf, sizeof buf, "%lld", FT_WARN_DEFAULT);
    fs_set_str(fs, 4096, buf);
    snprintf(buf, sizeof buf, "%lld", FT_MAX_DEFAULT);
    fs_set_str(fs, 4097, buf);
    fs_set_str(fs, 4108, "10");
    fs_set_str(fs, 4173, "120");

    free(st->ac_token);
    st->ac_token = xstrdup(token);
    st->ac_token_until = now_s() + AC_TOKEN_VALIDITY;
    if (!empty(s->msisdn)) {
        free(st->ac_msisdn);
        st->ac_msisdn = xstrdup(s->msisdn);
    }
    ac_emit(s, AC_COMPLETED, 200, fs, q);
    ac_free(s, q->env);
}

static char *obj_str(JNIEnv *env, jobject obj, const char *name)
{
    if (!obj) {
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, cls);
    if (!f) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jstring s = (*env)->GetObjectField(env, obj, f);
    char *r = jstr(env, s);
    (*env)->DeleteLocalRef(env, s);
    return r;
}

/*
 * File configuration completes at once (ERROR if the file cannot be read); a valid token from an
 * earlier configuration completes at once too; otherwise the server asks for the MSISDN if it has
 * none, then sends a one-time PIN and asks for it.
 */
JNIEXPORT jlong FN(RcsAutoconfiguration, rcsAutoconfigStart)(JNIEnv *env, jobject self, jlong useragent,
                                                             jobject params, jint profile)
{
    char *msisdn = obj_str(env, params, "msisdn");
    char *version = obj_str(env, params, "version");
    char *token = obj_str(env, params, "token");
    char *file = obj_str(env, params, "configurationFile");
    struct stat sb;
    int file_ok = !empty(file) && stat(file, &sb) == 0;
    evq_t q = { .env = env };
    jlong h = 0;

    LOCK();
    ua_t *u = ua_get(useragent);
    acs_t *s = u ? xcalloc(sizeof(acs_t)) : NULL;
    if (s) {
        s->ua = u->idx;
        s->st = u->st;
        s->phase = AC_NEW;
        s->msisdn = msisdn;
        s->version = version;
        msisdn = version = NULL;
        s->idx = tab_add(&g_acs, s);
        if (!s->idx) {
            free(s->msisdn);
            free(s->version);
            free(s);
            s = NULL;
        }
    }
    if (s) {
        s->obj = (*env)->NewWeakGlobalRef(env, self);
        h = MKH(H_AC, s->idx);
        store_t *st = s->st;
        if (!empty(file)) {
            if (file_ok) {
                ac_complete(s, &q);
            } else {
                ac_emit(s, AC_ERROR, 404, NULL, &q);
                ac_free(s, env);
            }
        } else if (!empty(token) && streq(token, st->ac_token) && now_s() < st->ac_token_until) {
            if (empty(s->msisdn)) {
                free(s->msisdn);
                s->msisdn = xstrdup(st->ac_msisdn);
            }
            ac_complete(s, &q);
        } else if (empty(s->msisdn)) {
            s->phase = AC_WAIT_MSISDN;
            ac_emit(s, AC_MSISDN_REQUIRED, 200, NULL, &q);
        } else {
            ac_send_pin(s, &q);
        }
    }
    UNLOCK();
    q_flush(&q);
    free(msisdn);
    free(version);
    free(token);
    free(file);
    return h;
}

JNIEXPORT void FN(RcsAutoconfiguration, rcsAutoconfigCancel)(JNIEnv *env, jobject self, jlong session)
{
    LOCK();
    acs_t *s = ac_get(session);
    if (s) {
        ac_free(s, env);
    }
    UNLOCK();
}

JNIEXPORT void FN(RcsAutoconfiguration, rcsAutoconfigSetMsisdn)(JNIEnv *env, jobject self, jlong session,
                                                                jstring msisdn)
{
    char *m = jstr(env, msisdn);
    evq_t q = { .env = env };
    LOCK();
    acs_t *s = ac_get(session);
    if (s && s->phase == AC_WAIT_MSISDN) {
        if (empty(m)) {
            ac_emit(s, AC_MSISDN_REQUIRED, 200, NULL, &q);
        } else {
            free(s->msisdn);
            s->msisdn = m;
            m = NULL;
            ac_send_pin(s, &q);
        }
    }
    UNLOCK();
    q_flush(&q);
    free(m);
}

/* The right PIN completes the session; a wrong one is asked for again */
JNIEXPORT void FN(RcsAutoconfiguration, rcsAutoconfigSetPin)(JNIEnv *env, jobject self, jlong session, jstring pin)
{
    char *p = jstr(env, pin);
    evq_t q = { .env = env };
    LOCK();
    acs_t *s = ac_get(session);
    if (s && s->phase == AC_WAIT_PIN) {
        const char *t = p ? p : "";
        size_t lead = strspn(t, " \t\r\n");
        size_t len = strcspn(t + lead, " \t\r\n");
        if (len == strlen(s->pin) && strncmp(t + lead, s->pin, len) == 0) {
            ac_complete(s, &q);
        } else {
            ac_emit(s, AC_PIN_REQUIRED, 403, NULL, &q);
        }
    }
    UNLOCK();
    q_flush(&q);
    free(p);
}

/* ------------------------------------------------------------------------------------------ */
/* FarEnd: the other party                                                                    */
/* ------------------------------------------------------------------------------------------ */

#define FAREND(name) JNICALL Java_fi_dormeza_rcssdk_farend_FarEnd_##name

JNIEXPORT jstring FAREND(incomingCall)(JNIEnv *env, jclass cls, jstring from, jboolean video, jstring callId)
{
    char *f = jstr(env, from);
    char *id = jstr(env, callId);
    char *r = NULL;
    evq_t q = { .env = env };
    LOCK();
    ua_t *u = ua_current();
    call_t *c = (u && registered(u)) ? call_new(u, f, 1) : NULL;
    if (c) {
        if (!empty(id)) {
            free(c->callid);
            c->callid = xstrdup(id);
        }
        c->video_offer = video ? 1 : 0;
        if (video) {
            c->in_video = c->out_video = MS_CONNECTING;
        }
        c->prev = CS_INIT;
        c->state = CS_VERIFYING;
        call_emit(c, EV_CALL_ADDED, 0, &q);
        r = xstrdup(c->callid);
    }
    UNLOCK();
    q_flush(&q);
    free(f);
    free(id);
    return jnew_free(env, r);
}

/* Applies what to every live single call with the number (NULL: every call), on all agents */
static int farend_each(JNIEnv *env, const char *msisdn, int (*what)(call_t *, int, evq_t *), int arg)
{
    evq_t q = { .env = env };
    int n = 0;
    LOCK();
    for (int i = 1; i < g_calls.n; i++) {
        call_t *c = g_calls.p[i];
        if (call_live(c) && c->type == CT_FULL && (!msisdn || streq(c->msisdn, msisdn))) {
            n += what(c, arg, &q);
        }
    }
    UNLOCK();
    q_flush(&q);
    return n;
}

static int do_hangup(call_t *c, int arg, evq_t *q)
{
    if (c->state >= CS_DISCONNECTING) {
        return 0;
    }
    if (!call_unanswered(c)) {
        call_finish(c, 0, 1, q);
    } else if (c->incoming) {
        call_finish(c, 487, 0, q);
    } else {
        call_finish(c, 603, 1, q);
    }
    return 1;
}

static int do_answer(call_t *c, int arg, evq_t *q)
{
    if (c->incoming || (c->state != CS_CONNECTING && c->state != CS_DIALLING)) {
        return 0;
    }
    call_connect(c, q);
    return 1;
}

static int do_reject(call_t *c, int arg, evq_t *q)
{
    if (c->incoming || (c->state != CS_CONNECTING && c->state != CS_DIALLING)) {
        return 0;
    }
    call_finish(c, arg, 1, q);
    return 1;
}

JNIEXPORT jboolean FAREND(hangUp)(JNIEnv *env, jclass cls, jstring msisdn)
{
    char *m = jstr(env, msisdn);
    int n = farend_each(env, m, do_hangup, 0);
    free(m);
    return n ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FAREND(setAnswerMode)(JNIEnv *env, jclass cls, jint mode, jint code)
{
    LOCK();
    if (mode >= FAR_ANSWER && mode <= FAR_REJECT) {
        g_answer_mode = mode;
        g_answer_code = (mode == FAR_REJECT && code <= 0) ? 603 : code;
    }
    UNLOCK();
}

JNIEXPORT jboolean FAREND(answer)(JNIEnv *env, jclass cls, jstring msisdn)
{
    char *m = jstr(env, msisdn);
    int n = farend_each(env, m, do_answer, 0);
    free(m);
    return n ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean FAREND(reject)(JNIEnv *env, jclass cls, jstring msisdn, jint code)
{
    char *m = jstr(env, msisdn);
    int n = farend_each(env, m, do_reject, code);
    free(m);
    return n ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring FAREND(receivedDtmf)(JNIEnv *env, jclass cls, jstring msisdn)
{
    char *m = jstr(env, msisdn);
    char *r = NULL;
    LOCK();
    for (int i = 1; i < g_calls.n && !r; i++) {
        call_t *c = g_calls.p[i];
        if (call_live(c) && c->type == CT_FULL && (!m || streq(c->msisdn, m))) {
            r = xstrdup(c->dtmf);
        }
    }
    UNLOCK();
    free(m);
    return jnew_free(env, r);
}

JNIEXPORT void FAREND(setCapabilities)(JNIEnv *env, jclass cls, jstring msisdn, jint features)
{
    char *m = jstr(env, msisdn);
    evq_t q = { .env = env };
    LOCK();
    if (!empty(m)) {
        cap_t *cap = NULL;
        for (int i = 0; i < g_ncaps; i++) {
            if (strcmp(g_caps[i].msisdn, m) == 0) {
                cap = &g_caps[i];
            }
        }
        if (!cap) {
            GROW(g_caps, g_ncaps, g_capcaps);
            cap = &g_caps[g_ncaps++];
            cap->msisdn = xstrdup(m);
        }
        cap->features = features;
        ua_t *u = ua_current();
        if (u && registered(u)) {
            fstore_t *fs = fs_new();
            fs_set_str(fs, F_MSISDN, m);
            fs_set_int(fs, F_ACTIVE_FEATURES, features);
            q_push(&q, 0, u->obj, MKH(H_UA, u->idx), EV_CAPABILITIES, 0, fs, 0);
        }
    }
    UNLOCK();
    q_flush(&q);
    free(m);
}

JNIEXPORT jstring FAREND(pendingPin)(JNIEnv *env, jclass cls)
{
    char *r = NULL;
    LOCK();
    for (int i = g_acs.n - 1; i > 0 && !r; i--) {
        acs_t *s = g_acs.p[i];
        if (s && s->phase == AC_WAIT_PIN) {
            r = xstrdup(s->pin);
        }
    }
    UNLOCK();
    return jnew_free(env, r);
}

/* The value of a custom header that the user agent created last adds to its SIP messages */
JNIEXPORT jstring FAREND(header)(JNIEnv *env, jclass cls, jstring name)
{
    char *n = jstr(env, name);
    char *r = NULL;
    LOCK();
    ua_t *u = ua_current();
    for (int i = 0; u && n && i < u->st->nhdr && !r; i++) {
        if (strcmp(u->st->hdr[i].name, n) == 0) {
            r = xstrdup(u->st->hdr[i].value);
        }
    }
    UNLOCK();
    free(n);
    return jnew_free(env, r);
}

JNIEXPORT void FAREND(failRegistration)(JNIEnv *env, jclass cls, jint status)
{
    evq_t q = { .env = env };
    LOCK();
    g_reg_fail = status;
    ua_eval_store(NULL, &q);
    UNLOCK();
    q_flush(&q);
}
