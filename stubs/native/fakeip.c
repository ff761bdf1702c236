/* Stand-in for libfakeip.so, the fake-IP engine that libfakeip_jni drives: here only its bridge, a datagram socket pair. */
#include <sys/socket.h>

int fakeip_bridge(int fds[2]) { return socketpair(AF_UNIX, SOCK_DGRAM | SOCK_CLOEXEC, 0, fds); }
