/*
 * Stand-in for libixvirio-jni.so, the native Ixvirio ("easyWiFi") DS hotspot library that
 * com.ixvirio.easywifi.Hotspot loads. Only the native methods that the app's own calls reach are
 * here: the log (Hotspot's static block), what Hotspot's constructor calls (device id, init, the
 * settings it reads), account create, account exists and add device (DSService registration) and
 * login (DSService login). It talks to no server, makes no key and checks no licence.
 * State lives in files under the data path given to nativeHotspotInit: "account" holds the email
 * and the password, one a line; "device" holds the device id added to that account; "log" the log.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

/* Values as com.ixvirio.easywifi.Hotspot defines them */
#define DS_CONNECT_OK 50
#define DS_CONNECT_NO_CREDENTIALS 102
#define DS_CONNECT_REG_PENDING 151
#define DS_ACCOUNT_EXISTS 0
#define DS_ACCOUNT_INVALID_PASSWORD 204
#define DS_ACCOUNT_DOES_NOT_EXIST 419

static char data_path[4096];
static char device_id[256];

static char *state_path(const char *name)
{
	static char path[4352];
	snprintf(path, sizeof path, "%s/%s", data_path, name);
	return path;
}

static FILE *open_state(const char *name, const char *mode)
{
	return fopen(state_path(name), mode);
}

static void read_line(FILE *f, char *buf, int size)
{
	if (!fgets(buf, size, f))
		buf[0] = 0;
	buf[strcspn(buf, "\n")] = 0;
}

/* Reads the stored account; 0 when there is none */
static int read_account(char *email, char *password)
{
	FILE *f = open_state("account", "r");
	if (!f)
		return 0;
	read_line(f, email, 256);
	read_line(f, password, 256);
	fclose(f);
	return 1;
}

JNIEXPORT void JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotLog(JNIEnv *env, jclass cls, jstring msg)
{
	const char *m = (*env)->GetStringUTFChars(env, msg, NULL);
	/* The static block logs before any data path is known: that goes to stderr */
	FILE *f = data_path[0] ? open_state("log", "a") : NULL;
	fprintf(f ? f : stderr, "%s\n", m);
	if (f)
		fclose(f);
	(*env)->ReleaseStringUTFChars(env, msg, m);
}

JNIEXPORT void JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotSetDeviceId(JNIEnv *env, jobject obj, jstring id)
{
	const char *s = (*env)->GetStringUTFChars(env, id, NULL);
	snprintf(device_id, sizeof device_id, "%s", s);
	(*env)->ReleaseStringUTFChars(env, id, s);
}

JNIEXPORT void JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotInit(JNIEnv *env, jobject obj, jstring license, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	snprintf(data_path, sizeof data_path, "%s", p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	mkdir(data_path, 0700);
}

/* The settings Hotspot's constructor reads; nothing in the app changes them, so they keep the
 * values Hotspot's own fields start with. */
JNIEXPORT jboolean JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotEasywifiNetworkIsEnabled(JNIEnv *env, jobject obj)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotReportLocationIsEnabled(JNIEnv *env, jobject obj)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotAutoConnectIsEnabled(JNIEnv *env, jobject obj)
{
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotExtendedNetworkIsEnabled(JNIEnv *env, jobject obj)
{
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotCommunityMessageIsEnabled(JNIEnv *env, jobject obj)
{
	return JNI_FALSE;
}

/* Fails when this email already has the account; a new email replaces the account, and the
 * device added to the old one goes with it. The option flags are not kept. */
JNIEXPORT jboolean JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotAccountCreate(JNIEnv *env, jobject obj,
		jstring email, jstring password, jboolean opt, jboolean use_free_networks, jboolean use_email_only_networks,
		jboolean collect_location_data, jboolean new_service_announce, jboolean active)
{
	char old_email[256], old_password[256];
	const char *e = (*env)->GetStringUTFChars(env, email, NULL);
	const char *p = (*env)->GetStringUTFChars(env, password, NULL);
	jboolean created = !(read_account(old_email, old_password) && strcmp(old_email, e) == 0);
	if (created) {
		FILE *f = open_state("account", "w");
		fprintf(f, "%s\n%s\n", e, p);
		fclose(f);
		unlink(state_path("device"));
	}
	(*env)->ReleaseStringUTFChars(env, email, e);
	(*env)->ReleaseStringUTFChars(env, password, p);
	return created;
}

JNIEXPORT jint JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotAccountExists(JNIEnv *env, jobject obj, jstring email, jstring password)
{
	char stored_email[256], stored_password[256];
	const char *e = (*env)->GetStringUTFChars(env, email, NULL);
	const char *p = (*env)->GetStringUTFChars(env, password, NULL);
	jint res = DS_ACCOUNT_EXISTS;
	if (!read_account(stored_email, stored_password) || strcmp(stored_email, e) != 0)
		res = DS_ACCOUNT_DOES_NOT_EXIST;
	else if (strcmp(stored_password, p) != 0)
		res = DS_ACCOUNT_INVALID_PASSWORD;
	(*env)->ReleaseStringUTFChars(env, email, e);
	(*env)->ReleaseStringUTFChars(env, password, p);
	return res;
}

/* Adds this device (the id from nativeHotspotSetDeviceId, empty if none was set) to the account */
JNIEXPORT jboolean JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotAccountAddDevice(JNIEnv *env, jobject obj)
{
	char email[256], password[256];
	if (!read_account(email, password))
		return JNI_FALSE;
	FILE *f = open_state("device", "w");
	fprintf(f, "%s\n", device_id);
	fclose(f);
	return JNI_TRUE;
}

/* Any DS hotspot lets a registered device in: an account and a device added to it */
JNIEXPORT jint JNICALL Java_com_ixvirio_easywifi_Hotspot_nativeHotspotLogin(JNIEnv *env, jobject obj, jstring ssid, jstring bssid)
{
	char email[256], password[256];
	if (!read_account(email, password))
		return DS_CONNECT_NO_CREDENTIALS;
	FILE *f = open_state("device", "r");
	if (!f)
		return DS_CONNECT_REG_PENDING;
	fclose(f);
	return DS_CONNECT_OK;
}
