/*
 * Stand-in for the j2com JNI library and for the Windows host behind it: the COM runtime with
 * one registered automation class (Stub.Sample), and the few USER32.DLL and KERNEL32.DLL
 * functions that win32.User32 and W32Process call, with window classes, windows and a message
 * queue kept here. It follows ../shared/boundary.md; it is not Windows and draws nothing.
 * Handles, peers and unknowns are small numbers handed out here. Built by the Maven build into
 * target/native/libj2com.so.
 */
#include <ctype.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define S_OK 0
#define E_FAIL ((int) 0x80004005)
#define E_NOINTERFACE ((int) 0x80004002)
#define REGDB_E_CLASSNOTREG ((int) 0x80040154)
#define DISP_E_MEMBERNOTFOUND ((int) 0x80020003)
#define DISP_E_TYPEMISMATCH ((int) 0x80020005)
#define DISP_E_UNKNOWNNAME ((int) 0x80020006)
#define DISP_E_BADPARAMCOUNT ((int) 0x8002000E)
#define RPC_E_DISCONNECTED ((int) 0x80010108)
#define HRESULT_MOD_NOT_FOUND ((int) 0x8007007E)
#define HRESULT_PROC_NOT_FOUND ((int) 0x8007007F)

#define DISPATCH_METHOD 1
#define DISPATCH_PROPERTYGET 2
#define DISPATCH_PROPERTYPUT 4
#define FAIL_ON_FALSE 1

#define VT_EMPTY 0
#define VT_I2 2
#define VT_I4 3
#define VT_R4 4
#define VT_R8 5
#define VT_BSTR 8
#define VT_DISPATCH 9
#define VT_BOOL 11
#define VT_VARIANT 12
#define VT_ARRAY 0x2000

static pthread_mutex_t lock;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	pthread_mutexattr_t attr;
	pthread_mutexattr_init(&attr);
	/* recursive: a window procedure called back from here calls in again */
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&lock, &attr);
	return JNI_VERSION_1_6;
}

#define LOCK pthread_mutex_lock(&lock)
#define UNLOCK pthread_mutex_unlock(&lock)

static void *grow(void *array, int *cap, int need, int size)
{
	if (need > *cap) {
		*cap = need * 2;
		array = realloc(array, (size_t) *cap * size);
	}
	return array;
}

/* ---- errors ---- */

static int fail(JNIEnv *env, int hr, const char *what)
{
	char message[256];
	jclass cls = (*env)->FindClass(env, "jeus/com/j2com/COMException");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
	const char *text = hr == E_FAIL ? "call failed" : hr == E_NOINTERFACE ? "no such interface"
		: hr == REGDB_E_CLASSNOTREG ? "class not registered" : hr == DISP_E_MEMBERNOTFOUND ? "member not found"
		: hr == DISP_E_TYPEMISMATCH ? "type mismatch" : hr == DISP_E_UNKNOWNNAME ? "unknown name"
		: hr == DISP_E_BADPARAMCOUNT ? "wrong argument count" : hr == RPC_E_DISCONNECTED ? "object is freed"
		: hr == HRESULT_MOD_NOT_FOUND ? "module not found" : "procedure not found";
	snprintf(message, sizeof message, "%s: %s", text, what ? what : "");
	(*env)->Throw(env, (jthrowable) (*env)->NewObject(env, cls, ctor, (jint) hr, (*env)->NewStringUTF(env, message)));
	return 0;
}

/* ---- UTF-16 strings; n is -1 for null ---- */

typedef struct { jchar *u; int n; } Str;

static Str str_new(const jchar *u, int n)
{
	Str s;
	s.n = n;
	s.u = malloc(sizeof(jchar) * (n > 0 ? n : 1));
	if (u && n > 0)
		memcpy(s.u, u, sizeof(jchar) * n);
	return s;
}

static Str str_java(JNIEnv *env, jstring js)
{
	Str s;
	if (js == NULL) {
		s.u = NULL;
		s.n = -1;
		return s;
	}
	s = str_new(NULL, (*env)->GetStringLength(env, js));
	(*env)->GetStringRegion(env, js, 0, s.n, s.u);
	return s;
}

static void str_free(Str *s)
{
	free(s->u);
	s->u = NULL;
	s->n = -1;
}

static int same_unit(jchar x, jchar y)
{
	return x < 128 && y < 128 ? tolower(x) == tolower(y) : x == y;
}

/* compares without regard to case */
static int str_same(Str a, Str b)
{
	int i;
	if (a.n != b.n)
		return 0;
	for (i = 0; i < a.n && same_unit(a.u[i], b.u[i]); i++)
		;
	return i == a.n;
}

/* compares with an ASCII name, without regard to case */
static int str_is(Str s, const char *name)
{
	int i, n = (int) strlen(name);
	if (s.n != n)
		return 0;
	for (i = 0; i < n && same_unit(s.u[i], (jchar) name[i]); i++)
		;
	return i == n;
}

/* a malloc'd UTF-8 copy, for printing */
static char *utf8(Str s, int n)
{
	char *out = malloc((size_t) (n > 0 ? n : 0) * 3 + 7), *p = out;
	int i;
	if (s.n < 0)
		return strcpy(out, "(null)");
	for (i = 0; i < n; i++) {
		unsigned c = s.u[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && s.u[i + 1] >= 0xDC00 && s.u[i + 1] < 0xE000)
			c = 0x10000 + ((c - 0xD800) << 10) + (s.u[++i] - 0xDC00);
		if (c < 0x80)
			*p++ = (char) c;
		else if (c < 0x800) {
			*p++ = (char) (0xC0 | c >> 6);
			*p++ = (char) (0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			*p++ = (char) (0xE0 | c >> 12);
			*p++ = (char) (0x80 | (c >> 6 & 0x3F));
			*p++ = (char) (0x80 | (c & 0x3F));
		} else {
			*p++ = (char) (0xF0 | c >> 18);
			*p++ = (char) (0x80 | (c >> 12 & 0x3F));
			*p++ = (char) (0x80 | (c >> 6 & 0x3F));
			*p++ = (char) (0x80 | (c & 0x3F));
		}
	}
	*p = 0;
	return out;
}

/* ---- little-endian buffers ---- */

typedef struct { const unsigned char *p; int n, pos, bad; } Reader;

static const unsigned char *rd_take(Reader *r, int n)
{
	const unsigned char *at = r->p + r->pos;
	if (n < 0 || r->pos + n > r->n) {
		r->bad = 1;
		return NULL;
	}
	r->pos += n;
	return at;
}

static unsigned long long rd_le(Reader *r, int n)
{
	const unsigned char *b = rd_take(r, n);
	unsigned long long v = 0;
	while (b && n-- > 0)
		v = v << 8 | b[n];
	return v;
}

static int rd_int(Reader *r) { return (int) (unsigned) rd_le(r, 4); }

static float rd_float(Reader *r)
{
	unsigned bits = (unsigned) rd_le(r, 4);
	float f;
	memcpy(&f, &bits, 4);
	return f;
}

static double rd_double(Reader *r)
{
	unsigned long long bits = rd_le(r, 8);
	double d;
	memcpy(&d, &bits, 8);
	return d;
}

static Str rd_str(Reader *r)
{
	Str s;
	int i, n = rd_int(r);
	const unsigned char *b = rd_take(r, n > 0 ? n * 2 : 0);
	if (n < 0 || b == NULL) {
		s.u = NULL;
		s.n = -1;
		return s;
	}
	s = str_new(NULL, n);
	for (i = 0; i < n; i++)
		s.u[i] = (jchar) (b[2 * i] | b[2 * i + 1] << 8);
	return s;
}

typedef struct { unsigned char *b; int n, cap; } Writer;

static void wr_le(Writer *w, unsigned long long v, int n)
{
	w->b = grow(w->b, &w->cap, w->n + n, 1);
	while (n-- > 0) {
		w->b[w->n++] = (unsigned char) v;
		v >>= 8;
	}
}

static void wr_bytes(Writer *w, const unsigned char *b, int n)
{
	w->b = grow(w->b, &w->cap, w->n + n, 1);
	memcpy(w->b + w->n, b, n);
	w->n += n;
}

static void wr_str(Writer *w, Str s)
{
	int i;
	wr_le(w, (unsigned) s.n, 4);
	for (i = 0; i < s.n; i++)
		wr_le(w, s.u[i], 2);
}

static jbyteArray wr_array(JNIEnv *env, Writer *w)
{
	jbyteArray a = (*env)->NewByteArray(env, w->n);
	(*env)->SetByteArrayRegion(env, a, 0, w->n, (jbyte *) w->b);
	free(w->b);
	return a;
}

static unsigned char *java_bytes(JNIEnv *env, jbyteArray a, int *n)
{
	unsigned char *b;
	*n = a ? (*env)->GetArrayLength(env, a) : 0;
	b = malloc(*n + 1);
	if (*n)
		(*env)->GetByteArrayRegion(env, a, 0, *n, (jbyte *) b);
	return b;
}

/* ---- tokens: descriptors and IIDs kept under a number ---- */

static char **tokens;
static int ntokens, captokens;

JNIEXPORT jint JNICALL Java_jeus_com_j2com_io_GenericStub_registerCustomString(JNIEnv *env, jclass c, jstring value)
{
	const char *utf = (*env)->GetStringUTFChars(env, value, NULL);
	jint token;
	LOCK;
	tokens = grow(tokens, &captokens, ntokens + 1, sizeof(char *));
	tokens[ntokens++] = strdup(utf);
	token = ntokens;
	UNLOCK;
	(*env)->ReleaseStringUTFChars(env, value, utf);
	return token;
}

static const char *token_text(int token)
{
	return token >= 1 && token <= ntokens ? tokens[token - 1] : "";
}

/* ---- COM: Stub.Sample objects ---- */

/* object n has peer n; its IDispatch is unknown 2n, its IUnknown 2n+1 */
typedef struct { int refs; int ival; float fval; Str text; int flag; } Obj;

static Obj **objs;
static int nobjs, capobjs;

static const char *IID_IUnknown = "{00000000-0000-0000-C000-000000000046}";
static const char *IID_IDispatch = "{00020400-0000-0000-C000-000000000046}";
static const char *members[] = { "IntValue", "FloatValue", "Text", "Flag", "Clone", "Add" };

static int obj_new(void)
{
	Obj *o = calloc(1, sizeof(Obj));
	o->refs = 1;
	o->text = str_new(NULL, 0);
	objs = grow(objs, &capobjs, nobjs + 1, sizeof(Obj *));
	objs[nobjs++] = o;
	return nobjs;
}

static Obj *obj_get(int unknown)
{
	int n = unknown >> 1;
	return n >= 1 && n <= nobjs ? objs[n - 1] : NULL;
}

static jbyteArray reference(JNIEnv *env, int n, int unknown)
{
	Writer w = { 0 };
	wr_le(&w, n, 4);
	wr_le(&w, unknown, 4);
	return wr_array(env, &w);
}

typedef struct { int vt; int i; double d; Str s; } Var;

static int is_int(Var *v) { return v->vt == VT_I2 || v->vt == VT_I4; }

static int is_number(Var *v) { return is_int(v) || v->vt == VT_R4 || v->vt == VT_R8 || v->vt == VT_BOOL; }

static double number(Var *v) { return v->vt == VT_R4 || v->vt == VT_R8 ? v->d : v->i; }

/* reads one Variant as Variant.marshalIn writes it; 0 for a kind that no member takes */
static int rd_var(Reader *r, Var *v)
{
	memset(v, 0, sizeof *v);
	v->s.n = -1;
	v->vt = (unsigned short) rd_le(r, 2);
	switch (v->vt) {
	case VT_I2: v->i = (short) rd_le(r, 2); break;
	case VT_I4: v->i = rd_int(r); break;
	case VT_R4: v->d = rd_float(r); break;
	case VT_R8: v->d = rd_double(r); break;
	case VT_BSTR: v->s = rd_str(r); break;
	case VT_BOOL: v->i = rd_le(r, 1) ? -1 : 0; break;
	case VT_DISPATCH: rd_int(r); rd_int(r); v->i = rd_int(r) >> 1; break;
	default: return 0;
	}
	return !r->bad;
}

/* writes a Variant as Variant.marshalOut reads it */
static void wr_var(Writer *w, Var *v)
{
	wr_le(w, v->vt, 2);
	switch (v->vt) {
	case VT_I4: wr_le(w, (unsigned) v->i, 4); break;
	case VT_R8: { unsigned long long bits; memcpy(&bits, &v->d, 8); wr_le(w, bits, 8); break; }
	case VT_R4: { float f = (float) v->d; unsigned bits; memcpy(&bits, &f, 4); wr_le(w, bits, 4); break; }
	case VT_BSTR: wr_str(w, v->s); break;
	case VT_BOOL: wr_le(w, v->i != 0, 1); break;
	case VT_DISPATCH: wr_le(w, v->i, 4); wr_le(w, v->i * 2, 4); break;
	}
}

/* IDispatch::Invoke of Stub.Sample: the DISPIDs are the members' places, from 1 */
static int obj_invoke(Obj *o, int id, int flags, Var *a, int n, Var *res)
{
	memset(res, 0, sizeof *res);
	res->s.n = -1;
	if (id >= 1 && id <= 4) {
		if (flags & DISPATCH_PROPERTYPUT) {
			if (n != 1)
				return DISP_E_BADPARAMCOUNT;
			if (id == 3 ? a->vt != VT_BSTR : !is_number(a))
				return DISP_E_TYPEMISMATCH;
			if (id == 1)
				o->ival = (int) number(a);
			else if (id == 2)
				o->fval = (float) number(a);
			else if (id == 3) {
				str_free(&o->text);
				o->text = str_new(a->s.u, a->s.n);
			} else
				o->flag = number(a) != 0;
			return S_OK;
		}
		if (!(flags & DISPATCH_PROPERTYGET))
			return DISP_E_MEMBERNOTFOUND;
		if (n != 0)
			return DISP_E_BADPARAMCOUNT;
		res->vt = id == 1 ? VT_I4 : id == 2 ? VT_R4 : id == 3 ? VT_BSTR : VT_BOOL;
		res->i = id == 1 ? o->ival : o->flag ? -1 : 0;
		res->d = o->fval;
		if (id == 3)
			res->s = str_new(o->text.u, o->text.n);
		return S_OK;
	}
	if (id == 5) {
		Obj *c;
		if (!(flags & (DISPATCH_METHOD | DISPATCH_PROPERTYGET)))
			return DISP_E_MEMBERNOTFOUND;
		if (n != 0)
			return DISP_E_BADPARAMCOUNT;
		res->vt = VT_DISPATCH;
		res->i = obj_new();
		c = objs[res->i - 1];
		c->ival = o->ival;
		c->fval = o->fval;
		c->flag = o->flag;
		str_free(&c->text);
		c->text = str_new(o->text.u, o->text.n);
		return S_OK;
	}
	if (id == 6) {
		if (!(flags & DISPATCH_METHOD))
			return DISP_E_MEMBERNOTFOUND;
		if (n != 2)
			return DISP_E_BADPARAMCOUNT;
		if (is_int(&a[0]) && is_int(&a[1])) {
			res->vt = VT_I4;
			res->i = a[0].i + a[1].i;
		} else if (a[0].vt == VT_BSTR && a[1].vt == VT_BSTR) {
			res->vt = VT_BSTR;
			res->s = str_new(NULL, a[0].s.n + a[1].s.n);
			memcpy(res->s.u, a[0].s.u, sizeof(jchar) * a[0].s.n);
			memcpy(res->s.u + a[0].s.n, a[1].s.u, sizeof(jchar) * a[1].s.n);
		} else if (is_number(&a[0]) && is_number(&a[1]) && a[0].vt != VT_BOOL && a[1].vt != VT_BOOL) {
			res->vt = VT_R8;
			res->d = number(&a[0]) + number(&a[1]);
		} else
			return DISP_E_TYPEMISMATCH;
		return S_OK;
	}
	return DISP_E_MEMBERNOTFOUND;
}

/* invokes with at most one argument and checks the result; 0 when an exception is thrown */
static int call_member(JNIEnv *env, int unknown, int member, int flags, Var *arg, Var *res)
{
	Obj *o = obj_get(unknown);
	int hr = o ? obj_invoke(o, member, flags, arg, arg ? 1 : 0, res) : RPC_E_DISCONNECTED;
	if (hr != S_OK)
		return fail(env, hr, o && member >= 1 && member <= 6 ? members[member - 1] : NULL);
	return 1;
}

JNIEXPORT jbyteArray JNICALL Java_jeus_com_j2com_Bootstrap_createInstance(JNIEnv *env, jclass c, jstring name)
{
	Str s = str_java(env, name);
	jbyteArray ref = NULL;
	LOCK;
	if (str_is(s, "Stub.Sample") || str_is(s, "{A0503854-9511-43FE-8499-AE29600D06E2}")) {
		int n = obj_new();
		ref = reference(env, n, 2 * n);
	} else {
		char *text = utf8(s, s.n);
		fail(env, REGDB_E_CLASSNOTREG, text);
		free(text);
	}
	UNLOCK;
	str_free(&s);
	return ref;
}

JNIEXPORT jint JNICALL Java_jeus_com_j2com_Bootstrap_directCOM(JNIEnv *env, jclass c, jint unknown, jint op)
{
	Obj *o;
	int refs = 0;
	LOCK;
	o = obj_get(unknown);
	if (o == NULL)
		fail(env, RPC_E_DISCONNECTED, NULL);
	else {
		refs = op == 1 ? ++o->refs : --o->refs;
		if (refs == 0) {
			str_free(&o->text);
			free(o);
			objs[(unknown >> 1) - 1] = NULL;
		}
	}
	UNLOCK;
	return refs;
}

JNIEXPORT jbyteArray JNICALL Java_jeus_com_j2com_Bootstrap_queryInterface(JNIEnv *env, jclass c, jint peer, jint unknown, jint iid)
{
	Obj *o;
	const char *name;
	jbyteArray ref = NULL;
	LOCK;
	o = obj_get(unknown);
	name = token_text(iid);
	if (o == NULL)
		fail(env, RPC_E_DISCONNECTED, NULL);
	else if (strcasecmp(name, IID_IDispatch) != 0 && strcasecmp(name, IID_IUnknown) != 0)
		fail(env, E_NOINTERFACE, name);
	else {
		o->refs++;
		ref = reference(env, unknown >> 1, (unknown & ~1) | (strcasecmp(name, IID_IUnknown) == 0));
	}
	UNLOCK;
	return ref;
}

JNIEXPORT jbyteArray JNICALL Java_jeus_com_j2com_io_GenericStub_dispatchInvoke(JNIEnv *env, jclass c, jstring name,
	jint flags, jint rettype, jbyteArray arguments, jobjectArray objects, jint memid, jint guid, jint peer, jint unknown)
{
	Str s = str_java(env, name);
	int i, n = 0, size, hr = S_OK;
	unsigned char *bytes = java_bytes(env, arguments, &size);
	Reader r = { bytes, size, 0, 0 };
	Var *args = NULL, res;
	jbyteArray out = NULL;
	LOCK;
	if (obj_get(unknown) == NULL)
		hr = RPC_E_DISCONNECTED;
	if (hr == S_OK && memid == -1) {
		for (i = 0; i < 6 && !str_is(s, members[i]); i++)
			;
		memid = i + 1;
		if (i == 6)
			hr = DISP_E_UNKNOWNNAME;
	}
	if (hr == S_OK && size > 0) {
		/* the arguments come as one Object[] */
		if (rd_le(&r, 2) != (VT_ARRAY | VT_VARIANT) || (n = rd_int(&r)) < 0 || n > size)
			n = 0, hr = DISP_E_TYPEMISMATCH;
		args = calloc(n + 1, sizeof(Var));
		for (i = 0; i < n && hr == S_OK; i++)
			if (!rd_var(&r, &args[i]))
				hr = DISP_E_TYPEMISMATCH;
	}
	if (hr == S_OK)
		hr = obj_invoke(obj_get(unknown), memid, flags, args, n, &res);
	if (hr == S_OK) {
		Writer w = { 0 };
		wr_var(&w, &res);
		out = wr_array(env, &w);
		str_free(&res.s);
	} else {
		char *text = utf8(s, s.n);
		fail(env, hr, text);
		free(text);
	}
	UNLOCK;
	for (i = 0; i < n; i++)
		str_free(&args[i].s);
	free(args);
	free(bytes);
	str_free(&s);
	return out;
}

/* COMCustom's interface properties: no arguments, the result as peer, unknown */
JNIEXPORT jbyteArray JNICALL Java_jeus_com_j2com_io_GenericStub_comInvokeString(JNIEnv *env, jclass c, jstring instructions,
	jint stackSize, jint bufferSize, jbyteArray buffer, jobjectArray objects, jint peer, jint unknown, jint member, jint flags)
{
	Var res;
	jbyteArray out = NULL;
	LOCK;
	if (call_member(env, unknown, member, flags, NULL, &res)) {
		if (res.vt == VT_DISPATCH)
			out = reference(env, res.i, res.i * 2);
		else
			fail(env, DISP_E_TYPEMISMATCH, members[member - 1]);
		str_free(&res.s);
	}
	UNLOCK;
	return out;
}

/* COMMarshal: property gets and puts by DISPID; a boolean travels as -1 or 0 */

static double get_number(JNIEnv *env, jint unknown, jint member, jint flags)
{
	Var res;
	double v = 0;
	LOCK;
	if (call_member(env, unknown, member, flags, NULL, &res)) {
		if (is_number(&res))
			v = number(&res);
		else
			fail(env, DISP_E_TYPEMISMATCH, members[member - 1]);
		str_free(&res.s);
	}
	UNLOCK;
	return v;
}

JNIEXPORT jint JNICALL Java_jeus_com_j2com_io_COMMarshal_invokeoI(JNIEnv *env, jclass c, jint peer, jint unknown, jint member, jint flags)
{
	return (jint) get_number(env, unknown, member, flags);
}

JNIEXPORT jfloat JNICALL Java_jeus_com_j2com_io_COMMarshal_invokeoF(JNIEnv *env, jclass c, jint peer, jint unknown, jint member, jint flags)
{
	return (jfloat) get_number(env, unknown, member, flags);
}

JNIEXPORT jstring JNICALL Java_jeus_com_j2com_io_COMMarshal_invokeoG(JNIEnv *env, jclass c, jint peer, jint unknown, jint member, jint flags)
{
	Var res;
	jstring v = NULL;
	LOCK;
	if (call_member(env, unknown, member, flags, NULL, &res)) {
		if (res.vt != VT_BSTR)
			fail(env, DISP_E_TYPEMISMATCH, members[member - 1]);
		else
			v = res.s.n < 0 ? NULL : (*env)->NewString(env, res.s.u, res.s.n);
		str_free(&res.s);
	}
	UNLOCK;
	return v;
}

static void put(JNIEnv *env, jint unknown, jint member, jint flags, Var *arg)
{
	Var res;
	LOCK;
	if (call_member(env, unknown, member, flags, arg, &res))
		str_free(&res.s);
	UNLOCK;
	str_free(&arg->s);
}

JNIEXPORT void JNICALL Java_jeus_com_j2com_io_COMMarshal_invokeI(JNIEnv *env, jclass c, jint peer, jint unknown, jint member, jint flags, jint val)
{
	Var arg = { VT_I4, val, 0, { NULL, -1 } };
	put(env, unknown, member, flags, &arg);
}

JNIEXPORT void JNICALL Java_jeus_com_j2com_io_COMMarshal_invokeF(JNIEnv *env, jclass c, jint peer, jint unknown, jint member, jint flags, jfloat val)
{
	Var arg = { VT_R4, 0, val, { NULL, -1 } };
	put(env, unknown, member, flags, &arg);
}

JNIEXPORT void JNICALL Java_jeus_com_j2com_io_COMMarshal_invokeG(JNIEnv *env, jclass c, jint peer, jint unknown, jint member, jint flags, jstring val)
{
	Var arg = { VT_BSTR, 0, 0, str_java(env, val) };
	put(env, unknown, member, flags, &arg);
}

/* ---- Win32: classes, windows and the message queue ---- */

#define WM_CREATE 0x01
#define WM_DESTROY 0x02
#define WM_PAINT 0x0F
#define WM_CLOSE 0x10
#define WM_QUIT 0x12
#define CW_USEDEFAULT ((int) 0x80000000)

typedef struct { Str name; jobject proc; } WndClass;
typedef struct { int cls, alive, visible, dirty, width, height; } Wnd;
typedef struct { int hwnd, msg, wparam, lparam; } Msg;

static WndClass *classes;
static int nclasses, capclasses;
static Wnd *wnds;
static int nwnds, capwnds;
static Msg *queue;
static int nqueue, capqueue;

static Wnd *wnd_get(int hwnd)
{
	return hwnd >= 1 && hwnd <= nwnds && wnds[hwnd - 1].alive ? &wnds[hwnd - 1] : NULL;
}

static int get_int_at(const unsigned char *b)
{
	Reader r = { b, 4, 0, 0 };
	return rd_int(&r);
}

/* calls the window's WNDPROC through WinFuncPtr.call: four ints in, one int out */
static int send(JNIEnv *env, int hwnd, int msg, int wparam, int lparam)
{
	Wnd *w = wnd_get(hwnd);
	jobject proc;
	jbyteArray in, out;
	Writer args = { 0 };
	int result = 0, n;
	unsigned char *bytes;
	if (w == NULL || (*env)->ExceptionCheck(env))
		return 0;
	proc = classes[w->cls].proc;
	wr_le(&args, hwnd, 4);
	wr_le(&args, (unsigned) msg, 4);
	wr_le(&args, (unsigned) wparam, 4);
	wr_le(&args, (unsigned) lparam, 4);
	in = wr_array(env, &args);
	out = (*env)->CallObjectMethod(env, proc, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, proc), "call",
		"([B[Ljava/lang/Object;)[B"), in, NULL);
	if ((*env)->ExceptionCheck(env) || out == NULL)
		return 0;
	bytes = java_bytes(env, out, &n);
	if (n >= 4)
		result = get_int_at(bytes);
	free(bytes);
	return result;
}

static void post(int hwnd, int msg, int wparam, int lparam)
{
	Msg m = { hwnd, msg, wparam, lparam };
	queue = grow(queue, &capqueue, nqueue + 1, sizeof(Msg));
	queue[nqueue++] = m;
}

static void put_int(unsigned char *b, int v)
{
	int i;
	for (i = 0; i < 4; i++)
		b[i] = (unsigned char) ((unsigned) v >> 8 * i);
}

/* one argument: an int, a string, or a block (M, R or a pointer) with what follows an R block */
typedef struct {
	int i;
	Str s;
	unsigned char *blk;
	int size;
	Str xs[4];
	int nxs;
	jobject cb;
} Arg;

typedef int (*Win32Fn)(JNIEnv *env, Arg *a);

static int MessageBoxW(JNIEnv *env, Arg *a)
{
	char *text = utf8(a[1].s, a[1].s.n), *caption = utf8(a[2].s, a[2].s.n);
	printf("%s: %s\n", caption, text);
	fflush(stdout);
	free(text);
	free(caption);
	return 1; /* IDOK */
}

static int LoadIconW(JNIEnv *env, Arg *a)
{
	return a[0].i == 0 && a[1].i >= 32512 ? 0x10000 + a[1].i : 0;
}

static int LoadCursorW(JNIEnv *env, Arg *a)
{
	return a[0].i == 0 && a[1].i >= 32512 ? 0x20000 + a[1].i : 0;
}

static int find_class(Str name)
{
	int i;
	for (i = 0; i < nclasses; i++)
		if (str_same(classes[i].name, name))
			return i;
	return -1;
}

static int RegisterClassW(JNIEnv *env, Arg *a)
{
	WndClass wc;
	/* lpszClassName is the second string after the WNDCLASS block */
	if (a[0].nxs < 2 || a[0].xs[1].n < 0 || a[0].cb == NULL || find_class(a[0].xs[1]) >= 0)
		return 0;
	wc.name = str_new(a[0].xs[1].u, a[0].xs[1].n);
	wc.proc = (*env)->NewGlobalRef(env, a[0].cb);
	classes = grow(classes, &capclasses, nclasses + 1, sizeof(WndClass));
	classes[nclasses++] = wc;
	return 0xC000 + nclasses - 1;
}

static int CreateWindowExW(JNIEnv *env, Arg *a)
{
	Wnd w = { find_class(a[1].s), 1, (a[3].i & 0x10000000) != 0, 1, a[6].i, a[7].i };
	if (w.cls < 0)
		return 0;
	if (w.width == CW_USEDEFAULT)
		w.width = 640;
	if (w.height == CW_USEDEFAULT)
		w.height = 480;
	wnds = grow(wnds, &capwnds, nwnds + 1, sizeof(Wnd));
	wnds[nwnds++] = w;
	send(env, nwnds, WM_CREATE, 0, 0);
	return nwnds;
}

static int ShowWindow(JNIEnv *env, Arg *a)
{
	Wnd *w = wnd_get(a[0].i);
	int before = w && w->visible;
	if (w)
		w->visible = a[1].i != 0; /* SW_HIDE is 0 */
	return before;
}

static int UpdateWindow(JNIEnv *env, Arg *a)
{
	Wnd *w = wnd_get(a[0].i);
	if (w == NULL)
		return 0;
	if (w->dirty)
		send(env, a[0].i, WM_PAINT, 0, 0);
	return 1;
}

/* never blocks: the queue, then painting, then a user closing each open window, then WM_QUIT */
static int GetMessageW(JNIEnv *env, Arg *a)
{
	Msg m = { 0, WM_QUIT, 0, 0 };
	int i;
	if (nqueue > 0) {
		m = queue[0];
		memmove(queue, queue + 1, sizeof(Msg) * --nqueue);
	} else {
		for (i = 0; i < nwnds && !(wnds[i].alive && wnds[i].dirty); i++)
			;
		if (i < nwnds)
			m.hwnd = i + 1, m.msg = WM_PAINT;
		else {
			for (i = 0; i < nwnds && !wnds[i].alive; i++)
				;
			if (i < nwnds)
				m.hwnd = i + 1, m.msg = WM_CLOSE;
		}
	}
	memset(a[0].blk, 0, a[0].size);
	put_int(a[0].blk, m.hwnd);
	put_int(a[0].blk + 4, m.msg);
	put_int(a[0].blk + 8, m.wparam);
	put_int(a[0].blk + 12, m.lparam);
	return m.msg != WM_QUIT;
}

static int TranslateMessage(JNIEnv *env, Arg *a)
{
	return 0;
}

static int DispatchMessageW(JNIEnv *env, Arg *a)
{
	if (a[0].size < 16)
		return 0;
	return send(env, get_int_at(a[0].blk), get_int_at(a[0].blk + 4), get_int_at(a[0].blk + 8), get_int_at(a[0].blk + 12));
}

static int DefWindowProcW(JNIEnv *env, Arg *a)
{
	if (a[1].i == WM_CLOSE && wnd_get(a[0].i)) {
		send(env, a[0].i, WM_DESTROY, 0, 0);
		wnds[a[0].i - 1].alive = 0;
	}
	return 0;
}

static int PostQuitMessage(JNIEnv *env, Arg *a)
{
	post(0, WM_QUIT, a[0].i, 0);
	return 0;
}

static int BeginPaint(JNIEnv *env, Arg *a)
{
	Wnd *w = wnd_get(a[0].i);
	int hdc = 0x30000 + a[0].i;
	if (w == NULL || a[1].size < 24)
		return 0;
	memset(a[1].blk, 0, a[1].size);
	put_int(a[1].blk, hdc);
	put_int(a[1].blk + 4, 1); /* fErase */
	put_int(a[1].blk + 16, w->width);
	put_int(a[1].blk + 20, w->height);
	w->dirty = 0;
	return hdc;
}

static int GetClientRect(JNIEnv *env, Arg *a)
{
	Wnd *w = wnd_get(a[0].i);
	if (w == NULL || a[1].size < 16)
		return 0;
	memset(a[1].blk, 0, a[1].size);
	put_int(a[1].blk + 8, w->width);
	put_int(a[1].blk + 12, w->height);
	return 1;
}

static int DrawTextW(JNIEnv *env, Arg *a)
{
	int n = a[2].i < 0 || a[2].i > a[1].s.n ? a[1].s.n : a[2].i;
	char *text = utf8(a[1].s, n);
	if (a[3].size < 16) {
		free(text);
		return 0;
	}
	printf("%s [%d,%d,%d,%d]\n", text, get_int_at(a[3].blk), get_int_at(a[3].blk + 4), get_int_at(a[3].blk + 8),
		get_int_at(a[3].blk + 12));
	fflush(stdout);
	free(text);
	return 16; /* one line */
}

static int EndPaint(JNIEnv *env, Arg *a)
{
	return 1;
}

static int GetCurrentProcess(JNIEnv *env, Arg *a)
{
	return -1;
}

static int GetModuleHandleW(JNIEnv *env, Arg *a)
{
	if (a[0].s.n < 0)
		return 0x400000;
	if (str_is(a[0].s, "USER32.DLL"))
		return 0x77D10000;
	if (str_is(a[0].s, "KERNEL32.DLL"))
		return 0x7C800000;
	return 0;
}

static const struct { const char *dll, *name; Win32Fn fn; } functions[] = {
	{ "USER32.DLL", "MessageBoxW", MessageBoxW },
	{ "USER32.DLL", "LoadIconW", LoadIconW },
	{ "USER32.DLL", "LoadCursorW", LoadCursorW },
	{ "USER32.DLL", "RegisterClassW", RegisterClassW },
	{ "USER32.DLL", "CreateWindowExW", CreateWindowExW },
	{ "USER32.DLL", "ShowWindow", ShowWindow },
	{ "USER32.DLL", "UpdateWindow", UpdateWindow },
	{ "USER32.DLL", "GetMessageW", GetMessageW },
	{ "USER32.DLL", "TranslateMessage", TranslateMessage },
	{ "USER32.DLL", "DispatchMessageW", DispatchMessageW },
	{ "USER32.DLL", "DefWindowProcW", DefWindowProcW },
	{ "USER32.DLL", "PostQuitMessage", PostQuitMessage },
	{ "USER32.DLL", "BeginPaint", BeginPaint },
	{ "USER32.DLL", "GetClientRect", GetClientRect },
	{ "USER32.DLL", "DrawTextW", DrawTextW },
	{ "USER32.DLL", "EndPaint", EndPaint },
	{ "KERNEL32.DLL", "GetCurrentProcess", GetCurrentProcess },
	{ "KERNEL32.DLL", "GetModuleHandleW", GetModuleHandleW },
};

#define NFUNCTIONS ((int) (sizeof functions / sizeof functions[0]))

JNIEXPORT jint JNICALL Java_jeus_com_j2com_Bootstrap_getProcAddress(JNIEnv *env, jclass c, jstring dll, jstring name)
{
	const char *d = (*env)->GetStringUTFChars(env, dll, NULL), *n = (*env)->GetStringUTFChars(env, name, NULL);
	int i, known = 0, found = 0;
	for (i = 0; i < NFUNCTIONS && !found; i++) {
		known |= strcasecmp(functions[i].dll, d) == 0;
		if (strcasecmp(functions[i].dll, d) == 0 && strcmp(functions[i].name, n) == 0)
			found = i + 1;
	}
	if (!found)
		fail(env, known ? HRESULT_PROC_NOT_FOUND : HRESULT_MOD_NOT_FOUND, n);
	(*env)->ReleaseStringUTFChars(env, dll, d);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return found;
}

static void free_args(JNIEnv *env, Arg *a, int n)
{
	int i, j;
	for (i = 0; i < n; i++) {
		str_free(&a[i].s);
		for (j = 0; j < a[i].nxs; j++)
			str_free(&a[i].xs[j]);
		free(a[i].blk);
		if (a[i].cb)
			(*env)->DeleteLocalRef(env, a[i].cb);
	}
}

/* calls a function; a zero result with FAIL_ON_FALSE throws */
static int call(JNIEnv *env, int function, int flags, Arg *a, int *ok)
{
	int result;
	*ok = 0;
	if (function < 1 || function > NFUNCTIONS)
		return fail(env, HRESULT_PROC_NOT_FOUND, NULL);
	result = functions[function - 1].fn(env, a);
	if ((*env)->ExceptionCheck(env))
		return 0;
	if ((flags & FAIL_ON_FALSE) && result == 0)
		return fail(env, E_FAIL, functions[function - 1].name);
	*ok = 1;
	return result;
}

static jint shared(JNIEnv *env, int function, int flags, Arg *a, int n)
{
	int ok, result;
	LOCK;
	result = call(env, function, flags, a, &ok);
	UNLOCK;
	free_args(env, a, n);
	return result;
}

static Arg int_arg(int i)
{
	Arg a;
	memset(&a, 0, sizeof a);
	a.i = i;
	a.s.n = -1;
	return a;
}

JNIEXPORT jint JNICALL Java_jeus_com_j2com_io_SharedStubs_invoke_1I(JNIEnv *env, jclass c, jint function, jint flags)
{
	return shared(env, function, flags, NULL, 0);
}

JNIEXPORT jint JNICALL Java_jeus_com_j2com_io_SharedStubs_invokeI_1I(JNIEnv *env, jclass c, jint p1, jint function, jint flags)
{
	Arg a[1] = { int_arg(p1) };
	return shared(env, function, flags, a, 1);
}

JNIEXPORT jint JNICALL Java_jeus_com_j2com_io_SharedStubs_invokeII_1I(JNIEnv *env, jclass c, jint p1, jint p2, jint function, jint flags)
{
	Arg a[2] = { int_arg(p1), int_arg(p2) };
	return shared(env, function, flags, a, 2);
}

JNIEXPORT jint JNICALL Java_jeus_com_j2com_io_SharedStubs_invokeIIII_1I(JNIEnv *env, jclass c, jint p1, jint p2, jint p3, jint p4,
	jint function, jint flags)
{
	Arg a[4] = { int_arg(p1), int_arg(p2), int_arg(p3), int_arg(p4) };
	return shared(env, function, flags, a, 4);
}

JNIEXPORT jint JNICALL Java_jeus_com_j2com_io_SharedStubs_invokeG_1I(JNIEnv *env, jclass c, jstring p1, jint function, jint flags)
{
	Arg a[1] = { int_arg(0) };
	a[0].s = str_java(env, p1);
	return shared(env, function, flags, a, 1);
}

JNIEXPORT jint JNICALL Java_jeus_com_j2com_io_SharedStubs_invokeP_1I(JNIEnv *env, jclass c, jbyteArray p1, jint function, jint flags)
{
	Arg a[1] = { int_arg(0) };
	a[0].blk = java_bytes(env, p1, &a[0].size);
	return shared(env, function, flags, a, 1);
}

/* reads a struct laid out by a descriptor: its fixed block, then a string for each G and an
   index into objects for each T (a callback) */
static void rd_struct(JNIEnv *env, Reader *r, const char *descriptor, jobjectArray objects, Arg *a)
{
	const char *d = descriptor;
	const unsigned char *block;
	a->size = (int) strtol(d, (char **) &d, 10);
	a->blk = calloc(1, a->size + 1);
	block = rd_take(r, a->size);
	if (block)
		memcpy(a->blk, block, a->size);
	for (; *d; d++) {
		if (*d == 'G' && a->nxs < 4)
			a->xs[a->nxs++] = rd_str(r);
		else if (*d == 'T') {
			int index = rd_int(r);
			strtol(d + 1, (char **) &d, 10); /* the kind, 2 */
			if (*d == '.')
				strtol(d + 1, (char **) &d, 10); /* the callback's descriptor token */
			d--;
			if (objects && index >= 0 && index < (*env)->GetArrayLength(env, objects))
				a->cb = (*env)->GetObjectArrayElement(env, objects, index);
		}
	}
}

JNIEXPORT jbyteArray JNICALL Java_jeus_com_j2com_io_GenericStub_win32Invoke(JNIEnv *env, jclass c, jint function,
	jstring instructions, jint stackSize, jint bufferSize, jbyteArray buffer, jobjectArray objects)
{
	const char *text = (*env)->GetStringUTFChars(env, instructions, NULL), *p = text;
	int size, n = 0, i, flags = 0, returns = 0, ok, result;
	unsigned char *bytes = java_bytes(env, buffer, &size);
	Reader r = { bytes, size < bufferSize ? size : bufferSize, 0, 0 };
	Arg a[16];
	jbyteArray out = NULL;
	LOCK;
	for (; *p && *p != ':' && n < 16; n++) {
		a[n] = int_arg(0);
		switch (*p++) {
		case 'I': a[n].i = rd_int(&r); break;
		case 'G': a[n].s = rd_str(&r); break;
		case 'M':
			a[n].size = (int) strtol(p, (char **) &p, 10);
			a[n].blk = calloc(1, a[n].size + 1);
			break;
		case 'R': rd_struct(env, &r, token_text((int) strtol(p, (char **) &p, 10)), objects, &a[n]); break;
		}
	}
	if (*p == ':' && (p[1] == 'I' || p[1] == 'T')) {
		returns = 1;
		if (p[1] == 'T')
			flags = (int) strtol(p + 2, NULL, 10);
	}
	result = call(env, function, flags, a, &ok);
	if (ok) {
		Writer w = { 0 };
		if (returns)
			wr_le(&w, (unsigned) result, 4);
		for (i = 0; i < n; i++)
			if (a[i].blk)
				wr_bytes(&w, a[i].blk, a[i].size);
		out = wr_array(env, &w);
	}
	UNLOCK;
	free_args(env, a, n);
	free(bytes);
	(*env)->ReleaseStringUTFChars(env, instructions, text);
	return out;
}
