/*
 * Stand-in for the app's native libraries (avrdude-7.2 and the USB libraries it loads beside it):
 * the native methods of ru.dornezo.zflasheravr.avrdude, handed on to Debian's avrdude program
 * with the app's avrdude.conf. A serial port named COM... is looked up through
 * org.welrirel.UsbHelper and, with a device open, served by the stand-in board of board.c.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <time.h>
#include <unistd.h>

extern char **environ;
const char *board_port(void);

#define CANCELLED 268435440

static pthread_mutex_t mutex = PTHREAD_MUTEX_INITIALIZER;
static int running, cancelled;
static pid_t child;

/* A Java exception thrown by a call from here is printed and cleared, so the run goes on. */
static void check(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env))
		(*env)->ExceptionDescribe(env);
}

static char *config_path(JNIEnv *env, jclass cls)
{
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "jGetSysConfigPath", "()Ljava/lang/String;");
	jstring s = (*env)->CallStaticObjectMethod(env, cls, m);
	const char *c;
	char *path;

	check(env);
	if (s == NULL)
		return strdup("");
	c = (*env)->GetStringUTFChars(env, s, NULL);
	path = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	(*env)->DeleteLocalRef(env, s);
	return path;
}

/* Starts avrdude; its output (stdout, and stderr when merge is set) comes out of *out. */
static pid_t spawn(char **argv, int merge, int *out)
{
	posix_spawn_file_actions_t fa;
	pid_t pid;
	int p[2], err;

	if (pipe2(p, O_CLOEXEC))
		return -1;
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
	posix_spawn_file_actions_adddup2(&fa, p[1], 1);
	if (merge)
		posix_spawn_file_actions_adddup2(&fa, p[1], 2);
	else
		posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
	err = posix_spawnp(&pid, "avrdude", &fa, NULL, argv, environ);
	posix_spawn_file_actions_destroy(&fa);
	close(p[1]);
	if (err) {
		close(p[0]);
		errno = err;
		return -1;
	}
	*out = p[0];
	return pid;
}

/* The whole standard output of `avrdude -C <config> <opt> <value>`. */
static char *dump(JNIEnv *env, jclass cls, const char *opt, const char *value)
{
	char *conf = config_path(env, cls);
	char *argv[] = { "avrdude", "-C", conf, (char *)opt, (char *)value, NULL };
	char *buf = NULL;
	size_t len = 0, cap = 0;
	ssize_t r;
	int fd;
	pid_t pid = spawn(argv, 0, &fd);

	free(conf);
	if (pid < 0)
		return NULL;
	do {
		if (cap - len < 65536)
			buf = realloc(buf, cap += 262144);
		r = read(fd, buf + len, cap - len - 1);
		if (r > 0)
			len += r;
	} while (r > 0 || (r < 0 && errno == EINTR));
	buf[len] = 0;
	close(fd);
	waitpid(pid, NULL, 0);
	return buf;
}

/* Splits the next line of a tab separated dump into at most 5 fields; NULL at the end. */
static char *fields(char *line, char **f)
{
	char *end = strchr(line, '\n');
	int n = 0;

	if (*line == 0)
		return NULL;
	if (end)
		*end++ = 0;
	else
		end = line + strlen(line);
	memset(f, 0, 5 * sizeof *f);
	while (n < 5) {
		f[n++] = line;
		if ((line = strchr(line, '\t')) == NULL)
			break;
		*line++ = 0;
	}
	return end;
}

/* Unquotes the C string that starts at *p in place; *p moves past it. NULL when none is left. */
static char *unquote(char **p)
{
	char *s = strchr(*p, '"'), *r, *w;

	if (s == NULL)
		return NULL;
	for (r = w = ++s; *r && *r != '"'; r++) {
		if (*r == '\\' && r[1])
			r++;
		*w++ = *r;
	}
	*p = *r ? r + 1 : r;
	*w = 0;
	return s;
}

static void call_add(JNIEnv *env, jobject list, jmethodID add, jobject item)
{
	(*env)->CallBooleanMethod(env, list, add, item);
	check(env);
	(*env)->DeleteLocalRef(env, item);
}

static void add_programmers(JNIEnv *env, jclass cls, jmethodID m, char *ids, char *desc, int serial)
{
	char *id, *d = desc ? unquote(&desc) : NULL;
	jstring jdesc = (*env)->NewStringUTF(env, d ? d : "");

	while ((id = unquote(&ids)) != NULL) {
		jstring jid = (*env)->NewStringUTF(env, id);
		(*env)->CallStaticVoidMethod(env, cls, m, jid, jdesc, serial);
		check(env);
		(*env)->DeleteLocalRef(env, jid);
	}
	(*env)->DeleteLocalRef(env, jdesc);
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zflasheravr_avrdude_cGetProgrammerList(JNIEnv *env, jclass cls)
{
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "jAddProgrammer", "(Ljava/lang/String;Ljava/lang/String;I)V");
	char *out = dump(env, cls, "-c", "*/St"), *p = out, *f[5];
	char *name = NULL, *ids = NULL, *desc = NULL;
	int serial = 0;

	if (out == NULL)
		return JNI_FALSE;
	/* one entry per programmer: ".prog <first id> <key> <value>" lines */
	while ((p = fields(p, f)) != NULL) {
		if (strcmp(f[0], ".prog") || f[3] == NULL)
			continue;
		if (name && strcmp(name, f[1])) {
			if (ids)
				add_programmers(env, cls, m, ids, desc, serial);
			ids = desc = NULL;
			serial = 0;
		}
		name = f[1];
		if (!strcmp(f[2], "id"))
			ids = f[3];
		else if (!strcmp(f[2], "desc"))
			desc = f[3];
		else if (!strcmp(f[2], "connection_type"))
			serial = !strcmp(f[3], "serial");
	}
	if (ids)
		add_programmers(env, cls, m, ids, desc, serial);
	free(out);
	return JNI_TRUE;
}

static jmethodID list_add(JNIEnv *env)
{
	jclass list = (*env)->FindClass(env, "java/util/List");
	jmethodID add = (*env)->GetMethodID(env, list, "add", "(Ljava/lang/Object;)Z");

	(*env)->DeleteLocalRef(env, list);
	return add;
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zflasheravr_avrdude_cGetPartList(JNIEnv *env, jclass cls, jobject names, jobject ids)
{
	jmethodID add = list_add(env);
	char *out = dump(env, cls, "-p", "*/St"), *p = out, *f[5], *id;

	if (out == NULL)
		return JNI_FALSE;
	/* ".pt <description> id "<id>"": ids starting with '.' are the config's family templates */
	while ((p = fields(p, f)) != NULL) {
		if (strcmp(f[0], ".pt") || f[3] == NULL || strcmp(f[2], "id"))
			continue;
		if ((id = unquote(&f[3])) == NULL || id[0] == '.')
			continue;
		call_add(env, names, add, (*env)->NewStringUTF(env, f[1]));
		call_add(env, ids, add, (*env)->NewStringUTF(env, id));
	}
	free(out);
	return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_ru_dornezo_zflasheravr_avrdude_cGetPartMemorys(JNIEnv *env, jclass cls, jstring part, jobject names, jobject types)
{
	jmethodID add = list_add(env);
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID value_of = (*env)->GetStaticMethodID(env, integer, "valueOf", "(I)Ljava/lang/Integer;");
	const char *c = (*env)->GetStringUTFChars(env, part, NULL);
	char *want = strdup(c), *pattern, *out, *p, *f[5], *id, *desc = NULL;
	char *mem[64];
	int type[64], n = 0, i;

	(*env)->ReleaseStringUTFChars(env, part, c);
	if (asprintf(&pattern, "%s/St", want) < 0)
		pattern = NULL;
	out = pattern ? dump(env, cls, "-p", pattern) : NULL;
	free(pattern);
	if (out == NULL) {
		free(want);
		return JNI_FALSE;
	}
	/* the part whose id is asked, then its ".ptmm <description> <memory> <key> <value>" lines */
	for (p = out; (p = fields(p, f)) != NULL;) {
		if (desc == NULL && !strcmp(f[0], ".pt") && f[3] && !strcmp(f[2], "id")
				&& (id = unquote(&f[3])) != NULL && !strcmp(id, want))
			desc = f[1];
		if (desc == NULL || strcmp(f[0], ".ptmm") || strcmp(f[1], desc) || f[4] == NULL)
			continue;
		for (i = 0; i < n && strcmp(mem[i], f[2]); i++)
			;
		if (i == n && n < 64) {
			mem[n] = f[2];
			type[n++] = 0;
		}
		if (i < n && !strcmp(f[3], "size"))
			type[i] = strtol(f[4], NULL, 0) == 1;
	}
	for (i = 0; i < n; i++) {
		call_add(env, names, add, (*env)->NewStringUTF(env, mem[i]));
		call_add(env, types, add, (*env)->CallStaticObjectMethod(env, integer, value_of, type[i]));
	}
	(*env)->DeleteLocalRef(env, integer);
	free(out);
	free(want);
	return n > 0;
}

JNIEXPORT jstring JNICALL Java_ru_dornezo_zflasheravr_avrdude_cGetPartBySignature(JNIEnv *env, jclass cls, jstring path)
{
	const char *c = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *file = fopen(c, "rb");
	unsigned char sig[3];
	unsigned int b[3];
	char *out, *p, *f[5], *id = NULL, *part = NULL;
	jstring found = NULL;
	size_t n = 0;

	(*env)->ReleaseStringUTFChars(env, path, c);
	if (file) {
		n = fread(sig, 1, 3, file);
		fclose(file);
	}
	if (n != 3 || (out = dump(env, cls, "-p", "*/St")) == NULL)
		return NULL;
	/* ".pt <description> id "<id>"" comes before ".pt <description> signature 0x1e 0x95 0x0f" */
	for (p = out; found == NULL && (p = fields(p, f)) != NULL;) {
		if (strcmp(f[0], ".pt") || f[3] == NULL)
			continue;
		if (!strcmp(f[2], "id")) {
			id = unquote(&f[3]);
			part = f[1];
		} else if (!strcmp(f[2], "signature") && id && id[0] != '.' && !strcmp(part, f[1])
				&& sscanf(f[3], "%x %x %x", &b[0], &b[1], &b[2]) == 3
				&& b[0] == sig[0] && b[1] == sig[1] && b[2] == sig[2]) {
			found = (*env)->NewStringUTF(env, id);
		}
	}
	free(out);
	return found;
}

/* The format of the file behind fd, as avrdude's file format numbers; the fd is closed. */
JNIEXPORT jint JNICALL Java_ru_dornezo_zflasheravr_avrdude_cGetFileType(JNIEnv *env, jclass cls, jint fd)
{
	unsigned char buf[4096];
	ssize_t n, i;
	char *s;

	(void)env;
	(void)cls;
	do
		n = read(fd, buf, sizeof buf - 1);
	while (n < 0 && errno == EINTR);
	close(fd);
	if (n <= 0)
		return -1;
	buf[n] = 0;
	if (n >= 4 && !memcmp(buf, "\177ELF", 4))
		return 10;	/* ELF */
	for (i = 0; i < n; i++)
		if ((buf[i] < ' ' || buf[i] > '~') && buf[i] != '\n' && buf[i] != '\r' && buf[i] != '\t')
			return 3;	/* raw binary */
	for (s = (char *)buf; *s == ' ' || *s == '\t' || *s == '\r' || *s == '\n'; s++)
		;
	if (s[0] == ':' && strchr("0123456789abcdefABCDEF", s[1]) && s[1])
		return 2;	/* Intel Hex */
	if (s[0] == 'S' && s[1] >= '0' && s[1] <= '9')
		return 1;	/* Motorola S-record */
	if (s[0] == '0' && (s[1] == 'x' || s[1] == 'X'))
		return 6;	/* plain hex numbers */
	if (s[0] == '0' && (s[1] == 'b' || s[1] == 'B'))
		return 9;	/* plain binary numbers */
	if (s[0] == '0' && s[1] >= '0' && s[1] <= '7')
		return 8;	/* plain octal numbers */
	if (s[0] >= '0' && s[0] <= '9')
		return 7;	/* plain decimal numbers */
	return 3;
}

/* With a USB device opened through UsbHelper, the board's port; else NULL. */
static const char *usb_serial_port(JNIEnv *env)
{
	jclass helper = (*env)->FindClass(env, "org/welrirel/UsbHelper");
	jmethodID list, open;
	jobjectArray devices;
	jobject connection = NULL;
	jsize i, n;

	if (helper == NULL) {
		check(env);
		return NULL;
	}
	list = (*env)->GetStaticMethodID(env, helper, "getDeviceList", "()[Ljava/lang/String;");
	open = (*env)->GetStaticMethodID(env, helper, "openDevice", "(Ljava/lang/String;)Landroid/hardware/usb/UsbDeviceConnection;");
	devices = (*env)->CallStaticObjectMethod(env, helper, list);
	check(env);
	n = devices ? (*env)->GetArrayLength(env, devices) : 0;
	for (i = 0; i < n && connection == NULL; i++) {
		jobject name = (*env)->GetObjectArrayElement(env, devices, i);
		connection = (*env)->CallStaticObjectMethod(env, helper, open, name);
		check(env);
		(*env)->DeleteLocalRef(env, name);
	}
	(*env)->DeleteLocalRef(env, helper);
	if (connection == NULL)
		return NULL;
	(*env)->DeleteLocalRef(env, connection);
	return board_port();
}

struct run {
	JNIEnv *env;
	jclass cls;
	jmethodID text, progress;
	int board;		/* the port is the board's pseudo-terminal */
	int level;		/* of the last line, for its indented continuation lines */
	int code;		/* the app's code for the failure seen so far, 0 when none */
	char line[4096];
	int len;
	char phase[32];		/* word of the progress bar being printed, "" when none */
	int hashes;
	struct timespec start;
};

static void progress(struct run *r, int percent, double seconds)
{
	jstring s = (*r->env)->NewStringUTF(r->env, r->phase);

	(*r->env)->CallStaticVoidMethod(r->env, r->cls, r->progress, percent, seconds, s);
	check(r->env);
	(*r->env)->DeleteLocalRef(r->env, s);
}

static double elapsed(struct run *r)
{
	struct timespec now;

	clock_gettime(CLOCK_MONOTONIC, &now);
	return now.tv_sec - r->start.tv_sec + (now.tv_nsec - r->start.tv_nsec) / 1e9;
}

/*
 * Levels: 0 for "avrdude ... error:" lines, 1 for "avrdude ... warning:", 2 for the rest; an
 * indented line continues the message before it. The app's code comes from the first error line
 * that tells one (avrdude stops at the stage that failed): programmer not opened 101, chip not
 * initialised 103, signature 102, file format 104, input file unreadable or invalid 105.
 */
static void text_line(struct run *r)
{
	char *s = r->line, *colon = strchr(s, ':');
	int level = 2, code = 0;
	jstring js;

	if (!strncmp(s, "avrdude", 7) && colon) {
		if (colon - s >= 5 && !strncmp(colon - 5, "error", 5))
			level = 0;
		else if (colon - s >= 7 && !strncmp(colon - 7, "warning", 7))
			level = 1;
	} else if ((s[0] == ' ' || s[0] == '\t') && r->level < 2) {
		level = r->level;
	}
	r->level = level;
	/* a pseudo-terminal has no modem lines for avrdude to toggle: not the app's device's fault */
	if (r->board && level == 0 && strstr(s, "ioctl(\"TIOCM"))
		return;
	if (level == 0 && s[0] == 'a') {
		if (strstr(s, "unable to open programmer") || strstr(s, "cannot find programmer id"))
			code = 101;
		else if (strstr(s, "initialization failed"))
			code = 103;
		else if (strstr(s, "signature"))
			code = 102;
		else if (strstr(s, "file format") || strstr(s, "ELF input file"))
			code = 104;
		else if (strstr(s, "read from file") || strstr(s, "not readable"))
			code = 105;
		if (r->code == 0)
			r->code = code;
	}
	strcpy(s + r->len, "\n");
	js = (*r->env)->NewStringUTF(r->env, s);
	(*r->env)->CallStaticVoidMethod(r->env, r->cls, r->text, level, js);
	check(r->env);
	(*r->env)->DeleteLocalRef(r->env, js);
}

/*
 * avrdude's output is not a terminal, so a progress bar comes as "Writing | ", then one '#' per
 * 2 %, then " | 100% 0.45s" and the end of the line.
 */
static void output(struct run *r, char c)
{
	int percent;
	double seconds;
	char *bar;

	if (c == '\n') {
		r->line[r->len] = 0;
		if (r->phase[0] && (bar = strrchr(r->line, '|')) != NULL && bar > r->line + strlen(r->phase) + 2
				&& sscanf(bar + 1, "%d%% %lf", &percent, &seconds) == 2)
			progress(r, percent, seconds);
		else
			text_line(r);
		r->len = 0;
		r->phase[0] = 0;
		return;
	}
	if (r->len < (int)sizeof r->line - 2)
		r->line[r->len++] = c;
	if (r->phase[0] && c == '#') {
		r->hashes++;
		progress(r, r->hashes * 2, elapsed(r));
	} else if (!r->phase[0] && c == ' ' && r->len > 3 && r->len < (int)sizeof r->phase + 2
			&& !strncmp(r->line + r->len - 3, " | ", 3)) {
		int i;

		for (i = 0; i < r->len - 3 && ((r->line[i] | 32) >= 'a' && (r->line[i] | 32) <= 'z'); i++)
			;
		if (i == r->len - 3 && i > 0) {
			memcpy(r->phase, r->line, i);
			r->phase[i] = 0;
			r->hashes = 0;
			clock_gettime(CLOCK_MONOTONIC, &r->start);
			progress(r, 0, 0);
		}
	}
}

JNIEXPORT jint JNICALL Java_ru_dornezo_zflasheravr_avrdude_cProg(JNIEnv *env, jclass cls, jstring jargs)
{
	const char *c = (*env)->GetStringUTFChars(env, jargs, NULL);
	char *args = strdup(c), *conf = config_path(env, cls), *tok, *save = NULL, *fmt, *end;
	char **argv = calloc(strlen(args) + 5, sizeof *argv), **fdargs = calloc(strlen(args) + 1, sizeof *argv);
	int argc = 0, nfd = 0, fds[16], fd, status = 0, i, result;
	struct run *r = calloc(1, sizeof *r);
	char buf[4096];
	ssize_t n;
	pid_t pid;

	(*env)->ReleaseStringUTFChars(env, jargs, c);
	r->env = env;
	r->cls = cls;
	r->text = (*env)->GetStaticMethodID(env, cls, "jAddText", "(ILjava/lang/String;)V");
	r->progress = (*env)->GetStaticMethodID(env, cls, "jSetProgress", "(IDLjava/lang/String;)V");
	r->level = 2;
	argv[argc++] = "avrdude";
	argv[argc++] = "-C";
	argv[argc++] = conf;
	for (tok = strtok_r(args, "\\", &save); tok; tok = strtok_r(NULL, "\\", &save)) {
		/* "-P COM..." is a USB-serial device: the board's port once one is open */
		if (argc > 3 && !strcmp(argv[argc - 1], "-P") && !strncmp(tok, "COM", 3)) {
			const char *port = usb_serial_port(env);
			if (port) {
				tok = (char *)port;
				r->board = 1;
			}
		}
		/* "mem:op:/fd/N/name:fmt" names this process's descriptor N; avrdude gets /dev/fd/N */
		if (argc > 3 && !strcmp(argv[argc - 1], "-U") && (fmt = strstr(tok, ":/fd/")) != NULL
				&& (fd = strtol(fmt + 5, &end, 10)) >= 0 && *end == '/' && nfd < 16) {
			char *colon = strrchr(end, ':'), *u;
			if (asprintf(&u, "%.*s:/dev/fd/%d%s", (int)(fmt - tok), tok, fd, colon ? colon : "") >= 0) {
				fcntl(fd, F_SETFD, 0);
				fds[nfd++] = fd;
				tok = fdargs[nfd - 1] = u;
			}
		}
		argv[argc++] = tok;
	}
	pthread_mutex_lock(&mutex);
	running = 1;
	cancelled = 0;
	pthread_mutex_unlock(&mutex);
	pid = spawn(argv, 1, &fd);
	pthread_mutex_lock(&mutex);
	child = pid > 0 ? pid : 0;
	if (cancelled && child)
		kill(child, SIGKILL);
	pthread_mutex_unlock(&mutex);
	if (pid > 0) {
		while ((n = read(fd, buf, sizeof buf)) != 0) {
			if (n < 0) {
				if (errno == EINTR)
					continue;
				break;
			}
			for (i = 0; i < n; i++)
				output(r, buf[i]);
		}
		if (r->len && !r->phase[0])	/* a bar cut short by a cancel is dropped */
			output(r, '\n');
		close(fd);
		while (waitpid(pid, &status, 0) < 0 && errno == EINTR)
			;
	} else {
		snprintf(r->line, sizeof r->line - 2, "avrdude error: cannot run avrdude: %s", strerror(errno));
		r->len = strlen(r->line);
		text_line(r);
		status = 127 << 8;
	}
	pthread_mutex_lock(&mutex);
	running = 0;
	child = 0;
	result = cancelled;
	pthread_mutex_unlock(&mutex);
	if (result)
		result = CANCELLED;
	else if (WIFEXITED(status) && WEXITSTATUS(status) == 0)
		result = 0;
	else if (r->code)
		result = r->code;
	else
		result = WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
	for (i = 0; i < nfd; i++) {
		close(fds[i]);
		free(fdargs[i]);
	}
	free(fdargs);
	free(argv);
	free(args);
	free(conf);
	free(r);
	return result;
}

JNIEXPORT void JNICALL Java_ru_dornezo_zflasheravr_avrdude_cCancel(JNIEnv *env, jclass cls)
{
	(void)env;
	(void)cls;
	pthread_mutex_lock(&mutex);
	if (running) {
		cancelled = 1;
		if (child)
			kill(child, SIGKILL);
	}
	pthread_mutex_unlock(&mutex);
}
