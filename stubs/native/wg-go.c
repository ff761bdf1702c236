/* Stand-in for libwg-go.so (wireguard-go behind WireGuardJNI): keeps each tunnel's UAPI config and UDP sockets; it moves no packets. */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define JNI(name) JNICALL Java_com_quavanor_vpn_1plugin_wg_WireGuardJNI_##name
#define MAX_TUNNELS 16

/* iface: the interface's key=value lines; peers: public_key= and the lines that follow it. */
typedef struct { char *iface, *peers; int v4, v6; } Tunnel;
static Tunnel tunnels[MAX_TUNNELS];
static jobject logger;

/* Hands a line to the LoggerCallback; level 0 is wg-go's verbose log, 3 its error log. */
static void wg_log(JNIEnv *env, int level, const char *msg) {
    if (!logger) return;
    jmethodID onLog = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, logger), "onLog", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, logger, onLog, level, (*env)->NewStringUTF(env, msg));
}

static Tunnel *tunnel(jint handle) {
    return handle >= 0 && handle < MAX_TUNNELS && tunnels[handle].iface ? &tunnels[handle] : NULL;
}

static char *append_line(char *buf, const char *line, size_t n) {
    size_t len = strlen(buf);
    buf = realloc(buf, len + n + 2);
    memcpy(buf + len, line, n);
    strcpy(buf + len + n, "\n");
    return buf;
}

static void drop_key(char *buf, const char *key, size_t n) {
    for (char *p = buf; *p;) {
        char *next = strchrnul(p, '\n');
        next += *next != 0;
        if (!strncmp(p, key, n) && p[n] == '=') memmove(p, next, strlen(next) + 1);
        else p = next;
    }
}

/* Applies UAPI set text as wireguard-go's IpcSet does: an interface key replaces its old value,
   replace_peers=true drops the peers, and public_key= opens a peer. A line without a key fails it all. */
static int apply(Tunnel *t, const char *text) {
    const char *p, *end, *eq;
    for (p = text; *p; p = end + (*end != 0)) {
        end = strchrnul(p, '\n');
        eq = memchr(p, '=', end - p);
        if (end > p && (!eq || eq == p)) return -EINVAL;
    }
    int peer = 0;
    for (p = text; *p; p = end + (*end != 0)) {
        end = strchrnul(p, '\n');
        if (end == p) continue;
        size_t key = (const char *) memchr(p, '=', end - p) - p;
        peer |= key == 10 && !strncmp(p, "public_key", 10);
        if (peer) t->peers = append_line(t->peers, p, end - p);
        else if (key == 13 && !strncmp(p, "replace_peers", 13)) { if (!strncmp(p + 14, "true", 4)) t->peers[0] = 0; }
        else { drop_key(t->iface, p, key); t->iface = append_line(t->iface, p, end - p); }
    }
    return 0;
}

/* A UDP socket on the any-address; sockaddr_in shares sockaddr_in6's family and port fields. */
static int udp_socket(int family, int port) {
    struct sockaddr_in6 addr = { .sin6_family = family, .sin6_port = htons(port) };
    int fd = socket(family, SOCK_DGRAM | SOCK_CLOEXEC, 0);
    if (fd >= 0 && bind(fd, (struct sockaddr *) &addr, family == AF_INET ? sizeof(struct sockaddr_in) : sizeof addr)) {
        close(fd);
        fd = -1;
    }
    return fd;
}

JNIEXPORT jint JNI(wgTurnOn)(JNIEnv *env, jclass cls, jstring settings, jint tunFd) {
    int h = 0;
    while (h < MAX_TUNNELS && tunnels[h].iface) h++;
    if (h == MAX_TUNNELS) { wg_log(env, 3, "Unable to find empty handle"); return -1; }
    if (fcntl(tunFd, F_GETFD) < 0) { wg_log(env, 3, "CreateUnmonitoredTUNFromFD: bad file descriptor"); return -1; }
    Tunnel *t = &tunnels[h];
    t->iface = strdup("");
    t->peers = strdup("");
    const char *text = (*env)->GetStringUTFChars(env, settings, NULL);
    int err = apply(t, text);
    (*env)->ReleaseStringUTFChars(env, settings, text);
    if (err) {
        wg_log(env, 3, "IpcSet: invalid UAPI line");
        free(t->iface); free(t->peers);
        t->iface = NULL;
        return -1;
    }
    const char *port = strstr(t->iface, "listen_port=");
    t->v4 = udp_socket(AF_INET, port ? atoi(port + 12) : 0);
    t->v6 = udp_socket(AF_INET6, port ? atoi(port + 12) : 0);
    wg_log(env, 0, "Device started");
    return h;
}

JNIEXPORT void JNI(wgTurnOff)(JNIEnv *env, jclass cls, jint handle) {
    Tunnel *t = tunnel(handle);
    if (!t) return;
    if (t->v4 >= 0) close(t->v4);
    if (t->v6 >= 0) close(t->v6);
    free(t->iface); free(t->peers);
    t->iface = NULL;
    wg_log(env, 0, "Device closed");
}

JNIEXPORT jlong JNI(wgSetConfig)(JNIEnv *env, jclass cls, jint handle, jstring config) {
    Tunnel *t = tunnel(handle);
    if (!t) return -EBADF;
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    int err = apply(t, text);
    (*env)->ReleaseStringUTFChars(env, config, text);
    if (err) wg_log(env, 3, "IpcSet: invalid UAPI line");
    return err;
}

JNIEXPORT jstring JNI(wgGetConfig)(JNIEnv *env, jclass cls, jint handle) {
    Tunnel *t = tunnel(handle);
    if (!t) return NULL;
    char *text = malloc(strlen(t->iface) + strlen(t->peers) + 1);
    jstring config = (*env)->NewStringUTF(env, strcat(strcpy(text, t->iface), t->peers));
    free(text);
    return config;
}

JNIEXPORT jint JNI(wgGetSocketV4)(JNIEnv *env, jclass cls, jint handle) {
    Tunnel *t = tunnel(handle);
    return t ? t->v4 : -1;
}

JNIEXPORT jint JNI(wgGetSocketV6)(JNIEnv *env, jclass cls, jint handle) {
    Tunnel *t = tunnel(handle);
    return t ? t->v6 : -1;
}

/* rx and tx bytes: none pass through the stand-in. */
JNIEXPORT void JNI(wgGetStats)(JNIEnv *env, jclass cls, jint handle, jlongArray out) {
    jlong stats[2] = {0, 0};
    if (tunnel(handle)) (*env)->SetLongArrayRegion(env, out, 0, 2, stats);
}

JNIEXPORT void JNI(wgSetLogger)(JNIEnv *env, jclass cls, jobject callback) {
    if (logger) (*env)->DeleteGlobalRef(env, logger);
    logger = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
}
