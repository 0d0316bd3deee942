/*
 * Stand-in for libimprotocol.so, the native protocol library behind com.gardarel.im.jni.IMPro,
 * which cannot be had. It speaks this text wire format, which the server stand-in and tests share:
 * every ...Req returns "NAME US ARG1 US ARG2 ..." as UTF-8 bytes (US = 0x1F; int[] joined by ',',
 * String[] joined by RS 0x1E, null as empty), and revDataAck checks a reply
 * "CMD US RET US ERROR US DATA" and returns its text, or null when it is malformed.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Recorded by init; the socket itself is Java's. */
static char serverHost[256];
static int serverPort;

typedef struct { char *p; size_t n, cap; } Buf;

static void put(Buf *b, const void *s, size_t n) {
	if (b->n + n > b->cap) {
		b->cap = (b->n + n) * 2 + 64;
		b->p = realloc(b->p, b->cap);
	}
	memcpy(b->p + b->n, s, n);
	b->n += n;
}

/* A Java String as real UTF-8 (String.getBytes("UTF-8")), not JNI's modified UTF-8. */
static void putStr(JNIEnv *e, Buf *b, jstring s) {
	if (!s) return;
	jclass c = (*e)->GetObjectClass(e, s);
	jstring cs = (*e)->NewStringUTF(e, "UTF-8");
	jbyteArray a = (*e)->CallObjectMethod(e, s, (*e)->GetMethodID(e, c, "getBytes", "(Ljava/lang/String;)[B"), cs);
	if ((*e)->ExceptionCheck(e)) return;
	jsize n = (*e)->GetArrayLength(e, a);
	jbyte *p = (*e)->GetByteArrayElements(e, a, NULL);
	put(b, p, n);
	(*e)->ReleaseByteArrayElements(e, a, p, JNI_ABORT);
	/* String[] arguments can be long: free the local references as we go */
	(*e)->DeleteLocalRef(e, a);
	(*e)->DeleteLocalRef(e, cs);
	(*e)->DeleteLocalRef(e, c);
}

/* Encodes a request: fmt has one letter per argument: i int, j long, s String, I int[], S String[]. */
static jbyteArray enc(JNIEnv *e, const char *name, const char *fmt, ...) {
	Buf b = {0};
	char num[32];
	va_list ap;
	va_start(ap, fmt);
	put(&b, name, strlen(name));
	for (; *fmt; fmt++) {
		put(&b, "\x1f", 1);
		if (*fmt == 'i') {
			put(&b, num, sprintf(num, "%d", va_arg(ap, int)));
		} else if (*fmt == 'j') {
			put(&b, num, sprintf(num, "%lld", (long long) va_arg(ap, jlong)));
		} else if (*fmt == 's') {
			putStr(e, &b, va_arg(ap, jstring));
		} else if (*fmt == 'I') {
			jintArray a = va_arg(ap, jintArray);
			jsize n = a ? (*e)->GetArrayLength(e, a) : 0;
			jint *v = n ? (*e)->GetIntArrayElements(e, a, NULL) : NULL;
			for (jsize i = 0; i < n; i++)
				put(&b, num, sprintf(num, i ? ",%d" : "%d", (int) v[i]));
			if (v) (*e)->ReleaseIntArrayElements(e, a, v, JNI_ABORT);
		} else if (*fmt == 'S') {
			jobjectArray a = va_arg(ap, jobjectArray);
			jsize n = a ? (*e)->GetArrayLength(e, a) : 0;
			for (jsize i = 0; i < n; i++) {
				if (i) put(&b, "\x1e", 1);
				jstring s = (*e)->GetObjectArrayElement(e, a, i);
				putStr(e, &b, s);
				if (s) (*e)->DeleteLocalRef(e, s);
			}
		}
	}
	va_end(ap);
	jbyteArray r = (*e)->NewByteArray(e, b.n);
	(*e)->SetByteArrayRegion(e, r, 0, b.n, (jbyte *) b.p);
	free(b.p);
	return r;
}

#define P(...) __VA_ARGS__
#define REQ(name, fmt, params, ...) \
	JNIEXPORT jbyteArray JNICALL Java_com_gardarel_im_jni_IMPro_##name(JNIEnv *e, jobject o, P params) { \
		return enc(e, #name, fmt, __VA_ARGS__); }

REQ(loginReq, "sssi", (jstring a, jstring b, jstring c, jint d), a, b, c, d)
REQ(sendHeartBeatReq, "isi", (jint a, jstring b, jint c), a, b, c)
REQ(logOutReq, "i", (jint a), a)
REQ(sendP2PMsgReq, "isiss", (jint a, jstring b, jint c, jstring d, jstring f), a, b, c, d, f)
REQ(recentlyChatListReq, "i", (jint a), a)
REQ(getUserInfoReq, "j", (jlong a), a)
REQ(groupNumberInfoReq, "i", (jint a), a)
REQ(groupNumberListReq, "i", (jint a), a)
REQ(groupListReq, "i", (jint a), a)
REQ(createGroupReq, "ss", (jstring a, jstring b), a, b)
REQ(sendClusterMsgReq, "iiss", (jint a, jint b, jstring c, jstring d), a, b, c, d)
REQ(sendServerTransmitReq, "ii", (jint a, jint b), a, b)
REQ(getFriendStatusReq, "ii", (jint a, jint b), a, b)
REQ(friendsOperateReq, "iiii", (jint a, jint b, jint c, jint d), a, b, c, d)
REQ(friendsManageReq, "iiiiis", (jint a, jint b, jint c, jint d, jint f, jstring g), a, b, c, d, f, g)
REQ(findFriendReq, "isssiii", (jint a, jstring b, jstring c, jstring d, jint f, jint g, jint h), a, b, c, d, f, g, h)
REQ(friendListReq, "iiii", (jint a, jint b, jint c, jint d), a, b, c, d)
REQ(friendsGroupListReq, "i", (jint a), a)
REQ(friendsGroupAddReq, "is", (jint a, jstring b), a, b)
REQ(friendsGroupMoveReq, "iii", (jint a, jint b, jint c), a, b, c)
REQ(friendsValidationReq, "iiS", (jint a, jint b, jobjectArray c), a, b, c)
REQ(getBasicInfoReq, "iI", (jint a, jintArray b), a, b)
REQ(dissmissGroupReq, "i", (jint a), a)
REQ(exitGroupReq, "ii", (jint a, jint b), a, b)
REQ(getChatHistoryReq, "iiiiis", (jint a, jint b, jint c, jint d, jint f, jstring g), a, b, c, d, f, g)
REQ(historyChatReq, "iiiii", (jint a, jint b, jint c, jint d, jint f), a, b, c, d, f)
REQ(sendOffLineMsgReq, "i", (jint a), a)
REQ(modifyUserInfoReq, "is", (jint a, jstring b), a, b)
REQ(modFriRemarkReq, "iis", (jint a, jint b, jstring c), a, b, c)
REQ(modSignatureReq, "is", (jint a, jstring b), a, b)
REQ(getFriInfoByUserNameReq, "s", (jstring a), a)
REQ(getAllFriendListReq, "i", (jint a), a)
REQ(queryCoworkerGroupReq, "isii", (jint a, jstring b, jint c, jint d), a, b, c, d)
REQ(getCoworkerListReq, "i", (jint a), a)
REQ(addCoworkerGroupReq, "ij", (jint a, jlong b), a, b)
REQ(getCoworkerGroupMemberReq, "ijii", (jint a, jlong b, jint c, jint d), a, b, c, d)
REQ(updateClusterRemarkReq, "iis", (jint a, jint b, jstring c), a, b, c)
REQ(changeClusterNameReq, "iiss", (jint a, jint b, jstring c, jstring d), a, b, c, d)
REQ(clusterMemberManageReq, "iiI", (jint a, jint b, jintArray c), a, b, c)
REQ(getMyCustomerServiceReq, "i", (jint a), a)

JNIEXPORT void JNICALL Java_com_gardarel_im_jni_IMPro_init(JNIEnv *e, jobject o, jstring host, jint port) {
	const char *h = host ? (*e)->GetStringUTFChars(e, host, NULL) : "";
	snprintf(serverHost, sizeof serverHost, "%s", h);
	if (host) (*e)->ReleaseStringUTFChars(e, host, h);
	serverPort = port;
}

/* Skips "-?digits" followed by US; returns the position after the US, or -1. */
static int field(const jbyte *p, int n, int i, int sign) {
	int start;
	if (sign && i < n && p[i] == '-') i++;
	for (start = i; i < n && p[i] >= '0' && p[i] <= '9'; i++);
	return i > start && i < n && p[i] == 0x1f ? i + 1 : -1;
}

JNIEXPORT jstring JNICALL Java_com_gardarel_im_jni_IMPro_revDataAck(JNIEnv *e, jobject o, jbyteArray data) {
	if (!data) return NULL;
	jsize n = (*e)->GetArrayLength(e, data);
	jbyte *p = (*e)->GetByteArrayElements(e, data, NULL);
	int i = field(p, n, 0, 0);
	if (i >= 0) i = field(p, n, i, 1);
	if (i >= 0) {
		while (i < n && p[i] != 0x1f) i++;
		if (i == n) i = -1;
	}
	(*e)->ReleaseByteArrayElements(e, data, p, JNI_ABORT);
	if (i < 0) return NULL;
	jclass c = (*e)->FindClass(e, "java/lang/String");
	jmethodID m = (*e)->GetMethodID(e, c, "<init>", "([BLjava/lang/String;)V");
	return (*e)->NewObject(e, c, m, data, (*e)->NewStringUTF(e, "UTF-8"));
}
