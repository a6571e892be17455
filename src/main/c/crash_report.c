/*
 * lib-crash-report: the native half of JtCrashReporter. registerListener(packageName, prefix)
 * remembers where crash files go and, on Android, installs handlers for fatal signals (SIGSEGV,
 * SIGABRT, SIGBUS, SIGFPE, SIGILL, SIGTRAP). A handler writes one file
 * /data/data/<package>/files/<prefix><time ms> holding "key=value" lines (signal, signal_name,
 * code, fault_address, thread, timestamp_ms), a "backtrace:" line and one frame per line, the
 * format CrashRecord(String, CrashFormatter) reads. It then restores the previous handler and
 * raises the signal again so the crash goes on as before. A host build (a desktop JVM, whose
 * runtime owns these signals) installs no handlers and only remembers the path.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdint.h>
#include <string.h>

#define PATH_MAX_LEN 512

static char crash_dir[PATH_MAX_LEN];
static char crash_prefix[128];

static size_t copy_str(char *dst, size_t pos, size_t cap, const char *src) {
    while (*src && pos + 1 < cap) {
        dst[pos++] = *src++;
    }
    dst[pos] = '\0';
    return pos;
}

#ifdef __ANDROID__
#include <dlfcn.h>
#include <fcntl.h>
#include <signal.h>
#include <sys/prctl.h>
#include <time.h>
#include <unistd.h>
#include <unwind.h>

static const int fatal_signals[] = {SIGSEGV, SIGABRT, SIGBUS, SIGFPE, SIGILL, SIGTRAP};
#define SIGNAL_COUNT (sizeof(fatal_signals) / sizeof(fatal_signals[0]))
#define MAX_FRAMES 64

static struct sigaction old_actions[SIGNAL_COUNT];
static volatile sig_atomic_t handling = 0;

static const char *signal_name(int sig) {
    switch (sig) {
        case SIGSEGV: return "SIGSEGV";
        case SIGABRT: return "SIGABRT";
        case SIGBUS: return "SIGBUS";
        case SIGFPE: return "SIGFPE";
        case SIGILL: return "SIGILL";
        case SIGTRAP: return "SIGTRAP";
        default: return "UNKNOWN";
    }
}

/* async-signal-safe number formatting */
static size_t put_num(char *dst, size_t pos, size_t cap, unsigned long long value, int base, int negative) {
    char tmp[32];
    int n = 0;
    do {
        int digit = (int) (value % base);
        tmp[n++] = (char) (digit < 10 ? '0' + digit : 'a' + digit - 10);
        value /= base;
    } while (value && n < (int) sizeof(tmp));
    if (negative && pos + 1 < cap) dst[pos++] = '-';
    while (n > 0 && pos + 1 < cap) dst[pos++] = tmp[--n];
    dst[pos] = '\0';
    return pos;
}

static void write_all(int fd, const char *buf, size_t len) {
    while (len > 0) {
        ssize_t w = write(fd, buf, len);
        if (w <= 0) return;
        buf += w;
        len -= (size_t) w;
    }
}

struct frames {
    uintptr_t pcs[MAX_FRAMES];
    int count;
};

static _Unwind_Reason_Code collect_frame(struct _Unwind_Context *context, void *arg) {
    struct frames *f = (struct frames *) arg;
    uintptr_t pc = _Unwind_GetIP(context);
    if (pc) {
        if (f->count >= MAX_FRAMES) return _URC_END_OF_STACK;
        f->pcs[f->count++] = pc;
    }
    return _URC_NO_REASON;
}

static void write_crash_file(int sig, siginfo_t *info) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    unsigned long long ms = (unsigned long long) ts.tv_sec * 1000ULL + (unsigned long long) (ts.tv_nsec / 1000000);

    char path[PATH_MAX_LEN + 160];
    size_t p = copy_str(path, 0, sizeof(path), crash_dir);
    p = copy_str(path, p, sizeof(path), "/");
    p = copy_str(path, p, sizeof(path), crash_prefix);
    put_num(path, p, sizeof(path), ms, 10, 0);

    int fd = open(path, O_CREAT | O_WRONLY | O_TRUNC, 0600);
    if (fd < 0) return;

    char line[512];
    size_t n;
    n = copy_str(line, 0, sizeof(line), "signal=");
    n = put_num(line, n, sizeof(line), (unsigned) sig, 10, 0);
    n = copy_str(line, n, sizeof(line), "\nsignal_name=");
    n = copy_str(line, n, sizeof(line), signal_name(sig));
    n = copy_str(line, n, sizeof(line), "\ncode=");
    int code = info ? info->si_code : 0;
    n = put_num(line, n, sizeof(line), (unsigned long long) (code < 0 ? -code : code), 10, code < 0);
    n = copy_str(line, n, sizeof(line), "\nfault_address=0x");
    n = put_num(line, n, sizeof(line), (unsigned long long) (uintptr_t) (info ? info->si_addr : 0), 16, 0);
    n = copy_str(line, n, sizeof(line), "\nthread=");
    char thread_name[17] = {0};
    prctl(PR_GET_NAME, (unsigned long) thread_name, 0, 0, 0);
    n = copy_str(line, n, sizeof(line), thread_name);
    n = copy_str(line, n, sizeof(line), "\ntimestamp_ms=");
    n = put_num(line, n, sizeof(line), ms, 10, 0);
    n = copy_str(line, n, sizeof(line), "\nbacktrace:\n");
    write_all(fd, line, n);

    struct frames f;
    f.count = 0;
    _Unwind_Backtrace(collect_frame, &f);
    for (int i = 0; i < f.count; i++) {
        Dl_info dl;
        n = copy_str(line, 0, sizeof(line), "#");
        n = put_num(line, n, sizeof(line), (unsigned) i, 10, 0);
        n = copy_str(line, n, sizeof(line), " pc 0x");
        if (dladdr((void *) f.pcs[i], &dl) && dl.dli_fname) {
            n = put_num(line, n, sizeof(line), f.pcs[i] - (uintptr_t) dl.dli_fbase, 16, 0);
            n = copy_str(line, n, sizeof(line), " ");
            n = copy_str(line, n, sizeof(line), dl.dli_fname);
            if (dl.dli_sname) {
                n = copy_str(line, n, sizeof(line), " (");
                n = copy_str(line, n, sizeof(line), dl.dli_sname);
                n = copy_str(line, n, sizeof(line), ")");
            }
        } else {
            n = put_num(line, n, sizeof(line), f.pcs[i], 16, 0);
        }
        n = copy_str(line, n, sizeof(line), "\n");
        write_all(fd, line, n);
    }
    close(fd);
}

static void fatal_signal_handler(int sig, siginfo_t *info, void *ucontext) {
    if (!handling) {
        handling = 1;
        write_crash_file(sig, info);
    }
    for (size_t i = 0; i < SIGNAL_COUNT; i++) {
        if (fatal_signals[i] == sig) {
            sigaction(sig, &old_actions[i], NULL);
            break;
        }
    }
    raise(sig);
}

static void install_handlers(void) {
    static int installed = 0;
    if (installed) return;
    installed = 1;

    /* an alternate stack lets the handler run after a stack overflow */
    static char alt_stack[64 * 1024];
    stack_t ss;
    ss.ss_sp = alt_stack;
    ss.ss_size = sizeof(alt_stack);
    ss.ss_flags = 0;
    sigaltstack(&ss, NULL);

    struct sigaction sa;
    memset(&sa, 0, sizeof(sa));
    sigemptyset(&sa.sa_mask);
    sa.sa_sigaction = fatal_signal_handler;
    sa.sa_flags = SA_SIGINFO | SA_ONSTACK;
    for (size_t i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(fatal_signals[i], &sa, &old_actions[i]);
    }
}
#endif

JNIEXPORT void JNICALL
Java_io_belriza_JtCrashReporter_registerListener(JNIEnv *env, jobject thiz, jstring package_name, jstring prefix) {
    (void) thiz;
    const char *pkg = (*env)->GetStringUTFChars(env, package_name, NULL);
    const char *pre = (*env)->GetStringUTFChars(env, prefix, NULL);
    if (pkg && pre) {
        size_t p = copy_str(crash_dir, 0, sizeof(crash_dir), "/data/data/");
        p = copy_str(crash_dir, p, sizeof(crash_dir), pkg);
        copy_str(crash_dir, p, sizeof(crash_dir), "/files");
        copy_str(crash_prefix, 0, sizeof(crash_prefix), pre);
#ifdef __ANDROID__
        install_handlers();
#endif
    }
    if (pkg) (*env)->ReleaseStringUTFChars(env, package_name, pkg);
    if (pre) (*env)->ReleaseStringUTFChars(env, prefix, pre);
}
