/*
 * XtoG.c - stand-in for the solver library that srvOptimizer loads as XtoG.
 *
 * The real library can't be had here. This small JNI library gives the native
 * methods that srvOptimizer calls a body and hands the real solving to GLPK
 * (Debian's libglpk-dev, linked with -lglpk). GLPK's own printing is off.
 *
 * Conventions:
 * - frc is 0 on success; on an error frc is 1 and rc[0] holds one of the codes
 *   below. XAGETC is the exception: frc 1 gives a column, frc 0 none (rc[0] is 0
 *   when the mask is used up, else the code of the error).
 * - Each client session runs on its own thread, so a session lives in
 *   thread-local storage: XAINIT opens it, XADONE frees it. Sessions share no model.
 * - XACLP understands "Set IndexRange lo hi" ("-1 -1" clears it) and
 *   "Set CBFrequency n" (seconds between solve progress callbacks, 0 for each
 *   simplex step); any other command is an error.
 * - XARCCI starts an empty model and keeps the row and column name sizes: a
 *   longer name is an error. Each XARCCM adds noItems items (row name, column
 *   name, coefficient); in the byte buffers the names stand one after another,
 *   each ended by a zero byte. A repeated item replaces the earlier one.
 * - The row named "Obj" holds the objective, which XASOLV minimizes; the column
 *   named "RHS" gives a row its right-hand side; every other row is <= its
 *   right-hand side (0 when none is given); each column is >= 0. Rows and
 *   columns are numbered in the order in which they first appear.
 * - Item index: the columns first (0 to columns-1), then the rows ("Obj" among
 *   them, its activity is the objective value).
 * - Bound types are GLPK's: 1 free, 2 lower, 3 upper, 4 double, 5 fixed bound;
 *   a missing bound, and a side of a range with no limit, is -DBL_MAX or DBL_MAX.
 * - XASOLV uses GLPK's primal simplex, presolve off: modelStatus gets
 *   glp_get_status (5 optimal, 6 unbounded, 4 infeasible, ...), solverStatus the
 *   simplex's return code, 13 (GLP_ESTOP) when the client stopped the solve.
 * - Solve progress: GetXART1CallBackData fills int[0] iterations so far,
 *   int[1] callbacks so far, int[2] rows, int[3] columns, int[4] primal and
 *   int[5] dual status; double[0] the current objective value, double[1] the
 *   seconds since the solve began, double[2] the session's seconds.
 *   XAMSGINPUT(rc, 26) stops the solve.
 */
#include <jni.h>
#include <glpk.h>
#include <float.h>
#include <limits.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum {
	XA_NOSESSION = 1,   /* no XAINIT yet */
	XA_NOMODEL = 2,     /* no XARCCI yet */
	XA_UNKNOWNNAME = 3, /* the model lacks this name, or the index is out of range */
	XA_BADCOMMAND = 4,  /* unknown or malformed command */
	XA_BADNAME = 5,     /* empty, unterminated, too long, or with control characters */
	XA_NOTOPTIMAL = 6,  /* sensitivity needs an optimal basis */
	XA_BADRANGE = 7,    /* IndexRange out of the model, or array too short */
	XA_NOMASK = 8,      /* XAGETC before XAMASK */
	XA_BADINPUT = 9     /* XAMSGINPUT with another code than 26 */
};

typedef struct { int i, j, seq; double v; } Item;

typedef struct {
	glp_prob *P;
	int rowNameSize, colNameSize;
	Item *items;
	int nItems, capItems, dirty;
	int lo, hi;
	int cbFrequency, callbacks, stop, iterations, itBegin;
	jmethodID cb;
	char *mask;
	int maskNext;
	double begin, cpuBegin, solveBegin, lpTime;
} Session;

static __thread Session *S;

static double clockSeconds(clockid_t id)
{
	struct timespec t;
	clock_gettime(id, &t);
	return t.tv_sec + t.tv_nsec * 1e-9;
}

static jshort answer(JNIEnv *env, jintArray rc, jint code)
{
	(*env)->SetIntArrayRegion(env, rc, 0, 1, &code);
	return code ? 1 : 0;
}

static void putDouble(JNIEnv *env, jdoubleArray a, double v)
{
	(*env)->SetDoubleArrayRegion(env, a, 0, 1, &v);
}

static void putInt(JNIEnv *env, jintArray a, jint v)
{
	(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

static int rows(void) { return glp_get_num_rows(S->P); }
static int cols(void) { return glp_get_num_cols(S->P); }

/* GLPK's ordinal (rows 1..m, columns m+1..m+n) of an item index, and back */
static int ordinal(int k) { return k < cols() ? rows() + k + 1 : k - cols() + 1; }
static int itemOf(int o) { return o == 0 ? -1 : o <= rows() ? cols() + o - 1 : o - rows() - 1; }

static int validName(const char *name, int size)
{
	int n = (int) strlen(name);
	if (n == 0 || n > 255 || n > size)
		return 0;
	for (; *name; name++)
		if ((unsigned char) *name < ' ')
			return 0;
	return 1;
}

/* item index of a name, -1 when the model lacks it */
static int lookup(JNIEnv *env, jstring jname, int size)
{
	char name[256];
	const char *s = (*env)->GetStringUTFChars(env, jname, NULL);
	int n = (int) strlen(s), k;
	if (size > 0 && n > size)
		n = size;
	while (n > 0 && s[n - 1] == ' ')
		n--;
	if (n > 255)
		n = 255;
	memcpy(name, s, n);
	name[n] = 0;
	(*env)->ReleaseStringUTFChars(env, jname, s);
	if ((k = glp_find_col(S->P, name)) > 0)
		return k - 1;
	if ((k = glp_find_row(S->P, name)) > 0)
		return cols() + k - 1;
	return -1;
}

static const char *itemName(int k)
{
	const char *s = k < cols() ? glp_get_col_name(S->P, k + 1) : glp_get_row_name(S->P, k - cols() + 1);
	return s ? s : "";
}

static void putName(JNIEnv *env, jbyteArray buf, int k)
{
	jsize len = (*env)->GetArrayLength(env, buf);
	jbyte *b = malloc(len + 1);
	const char *s = itemName(k);
	int n = (int) strlen(s);
	memset(b, ' ', len);
	memcpy(b, s, n < len ? n : len);
	(*env)->SetByteArrayRegion(env, buf, 0, len, b);
	free(b);
}

static int stat(int o) { return o <= rows() ? glp_get_row_stat(S->P, o) : glp_get_col_stat(S->P, o - rows()); }
static int type(int o) { return o <= rows() ? glp_get_row_type(S->P, o) : glp_get_col_type(S->P, o - rows()); }
static double lower(int o) { return o <= rows() ? glp_get_row_lb(S->P, o) : glp_get_col_lb(S->P, o - rows()); }
static double upper(int o) { return o <= rows() ? glp_get_row_ub(S->P, o) : glp_get_col_ub(S->P, o - rows()); }
static double prim(int o) { return o <= rows() ? glp_get_row_prim(S->P, o) : glp_get_col_prim(S->P, o - rows()); }
static double dual(int o) { return o <= rows() ? glp_get_row_dual(S->P, o) : glp_get_col_dual(S->P, o - rows()); }
static double cost(int o) { return o <= rows() ? 0.0 : glp_get_obj_coef(S->P, o - rows()); }

/* 0 when the session has a model, else the error code */
static int model(void) { return !S ? XA_NOSESSION : !S->P ? XA_NOMODEL : 0; }

static int optimal(void) { return glp_get_status(S->P) == GLP_OPT && glp_bf_exists(S->P); }

/* range of the objective coefficient of item k over which the basis stays optimal */
static int coefRange(int k, double *lo, int *var1, double *hi, int *var2)
{
	int o = ordinal(k), v1 = 0, v2 = 0, s;
	double val1, val2;
	if (!optimal())
		return XA_NOTOPTIMAL;
	s = stat(o);
	*lo = -DBL_MAX;
	*hi = DBL_MAX;
	if (s == GLP_BS) {
		glp_analyze_coef(S->P, o, lo, &v1, &val1, hi, &v2, &val2);
	} else if (s == GLP_NL) {
		*lo = cost(o) - dual(o);
		v1 = o;
	} else if (s == GLP_NU) {
		*hi = cost(o) - dual(o);
		v2 = o;
	}
	*var1 = itemOf(v1);
	*var2 = itemOf(v2);
	return 0;
}

/* range of the active bound of item k over which the basis stays optimal */
static int boundRange(int k, double *lo, int *var1, double *hi, int *var2)
{
	int o = ordinal(k), v1 = 0, v2 = 0, t;
	if (!optimal())
		return XA_NOTOPTIMAL;
	*lo = -DBL_MAX;
	*hi = DBL_MAX;
	if (stat(o) != GLP_BS) {
		glp_analyze_bound(S->P, o, lo, &v1, hi, &v2);
	} else if ((t = type(o)) == GLP_LO) {
		*hi = prim(o);
		v2 = o;
	} else if (t != GLP_FR) {
		*lo = prim(o);
		v1 = o;
	}
	*var1 = itemOf(v1);
	*var2 = itemOf(v2);
	return 0;
}

static int byItem(const void *a, const void *b)
{
	const Item *x = a, *y = b;
	if (x->i != y->i)
		return x->i - y->i;
	if (x->j != y->j)
		return x->j - y->j;
	return x->seq - y->seq;
}

/* hand the items to GLPK, the last of each (row, column) pair kept */
static void loadMatrix(void)
{
	int *ia = malloc((S->nItems + 1) * sizeof(int)), *ja = malloc((S->nItems + 1) * sizeof(int));
	double *ar = malloc((S->nItems + 1) * sizeof(double));
	int t, ne = 0;
	qsort(S->items, S->nItems, sizeof(Item), byItem);
	for (t = 0; t < S->nItems; t++) {
		if (ne > 0 && ia[ne] == S->items[t].i && ja[ne] == S->items[t].j)
			ne--;
		ne++;
		ia[ne] = S->items[t].i;
		ja[ne] = S->items[t].j;
		ar[ne] = S->items[t].v;
	}
	glp_load_matrix(S->P, ne, ia, ja, ar);
	glp_std_basis(S->P);
	free(ia);
	free(ja);
	free(ar);
	S->dirty = 0;
}

static void freeModel(void)
{
	if (S->P)
		glp_delete_prob(S->P);
	free(S->items);
	free(S->mask);
	S->P = NULL;
	S->items = NULL;
	S->mask = NULL;
	S->nItems = S->capItems = S->dirty = S->iterations = 0;
	S->lpTime = 0;
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XAINIT(JNIEnv *env, jobject self, jintArray rc,
		jint memMax, jint memRsrv, jint messageWindowStatus, jshort subRoutine)
{
	if (S)
		freeModel();
	else
		S = malloc(sizeof(Session));
	memset(S, 0, sizeof(Session));
	glp_term_out(GLP_OFF);
	S->lo = S->hi = -1;
	S->begin = clockSeconds(CLOCK_MONOTONIC);
	S->cpuBegin = clockSeconds(CLOCK_THREAD_CPUTIME_ID);
	return answer(env, rc, 0);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XADONE(JNIEnv *env, jobject self, jintArray rc)
{
	if (!S)
		return answer(env, rc, XA_NOSESSION);
	freeModel();
	free(S);
	S = NULL;
	glp_free_env();
	return answer(env, rc, 0);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XACLP(JNIEnv *env, jobject self, jintArray rc, jstring command)
{
	char word1[32], word2[32], extra[2];
	int a = 0, b = 0, n, code = XA_BADCOMMAND;
	const char *s = (*env)->GetStringUTFChars(env, command, NULL);
	n = sscanf(s, "%31s %31s %d %d %1s", word1, word2, &a, &b, extra);
	(*env)->ReleaseStringUTFChars(env, command, s);
	if (!S)
		return answer(env, rc, XA_NOSESSION);
	if (n < 3 || strcasecmp(word1, "Set") != 0)
		return answer(env, rc, code);
	if (strcasecmp(word2, "IndexRange") == 0 && n == 4 && ((a == -1 && b == -1) || (a >= 0 && a <= b))) {
		S->lo = a;
		S->hi = b;
		code = 0;
	} else if (strcasecmp(word2, "CBFrequency") == 0 && n == 3 && a >= 0) {
		S->cbFrequency = a;
		code = 0;
	}
	return answer(env, rc, code);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XARCCI(JNIEnv *env, jobject self, jintArray rc,
		jbyteArray rowName, jbyteArray colName, jdoubleArray coef, jshort rowNameSize,
		jshort colNameSize, jint noItems, jint maxRow, jint maxCol, jint maxNzos, jshort maxSize)
{
	if (!S)
		return answer(env, rc, XA_NOSESSION);
	freeModel();
	S->P = glp_create_prob();
	glp_set_obj_dir(S->P, GLP_MIN);
	glp_create_index(S->P);
	S->rowNameSize = rowNameSize;
	S->colNameSize = colNameSize;
	return answer(env, rc, 0);
}

/* the next zero-ended name in buf from *at on, NULL when there is none */
static const char *nextName(const jbyte *buf, jsize len, jsize *at)
{
	const char *s = (const char *) buf + *at;
	const void *end = memchr(s, 0, len - *at);
	if (*at >= len || end == NULL)
		return NULL;
	*at = (jsize) ((const jbyte *) end - buf) + 1;
	return s;
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XARCCM(JNIEnv *env, jobject self, jintArray rc,
		jbyteArray rowName, jbyteArray colName, jdoubleArray coef, jint noItems, jshort messageSize)
{
	jsize rowLen, colLen, rowAt = 0, colAt = 0;
	jbyte *rowBuf, *colBuf;
	jdouble *v;
	int t, i, j, code = 0;
	if ((code = model()) != 0)
		return answer(env, rc, code);
	if (noItems < 0 || noItems > (*env)->GetArrayLength(env, coef))
		return answer(env, rc, XA_BADRANGE);
	rowLen = (*env)->GetArrayLength(env, rowName);
	colLen = (*env)->GetArrayLength(env, colName);
	rowBuf = (*env)->GetByteArrayElements(env, rowName, NULL);
	colBuf = (*env)->GetByteArrayElements(env, colName, NULL);
	v = (*env)->GetDoubleArrayElements(env, coef, NULL);
	for (t = 0; t < noItems && code == 0; t++) {
		const char *r = nextName(rowBuf, rowLen, &rowAt), *c = nextName(colBuf, colLen, &colAt);
		if (!r || !c || !validName(r, S->rowNameSize) || !validName(c, S->colNameSize)) {
			code = XA_BADNAME;
			break;
		}
		if ((i = glp_find_row(S->P, r)) == 0) {
			i = glp_add_rows(S->P, 1);
			glp_set_row_name(S->P, i, r);
			glp_set_row_bnds(S->P, i, strcmp(r, "Obj") == 0 ? GLP_FR : GLP_UP, 0.0, 0.0);
		}
		if (strcmp(c, "RHS") == 0) {
			if (strcmp(r, "Obj") != 0)
				glp_set_row_bnds(S->P, i, GLP_UP, 0.0, v[t]);
			continue;
		}
		if ((j = glp_find_col(S->P, c)) == 0) {
			j = glp_add_cols(S->P, 1);
			glp_set_col_name(S->P, j, c);
			glp_set_col_bnds(S->P, j, GLP_LO, 0.0, 0.0);
		}
		if (strcmp(r, "Obj") == 0)
			glp_set_obj_coef(S->P, j, v[t]);
		if (S->nItems == S->capItems) {
			S->capItems = S->capItems ? 2 * S->capItems : 1024;
			S->items = realloc(S->items, S->capItems * sizeof(Item));
		}
		S->items[S->nItems] = (Item) { i, j, S->nItems, v[t] };
		S->nItems++;
		S->dirty = 1;
	}
	(*env)->ReleaseByteArrayElements(env, rowName, rowBuf, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, colName, colBuf, JNI_ABORT);
	(*env)->ReleaseDoubleArrayElements(env, coef, v, JNI_ABORT);
	return answer(env, rc, code);
}

static void callBack(JNIEnv *env, jobject self)
{
	S->callbacks++;
	(*env)->CallVoidMethod(env, self, S->cb);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		S->stop = 1;
	}
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XASOLV(JNIEnv *env, jobject self, jintArray rc,
		jshortArray modelStatus, jshortArray solverStatus)
{
	glp_smcp parm;
	jshort status, ret = 0;
	int code;
	if ((code = model()) != 0)
		return answer(env, rc, code);
	if (S->dirty)
		loadMatrix();
	glp_init_smcp(&parm);
	parm.msg_lev = GLP_MSG_OFF;
	parm.presolve = GLP_OFF;
	if (S->cb) {
		parm.it_lim = S->cbFrequency == 0 ? 1 : INT_MAX;
		parm.tm_lim = S->cbFrequency > 0 ? 1000 * S->cbFrequency : INT_MAX;
	}
	S->stop = S->callbacks = 0;
	S->solveBegin = clockSeconds(CLOCK_MONOTONIC);
	S->itBegin = glp_get_it_cnt(S->P);
	if (S->cb)
		callBack(env, self);
	while (!S->stop) {
		ret = glp_simplex(S->P, &parm);
		if (!S->cb || (ret != GLP_EITLIM && ret != GLP_ETMLIM))
			break;
		callBack(env, self);
	}
	if (S->stop)
		ret = GLP_ESTOP;
	S->lpTime = clockSeconds(CLOCK_MONOTONIC) - S->solveBegin;
	S->iterations = glp_get_it_cnt(S->P) - S->itBegin;
	status = glp_get_status(S->P);
	(*env)->SetShortArrayRegion(env, modelStatus, 0, 1, &status);
	(*env)->SetShortArrayRegion(env, solverStatus, 0, 1, &ret);
	return answer(env, rc, 0);
}

/* the session's model, and k a valid item index or -2 with the item's name */
static int item(JNIEnv *env, int *k, jstring name, jshort size)
{
	int code = model();
	if (code)
		return code;
	if (*k == -2 && name)
		*k = lookup(env, name, size);
	return *k < 0 || *k >= cols() + rows() ? XA_UNKNOWNNAME : 0;
}

static jshort byName(JNIEnv *env, jintArray rc, jstring name, jdoubleArray value, jshort size, double (*get)(int))
{
	int k = -2, code = item(env, &k, name, size);
	if (code)
		return answer(env, rc, code);
	putDouble(env, value, get(ordinal(k)));
	return answer(env, rc, 0);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XAACTC(JNIEnv *env, jobject self, jintArray rc,
		jstring colName, jdoubleArray colActivity, jshort colNameSize)
{
	return byName(env, rc, colName, colActivity, colNameSize, prim);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XADUALC(JNIEnv *env, jobject self, jintArray rc,
		jstring colName, jdoubleArray colDual, jshort colNameSize)
{
	return byName(env, rc, colName, colDual, colNameSize, dual);
}

/* the bounds, solution and objective coefficient of item k */
static void describe(JNIEnv *env, int k, jdoubleArray Lower, jdoubleArray Upper, jintArray Type,
		jdoubleArray Acty, jdoubleArray Dual, jdoubleArray Obj)
{
	int o = ordinal(k);
	putDouble(env, Lower, lower(o));
	putDouble(env, Upper, upper(o));
	putInt(env, Type, type(o));
	putDouble(env, Acty, prim(o));
	putDouble(env, Dual, dual(o));
	putDouble(env, Obj, cost(o));
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XAVAR(JNIEnv *env, jobject self, jintArray rc, jint index,
		jstring name, jshort NameSize, jdoubleArray Lower, jdoubleArray Upper, jintArray Type,
		jdoubleArray Acty, jdoubleArray Dual, jdoubleArray Obj, jdoubleArray BasicLower,
		jdoubleArray BasicUpper)
{
	int k = index, code = item(env, &k, name, NameSize), v1, v2;
	double lo, hi;
	if (code)
		return answer(env, rc, code);
	describe(env, k, Lower, Upper, Type, Acty, Dual, Obj);
	if (coefRange(k, &lo, &v1, &hi, &v2) == 0) {
		putDouble(env, BasicLower, lo);
		putDouble(env, BasicUpper, hi);
	}
	return answer(env, rc, 0);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XANAME(JNIEnv *env, jobject self, jintArray rc, jint index, jbyteArray Name)
{
	int k = index, code = item(env, &k, NULL, 0);
	if (code)
		return answer(env, rc, code);
	putName(env, Name, k);
	return answer(env, rc, 0);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XAACT(JNIEnv *env, jobject self, jintArray rc, jint index, jdoubleArray value)
{
	int k, lo, hi, code;
	double *v;
	if ((code = model()) != 0)
		return answer(env, rc, code);
	lo = S->lo < 0 ? 0 : S->lo;
	hi = S->lo < 0 ? cols() + rows() - 1 : S->hi;
	if (hi >= cols() + rows() || index < 0 || index + hi - lo + 1 > (*env)->GetArrayLength(env, value))
		return answer(env, rc, XA_BADRANGE);
	v = malloc((hi - lo + 2) * sizeof(double));
	for (k = lo; k <= hi; k++)
		v[k - lo] = prim(ordinal(k));
	(*env)->SetDoubleArrayRegion(env, value, index, hi - lo + 1, v);
	free(v);
	return answer(env, rc, 0);
}

static void packDouble(jint *info, int k, double d)
{
	memcpy(info + k, &d, sizeof d);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XAMODEL(JNIEnv *env, jobject self, jintArray rc, jintArray infoArea)
{
	jsize len = (*env)->GetArrayLength(env, infoArea);
	jint *info;
	int count, cpeak;
	size_t total, tpeak;
	double elapsed;
	if (!S)
		return answer(env, rc, XA_NOSESSION);
	if (len < 28)
		return answer(env, rc, XA_BADRANGE);
	info = (*env)->GetIntArrayElements(env, infoArea, NULL);
	elapsed = clockSeconds(CLOCK_MONOTONIC) - S->begin;
	glp_mem_usage(&count, &cpeak, &total, &tpeak);
	packDouble(info, 2, S->P ? glp_get_obj_val(S->P) : 0.0);
	packDouble(info, 4, S->lpTime);
	packDouble(info, 6, elapsed);
	info[9] = S->iterations;
	info[10] = S->P ? glp_get_num_nz(S->P) : 0;
	info[11] = (jint) (S->lpTime * 1000);
	info[12] = 0;
	info[16] = (jint) (total / 1024);
	info[20] = S->P ? cols() : 0;
	info[21] = info[22] = 0;
	info[26] = S->P ? rows() : 0;
	info[27] = elapsed > 0 ? (jint) (100 * (clockSeconds(CLOCK_THREAD_CPUTIME_ID) - S->cpuBegin) / elapsed) : 0;
	(*env)->ReleaseIntArrayElements(env, infoArea, info, 0);
	return answer(env, rc, 0);
}

JNIEXPORT jdouble JNICALL Java_srvOptimizer_XAGETDOUBLE(JNIEnv *env, jobject self, jintArray infoArea, jint index)
{
	jint pair[2];
	double d = 0.0;
	(*env)->GetIntArrayRegion(env, infoArea, index, 2, pair);
	memcpy(&d, pair, sizeof d);
	return d;
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XANDXNUM(JNIEnv *env, jobject self, jintArray rc, jintArray index,
		jstring Name, jshort NameSize)
{
	int k = -2, code = item(env, &k, Name, NameSize);
	putInt(env, index, code ? -1 : k);
	return answer(env, rc, code);
}

static jshort analyze(JNIEnv *env, jintArray rc, jint index, jintArray NameIndex1, jdoubleArray BasicLower,
		jintArray NameIndex2, jdoubleArray BasicUpper, int (*range)(int, double *, int *, double *, int *))
{
	int k = index, code = item(env, &k, NULL, 0), v1 = -2, v2 = -2;
	double lo, hi;
	if (code == 0 && (code = range(k, &lo, &v1, &hi, &v2)) == 0) {
		putDouble(env, BasicLower, lo);
		putDouble(env, BasicUpper, hi);
	}
	putInt(env, NameIndex1, v1);
	putInt(env, NameIndex2, v2);
	return answer(env, rc, code);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XAANAL(JNIEnv *env, jobject self, jintArray rc, jint index,
		jintArray NameIndex1, jdoubleArray BasicLower, jintArray NameIndex2, jdoubleArray BasicUpper)
{
	return analyze(env, rc, index, NameIndex1, BasicLower, NameIndex2, BasicUpper, coefRange);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XAANALA(JNIEnv *env, jobject self, jintArray rc, jint index,
		jintArray NameIndex1, jdoubleArray BasicLower, jintArray NameIndex2, jdoubleArray BasicUpper)
{
	return analyze(env, rc, index, NameIndex1, BasicLower, NameIndex2, BasicUpper, boundRange);
}

/* '*' matches any run of characters, '?' one character */
static int matches(const char *mask, const char *name)
{
	if (*mask == '*')
		return matches(mask + 1, name) || (*name && matches(mask, name + 1));
	if (*mask == 0 || *name == 0)
		return *mask == *name;
	return (*mask == '?' || *mask == *name) && matches(mask + 1, name + 1);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XAMASK(JNIEnv *env, jobject self, jintArray rc, jstring name, jintArray maskCode)
{
	const char *s;
	int j, count = 0, code;
	if ((code = model()) != 0)
		return answer(env, rc, code);
	s = (*env)->GetStringUTFChars(env, name, NULL);
	free(S->mask);
	S->mask = strdup(s);
	(*env)->ReleaseStringUTFChars(env, name, s);
	S->maskNext = 0;
	for (j = 0; j < cols(); j++)
		count += matches(S->mask, itemName(j));
	putInt(env, maskCode, count);
	return answer(env, rc, 0);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XAGETC(JNIEnv *env, jobject self, jintArray rc, jintArray maskCode,
		jbyteArray name, jshort NameSize, jdoubleArray lower, jdoubleArray upper, jintArray detail,
		jdoubleArray acty, jdoubleArray dual, jdoubleArray obj)
{
	int j, code;
	if ((code = model()) != 0 || !S->mask) {
		answer(env, rc, code ? code : XA_NOMASK);
		return 0;
	}
	for (j = S->maskNext; j < cols() && !matches(S->mask, itemName(j)); j++)
		;
	answer(env, rc, 0);
	if (j >= cols())
		return 0;
	S->maskNext = j + 1;
	putName(env, name, j);
	describe(env, j, lower, upper, detail, acty, dual, obj);
	putInt(env, maskCode, j);
	return 1;
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XART1(JNIEnv *env, jobject self, jintArray rc, jstring cbRoutine)
{
	const char *s;
	if (!S)
		return answer(env, rc, XA_NOSESSION);
	s = (*env)->GetStringUTFChars(env, cbRoutine, NULL);
	S->cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), s, "()V");
	(*env)->ReleaseStringUTFChars(env, cbRoutine, s);
	if (S->cb == NULL) {
		(*env)->ExceptionClear(env);
		return answer(env, rc, XA_UNKNOWNNAME);
	}
	return answer(env, rc, 0);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_GetXART1CallBackData(JNIEnv *env, jobject self, jintArray rc,
		jintArray intData, jdoubleArray doubleData)
{
	jint ints[6];
	jdouble doubles[3];
	jsize ni, nd;
	int code;
	double now = clockSeconds(CLOCK_MONOTONIC);
	if ((code = model()) != 0)
		return answer(env, rc, code);
	ints[0] = glp_get_it_cnt(S->P) - S->itBegin;
	ints[1] = S->callbacks;
	ints[2] = rows();
	ints[3] = cols();
	ints[4] = glp_get_prim_stat(S->P);
	ints[5] = glp_get_dual_stat(S->P);
	doubles[0] = glp_get_obj_val(S->P);
	doubles[1] = now - S->solveBegin;
	doubles[2] = now - S->begin;
	ni = (*env)->GetArrayLength(env, intData);
	nd = (*env)->GetArrayLength(env, doubleData);
	(*env)->SetIntArrayRegion(env, intData, 0, ni < 6 ? ni : 6, ints);
	(*env)->SetDoubleArrayRegion(env, doubleData, 0, nd < 3 ? nd : 3, doubles);
	return answer(env, rc, 0);
}

JNIEXPORT jshort JNICALL Java_srvOptimizer_XAMSGINPUT(JNIEnv *env, jobject self, jintArray rc, jshort where)
{
	if (!S)
		return answer(env, rc, XA_NOSESSION);
	if (where != 26)
		return answer(env, rc, XA_BADINPUT);
	S->stop = 1;
	return answer(env, rc, 0);
}
