/* Stand-in for libfakeip_jni.so, FakeIpNative's JNI over libfakeip: counts the rules, creates the bridge and relays packets between it and the TUN unchanged. */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <link.h>
#include <poll.h>
#include <pthread.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define JNI(name) JNICALL Java_com_quavanor_vpn_1plugin_fakeip_FakeIpNative_##name

static int (*create_bridge)(int fds[2]);
/* bridge[0] goes to wg-go, bridge[1] is relayed to the TUN. */
static int bridge[2] = {-1, -1}, tun = -1, rules, relaying;
static pthread_t relay;

/* libfakeip.so is loaded first by FakeIpNative; its symbol is looked up in the loaded copy. */
static int find_fakeip(struct dl_phdr_info *info, size_t size, void *data) {
    const char *slash = strrchr(info->dlpi_name, '/');
    void *lib;
    if (!slash || strcmp(slash, "/libfakeip.so") || !(lib = dlopen(info->dlpi_name, RTLD_LAZY | RTLD_NOLOAD))) return 0;
    create_bridge = dlsym(lib, "fakeip_bridge");
    return 1;
}

JNIEXPORT jboolean JNI(nativeAvailable)(JNIEnv *env, jclass cls) {
    if (!create_bridge) dl_iterate_phdr(find_fakeip, NULL);
    return create_bridge != NULL;
}

JNIEXPORT void JNI(nativeInit)(JNIEnv *env, jclass cls) { rules = 0; }

/* The stand-in fakes no DNS answers, so neither mode changes what it relays. */
JNIEXPORT void JNI(nativeSetGlobalMode)(JNIEnv *env, jclass cls, jboolean global) {}

JNIEXPORT void JNI(nativeSetDnsFakeIpForProxied)(JNIEnv *env, jclass cls, jboolean enable) {}

/* One rule per line; blank lines, "!" comments and "[" headers are skipped. */
JNIEXPORT jboolean JNI(nativeLoadRulesStr)(JNIEnv *env, jclass cls, jstring text) {
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    const char *p = s;
    do rules += !strchr("\r\n![", *p);
    while ((p = strchr(p, '\n')) && *++p);
    (*env)->ReleaseStringUTFChars(env, text, s);
    return rules > 0;
}

JNIEXPORT jint JNI(nativeCreateBridge)(JNIEnv *env, jclass cls) {
    return create_bridge(bridge) ? -1 : bridge[0];
}

static void *pump(void *arg) {
    struct pollfd fds[2] = {{tun, POLLIN}, {bridge[1], POLLIN}};
    char packet[65536];
    while (poll(fds, 2, -1) > 0) {
        for (int i = 0; i < 2; i++) {
            if (!fds[i].revents) continue;
            ssize_t n = read(fds[i].fd, packet, sizeof packet);
            if (n <= 0) return NULL;
            if (i) write(tun, packet, n);
            else send(bridge[1], packet, n, MSG_DONTWAIT);
        }
    }
    return NULL;
}

JNIEXPORT void JNI(nativeStartBridge)(JNIEnv *env, jclass cls, jint tunFd) {
    tun = tunFd;
    if (bridge[1] >= 0 && !relaying && !pthread_create(&relay, NULL, pump, NULL)) relaying = 1;
    else (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "bridge not started");
}

JNIEXPORT void JNI(nativeCleanup)(JNIEnv *env, jclass cls) {
    if (relaying) {
        shutdown(bridge[1], SHUT_RDWR);
        pthread_join(relay, NULL);
        relaying = 0;
    }
    for (int i = 0; i < 2; i++) {
        if (bridge[i] >= 0) close(bridge[i]);
        bridge[i] = -1;
    }
}
