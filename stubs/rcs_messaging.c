/*
 * Stand-in for the messaging part of the native RCS engine librcs_jni, which is not available:
 * the natives of RcsDatabase, RcsConversation, RcsConversationDataset, RcsLogDataset, RcsMessage
 * and RcsDatabaseSync, plus the far-end control fi.dormeza.rcssdk.farend.FarEndChat (a stand-in
 * class with no real counterpart) that plays the other party of the chats.
 *
 * Everything lives in memory, one store per working directory, so it outlives a user agent
 * destroy and re-create as the real engine's files would. No network, no threads: callbacks go
 * out synchronously on the calling thread; the Java side posts each one to the main looper.
 *
 * Handles are (type << 24 | index) with types 16..20; table entries are never reused, so a stale
 * handle is recognised rather than misread. Message handles stay readable after a delete because
 * RcsMessage objects have no release call. Times cross in epoch seconds.
 *
 * Callbacks are queued under the lock and delivered by one thread at a time in queue order, with
 * the lock released around each Java call, so Java applies the list changes in the order they
 * were made here even when several threads change the store.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

jlong rcs_msg_db_open(JNIEnv *env, const char *workdir);
void rcs_msg_db_reset(JNIEnv *env, jlong db);
int rcs_msg_conv_valid(jlong conv);
void rcs_msg_user_typing(jlong conv, int typing);

enum { T_DB = 16, T_CONV = 17, T_MSG = 18, T_MVIEW = 19, T_LVIEW = 20 };

/* RcsMessage.MessageType, MessageTransferState, MessageSendingState, MessageFileType */
enum { MT_TEXT = 0, MT_FILE = 2, MT_LOCATION = 4, MT_VOICE = 5, MT_EVENT = 6 };
enum { FT_NONE = 0, FT_NEED_SIZE = 1, FT_NEED_ACCEPT = 2, FT_READY = 3, FT_PENDING = 4,
       FT_PROGRESS = 5, FT_COMPLETED = 7, FT_CANCELLED = 8, FT_REJECTED = 9, FT_FAILED = 10 };
enum { SS_SENT = 2, SS_DELIVERED = 3, SS_DISPLAYED = 4, SS_FAILED = 5 };
enum { FILE_GENERIC = 0, FILE_IMAGE = 1, FILE_VIDEO = 2, FILE_AUDIO = 3 };
/* RcsConversation.ChatState; participant states 0 OFFLINE, 1 ONLINE, 2 LEFT, 3 PENDING */
enum { CS_ACTIVE = 0, CS_REJECTED = 1, CS_LEAVED = 2, CS_NEED_ACCEPT = 4,
       CS_REINVITE_NEED_ACCEPT = 5, CS_MMS = 6 };
enum { PS_ONLINE = 1 };
/* RcsConversation update bits */
#define UPD_SUBJECT 1
#define UPD_PARTICIPANTS 64
#define UPD_STATE 128
#define UPD_NEW_MESSAGES 256
#define UPD_DELETED ((int) 0x80000000u)
#define CHAT_EVENT_JOIN 3

struct ints { int *v; int n, cap; };

struct msg {
	int alive, conv, own, unread, type, ft, sending, ftype, method, duration, event;
	int size_confirm; /* accepting an incoming file asks for size confirmation first */
	jlong dbid, time;
	char *sender, *body, *filename, *address;
	double lat, lon;
};

struct conv {
	int alive, db, dbid, group, state, method;
	char *subject;
	int np;
	char **part;
	int *pstate, *typing;
	int user_typing;   /* the user's own typing state, as the far end sees it */
	jweak cb;
	struct ints msgs; /* message indices, oldest first */
};

struct view { int alive, owner; jweak obj; }; /* owner: conversation (message view) or db (log) */

struct db {
	char *workdir;
	int next_conv_id;
	jlong next_msg_id;
	struct ints convs; /* live conversations */
	struct ints log;   /* conversations that have messages, newest last message first */
	int nsync;
	char **sync;       /* ids given to RcsDatabaseSync */
	int fail_sending;  /* FarEndChat.failSending: the network refuses what the user sends */
};

struct table { void **v; int n; };

static struct table g_dbs, g_convs, g_msgs, g_mviews, g_lviews;
static int g_last_db = -1;

/* ---- lock and event queue ---- */

static pthread_mutex_t g_lock;
static pthread_once_t g_once = PTHREAD_ONCE_INIT;

static void lock_init(void)
{
	pthread_mutexattr_t a;
	pthread_mutexattr_init(&a);
	pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&g_lock, &a);
	pthread_mutexattr_destroy(&a);
}

static void lock(void)
{
	pthread_once(&g_once, lock_init);
	pthread_mutex_lock(&g_lock);
}

static void unlock(void)
{
	pthread_mutex_unlock(&g_lock);
}

enum { EV_MVIEW, EV_LVIEW, EV_CONV };
struct ev { int kind, slot, a, b; jlong c, d; };
static struct ev *g_q;
static int g_qhead, g_qn, g_qcap, g_dispatching;

static void enqueue(int kind, int slot, int a, int b, jlong c, jlong d)
{
	if (g_qhead > 0 && g_qhead == g_qn) {
		g_qhead = g_qn = 0;
	}
	if (g_qn == g_qcap) {
		g_qcap = g_qcap ? g_qcap * 2 : 64;
		g_q = realloc(g_q, g_qcap * sizeof *g_q);
	}
	g_q[g_qn++] = (struct ev) { kind, slot, a, b, c, d };
}

/* Delivers queued callbacks unless another call on the stack or another thread is already doing
 * it; that one then delivers these too, in order. Called without the lock held. */
static void flush(JNIEnv *env)
{
	lock();
	if (g_dispatching) {
		unlock();
		return;
	}
	g_dispatching = 1;
	while (g_qhead < g_qn && !(*env)->ExceptionCheck(env)) {
		struct ev e = g_q[g_qhead++];
		jweak w = NULL;
		if (e.kind == EV_MVIEW) {
			struct view *v = g_mviews.v[e.slot];
			w = v->alive ? v->obj : NULL;
		} else if (e.kind == EV_LVIEW) {
			struct view *v = g_lviews.v[e.slot];
			w = v->alive ? v->obj : NULL;
		} else {
			w = ((struct conv *) g_convs.v[e.slot])->cb;
		}
		jobject o = w ? (*env)->NewLocalRef(env, w) : NULL;
		if (!o) {
			continue;
		}
		unlock();
		jclass cls = (*env)->GetObjectClass(env, o);
		if (e.kind == EV_MVIEW) {
			jmethodID m = (*env)->GetMethodID(env, cls, "onDatasetUpdate", "(IIJJ)V");
			if (m) {
				(*env)->CallVoidMethod(env, o, m, e.a, e.b, e.c, e.d);
			}
		} else if (e.kind == EV_LVIEW) {
			jmethodID m = (*env)->GetMethodID(env, cls, "onDatasetUpdate", "(III)V");
			if (m) {
				(*env)->CallVoidMethod(env, o, m, e.a, e.b, (jint) e.c);
			}
		} else {
			jmethodID m = (*env)->GetMethodID(env, cls, "onConversationUpdate",
					"(ILjava/lang/String;)V");
			if (m) {
				(*env)->CallVoidMethod(env, o, m, e.a, (jstring) NULL);
			}
		}
		(*env)->DeleteLocalRef(env, cls);
		(*env)->DeleteLocalRef(env, o);
		lock();
	}
	g_dispatching = 0;
	unlock();
}

/* ---- small helpers ---- */

static int tab_add(struct table *t, void *p)
{
	t->v = realloc(t->v, (t->n + 1) * sizeof *t->v);
	t->v[t->n] = p;
	return t->n++;
}

/* Index of a handle of the given type, or -1. */
static int idx_of(const struct table *t, int type, jlong h)
{
	if (h <= 0 || (h >> 24) != type || (h & 0xffffff) >= t->n) {
		return -1;
	}
	return (int) (h & 0xffffff);
}

static jlong handle(int type, int idx)
{
	return ((jlong) type << 24) | idx;
}

static void ints_insert(struct ints *a, int at, int val)
{
	if (a->n == a->cap) {
		a->cap = a->cap ? a->cap * 2 : 16;
		a->v = realloc(a->v, a->cap * sizeof *a->v);
	}
	memmove(a->v + at + 1, a->v + at, (a->n - at) * sizeof *a->v);
	a->v[at] = val;
	a->n++;
}

static void ints_remove(struct ints *a, int at)
{
	memmove(a->v + at, a->v + at + 1, (a->n - at - 1) * sizeof *a->v);
	a->n--;
}

static int ints_find(const struct ints *a, int val)
{
	for (int i = 0; i < a->n; i++) {
		if (a->v[i] == val) {
			return i;
		}
	}
	return -1;
}

static char *sdup(const char *s)
{
	return s ? strdup(s) : NULL;
}

/* A Java string as a malloc'd modified-UTF-8 copy; null gives NULL. */
static char *jstr(JNIEnv *env, jstring s)
{
	if (!s) {
		return NULL;
	}
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	char *r = sdup(u);
	if (u) {
		(*env)->ReleaseStringUTFChars(env, s, u);
	}
	return r;
}

static jstring mkstr(JNIEnv *env, const char *s)
{
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

static int empty(const char *s)
{
	return !s || !*s;
}

/* The non-empty, distinct strings of a String[] (null gives none). */
static int jstrs(JNIEnv *env, jobjectArray arr, char ***out)
{
	int n = arr ? (*env)->GetArrayLength(env, arr) : 0, k = 0;
	*out = calloc(n + 1, sizeof **out);
	for (int i = 0; i < n; i++) {
		jstring js = (*env)->GetObjectArrayElement(env, arr, i);
		char *s = jstr(env, js);
		(*env)->DeleteLocalRef(env, js);
		int seen = empty(s);
		for (int j = 0; j < k && !seen; j++) {
			seen = !strcmp((*out)[j], s);
		}
		if (seen) {
			free(s);
		} else {
			(*out)[k++] = s;
		}
	}
	return k;
}

static void free_strs(char **v, int n)
{
	for (int i = 0; i < n; i++) {
		free(v[i]);
	}
	free(v);
}

static jlongArray mklongs(JNIEnv *env, const jlong *v, int n)
{
	jlongArray a = (*env)->NewLongArray(env, n);
	if (a && n) {
		(*env)->SetLongArrayRegion(env, a, 0, n, v);
	}
	return a;
}

static const char *base_name(const char *path)
{
	const char *s = path ? strrchr(path, '/') : NULL;
	return s ? s + 1 : path;
}

static int file_exists(const char *path)
{
	struct stat st;
	return path && stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

static int file_type(const char *mime)
{
	if (mime && !strncmp(mime, "image/", 6)) {
		return FILE_IMAGE;
	}
	if (mime && !strncmp(mime, "video/", 6)) {
		return FILE_VIDEO;
	}
	if (mime && !strncmp(mime, "audio/", 6)) {
		return FILE_AUDIO;
	}
	return FILE_GENERIC;
}

/* Start of the local day, for the date headers of the message views. */
static jlong day_start(jlong t)
{
	time_t tt = (time_t) t;
	struct tm tm;
	localtime_r(&tt, &tm);
	tm.tm_hour = tm.tm_min = tm.tm_sec = 0;
	tm.tm_isdst = -1;
	return (jlong) mktime(&tm);
}

#define DB(i) ((struct db *) g_dbs.v[i])
#define CONV(i) ((struct conv *) g_convs.v[i])
#define MSG(i) ((struct msg *) g_msgs.v[i])

static struct db *get_db(jlong h)
{
	int i = idx_of(&g_dbs, T_DB, h);
	return i < 0 ? NULL : DB(i);
}

/* Index of a live conversation, or -1. */
static int conv_idx(jlong h)
{
	int i = idx_of(&g_convs, T_CONV, h);
	return i >= 0 && CONV(i)->alive ? i : -1;
}

static struct conv *get_conv(jlong h)
{
	int i = conv_idx(h);
	return i < 0 ? NULL : CONV(i);
}

/* Any message ever handed out, deleted or not: RcsMessage has no release. */
static struct msg *get_msg(jlong h)
{
	int i = idx_of(&g_msgs, T_MSG, h);
	return i < 0 ? NULL : MSG(i);
}

static int is_ft(const struct msg *m)
{
	return m->type == MT_FILE || m->type == 3 /* IMAGE_SHARE */ || m->type == MT_VOICE;
}

static int participant(const struct conv *c, const char *msisdn)
{
	for (int i = 0; msisdn && i < c->np; i++) {
		if (!strcmp(c->part[i], msisdn)) {
			return i;
		}
	}
	return -1;
}

static void add_participant(struct conv *c, const char *msisdn)
{
	c->part = realloc(c->part, (c->np + 1) * sizeof *c->part);
	c->pstate = realloc(c->pstate, (c->np + 1) * sizeof *c->pstate);
	c->typing = realloc(c->typing, (c->np + 1) * sizeof *c->typing);
	c->part[c->np] = strdup(msisdn);
	c->pstate[c->np] = PS_ONLINE;
	c->typing[c->np] = 0;
	c->np++;
}

static int can_send(const struct conv *c)
{
	return !c->group || c->state == CS_ACTIVE || c->state == CS_MMS;
}

/* ---- model: everything below runs under the lock and only queues callbacks ---- */

static void conv_event(int ci, int bits)
{
	if (CONV(ci)->cb) {
		enqueue(EV_CONV, ci, bits, 0, 0, 0);
	}
}

static void mview_event(int ci, int type, int at, jlong msg, jlong section)
{
	for (int i = 0; i < g_mviews.n; i++) {
		struct view *v = g_mviews.v[i];
		if (v->alive && v->owner == ci) {
			enqueue(EV_MVIEW, i, type, at, msg, section);
		}
	}
}

static void lview_event(int di, int change, int at, int log_id)
{
	for (int i = 0; i < g_lviews.n; i++) {
		struct view *v = g_lviews.v[i];
		if (v->alive && v->owner == di) {
			enqueue(EV_LVIEW, i, change, at, log_id, 0);
		}
	}
}

static jlong last_time(int ci)
{
	struct conv *c = CONV(ci);
	return MSG(c->msgs.v[c->msgs.n - 1])->time;
}

/* Puts the conversation's log entry (log id = conversation db id) where it now belongs. The log
 * is kept newest first, with a changed entry placed after entries of the same time, which is the
 * order the Recents list sorts its rows into: RecentsFragment removes rows by log index. */
static void log_refresh(int ci)
{
	struct conv *c = CONV(ci);
	struct db *d = DB(c->db);
	int i = ints_find(&d->log, ci);
	if (i >= 0) {
		ints_remove(&d->log, i);
	}
	if (!c->alive || c->msgs.n == 0) {
		if (i >= 0) {
			lview_event(c->db, -1, i, c->dbid);
		}
		return;
	}
	jlong t = last_time(ci);
	int j = 0;
	while (j < d->log.n && last_time(d->log.v[j]) >= t) {
		j++;
	}
	ints_insert(&d->log, j, ci);
	if (i == j) {
		lview_event(c->db, 0, i, c->dbid);
	} else {
		if (i >= 0) {
			lview_event(c->db, -1, i, c->dbid);
		}
		lview_event(c->db, 1, j, c->dbid);
	}
}

static int conv_new(int di, int group, int state, const char *subject, char **parts, int np)
{
	struct db *d = DB(di);
	struct conv *c = calloc(1, sizeof *c);
	c->alive = 1;
	c->db = di;
	c->dbid = d->next_conv_id++;
	c->group = group;
	c->state = state;
	c->subject = sdup(subject);
	for (int i = 0; i < np; i++) {
		if (!empty(parts[i]) && participant(c, parts[i]) < 0) {
			add_participant(c, parts[i]);
		}
	}
	int ci = tab_add(&g_convs, c);
	ints_insert(&d->convs, d->convs.n, ci);
	return ci;
}

static int find_1to1(int di, const char *msisdn)
{
	struct db *d = DB(di);
	for (int i = 0; msisdn && i < d->convs.n; i++) {
		struct conv *c = CONV(d->convs.v[i]);
		if (!c->group && c->np == 1 && !strcmp(c->part[0], msisdn)) {
			return d->convs.v[i];
		}
	}
	return -1;
}

static int get_1to1(int di, const char *msisdn)
{
	int ci = find_1to1(di, msisdn);
	if (ci < 0) {
		char *p[1] = { (char *) msisdn };
		ci = conv_new(di, 0, CS_ACTIVE, NULL, p, 1);
	}
	return ci;
}

static int conv_by_dbid(int di, int dbid)
{
	struct db *d = DB(di);
	for (int i = 0; i < d->convs.n; i++) {
		if (CONV(d->convs.v[i])->dbid == dbid) {
			return d->convs.v[i];
		}
	}
	return -1;
}

/* A new message with the defaults of a sent text; the strings are copied. */
static struct msg *msg_make(int own, const char *sender, const char *body, int type)
{
	struct msg *m = calloc(1, sizeof *m);
	m->own = own;
	m->sender = own ? NULL : sdup(sender);
	m->body = sdup(body);
	m->type = type;
	m->unread = !own;
	m->sending = SS_SENT;
	m->event = -1;
	m->time = (jlong) time(NULL);
	return m;
}

/* An own message that the network refuses while FarEndChat.failSending is set fails: a text as
 * FAILED, a file also as a failed upload. */
static void sent_state(int ci, struct msg *m)
{
	if (DB(CONV(ci)->db)->fail_sending) {
		m->sending = SS_FAILED;
		if (m->type == MT_FILE || m->type == MT_VOICE) {
			m->ft = FT_FAILED;
		}
	}
}

static void set_file(struct msg *m, const char *path, const char *mime)
{
	m->filename = sdup(path);
	free(m->body);
	m->body = sdup(base_name(path));
	m->ftype = file_type(mime);
	m->ft = FT_COMPLETED;
}

/* Adds the message to the conversation in time order and tells the views, the log and the
 * conversation listener. Returns the message index. */
static int msg_add(int ci, struct msg *m)
{
	struct conv *c = CONV(ci);
	m->alive = 1;
	m->conv = ci;
	m->dbid = DB(c->db)->next_msg_id++;
	int mi = tab_add(&g_msgs, m);
	int p = c->msgs.n;
	while (p > 0 && MSG(c->msgs.v[p - 1])->time > m->time) {
		p--;
	}
	ints_insert(&c->msgs, p, mi);
	mview_event(ci, 1, p, handle(T_MSG, mi), day_start(m->time));
	int bits = UPD_NEW_MESSAGES;
	int k = m->own ? -1 : participant(c, m->sender);
	if (k >= 0 && c->typing[k]) {
		c->typing[k] = 0; /* a message ends the sender's typing */
		bits |= UPD_PARTICIPANTS;
	}
	conv_event(ci, bits);
	log_refresh(ci);
	return mi;
}

/* The message's views show its new state. */
static void msg_changed(int mi)
{
	struct msg *m = MSG(mi);
	int p = ints_find(&CONV(m->conv)->msgs, mi);
	mview_event(m->conv, 0, p, handle(T_MSG, mi), day_start(m->time));
}

static void msg_remove(int mi, int refresh_log)
{
	struct msg *m = MSG(mi);
	struct conv *c = CONV(m->conv);
	int p = ints_find(&c->msgs, mi);
	ints_remove(&c->msgs, p);
	m->alive = 0;
	mview_event(m->conv, -1, p, 0, 0);
	if (refresh_log) {
		log_refresh(m->conv);
	}
}

static void clear_messages(int ci)
{
	struct conv *c = CONV(ci);
	while (c->msgs.n > 0) {
		msg_remove(c->msgs.v[c->msgs.n - 1], 0);
	}
	log_refresh(ci);
}

static void conv_delete(int ci)
{
	struct conv *c = CONV(ci);
	struct db *d = DB(c->db);
	c->alive = 0;
	clear_messages(ci);
	ints_remove(&d->convs, ints_find(&d->convs, ci));
	conv_event(ci, UPD_DELETED);
}

/* ---- interface for the core (rcs_core.c) ---- */

jlong rcs_msg_db_open(JNIEnv *env, const char *workdir)
{
	(void) env;
	const char *wd = workdir ? workdir : "";
	lock();
	int di = -1;
	for (int i = 0; i < g_dbs.n && di < 0; i++) {
		if (!strcmp(DB(i)->workdir, wd)) {
			di = i;
		}
	}
	if (di < 0) {
		struct db *d = calloc(1, sizeof *d);
		d->workdir = strdup(wd);
		d->next_conv_id = 1;
		d->next_msg_id = 1;
		di = tab_add(&g_dbs, d);
	}
	g_last_db = di;
	unlock();
	return handle(T_DB, di);
}

void rcs_msg_db_reset(JNIEnv *env, jlong db)
{
	lock();
	struct db *d = get_db(db);
	if (d) {
		while (d->convs.n > 0) {
			conv_delete(d->convs.v[d->convs.n - 1]);
		}
		free_strs(d->sync, d->nsync);
		d->sync = NULL;
		d->nsync = 0;
	}
	unlock();
	flush(env);
}

int rcs_msg_conv_valid(jlong conv)
{
	lock();
	int ok = conv_idx(conv) >= 0;
	unlock();
	return ok;
}

void rcs_msg_user_typing(jlong conv, int typing)
{
	lock();
	int ci = conv_idx(conv);
	if (ci >= 0) {
		CONV(ci)->user_typing = typing != 0;
	}
	unlock();
}

/* ---- RcsDatabase ---- */

#define FN(cls, name) Java_fi_dormeza_rcssdk_##cls##_##name

/* The user agent's database is the one rcs_msg_db_open gave out last: the core opens it in
 * rcsUseragentCreate, and RcsUseragent's constructor builds its RcsDatabase right after that. */
JNIEXPORT jlong JNICALL FN(RcsDatabase, rcsUseragentDatabase)(JNIEnv *env, jobject self, jlong ua)
{
	lock();
	jlong h = ua != 0 && g_last_db >= 0 ? handle(T_DB, g_last_db) : 0;
	unlock();
	return h;
}

JNIEXPORT jlong JNICALL FN(RcsDatabase, rcsConversationByDbId)(JNIEnv *env, jobject self, jlong db,
		jint id)
{
	lock();
	int di = idx_of(&g_dbs, T_DB, db);
	int ci = di < 0 ? -1 : conv_by_dbid(di, id);
	unlock();
	return ci < 0 ? 0 : handle(T_CONV, ci);
}

JNIEXPORT jlong JNICALL FN(RcsDatabase, rcsFindOneToOneConversation)(JNIEnv *env, jobject self,
		jlong db, jstring msisdn)
{
	char *s = jstr(env, msisdn);
	lock();
	int di = idx_of(&g_dbs, T_DB, db);
	int ci = di < 0 ? -1 : find_1to1(di, s);
	unlock();
	free(s);
	return ci < 0 ? 0 : handle(T_CONV, ci);
}

JNIEXPORT jlong JNICALL FN(RcsDatabase, rcsGetOneToOneConversation)(JNIEnv *env, jobject self,
		jlong db, jstring msisdn)
{
	char *s = jstr(env, msisdn);
	lock();
	int di = idx_of(&g_dbs, T_DB, db);
	int ci = di < 0 || empty(s) ? -1 : get_1to1(di, s);
	unlock();
	free(s);
	return ci < 0 ? 0 : handle(T_CONV, ci);
}

JNIEXPORT jlong JNICALL FN(RcsDatabase, rcsNewGroupConversation)(JNIEnv *env, jobject self,
		jlong db, jobjectArray participants, jstring subject)
{
	char **p;
	int n = jstrs(env, participants, &p);
	char *s = jstr(env, subject);
	lock();
	int di = idx_of(&g_dbs, T_DB, db);
	int ci = di < 0 ? -1 : conv_new(di, 1, CS_ACTIVE, s, p, n);
	unlock();
	free(s);
	free_strs(p, n);
	return ci < 0 ? 0 : handle(T_CONV, ci);
}

/* ---- RcsConversation ---- */

JNIEXPORT void JNICALL FN(RcsConversation, rcsDelete)(JNIEnv *env, jobject self, jlong h)
{
	lock();
	int ci = conv_idx(h);
	if (ci >= 0) {
		conv_delete(ci);
	}
	unlock();
	flush(env);
}

JNIEXPORT void JNICALL FN(RcsConversation, rcsDeleteAllMessages)(JNIEnv *env, jobject self, jlong h)
{
	lock();
	int ci = conv_idx(h);
	if (ci >= 0) {
		clear_messages(ci);
	}
	unlock();
	flush(env);
}

JNIEXPORT jboolean JNICALL FN(RcsConversation, rcsIsGroupChat)(JNIEnv *env, jobject self, jlong h)
{
	lock();
	struct conv *c = get_conv(h);
	jboolean r = c && c->group;
	unlock();
	return r;
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsChatState)(JNIEnv *env, jobject self, jlong h)
{
	lock();
	struct conv *c = get_conv(h);
	jint r = c ? c->state : CS_ACTIVE;
	unlock();
	return r;
}

JNIEXPORT jstring JNICALL FN(RcsConversation, rcsGetSubject)(JNIEnv *env, jobject self, jlong h)
{
	lock();
	struct conv *c = get_conv(h);
	jstring r = c ? mkstr(env, c->subject) : NULL;
	unlock();
	return r;
}

JNIEXPORT void JNICALL FN(RcsConversation, rcsSetSubject)(JNIEnv *env, jobject self, jlong h,
		jstring subject)
{
	char *s = jstr(env, subject);
	lock();
	int ci = conv_idx(h);
	if (ci >= 0) {
		struct conv *c = CONV(ci);
		if (!(s && c->subject && !strcmp(s, c->subject)) && (s || c->subject)) {
			free(c->subject);
			c->subject = s;
			s = NULL;
			conv_event(ci, UPD_SUBJECT);
			if (c->msgs.n > 0) {
				log_refresh(ci); /* the Recents row shows the subject */
			}
		}
	}
	unlock();
	free(s);
	flush(env);
}

JNIEXPORT jlong JNICALL FN(RcsConversation, rcsLastMessage)(JNIEnv *env, jobject self, jlong h)
{
	lock();
	struct conv *c = get_conv(h);
	jlong r = c && c->msgs.n > 0 ? handle(T_MSG, c->msgs.v[c->msgs.n - 1]) : 0;
	unlock();
	return r;
}

static int unread_count(const struct conv *c)
{
	int n = 0;
	for (int i = 0; i < c->msgs.n; i++) {
		n += MSG(c->msgs.v[i])->unread;
	}
	return n;
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsUnreadMessages)(JNIEnv *env, jobject self, jlong h)
{
	lock();
	struct conv *c = get_conv(h);
	jint r = c ? unread_count(c) : 0;
	unlock();
	return r;
}

/* An own file message: FILE by mime, or VOICE; -101 if the file is missing. */
static jint send_file(JNIEnv *env, jlong h, jstring path, const char *mime, int voice, int duration,
		int method)
{
	char *p = jstr(env, path);
	jint r = -101;
	lock();
	int ci = conv_idx(h);
	if (ci < 0 || !can_send(CONV(ci))) {
		r = -102;
	} else if (file_exists(p)) {
		struct msg *m = msg_make(1, NULL, NULL, voice ? MT_VOICE : MT_FILE);
		set_file(m, p, mime);
		if (voice) {
			m->ftype = FILE_GENERIC; /* ChatMessageViewHolder shows voice rows for GENERIC only */
			m->duration = duration;
		}
		m->method = method >= 0 && method <= 4 ? method : 0;
		sent_state(ci, m);
		msg_add(ci, m);
		r = 0;
	}
	unlock();
	free(p);
	flush(env);
	return r;
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsSendFile)(JNIEnv *env, jobject self, jlong h,
		jstring file, jstring mime, jstring thumb, jstring thumb_mime, jint method)
{
	char *m = jstr(env, mime);
	jint r = send_file(env, h, file, m, 0, 0, method);
	free(m);
	return r;
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsSendFileConfirmed)(JNIEnv *env, jobject self,
		jlong h, jstring file, jstring mime)
{
	char *m = jstr(env, mime);
	jint r = send_file(env, h, file, m, 0, 0, 0);
	free(m);
	return r;
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsSendAmrVoiceMessage)(JNIEnv *env, jobject self,
		jlong h, jstring file, jint duration, jint method)
{
	return send_file(env, h, file, "audio/amr", 1, duration, method);
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsSendPcmVoiceMessage)(JNIEnv *env, jobject self,
		jlong h, jstring file, jint method)
{
	char *p = jstr(env, file);
	struct stat st;
	int duration = p && stat(p, &st) == 0 ? (int) (st.st_size / 8000) : 0; /* PCMU: 8000 B/s */
	free(p);
	return send_file(env, h, file, "audio/basic", 1, duration, method);
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsSendLocation)(JNIEnv *env, jobject self, jlong h,
		jstring geo, jdouble lat, jdouble lon, jdouble accuracy, jboolean as_im, jint method)
{
	char *g = jstr(env, geo);
	jint r = -1;
	lock();
	int ci = conv_idx(h);
	if (ci >= 0 && can_send(CONV(ci))) {
		struct msg *m = msg_make(1, NULL, g, MT_LOCATION);
		m->address = sdup(g);
		m->lat = lat;
		m->lon = lon;
		m->ft = FT_COMPLETED;
		m->method = method >= 0 && method <= 4 ? method : 0;
		sent_state(ci, m);
		msg_add(ci, m);
		r = 0;
	}
	unlock();
	free(g);
	flush(env);
	return r;
}

static jboolean set_state(JNIEnv *env, jlong h, int from1, int from2, int to)
{
	jboolean r = JNI_FALSE;
	lock();
	int ci = conv_idx(h);
	if (ci >= 0 && CONV(ci)->group && (CONV(ci)->state == from1 || CONV(ci)->state == from2)) {
		CONV(ci)->state = to;
		conv_event(ci, UPD_STATE);
		r = JNI_TRUE;
	}
	unlock();
	flush(env);
	return r;
}

JNIEXPORT jboolean JNICALL FN(RcsConversation, rcsAccept)(JNIEnv *env, jobject self, jlong h)
{
	return set_state(env, h, CS_NEED_ACCEPT, CS_REINVITE_NEED_ACCEPT, CS_ACTIVE);
}

JNIEXPORT jboolean JNICALL FN(RcsConversation, rcsReject)(JNIEnv *env, jobject self, jlong h)
{
	return set_state(env, h, CS_NEED_ACCEPT, CS_REINVITE_NEED_ACCEPT, CS_REJECTED);
}

JNIEXPORT jboolean JNICALL FN(RcsConversation, rcsLeave)(JNIEnv *env, jobject self, jlong h)
{
	return set_state(env, h, CS_ACTIVE, CS_MMS, CS_LEAVED);
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsSendTextMessage)(JNIEnv *env, jobject self, jlong h,
		jstring text, jint method)
{
	char *t = jstr(env, text);
	jint r = -1;
	lock();
	int ci = conv_idx(h);
	if (ci >= 0 && t && can_send(CONV(ci))) {
		struct msg *m = msg_make(1, NULL, t, MT_TEXT);
		m->method = method >= 0 && method <= 4 ? method : 0;
		sent_state(ci, m);
		msg_add(ci, m);
		r = 0;
	}
	unlock();
	free(t);
	flush(env);
	return r;
}

JNIEXPORT jboolean JNICALL FN(RcsConversation, rcsAddParticipants)(JNIEnv *env, jobject self,
		jlong h, jobjectArray participants)
{
	char **p;
	int n = jstrs(env, participants, &p);
	jboolean r = JNI_FALSE;
	lock();
	int ci = conv_idx(h);
	if (ci >= 0 && CONV(ci)->group) {
		struct conv *c = CONV(ci);
		int before = c->np;
		for (int i = 0; i < n; i++) {
			if (participant(c, p[i]) < 0) {
				add_participant(c, p[i]);
			}
		}
		if (c->np != before) {
			conv_event(ci, UPD_PARTICIPANTS);
		}
		r = JNI_TRUE;
	}
	unlock();
	free_strs(p, n);
	flush(env);
	return r;
}

JNIEXPORT jboolean JNICALL FN(RcsConversation, rcsIsComposing)(JNIEnv *env, jobject self, jlong h,
		jint index)
{
	lock();
	struct conv *c = get_conv(h);
	jboolean r = c && index >= 0 && index < c->np && c->typing[index];
	unlock();
	return r;
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsGetParticipantState)(JNIEnv *env, jobject self,
		jlong h, jstring who)
{
	char *s = jstr(env, who);
	lock();
	struct conv *c = get_conv(h);
	int k = c ? participant(c, s) : -1;
	jint r = k >= 0 ? c->pstate[k] : -1;
	unlock();
	free(s);
	return r;
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsGetDefaultDeliveryMethod)(JNIEnv *env, jobject self,
		jlong h)
{
	lock();
	struct conv *c = get_conv(h);
	jint r = c ? c->method : 0;
	unlock();
	return r;
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsSetDefaultDeliveryMethod)(JNIEnv *env, jobject self,
		jlong h, jint method)
{
	jint r = -1;
	lock();
	struct conv *c = get_conv(h);
	if (c && method >= 0 && method <= 4) {
		c->method = method;
		r = 0;
	}
	unlock();
	return r;
}

JNIEXPORT jobjectArray JNICALL FN(RcsConversation, rcsGetParticipants)(JNIEnv *env, jobject self,
		jlong h)
{
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	if (!sc) {
		return NULL;
	}
	lock();
	struct conv *c = get_conv(h);
	int n = c ? c->np : 0;
	jobjectArray a = (*env)->NewObjectArray(env, n, sc, NULL);
	for (int i = 0; a && i < n; i++) {
		jstring s = mkstr(env, c->part[i]);
		(*env)->SetObjectArrayElement(env, a, i, s);
		(*env)->DeleteLocalRef(env, s);
	}
	unlock();
	(*env)->DeleteLocalRef(env, sc);
	return a;
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsGetParticipantsCount)(JNIEnv *env, jobject self,
		jlong h)
{
	lock();
	struct conv *c = get_conv(h);
	jint r = c ? c->np : 0;
	unlock();
	return r;
}

JNIEXPORT jstring JNICALL FN(RcsConversation, rcsGetParticipantMsisdn)(JNIEnv *env, jobject self,
		jlong h, jint index)
{
	lock();
	struct conv *c = get_conv(h);
	jstring r = c && index >= 0 && index < c->np ? mkstr(env, c->part[index]) : NULL;
	unlock();
	return r;
}

JNIEXPORT jint JNICALL FN(RcsConversation, rcsGetDatabaseId)(JNIEnv *env, jobject self, jlong h)
{
	lock();
	struct conv *c = get_conv(h);
	jint r = c ? c->dbid : -1;
	unlock();
	return r;
}

static void set_callback(JNIEnv *env, jlong h, jobject obj)
{
	lock();
	int i = idx_of(&g_convs, T_CONV, h);
	if (i >= 0) {
		struct conv *c = CONV(i);
		if (c->cb) {
			(*env)->DeleteWeakGlobalRef(env, c->cb);
			c->cb = NULL;
		}
		if (obj && c->alive) {
			c->cb = (*env)->NewWeakGlobalRef(env, obj);
		}
	}
	unlock();
}

JNIEXPORT void JNICALL FN(RcsConversation, rcsRemoveCallback)(JNIEnv *env, jobject self, jlong h)
{
	set_callback(env, h, NULL);
}

JNIEXPORT void JNICALL FN(RcsConversation, rcsSetCallback)(JNIEnv *env, jobject self, jlong h)
{
	set_callback(env, h, self);
}

/* ---- RcsConversationDataset and RcsLogDataset ---- */

static jlong view_new(JNIEnv *env, struct table *t, int type, int owner, jobject self)
{
	struct view *v = calloc(1, sizeof *v);
	v->alive = 1;
	v->owner = owner;
	v->obj = (*env)->NewWeakGlobalRef(env, self);
	return handle(type, tab_add(t, v));
}

static void view_destroy(JNIEnv *env, struct table *t, int type, jlong h)
{
	lock();
	int i = idx_of(t, type, h);
	if (i >= 0) {
		struct view *v = t->v[i];
		if (v->alive) {
			v->alive = 0;
			(*env)->DeleteWeakGlobalRef(env, v->obj);
			v->obj = NULL;
		}
	}
	unlock();
}

JNIEXPORT jlong JNICALL FN(RcsConversationDataset, rcsCreateMessageView)(JNIEnv *env,
		jobject self, jlong conv)
{
	lock();
	int ci = conv_idx(conv);
	jlong r = ci < 0 ? 0 : view_new(env, &g_mviews, T_MVIEW, ci, self);
	unlock();
	return r;
}

JNIEXPORT void JNICALL FN(RcsConversationDataset, rcsDestroyMessageView)(JNIEnv *env,
		jobject self, jlong view)
{
	view_destroy(env, &g_mviews, T_MVIEW, view);
}

JNIEXPORT jlongArray JNICALL FN(RcsConversationDataset, rcsGetAllMessages)(JNIEnv *env,
		jobject self, jlong view)
{
	lock();
	int vi = idx_of(&g_mviews, T_MVIEW, view);
	struct view *v = vi < 0 ? NULL : g_mviews.v[vi];
	struct conv *c = v && v->alive ? CONV(v->owner) : NULL;
	int n = c && c->alive ? c->msgs.n : 0;
	jlong *buf = malloc((2 * n + 1) * sizeof *buf);
	for (int i = 0; i < n; i++) {
		buf[2 * i] = handle(T_MSG, c->msgs.v[i]);
		buf[2 * i + 1] = day_start(MSG(c->msgs.v[i])->time);
	}
	unlock();
	jlongArray a = mklongs(env, buf, 2 * n);
	free(buf);
	return a;
}

JNIEXPORT jlong JNICALL FN(RcsLogDataset, rcsLogViewCreate)(JNIEnv *env, jobject self, jlong db)
{
	lock();
	int di = idx_of(&g_dbs, T_DB, db);
	jlong r = di < 0 ? 0 : view_new(env, &g_lviews, T_LVIEW, di, self);
	unlock();
	return r;
}

JNIEXPORT void JNICALL FN(RcsLogDataset, rcsLogViewDestroy)(JNIEnv *env, jobject self, jlong db,
		jlong view)
{
	view_destroy(env, &g_lviews, T_LVIEW, view);
}

/* {time_s, convDbId, lastMsgDbId, unread} of the conversation's log entry. */
static void log_entry(int ci, jlong *out)
{
	struct conv *c = CONV(ci);
	struct msg *last = MSG(c->msgs.v[c->msgs.n - 1]);
	out[0] = last->time;
	out[1] = c->dbid;
	out[2] = last->dbid;
	out[3] = unread_count(c);
}

JNIEXPORT jlongArray JNICALL FN(RcsLogDataset, rcsLoadData)(JNIEnv *env, jobject self, jlong view)
{
	lock();
	int vi = idx_of(&g_lviews, T_LVIEW, view);
	struct view *v = vi < 0 ? NULL : g_lviews.v[vi];
	struct db *d = v && v->alive ? DB(v->owner) : NULL;
	int n = d ? d->log.n : 0;
	jlong *buf = malloc((5 * n + 1) * sizeof *buf);
	for (int i = 0; i < n; i++) {
		buf[5 * i] = CONV(d->log.v[i])->dbid;
		log_entry(d->log.v[i], buf + 5 * i + 1);
	}
	unlock();
	jlongArray a = mklongs(env, buf, 5 * n);
	free(buf);
	return a;
}

JNIEXPORT jlongArray JNICALL FN(RcsLogDataset, rcsFetchLogEntry)(JNIEnv *env, jobject self,
		jlong db, jint log_id)
{
	jlong e[4];
	lock();
	int di = idx_of(&g_dbs, T_DB, db);
	int ci = di < 0 ? -1 : conv_by_dbid(di, log_id);
	int found = ci >= 0 && CONV(ci)->msgs.n > 0;
	if (found) {
		log_entry(ci, e);
	}
	unlock();
	return found ? mklongs(env, e, 4) : NULL;
}

/* ---- RcsMessage ---- */

#define MSG_GETTER(name, jtype, expr, dflt) \
	JNIEXPORT jtype JNICALL FN(RcsMessage, name)(JNIEnv *env, jobject self, jlong h) \
	{ \
		lock(); \
		struct msg *m = get_msg(h); \
		jtype r = m ? (expr) : (dflt); \
		unlock(); \
		return r; \
	}

MSG_GETTER(rcsIsOwn, jboolean, m->own, JNI_TRUE)
MSG_GETTER(rcsGetDbId, jlong, m->dbid, -1)
MSG_GETTER(rcsIsUnread, jboolean, m->unread, JNI_FALSE)
MSG_GETTER(rcsGetTime, jlong, m->time, 0)
MSG_GETTER(rcsGetType, jint, m->type, MT_TEXT)
MSG_GETTER(rcsGetTransferState, jint, m->ft, FT_NONE)
MSG_GETTER(rcsGetSendingState, jint, m->sending, SS_SENT)
MSG_GETTER(rcsGetFileType, jint, m->ftype, FILE_GENERIC)
MSG_GETTER(rcsGetLogState, jint, 0, 0)
MSG_GETTER(rcsGetDeliveryMethod, jint, m->method, 0)
MSG_GETTER(rcsGetLocationLatitude, jdouble, m->lat, 0)
MSG_GETTER(rcsGetLocationLongitude, jdouble, m->lon, 0)
MSG_GETTER(rcsGetDuration, jint, m->duration, 0)
MSG_GETTER(rcsGetChatEventType, jint, m->event, -1)
MSG_GETTER(rcsGetBody, jstring, mkstr(env, m->body), NULL)
MSG_GETTER(rcsGetSender, jstring, mkstr(env, m->sender), NULL)
MSG_GETTER(rcsGetLocationAddress, jstring, mkstr(env, m->address), NULL)
MSG_GETTER(rcsGetFilename, jstring, mkstr(env, m->filename), NULL)

/* Index of a live message, or -1. */
static int live_msg(jlong h)
{
	int mi = idx_of(&g_msgs, T_MSG, h);
	return mi >= 0 && MSG(mi)->alive ? mi : -1;
}

JNIEXPORT void JNICALL FN(RcsMessage, rcsSetDisplayed)(JNIEnv *env, jobject self, jlong h)
{
	lock();
	int mi = live_msg(h);
	if (mi >= 0 && MSG(mi)->unread) {
		MSG(mi)->unread = 0;
		msg_changed(mi);
		log_refresh(MSG(mi)->conv);
	}
	unlock();
	flush(env);
}

JNIEXPORT jint JNICALL FN(RcsMessage, rcsResend)(JNIEnv *env, jobject self, jlong h)
{
	jint r = -1;
	lock();
	int mi = live_msg(h);
	struct msg *m = mi < 0 ? NULL : MSG(mi);
	if (m && m->own && can_send(CONV(m->conv))) {
		int changed = 0;
		int fail = DB(CONV(m->conv)->db)->fail_sending;
		if (m->sending == SS_FAILED && !fail) {
			m->sending = SS_SENT;
			changed = 1;
		}
		if (is_ft(m) && !fail
				&& (m->ft == FT_CANCELLED || m->ft == FT_FAILED || m->ft == FT_REJECTED)) {
			m->ft = FT_COMPLETED;
			changed = 1;
		}
		if (changed) {
			msg_changed(mi);
		}
		r = 0;
	}
	unlock();
	flush(env);
	return r;
}

JNIEXPORT jint JNICALL FN(RcsMessage, rcsDelete)(JNIEnv *env, jobject self, jlong h)
{
	lock();
	int mi = live_msg(h);
	if (mi >= 0) {
		msg_remove(mi, 1);
	}
	unlock();
	flush(env);
	return mi >= 0 ? 0 : -1;
}

/* Sends a copy of the message into the target conversation. */
JNIEXPORT jint JNICALL FN(RcsMessage, rcsForward)(JNIEnv *env, jobject self, jlong h, jlong conv)
{
	jint r = -1;
	lock();
	int mi = live_msg(h), ci = conv_idx(conv);
	struct msg *m = mi < 0 ? NULL : MSG(mi);
	if (m && ci >= 0 && can_send(CONV(ci)) && m->type != 1 /* CALL */ && m->type != MT_EVENT
			&& !(is_ft(m) && m->ft != FT_COMPLETED)) {
		struct msg *f = msg_make(1, NULL, m->body, m->type);
		f->filename = sdup(m->filename);
		f->address = sdup(m->address);
		f->ft = m->ft;
		f->ftype = m->ftype;
		f->lat = m->lat;
		f->lon = m->lon;
		f->duration = m->duration;
		sent_state(ci, f);
		msg_add(ci, f);
		r = 0;
	}
	unlock();
	flush(env);
	return r;
}

/* Revocation is not offered by the stand-in. */
JNIEXPORT jint JNICALL FN(RcsMessage, rcsRevoke)(JNIEnv *env, jobject self, jlong h)
{
	return -1;
}

/* File transfer steps: moves a live file message from one of the given states to `to`. */
static jint ft_step(JNIEnv *env, jlong h, const int *from, int n, int to_in, int to_own)
{
	jint r = -1;
	lock();
	int mi = live_msg(h);
	struct msg *m = mi < 0 ? NULL : MSG(mi);
	for (int i = 0; m && is_ft(m) && i < n; i++) {
		if (m->ft == from[i]) {
			m->ft = m->own ? to_own : to_in;
			msg_changed(mi);
			r = 0;
			break;
		}
	}
	unlock();
	flush(env);
	return r;
}

JNIEXPORT void JNICALL FN(RcsMessage, rcsFtConfirm)(JNIEnv *env, jobject self, jlong h,
		jboolean accepted)
{
	static const int from[] = { FT_NEED_SIZE };
	if (accepted) {
		ft_step(env, h, from, 1, FT_PROGRESS, FT_COMPLETED);
	} else {
		ft_step(env, h, from, 1, FT_REJECTED, FT_CANCELLED);
	}
}

/* Accepting an offered file starts the download, or first asks to confirm its size. */
JNIEXPORT jint JNICALL FN(RcsMessage, rcsFtAccept)(JNIEnv *env, jobject self, jlong h)
{
	static const int from[] = { FT_NEED_ACCEPT };
	lock();
	int mi = live_msg(h);
	int to = mi >= 0 && MSG(mi)->size_confirm ? FT_NEED_SIZE : FT_PROGRESS;
	unlock();
	return ft_step(env, h, from, 1, to, to);
}

JNIEXPORT jint JNICALL FN(RcsMessage, rcsFtCancel)(JNIEnv *env, jobject self, jlong h)
{
	static const int from[] = { FT_NEED_SIZE, FT_NEED_ACCEPT, FT_READY, FT_PENDING, FT_PROGRESS };
	return ft_step(env, h, from, 5, FT_CANCELLED, FT_CANCELLED);
}

JNIEXPORT jint JNICALL FN(RcsMessage, rcsFtReject)(JNIEnv *env, jobject self, jlong h)
{
	static const int from[] = { FT_NEED_SIZE, FT_NEED_ACCEPT };
	return ft_step(env, h, from, 2, FT_REJECTED, FT_CANCELLED);
}

JNIEXPORT jint JNICALL FN(RcsMessage, rcsFtReload)(JNIEnv *env, jobject self, jlong h)
{
	static const int from[] = { FT_CANCELLED, FT_REJECTED, FT_FAILED };
	return ft_step(env, h, from, 3, FT_PROGRESS, FT_COMPLETED);
}

JNIEXPORT jlong JNICALL FN(RcsMessage, rcsFileSize)(JNIEnv *env, jobject self, jlong h)
{
	lock();
	struct msg *m = get_msg(h);
	char *path = m ? sdup(m->filename) : NULL;
	unlock();
	struct stat st;
	jlong r = path && stat(path, &st) == 0 ? (jlong) st.st_size : 0;
	free(path);
	return r;
}

JNIEXPORT jlong JNICALL FN(RcsMessage, rcsFindMsgInConversation)(JNIEnv *env, jclass cls,
		jlong conv, jlong dbid)
{
	jlong r = 0;
	lock();
	struct conv *c = get_conv(conv);
	for (int i = 0; c && i < c->msgs.n && !r; i++) {
		if (MSG(c->msgs.v[i])->dbid == dbid) {
			r = handle(T_MSG, c->msgs.v[i]);
		}
	}
	unlock();
	return r;
}

JNIEXPORT jlong JNICALL FN(RcsMessage, rcsFindMsgInDb)(JNIEnv *env, jclass cls, jlong db,
		jlong dbid)
{
	jlong r = 0;
	lock();
	int di = idx_of(&g_dbs, T_DB, db);
	for (int i = 0; di >= 0 && i < g_msgs.n && !r; i++) {
		struct msg *m = MSG(i);
		if (m->alive && m->dbid == dbid && CONV(m->conv)->db == di) {
			r = handle(T_MSG, i);
		}
	}
	unlock();
	return r;
}

/* ---- RcsDatabaseSync: the native SMS/MMS threads mirrored into the store ---- */

/* 0 if the id is new (and now remembered), -1 if it was synced before. */
static int sync_id(struct db *d, const char *id)
{
	for (int i = 0; i < d->nsync; i++) {
		if (!strcmp(d->sync[i], id)) {
			return -1;
		}
	}
	d->sync = realloc(d->sync, (d->nsync + 1) * sizeof *d->sync);
	d->sync[d->nsync++] = strdup(id);
	return 0;
}

static void sync_add(int ci, struct msg *m, jlong ts, int own, int is_new, int method)
{
	if (ts > 0) {
		m->time = ts / 1000;
	}
	m->unread = !own && is_new;
	m->method = method;
	msg_add(ci, m);
}

JNIEXPORT jint JNICALL FN(RcsDatabaseSync, rcsSyncMessageSms)(JNIEnv *env, jobject self, jlong db,
		jstring id, jlong ts, jboolean own, jboolean is_new, jstring remote, jstring text)
{
	char *i = jstr(env, id), *r = jstr(env, remote), *t = jstr(env, text);
	jint res = -2;
	lock();
	int di = idx_of(&g_dbs, T_DB, db);
	if (di >= 0 && !empty(i) && !empty(r) && t) {
		res = sync_id(DB(di), i);
		if (res == 0) {
			sync_add(get_1to1(di, r), msg_make(own, r, t, MT_TEXT), ts, own, is_new, 3);
		}
	}
	unlock();
	free(i);
	free(r);
	free(t);
	flush(env);
	return res;
}

/* The group conversation of an MMS thread: the one with exactly these participants. */
static int mms_group(int di, char **p, int n)
{
	struct db *d = DB(di);
	for (int i = 0; i < d->convs.n; i++) {
		struct conv *c = CONV(d->convs.v[i]);
		int same = c->group && c->state == CS_MMS && c->np == n;
		for (int k = 0; same && k < n; k++) {
			same = participant(c, p[k]) >= 0;
		}
		if (same) {
			return d->convs.v[i];
		}
	}
	return conv_new(di, 1, CS_MMS, NULL, p, n);
}

/* One MMS part: text/plain parts carry their text in `file`, other parts a file path. */
JNIEXPORT jint JNICALL FN(RcsDatabaseSync, rcsSyncMessageMms)(JNIEnv *env, jobject self, jlong db,
		jstring id, jlong ts, jboolean own, jboolean is_new, jstring from, jobjectArray remotes,
		jstring file, jstring mime, jstring text)
{
	char *i = jstr(env, id), *f = jstr(env, from), *fl = jstr(env, file), *mt = jstr(env, mime);
	char **p;
	int n = jstrs(env, remotes, &p);
	if (!own && !empty(f)) {
		int seen = 0;
		for (int k = 0; k < n; k++) {
			seen |= !strcmp(p[k], f);
		}
		if (!seen) {
			p[n++] = strdup(f); /* jstrs left room for one more */
		}
	}
	jint res = -2;
	lock();
	int di = idx_of(&g_dbs, T_DB, db);
	if (di >= 0 && !empty(i) && n > 0 && fl) {
		res = sync_id(DB(di), i);
		if (res == 0) {
			int ci = n == 1 ? get_1to1(di, p[0]) : mms_group(di, p, n);
			struct msg *m;
			if (mt && !strcmp(mt, "text/plain")) {
				m = msg_make(own, f, fl, MT_TEXT);
			} else {
				m = msg_make(own, f, NULL, MT_FILE);
				set_file(m, fl, mt);
			}
			sync_add(ci, m, ts, own, is_new, 4);
		}
	}
	unlock();
	free(i);
	free(f);
	free(fl);
	free(mt);
	free_strs(p, n);
	flush(env);
	return res;
}

/* ---- fi.dormeza.rcssdk.farend.FarEndChat: the other party, acting on the last opened store ---- */

#define FAR(name) Java_fi_dormeza_rcssdk_farend_FarEndChat_##name

/* The live conversation with this db id in the last opened store, or -1. */
static int far_conv(int dbid)
{
	return g_last_db < 0 ? -1 : conv_by_dbid(g_last_db, dbid);
}

/* An incoming text in the 1-1 chat with `from`; returns the conversation db id, or -1. */
JNIEXPORT jint JNICALL FAR(message)(JNIEnv *env, jclass cls, jstring from, jstring text)
{
	char *f = jstr(env, from), *t = jstr(env, text);
	jint r = -1;
	lock();
	if (g_last_db >= 0 && !empty(f) && t) {
		int ci = get_1to1(g_last_db, f);
		msg_add(ci, msg_make(0, f, t, MT_TEXT));
		r = CONV(ci)->dbid;
	}
	unlock();
	free(f);
	free(t);
	flush(env);
	return r;
}

/* An incoming file offer (NEED_ACCEPTANCE) in the 1-1 chat with `from`; the file at `path` is what
 * the download yields. With sizeConfirmation, accepting asks to confirm the size first. */
JNIEXPORT jint JNICALL FAR(file)(JNIEnv *env, jclass cls, jstring from, jstring path, jstring mime,
		jboolean size_confirmation)
{
	char *f = jstr(env, from), *p = jstr(env, path), *mt = jstr(env, mime);
	jint r = -1;
	lock();
	if (g_last_db >= 0 && !empty(f) && file_exists(p)) {
		int ci = get_1to1(g_last_db, f);
		struct msg *m = msg_make(0, f, NULL, MT_FILE);
		set_file(m, p, mt);
		m->ft = FT_NEED_ACCEPT;
		m->size_confirm = size_confirmation;
		msg_add(ci, m);
		r = CONV(ci)->dbid;
	}
	unlock();
	free(f);
	free(p);
	free(mt);
	flush(env);
	return r;
}

/* Ends the downloads in progress in the conversation: COMPLETED if ok, else FAILED. Returns how
 * many there were. */
JNIEXPORT jint JNICALL FAR(fileDone)(JNIEnv *env, jclass cls, jint conv_id, jboolean ok)
{
	jint n = 0;
	lock();
	int ci = far_conv(conv_id);
	for (int i = 0; ci >= 0 && i < CONV(ci)->msgs.n; i++) {
		int mi = CONV(ci)->msgs.v[i];
		if (!MSG(mi)->own && is_ft(MSG(mi)) && MSG(mi)->ft == FT_PROGRESS) {
			MSG(mi)->ft = ok ? FT_COMPLETED : FT_FAILED;
			msg_changed(mi);
			n++;
		}
	}
	unlock();
	flush(env);
	return n;
}

/* An invitation from `from` to a new group chat with `others` (NEED_ACCEPTANCE). Its first
 * message is `text` from the inviter, or without text a "joined" event of the inviter. Returns
 * the conversation db id, or -1. */
JNIEXPORT jint JNICALL FAR(groupInvite)(JNIEnv *env, jclass cls, jstring from, jobjectArray others,
		jstring subject, jstring text)
{
	char *f = jstr(env, from), *s = jstr(env, subject), *t = jstr(env, text);
	char **p;
	int n = jstrs(env, others, &p);
	jint r = -1;
	lock();
	if (g_last_db >= 0 && !empty(f)) {
		char **all = calloc(n + 1, sizeof *all);
		all[0] = f;
		memcpy(all + 1, p, n * sizeof *p);
		int ci = conv_new(g_last_db, 1, CS_NEED_ACCEPT, s, all, n + 1);
		free(all);
		struct msg *m;
		if (empty(t)) {
			m = msg_make(0, f, f, MT_EVENT);
			m->event = CHAT_EVENT_JOIN;
		} else {
			m = msg_make(0, f, t, MT_TEXT);
		}
		msg_add(ci, m);
		r = CONV(ci)->dbid;
	}
	unlock();
	free(f);
	free(s);
	free(t);
	free_strs(p, n);
	flush(env);
	return r;
}

/* A text from participant `from` in an active group chat; returns the db id, or -1. */
JNIEXPORT jint JNICALL FAR(groupMessage)(JNIEnv *env, jclass cls, jint conv_id, jstring from,
		jstring text)
{
	char *f = jstr(env, from), *t = jstr(env, text);
	jint r = -1;
	lock();
	int ci = far_conv(conv_id);
	if (ci >= 0 && CONV(ci)->group && CONV(ci)->state == CS_ACTIVE && t
			&& participant(CONV(ci), f) >= 0) {
		msg_add(ci, msg_make(0, f, t, MT_TEXT));
		r = conv_id;
	}
	unlock();
	free(f);
	free(t);
	flush(env);
	return r;
}

/* Participant `from` starts or stops typing in the conversation; false if no such participant. */
JNIEXPORT jboolean JNICALL FAR(typing)(JNIEnv *env, jclass cls, jint conv_id, jstring from,
		jboolean typing)
{
	char *f = jstr(env, from);
	jboolean r = JNI_FALSE;
	lock();
	int ci = far_conv(conv_id);
	int k = ci < 0 ? -1 : participant(CONV(ci), f);
	if (k >= 0) {
		if (CONV(ci)->typing[k] != (typing != 0)) {
			CONV(ci)->typing[k] = typing != 0;
			conv_event(ci, UPD_PARTICIPANTS);
		}
		r = JNI_TRUE;
	}
	unlock();
	free(f);
	flush(env);
	return r;
}

/* Delivery (or, with displayed, read) report for the own messages of the conversation: SENT
 * becomes DELIVERED, or SENT and DELIVERED become DISPLAYED. Returns how many changed. */
JNIEXPORT jint JNICALL FAR(report)(JNIEnv *env, jclass cls, jint conv_id, jboolean displayed)
{
	jint n = 0;
	lock();
	int ci = far_conv(conv_id);
	for (int i = 0; ci >= 0 && i < CONV(ci)->msgs.n; i++) {
		int mi = CONV(ci)->msgs.v[i];
		struct msg *m = MSG(mi);
		if (m->own && m->type != MT_EVENT && (m->sending == SS_SENT
				|| (displayed && m->sending == SS_DELIVERED))) {
			m->sending = displayed ? SS_DISPLAYED : SS_DELIVERED;
			msg_changed(mi);
			n++;
		}
	}
	unlock();
	flush(env);
	return n;
}

/* While set, the messages and files the user sends or resends fail: the network refuses them. */
JNIEXPORT void JNICALL FAR(failSending)(JNIEnv *env, jclass cls, jboolean fail)
{
	lock();
	if (g_last_db >= 0) {
		DB(g_last_db)->fail_sending = fail != 0;
	}
	unlock();
}

/* Whether the far end of the conversation sees the user typing. */
JNIEXPORT jboolean JNICALL FAR(userTyping)(JNIEnv *env, jclass cls, jint conv_id)
{
	lock();
	int ci = far_conv(conv_id);
	jboolean r = ci >= 0 && CONV(ci)->user_typing;
	unlock();
	return r;
}
