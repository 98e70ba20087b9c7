/*
 * Stand-in for the native library cproxy (not the maker's): a local HTTP proxy on 127.0.0.1
 * relaying straight to the origin, plus OpenSSL key/certificate generation; it does not rebuild
 * the acceleration network.
 *
 * JNI side of com.ixmelor.cproxy.CProxyJNI (all natives are static):
 *  - init(): 0 started, 1 already running, 2 failed; shutdown(): 0; getPort(): 0 when down.
 *  - One request per client connection. Absolute-URI requests are relayed (route code 1, header
 *    "X-Ixmelor-CProxy-Method: 1"), CONNECT opens a tunnel (route code 2). 400 for requests it
 *    cannot parse, 502 when the origin cannot be reached or does not answer with HTTP.
 *  - getValueByString(1, host): last route code used for host, 0 when none.
 *  - setValue(4, 1/0): per-request metrics callback on/off.
 *  - enableSSL(keyPem, certPem): 0 accepted, 100 null input, 101 key unparsable,
 *    102 certificate unparsable, 103 key does not belong to the certificate.
 *  - genKeysAndCerts: {sslKey, rootKey | null if kept, sslCert, rootCert | null if kept} or null.
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libcproxy.so cproxy.c -lssl -lcrypto -lpthread
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <sys/socket.h>
#include <openssl/bn.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define NVALS 32                /* slots for setValue / setString names */
#define NROUTES 64              /* hosts remembered for getValueByString(1, host) */
#define ROUTE_RELAY 1
#define ROUTE_TUNNEL 2
#define HEAD_TIMEOUT_S 60       /* a client must send its request head within this */
#define CONNECT_TIMEOUT_S 15
#define IO_TIMEOUT_S 300        /* idle limit for relays and tunnels */
#define LINE_LEN 16384
#define MAX_HEADERS 200
#define METRICS_SIG "(ILjava/lang/String;ILjava/lang/String;II[J[J[J[JLjava/lang/String;)V"
#define SUSPEND_SIG "(Ljava/lang/String;Ljava/lang/String;)V"
#define JNIFN(ret, name) JNIEXPORT ret JNICALL Java_com_ixmelor_cproxy_CProxyJNI_##name
#define LOCKED(...) do { pthread_mutex_lock(&g_lock); __VA_ARGS__; pthread_mutex_unlock(&g_lock); } while (0)

/* Android's jni.h declares AttachCurrentThread* with JNIEnv**, the JDK's with void**. */
#ifdef __ANDROID__
#define ATTACH_ENV(p) (p)
#else
#define ATTACH_ENV(p) ((void **)(p))
#endif

typedef struct { jclass cls; jmethodID mid; } callback_t;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER; /* settings, callbacks, routes, TLS */
static pthread_mutex_t g_life = PTHREAD_MUTEX_INITIALIZER; /* init / shutdown */
static int g_running;                                      /* read/written with __atomic builtins */
static int g_listen_fd = -1, g_port;
static pthread_t g_accept_thr;

/* Values the Java side hands over; the stand-in keeps them but only uses g_vals[4]. */
static int g_vals[NVALS];
static char *g_strs[NVALS], *g_client_key;
static jlong g_server_time;
static char **g_servers, **g_tls_proxies;     /* NULL-terminated */
static callback_t g_metrics_cb, g_suspend_cb;
static struct { char host[256]; int code; } g_routes[NROUTES];
static int g_route_next;
static EVP_PKEY *g_ssl_key;
static X509 *g_ssl_cert;

/* ------------------------------------------------------------------ helpers */

static long long clock_ms(clockid_t id) {
    struct timespec ts;
    clock_gettime(id, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}
#define now_ms() clock_ms(CLOCK_REALTIME)
#define mono_ms() clock_ms(CLOCK_MONOTONIC)

static char *jstr_dup(JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (!c) return NULL;
    char *d = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return d;
}

/* Sends everything; MSG_NOSIGNAL keeps a closed peer from raising SIGPIPE in the JVM process. */
static int send_all(int fd, const void *buf, size_t n) {
    const char *p = buf;
    while (n > 0) {
        ssize_t w = send(fd, p, n, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        p += w;
        n -= (size_t)w;
    }
    return 0;
}

static void set_timeouts(int fd, int rcv_s, int snd_s) {
    struct timeval r = { rcv_s, 0 }, s = { snd_s, 0 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &r, sizeof r);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &s, sizeof s);
}

/* Growable string buffer; sb_cat appends up to three strings. */
typedef struct { char *p; size_t n, cap; } sbuf_t;

static void sb_add(sbuf_t *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        if (!(b->p = realloc(b->p, b->cap))) abort();       /* out of memory */
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

static void sb_cat(sbuf_t *b, const char *s1, const char *s2, const char *s3) {
    sb_add(b, s1, strlen(s1));
    sb_add(b, s2, strlen(s2));
    sb_add(b, s3, strlen(s3));
}

/* Buffered socket reader: lines for HTTP heads, raw bytes afterwards. */
typedef struct { int fd; size_t pos, len; char buf[16384]; } reader_t;

static ssize_t rd_fill(reader_t *r) {
    if (r->pos < r->len) return (ssize_t)(r->len - r->pos);
    ssize_t n;
    do n = recv(r->fd, r->buf, sizeof r->buf, 0); while (n < 0 && errno == EINTR);
    r->pos = 0;
    r->len = n > 0 ? (size_t)n : 0;
    return n;
}

/* Reads a line without its CR LF (room for them is left); -1 on EOF, error or overlong line. */
static int rd_line(reader_t *r, char *out, size_t cap) {
    size_t n = 0;
    for (;;) {
        if (rd_fill(r) <= 0) return -1;
        char c = r->buf[r->pos++];
        if (c == '\n') break;
        if (n + 3 >= cap) return -1;
        out[n++] = c;
    }
    if (n > 0 && out[n - 1] == '\r') n--;
    out[n] = 0;
    return (int)n;
}

/* Copies len bytes (len < 0: until EOF) from the reader to fd, adding to *count. */
static int rd_copy(reader_t *r, int to, long long len, long long *count) {
    while (len != 0) {
        ssize_t n = rd_fill(r);
        if (n <= 0) return (len < 0 && n == 0) ? 0 : -1;
        size_t k = (len > 0 && n > len) ? (size_t)len : (size_t)n;
        if (send_all(to, r->buf + r->pos, k) < 0) return -1;
        r->pos += k;
        *count += (long long)k;
        if (len > 0) len -= (long long)k;
    }
    return 0;
}

/* Sends a line read by rd_line back out with its CR LF. */
static int send_line(int to, char *l, int n, long long *count) {
    memcpy(l + n, "\r\n", 2);
    *count += n + 2;
    return send_all(to, l, (size_t)n + 2);
}

/* Relays a chunked body verbatim (sizes, data, trailers) so the origin sees the same framing. */
static int copy_chunked(reader_t *r, int to, long long *count) {
    char l[1024];
    int n;
    for (;;) {
        if ((n = rd_line(r, l, sizeof l)) < 0) return -1;
        long long size = strtoll(l, NULL, 16);
        if (size < 0 || send_line(to, l, n, count) < 0) return -1;
        if (size == 0) break;
        if (rd_copy(r, to, size + 2, count) < 0) return -1;    /* data plus its CR LF */
    }
    do {                                                        /* trailers up to the empty line */
        if ((n = rd_line(r, l, sizeof l)) < 0 || send_line(to, l, n, count) < 0) return -1;
    } while (n > 0);
    return 0;
}

static int hdr_is(const char *line, const char *name) {
    size_t n = strlen(name);
    return strncasecmp(line, name, n) == 0 && line[n] == ':';
}

static const char *hdr_val(const char *line) {
    const char *v = strchr(line, ':');
    for (v = v ? v + 1 : ""; *v == ' ' || *v == '\t'; v++) {}
    return v;
}

static int hop_header(const char *l) {
    return hdr_is(l, "Connection") || hdr_is(l, "Proxy-Connection") || hdr_is(l, "Keep-Alive");
}

static void send_error(int fd, int code, const char *reason) {
    char buf[256];
    int n = snprintf(buf, sizeof buf, "HTTP/1.1 %d %s\r\nContent-Type: text/plain\r\n"
                     "Content-Length: %zu\r\nConnection: close\r\n\r\n%s\n",
                     code, reason, strlen(reason) + 1, reason);
    send_all(fd, buf, (size_t)n);
}

/* Splits "host[:port]" or "[v6]:port"; the port defaults to defport. -1 when malformed. */
static int split_authority(const char *a, char *host, size_t hcap, char *port, size_t pcap,
                           const char *defport) {
    const char *end, *colon = NULL;
    if (*a == '[') {
        if (!(end = strchr(a, ']'))) return -1;
        a++;
        if (end[1] == ':') colon = end + 1;
        else if (end[1]) return -1;
    } else {
        colon = strrchr(a, ':');
        end = colon ? colon : a + strlen(a);
    }
    size_t hl = (size_t)(end - a);
    const char *p = colon ? colon + 1 : defport;
    if (hl == 0 || hl >= hcap || !*p || strlen(p) >= pcap || p[strspn(p, "0123456789")]) return -1;
    memcpy(host, a, hl);
    host[hl] = 0;
    snprintf(port, pcap, "%s", p);
    return 0;
}

/* ------------------------------------------------------------------ routes */

/* Index of host in the table, or -1. Called with g_lock held. */
static int route_find(const char *host) {
    for (int i = 0; i < NROUTES; i++)
        if (g_routes[i].host[0] && strcasecmp(g_routes[i].host, host) == 0) return i;
    return -1;
}

static void route_set(const char *host, int code) {
    pthread_mutex_lock(&g_lock);
    int i = route_find(host);
    if (i < 0) {                        /* oldest entry makes room */
        i = g_route_next;
        g_route_next = (g_route_next + 1) % NROUTES;
        snprintf(g_routes[i].host, sizeof g_routes[i].host, "%s", host);
    }
    g_routes[i].code = code;
    pthread_mutex_unlock(&g_lock);
}

static int route_get(const char *host) {
    int i, code;
    LOCKED(i = route_find(host); code = i < 0 ? 0 : g_routes[i].code);
    return code;
}

/* ------------------------------------------------------------------ metrics callback */

typedef struct {
    long long start_epoch, start_mono, t_head, t_dns, t_conn, t_ttfb, t_content, t_body;
    long long hdr_out, body_out, hdr_in, body_in;
    int rc_client, rc_server, route;
    char host[256];
    const char *path;
} metrics_t;

/* Java string from network bytes, printable ASCII only so NewStringUTF always gets valid input. */
static jstring ascii_string(JNIEnv *env, const char *s) {
    size_t n = strlen(s);
    char *c = malloc(n + 1);
    if (!c) return NULL;
    for (size_t i = 0; i <= n; i++)
        c[i] = (i < n && ((unsigned char)s[i] < 0x20 || (unsigned char)s[i] > 0x7e)) ? '?' : s[i];
    jstring j = (*env)->NewStringUTF(env, c);
    free(c);
    return j;
}

static jlongArray long_array(JNIEnv *env, const long long *v, int n) {
    jlong tmp[16] = { 0 };
    for (int i = 0; i < n && i < 16; i++) tmp[i] = (jlong)v[i];
    jlongArray a = (*env)->NewLongArray(env, n);
    if (a) (*env)->SetLongArrayRegion(env, a, 0, n, tmp);
    return a;
}

/* Calls the registered Java metrics method, attaching this native thread on first use. The
 * array positions are the ones RequestStatsDispatcher.addCProxyMetrics reads. */
static void report_metrics(JNIEnv **envp, const metrics_t *m) {
    long long total = mono_ms() - m->start_mono;
    JavaVM *vm;
    int on;
    LOCKED(vm = g_vm; on = g_vals[4] != 0 && g_metrics_cb.cls != NULL && vm != NULL);
    if (!on) return;
    if (!*envp && (*vm)->AttachCurrentThreadAsDaemon(vm, ATTACH_ENV(envp), NULL) != JNI_OK) {
        *envp = NULL;
        return;
    }
    JNIEnv *env = *envp;
    if ((*env)->PushLocalFrame(env, 16) != 0) {
        (*env)->ExceptionClear(env);
        return;
    }
    jclass cls;                         /* a local ref taken under the lock (no Java code runs) */
    jmethodID mid;
    LOCKED(cls = g_metrics_cb.cls ? (*env)->NewLocalRef(env, g_metrics_cb.cls) : NULL;
           mid = g_metrics_cb.mid);

    long long times[9] = { m->start_epoch, m->t_head, m->t_dns, m->t_conn, m->t_ttfb, 0,
                           m->t_content, m->t_body, total };
    long long sizes[8] = { 0, 0, 0, 0, m->hdr_out, m->body_out, m->hdr_in, m->body_in };
    long long status[6] = { 0, 0, 0, 0, m->rc_client, m->rc_server }, ssl[12] = { 0 };
    jstring host = ascii_string(env, m->host), path = ascii_string(env, m->path ? m->path : "");
    jstring extra = (*env)->NewStringUTF(env, "{}");
    jlongArray jt = long_array(env, times, 9), js = long_array(env, sizes, 8);
    jlongArray jc = long_array(env, status, 6), jl = long_array(env, ssl, 12);
    if (cls && host && path && extra && jt && js && jc && jl)
        (*env)->CallStaticVoidMethod(env, cls, mid, (jint)0, host, (jint)0, path, (jint)m->route,
                                     (jint)0, jt, js, jc, jl, extra);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->PopLocalFrame(env, NULL);
}

/* ------------------------------------------------------------------ proxy */

/* Resolves and connects (on Linux connect honours SO_SNDTIMEO); returns the fd or -1. */
static int connect_origin(const char *host, const char *port, metrics_t *m) {
    struct addrinfo hints = { .ai_family = AF_UNSPEC, .ai_socktype = SOCK_STREAM }, *res = NULL, *ai;
    long long t = mono_ms();
    int rc = getaddrinfo(host, port, &hints, &res), fd = -1, one = 1;
    m->t_dns = mono_ms() - t;
    if (rc != 0) return -1;
    t = mono_ms();
    for (ai = res; ai; ai = ai->ai_next) {
        if ((fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol)) < 0) continue;
        set_timeouts(fd, IO_TIMEOUT_S, CONNECT_TIMEOUT_S);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    m->t_conn = mono_ms() - t;
    if (fd >= 0) {
        set_timeouts(fd, IO_TIMEOUT_S, IO_TIMEOUT_S);
        setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    }
    return fd;
}

/* Moves bytes both ways; EOF on one side half-closes the other; ends when both are done. */
static void pump(int a, int b, long long *a_to_b, long long *b_to_a) {
    char buf[16384];
    int open[2] = { 1, 1 };
    while (open[0] || open[1]) {
        struct pollfd p[2] = { { open[0] ? a : -1, POLLIN, 0 }, { open[1] ? b : -1, POLLIN, 0 } };
        int n = poll(p, 2, IO_TIMEOUT_S * 1000);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) return;
        for (int i = 0; i < 2; i++) {
            if (!open[i] || !p[i].revents) continue;
            ssize_t r = recv(i ? b : a, buf, sizeof buf, 0);
            if (r < 0 && errno == EINTR) continue;
            if (r < 0) return;
            if (r == 0) shutdown(i ? a : b, SHUT_WR), open[i] = 0;
            else if (send_all(i ? a : b, buf, (size_t)r) < 0) return;
            else *(i ? b_to_a : a_to_b) += r;
        }
    }
}

/* Opens a CONNECT tunnel; returns -1 (nothing sent yet) when the target is malformed. */
static int do_tunnel(int cfd, reader_t *cr, const char *target, metrics_t *m, JNIEnv **envp) {
    const char *ok = "HTTP/1.1 200 Connection established\r\n\r\n";
    char port[16];
    if (split_authority(target, m->host, sizeof m->host, port, sizeof port, "443") < 0) return -1;
    m->route = ROUTE_TUNNEL;
    m->path = target;
    int ofd = connect_origin(m->host, port, m);
    if (ofd < 0) {
        m->rc_client = 502;
        send_error(cfd, 502, "Bad Gateway");
    } else {
        route_set(m->host, ROUTE_TUNNEL);
        m->rc_client = 200;
        long long early = (long long)(cr->len - cr->pos);  /* bytes sent before our answer */
        if (send_all(cfd, ok, strlen(ok)) == 0 && rd_copy(cr, ofd, early, &m->body_out) == 0)
            pump(cfd, ofd, &m->body_out, &m->body_in);
        close(ofd);
    }
    report_metrics(envp, m);
    return 0;
}

/* Reads the origin's final status line into line (interim 1xx answers are skipped); returns the
 * status code or -1. */
static int read_status(reader_t *r, char *line, size_t cap, metrics_t *m) {
    for (int k = 0; k < 8; k++) {
        int n = rd_line(r, line, cap);
        if (n < 0 || strncmp(line, "HTTP/", 5) != 0 || !strchr(line, ' ')) return -1;
        int code = atoi(strchr(line, ' ') + 1);
        m->hdr_in += n + 2;
        if (code < 100 || code >= 200 || code == 101) return code;
        while ((n = rd_line(r, line, cap)) > 0) m->hdr_in += n + 2;
    }
    return -1;
}

/* The parsed request head; hdrs holds the client's headers minus the hop-by-hop ones. */
typedef struct {
    char *method, *target, *version;
    sbuf_t hdrs;
    int has_host, expect, chunked;
    long long clen;
} request_t;

/* Relays one absolute-URI request; returns -1 (nothing sent yet) when the target is malformed. */
static int do_relay(int cfd, reader_t *cr, request_t *q, metrics_t *m, JNIEnv **envp) {
    char auth[512], port[16], line[LINE_LEN];
    int absolute = strncasecmp(q->target, "http://", 7) == 0, code = -1, ofd = -1;
    char *a = q->target + (absolute ? 7 : 0), *path = a + strcspn(a, "/?#"), *hash = strchr(path, '#');
    size_t al = (size_t)(path - a);
    if (!absolute || al == 0 || al >= sizeof auth) return -1;
    if (hash) *hash = 0;
    memcpy(auth, a, al);
    auth[al] = 0;
    const char *hp = strrchr(auth, '@') ? strrchr(auth, '@') + 1 : auth;    /* drop userinfo */
    if (split_authority(hp, m->host, sizeof m->host, port, sizeof port, "80") < 0) return -1;
    m->route = ROUTE_RELAY;
    m->path = *path ? path : "/";
    sbuf_t head = { 0 };
    reader_t *orr = calloc(1, sizeof *orr);
    if (!orr || (ofd = connect_origin(m->host, port, m)) < 0) goto done;
    route_set(m->host, ROUTE_RELAY);

    /* Request head in origin form, hop-by-hop headers replaced by Connection: close. */
    sb_cat(&head, q->method, " ", *path == '/' ? "" : "/");
    sb_cat(&head, path, " ", q->version);
    sb_add(&head, "\r\n", 2);
    if (!q->has_host) sb_cat(&head, "Host: ", hp, "\r\n");
    if (q->hdrs.n) sb_add(&head, q->hdrs.p, q->hdrs.n);
    sb_cat(&head, "Connection: close\r\n\r\n", "", "");
    m->hdr_out = (long long)head.n;
    if (send_all(ofd, head.p, head.n) < 0) goto done;
    if (q->expect) send_all(cfd, "HTTP/1.1 100 Continue\r\n\r\n", 25);
    long long t = mono_ms();
    int ok = (q->chunked ? copy_chunked(cr, ofd, &m->body_out)
                         : rd_copy(cr, ofd, q->clen > 0 ? q->clen : 0, &m->body_out)) == 0;
    m->t_body = mono_ms() - t;
    if (!ok) goto done;

    /* Response head: status line, our route header, the origin's headers, Connection: close. */
    t = mono_ms();
    orr->fd = ofd;
    code = read_status(orr, line, sizeof line, m);
    m->t_ttfb = mono_ms() - t;
    head.n = 0;
    if (code >= 0) sb_cat(&head, line, "\r\n", "X-Ixmelor-CProxy-Method: 1\r\n");
    for (int nh = 0, n; code >= 0; nh++) {
        if ((n = rd_line(orr, line, sizeof line)) < 0 || nh > MAX_HEADERS) code = -1;
        else if (n == 0) m->hdr_in += 2;
        else if (!hop_header(line)) sb_cat(&head, line, "\r\n", "");
        if (n <= 0) break;
        m->hdr_in += n + 2;
    }
    if (code >= 0) {
        m->rc_client = m->rc_server = code;
        sb_cat(&head, "Connection: close\r\n\r\n", "", "");
        t = mono_ms();
        if (send_all(cfd, head.p, head.n) == 0) rd_copy(orr, cfd, -1, &m->body_in);
        m->t_content = mono_ms() - t;
    }
done:
    if (code < 0) {
        m->rc_client = 502;
        send_error(cfd, 502, "Bad Gateway");
    }
    if (ofd >= 0) close(ofd);
    free(orr), free(head.p);
    report_metrics(envp, m);
    return 0;
}

/* Serves one client connection: reads the request head, then relays or tunnels. */
static void handle_client(int cfd, JNIEnv **envp) {
    reader_t *cr = calloc(1, sizeof *cr);
    char *line = malloc(LINE_LEN), *hdr = malloc(LINE_LEN);
    request_t q = { 0 };
    metrics_t m = { .start_epoch = now_ms(), .start_mono = mono_ms() };
    int n = -1, nh = 0, rc = -1;
    if (cr && line && hdr) {
        cr->fd = cfd;
        set_timeouts(cfd, HEAD_TIMEOUT_S, IO_TIMEOUT_S);
        n = rd_line(cr, line, LINE_LEN);
    }
    if (n <= 0) goto out;       /* nothing usable arrived: just close */
    q.method = line;
    if ((q.target = strchr(line, ' ')) && (q.version = strchr(q.target + 1, ' '))) {
        *q.target++ = 0;
        *q.version++ = 0;
        while ((n = rd_line(cr, hdr, LINE_LEN)) > 0 && ++nh <= MAX_HEADERS) {
            if (hop_header(hdr)) continue;
            if (hdr_is(hdr, "Expect") && strcasestr(hdr_val(hdr), "100-continue")) {
                q.expect = 1;   /* answered by the proxy itself */
                continue;
            }
            if (hdr_is(hdr, "Content-Length")) q.clen = strtoll(hdr_val(hdr), NULL, 10);
            if (hdr_is(hdr, "Transfer-Encoding") && strcasestr(hdr_val(hdr), "chunked")) q.chunked = 1;
            if (hdr_is(hdr, "Host")) q.has_host = 1;
            sb_cat(&q.hdrs, hdr, "\r\n", "");
        }
        m.t_head = mono_ms() - m.start_mono;
        set_timeouts(cfd, IO_TIMEOUT_S, IO_TIMEOUT_S);
        if (n == 0 && strcasecmp(q.method, "CONNECT") == 0) rc = do_tunnel(cfd, cr, q.target, &m, envp);
        else if (n == 0) rc = do_relay(cfd, cr, &q, &m, envp);
    }
    if (rc < 0) send_error(cfd, 400, "Bad Request");
out:
    free(q.hdrs.p), free(hdr), free(line), free(cr);
}

static void *client_thread(void *arg) {
    int fd = (int)(intptr_t)arg;
    JNIEnv *env = NULL;             /* set once the metrics callback attached this thread */
    handle_client(fd, &env);
    close(fd);
    if (env) (*g_vm)->DetachCurrentThread(g_vm);
    return NULL;
}

static void *accept_thread(void *arg) {
    int lfd = (int)(intptr_t)arg;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    while (__atomic_load_n(&g_running, __ATOMIC_ACQUIRE)) {
        struct pollfd p = { lfd, POLLIN, 0 };
        if (poll(&p, 1, 250) <= 0) continue;       /* timeout or EINTR: re-check g_running */
        int cfd = accept(lfd, NULL, NULL);
        if (cfd < 0) {
            if (errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) usleep(10000);
            continue;
        }
        fcntl(cfd, F_SETFL, fcntl(cfd, F_GETFL) & ~O_NONBLOCK);
        pthread_t t;
        if (pthread_create(&t, &attr, client_thread, (void *)(intptr_t)cfd) != 0) close(cfd);
    }
    pthread_attr_destroy(&attr);
    return NULL;
}

/* ------------------------------------------------------------------ JNI: lifecycle */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    LOCKED(g_vm = vm);
    return JNI_VERSION_1_6;
}

/* Listens on 127.0.0.1 at a port the system picks (bind to port 0). */
JNIFN(jint, init)(JNIEnv *env, jclass c) {
    struct sockaddr_in sa = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
    socklen_t len = sizeof sa;
    int one = 1, fd = -1, rc = 1;
    pthread_mutex_lock(&g_life);
    if (__atomic_load_n(&g_running, __ATOMIC_ACQUIRE)) goto out;
    rc = 2;
    if ((fd = socket(AF_INET, SOCK_STREAM, 0)) < 0 ||
        setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one) < 0 ||
        bind(fd, (struct sockaddr *)&sa, sizeof sa) < 0 || listen(fd, 128) < 0 ||
        getsockname(fd, (struct sockaddr *)&sa, &len) < 0 ||
        fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK) < 0)
        goto out;
    __atomic_store_n(&g_running, 1, __ATOMIC_RELEASE);
    if (pthread_create(&g_accept_thr, NULL, accept_thread, (void *)(intptr_t)fd) != 0) {
        __atomic_store_n(&g_running, 0, __ATOMIC_RELEASE);
        goto out;
    }
    g_listen_fd = fd;
    g_port = ntohs(sa.sin_port);
    fd = -1;
    rc = 0;
out:
    if (fd >= 0) close(fd);
    pthread_mutex_unlock(&g_life);
    return rc;
}

/* Closes the listener and waits for the accept thread; accepted connections finish on their own. */
JNIFN(jint, shutdown)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_life);
    if (__atomic_load_n(&g_running, __ATOMIC_ACQUIRE)) {
        __atomic_store_n(&g_running, 0, __ATOMIC_RELEASE);
        shutdown(g_listen_fd, SHUT_RDWR);
        pthread_join(g_accept_thr, NULL);
        close(g_listen_fd);
        g_listen_fd = -1;
        g_port = 0;
    }
    pthread_mutex_unlock(&g_life);
    return 0;
}

JNIFN(jint, getPort)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&g_life);
    int port = g_port;
    pthread_mutex_unlock(&g_life);
    return port;
}

JNIFN(void, refreshListener)(JNIEnv *env, jclass c) {}

/* ------------------------------------------------------------------ JNI: settings */

/* Exchanges a local variable with a global under the lock; the local then holds the old value. */
#define SWAP_LOCKED(type, local, global) LOCKED(type t_ = (global); (global) = (local); (local) = t_)

static void free_list(char **l) {
    for (char **p = l; p && *p; p++) free(*p);
    free(l);
}

/* Keeps a NULL-terminated copy of a Java String[] (null elements are skipped). */
static void set_list(JNIEnv *env, char ***slot, jobjectArray arr) {
    int n = arr ? (*env)->GetArrayLength(env, arr) : 0, k = 0;
    char **l = calloc((size_t)n + 1, sizeof *l);
    for (int i = 0; l && i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, arr, i);
        if ((l[k] = jstr_dup(env, s)) != NULL) k++;
        (*env)->DeleteLocalRef(env, s);
    }
    SWAP_LOCKED(char **, l, *slot);
    free_list(l);
}

JNIFN(jint, setValue)(JNIEnv *env, jclass c, jint name, jint value) {
    if (name >= 0 && name < NVALS) LOCKED(g_vals[name] = value);
    return 0;
}

JNIFN(void, setString)(JNIEnv *env, jclass c, jint name, jstring value) {
    char *v = jstr_dup(env, value);
    if (name >= 0 && name < NVALS) SWAP_LOCKED(char *, v, g_strs[name]);
    free(v);
}

JNIFN(void, setClientKey)(JNIEnv *env, jclass c, jstring key) {
    char *v = jstr_dup(env, key);
    SWAP_LOCKED(char *, v, g_client_key);
    free(v);
}

JNIFN(jboolean, setServerList)(JNIEnv *env, jclass c, jobjectArray list) {
    set_list(env, &g_servers, list);
    return JNI_TRUE;
}

JNIFN(jboolean, setTLSProxyList)(JNIEnv *env, jclass c, jobjectArray list) {
    set_list(env, &g_tls_proxies, list);
    return JNI_TRUE;
}

JNIFN(void, setServerTime)(JNIEnv *env, jclass c, jlong t) { LOCKED(g_server_time = t); }

/* Key 1: the route code last used for the host (1 relay, 2 tunnel), 0 when none. */
JNIFN(jint, getValueByString)(JNIEnv *env, jclass c, jint key, jstring value) {
    char *host = key == 1 ? jstr_dup(env, value) : NULL;
    int code = host ? route_get(host) : 0;
    free(host);
    return code;
}

/* Resolves the callback class here, on the calling Java thread: it sees the app's class loader,
 * which FindClass on a native thread would not. An unresolvable name keeps the previous one. */
static void set_callback(JNIEnv *env, callback_t *cb, jstring jcls, jstring jmeth, const char *sig) {
    char *cn = jstr_dup(env, jcls), *mn = jstr_dup(env, jmeth);
    jclass local = NULL, gref = NULL, old = NULL;
    jmethodID mid = NULL;
    JavaVM *vm = NULL;
    for (char *p = cn; p && *p; p++)
        if (*p == '.') *p = '/';
    if (cn && mn && (local = (*env)->FindClass(env, cn)) != NULL)
        mid = (*env)->GetStaticMethodID(env, local, mn, sig);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        mid = NULL;
    }
    if (mid) gref = (*env)->NewGlobalRef(env, local);
    if (local) (*env)->DeleteLocalRef(env, local);
    (*env)->GetJavaVM(env, &vm);
    LOCKED(g_vm = vm; if (gref) { old = cb->cls; cb->cls = gref; cb->mid = mid; });
    if (old) (*env)->DeleteGlobalRef(env, old);
    free(cn), free(mn);
}

JNIFN(void, setReportMetricsInfo)(JNIEnv *env, jclass c, jstring cls, jstring method) {
    set_callback(env, &g_metrics_cb, cls, method, METRICS_SIG);
}

/* Kept for completeness: the stand-in never suspends, so this callback is not called. */
JNIFN(void, setReportSuspendedInfo)(JNIEnv *env, jclass c, jstring cls, jstring method) {
    set_callback(env, &g_suspend_cb, cls, method, SUSPEND_SIG);
}

JNIFN(void, reportMetricsPlaceholder)(JNIEnv *env, jclass c, jint mode, jstring host, jint proxy,
                                      jstring url, jint nreq, jint nhits, jlongArray t1,
                                      jlongArray t2, jlongArray codes, jlongArray ssl, jstring ip) {}

JNIFN(void, reportSuspendedPlaceholder)(JNIEnv *env, jclass c, jstring event, jstring ip) {}

/* ------------------------------------------------------------------ JNI: keys and certificates */

/* Encrypted PEM is refused instead of prompting on a terminal. */
static int no_password(char *buf, int size, int rw, void *u) { return -1; }

static EVP_PKEY *pem_key(const char *pem) {
    BIO *b = pem ? BIO_new_mem_buf(pem, -1) : NULL;
    EVP_PKEY *k = b ? PEM_read_bio_PrivateKey(b, NULL, no_password, NULL) : NULL;
    BIO_free(b);
    return k;
}

static X509 *pem_cert(const char *pem) {
    BIO *b = pem ? BIO_new_mem_buf(pem, -1) : NULL;
    X509 *x = b ? PEM_read_bio_X509(b, NULL, no_password, NULL) : NULL;
    BIO_free(b);
    return x;
}

/* PEM text of a key (PKCS#8, "BEGIN PRIVATE KEY") or of a certificate, as a Java string. */
static jstring pem_string(JNIEnv *env, EVP_PKEY *k, X509 *x) {
    BIO *b = BIO_new(BIO_s_mem());
    jstring s = NULL;
    char *p = NULL;
    if (b && (k ? PEM_write_bio_PrivateKey(b, k, NULL, NULL, 0, NULL, NULL) : PEM_write_bio_X509(b, x))) {
        long n = BIO_get_mem_data(b, &p);
        char *z = n > 0 ? malloc((size_t)n + 1) : NULL;
        if (z) {
            memcpy(z, p, (size_t)n);
            z[n] = 0;
            s = (*env)->NewStringUTF(env, z);
            free(z);
        }
    }
    BIO_free(b);
    return s;
}

static int add_ext(X509 *x, X509 *issuer, int nid, const char *value) {
    X509V3_CTX ctx;
    X509V3_set_ctx_nodb(&ctx);
    X509V3_set_ctx(&ctx, issuer, x, NULL, NULL, 0);
    X509_EXTENSION *e = X509V3_EXT_conf_nid(NULL, &ctx, nid, value);
    int ok = e && X509_add_ext(x, e, -1);
    X509_EXTENSION_free(e);
    return ok;
}

/* subjectAltName: IP literals as iPAddress, other hosts (wildcards too) as dNSName. */
static int add_sans(X509 *x, char **sans, int n) {
    GENERAL_NAMES *gens = sk_GENERAL_NAME_new_null();
    int ok = gens != NULL, count = 0;
    for (int i = 0; ok && i < n; i++) {
        if (!sans[i] || !*sans[i]) continue;
        GENERAL_NAME *g = GENERAL_NAME_new();
        ASN1_OCTET_STRING *ip = a2i_IPADDRESS(sans[i]);
        ASN1_IA5STRING *dns = ip ? NULL : ASN1_IA5STRING_new();
        if ((ok = g && (ip || (dns && ASN1_STRING_set(dns, sans[i], -1))))) {
            GENERAL_NAME_set0_value(g, ip ? GEN_IPADD : GEN_DNS, ip ? (void *)ip : (void *)dns);
            ip = dns = NULL;                                /* now owned by g */
            if ((ok = sk_GENERAL_NAME_push(gens, g) > 0)) g = NULL, count++;
        }
        ASN1_OCTET_STRING_free(ip);
        ASN1_IA5STRING_free(dns);
        GENERAL_NAME_free(g);
    }
    ok = ok && (count == 0 || X509_add1_ext_i2d(x, NID_subject_alt_name, gens, 0, 0) > 0);
    GENERAL_NAMES_free(gens);
    return ok;
}

/* Builds and signs a v3 certificate with a random serial: a self-signed CA when issuer is NULL,
 * otherwise a server certificate for the given names. */
static X509 *make_cert(EVP_PKEY *key, const char *cn, X509 *issuer, EVP_PKEY *signer, int days,
                       char **sans, int nsans) {
    X509 *x = X509_new();
    BIGNUM *serial = BN_new();
    X509_NAME *name = x ? X509_get_subject_name(x) : NULL;
    const unsigned char *o = (const unsigned char *)"Ixmelor", *ucn = (const unsigned char *)cn;
    int ok = x && serial && X509_set_version(x, 2) &&
             BN_rand(serial, 127, BN_RAND_TOP_ONE, BN_RAND_BOTTOM_ANY) &&
             BN_to_ASN1_INTEGER(serial, X509_get_serialNumber(x)) &&
             X509_gmtime_adj(X509_getm_notBefore(x), -3600) &&
             X509_time_adj_ex(X509_getm_notAfter(x), days, 0, NULL) &&
             X509_set_pubkey(x, key) &&
             X509_NAME_add_entry_by_txt(name, "O", MBSTRING_ASC, o, -1, -1, 0) &&
             X509_NAME_add_entry_by_txt(name, "CN", MBSTRING_UTF8, ucn, -1, -1, 0) &&
             X509_set_issuer_name(x, issuer ? X509_get_subject_name(issuer) : name) &&
             add_ext(x, issuer ? issuer : x, NID_subject_key_identifier, "hash");
    if (!issuer)
        ok = ok && add_ext(x, x, NID_basic_constraints, "critical,CA:TRUE") &&
             add_ext(x, x, NID_key_usage, "critical,keyCertSign,cRLSign");
    else
        ok = ok && add_ext(x, issuer, NID_basic_constraints, "critical,CA:FALSE") &&
             add_ext(x, issuer, NID_key_usage, "critical,digitalSignature,keyEncipherment") &&
             add_ext(x, issuer, NID_ext_key_usage, "serverAuth") && add_sans(x, sans, nsans) &&
             (add_ext(x, issuer, NID_authority_key_identifier, "keyid") || 1);   /* optional */
    ok = ok && X509_sign(x, signer, EVP_sha256()) > 0;
    BN_free(serial);
    if (!ok) X509_free(x);
    return ok ? x : NULL;
}

/* Arguments in KeyManager's order: hosts, SSL key PEM, root key PEM, unused, root cert PEM. */
JNIFN(jobjectArray, genKeysAndCerts)(JNIEnv *env, jclass c, jobjectArray jsans, jstring jssl_key,
                                     jstring jroot_key, jstring unused, jstring jroot_cert) {
    int n = jsans ? (*env)->GetArrayLength(env, jsans) : 0, first = 0;
    char **sans = calloc((size_t)n + 1, sizeof *sans);
    char *ssl_pem = jstr_dup(env, jssl_key), *rk_pem = jstr_dup(env, jroot_key);
    char *rc_pem = jstr_dup(env, jroot_cert);
    EVP_PKEY *ssl_key = NULL, *root_key = NULL;
    X509 *root = NULL, *leaf = NULL;
    jobjectArray out = NULL;
    jclass str_cls = (*env)->FindClass(env, "java/lang/String");
    for (int i = 0; sans && i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, jsans, i);
        sans[i] = jstr_dup(env, s);
        (*env)->DeleteLocalRef(env, s);
    }
    while (sans && first < n && (!sans[first] || !*sans[first])) first++;
    if (sans && first == n) {                   /* no usable host: certify localhost */
        free(sans[0]);
        sans[0] = strdup("localhost");
        n = n > 0 ? n : 1;
        first = 0;
    }
    const char *cn = sans && sans[first] && strlen(sans[first]) <= 64 ? sans[first] : "Ixmelor SSL";

    if (!(ssl_key = pem_key(ssl_pem))) ssl_key = EVP_RSA_gen(2048);
    int new_root_key = (root_key = pem_key(rk_pem)) == NULL;
    if (new_root_key) root_key = EVP_RSA_gen(2048);
    if (!new_root_key && (root = pem_cert(rc_pem)) && X509_check_private_key(root, root_key) != 1) {
        X509_free(root);                        /* stored root cert is not for the root key */
        root = NULL;
    }
    int new_root = root == NULL;
    if (new_root && root_key) root = make_cert(root_key, "Ixmelor Local Root CA", NULL, root_key, 3650, NULL, 0);
    if (sans && ssl_key && root_key && root) leaf = make_cert(ssl_key, cn, root, root_key, 365, sans, n);
    if (leaf && str_cls && (out = (*env)->NewObjectArray(env, 4, str_cls, NULL)) != NULL) {
        jstring v[4] = { pem_string(env, ssl_key, NULL), new_root_key ? pem_string(env, root_key, NULL) : NULL,
                         pem_string(env, NULL, leaf), new_root ? pem_string(env, NULL, root) : NULL };
        for (int i = 0; i < 4; i++) {
            if (v[i]) (*env)->SetObjectArrayElement(env, out, i, v[i]);
            if (v[i]) (*env)->DeleteLocalRef(env, v[i]);
        }
        if (!v[0] || !v[2] || (new_root_key && !v[1]) || (new_root && !v[3])) out = NULL;
    }
    for (int i = 0; sans && i < n; i++) free(sans[i]);
    free(sans), free(ssl_pem), free(rk_pem), free(rc_pem);
    EVP_PKEY_free(ssl_key), EVP_PKEY_free(root_key), X509_free(root), X509_free(leaf);
    ERR_clear_error();
    return out;
}

/* The caller passes the key PEM first, then the certificate PEM (the other order also works). */
JNIFN(jint, enableSSL)(JNIEnv *env, jclass c, jstring jkey, jstring jcert) {
    char *a = jstr_dup(env, jkey), *b = jstr_dup(env, jcert);
    EVP_PKEY *key = pem_key(a);
    X509 *cert = pem_cert(b);
    if (!key && !cert) {
        key = pem_key(b);
        cert = pem_cert(a);
    }
    int rc = (!a || !b) ? 100 : !key ? 101 : !cert ? 102 : X509_check_private_key(cert, key) != 1 ? 103 : 0;
    if (rc == 0) {                  /* keep the pair, free the previous one */
        SWAP_LOCKED(EVP_PKEY *, key, g_ssl_key);
        SWAP_LOCKED(X509 *, cert, g_ssl_cert);
    }
    EVP_PKEY_free(key), X509_free(cert), free(a), free(b);
    ERR_clear_error();
    return rc;
}

JNIFN(jint, disableSSL)(JNIEnv *env, jclass c) {
    EVP_PKEY *key = NULL;
    X509 *cert = NULL;
    SWAP_LOCKED(EVP_PKEY *, key, g_ssl_key);
    SWAP_LOCKED(X509 *, cert, g_ssl_cert);
    EVP_PKEY_free(key), X509_free(cert);
    return 0;
}
