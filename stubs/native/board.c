/*
 * Stand-in board for the app's USB-serial programmer: an STK500v1 programmer (as avrdude's
 * arduino and stk500v1 programmers speak it) with an ATmega328P behind it. A thread of the
 * native stand-in library serves it on a pseudo-terminal; avrdude opens the slave side as its
 * port. The chip's memories live for the life of the process and start as a new chip.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

#define EOP 0x20
#define INSYNC 0x14
#define OK 0x10
#define NOSYNC 0x15
#define UNKNOWN 0x12

static unsigned char flash[32768], eeprom[1024];
static unsigned char lfuse = 0x62, hfuse = 0xD9, efuse = 0xFF, lockbits = 0xFF;
static const unsigned char signature[3] = { 0x1E, 0x95, 0x0F };
static const unsigned char calibration = 0x9C;
static unsigned char params[256];
static unsigned int address;	/* from LOAD_ADDRESS: flash in words, EEPROM see below */
/*
 * avrdude's arduino programmer (a bootloader's dialect) gives EEPROM word addresses and reads the
 * signature with READ_SIGN; its stk500v1 programmer gives byte addresses and reads the signature
 * through UNIVERSAL. Each run starts with GET_SYNC and byte addresses; READ_SIGN switches.
 */
static int eeprom_words;
static int master = -1;
static char slave_name[64];
static pthread_once_t once = PTHREAD_ONCE_INIT;

/* Next byte from avrdude; inside a command a pause of half a second drops the command. */
static int get(int wait)
{
	struct pollfd p = { master, POLLIN, 0 };
	unsigned char c;

	for (;;) {
		int r = poll(&p, 1, wait);
		if (r == 0)
			return -1;
		if (r > 0 && read(master, &c, 1) == 1)
			return c;
		usleep(10000);
	}
}

static void put(const unsigned char *data, int n)
{
	while (n > 0) {
		ssize_t w = write(master, data, n);
		if (w <= 0)
			return;
		data += w;
		n -= w;
	}
}

static int take(unsigned char *buf, int n)
{
	int i, c;

	for (i = 0; i < n; i++) {
		if ((c = get(500)) < 0)
			return 0;
		if (buf)
			buf[i] = c;
	}
	return 1;
}

/* Reads n argument bytes and the end of the command; a wrong end is answered NOSYNC. */
static int args(unsigned char *buf, int n)
{
	int c;

	if (!take(buf, n))
		return 0;
	c = get(500);
	if (c != EOP) {
		unsigned char r = NOSYNC;
		if (c >= 0)
			put(&r, 1);
		return 0;
	}
	return 1;
}

static void reply(const unsigned char *data, int n)
{
	unsigned char r = INSYNC;

	put(&r, 1);
	put(data, n);
	r = OK;
	put(&r, 1);
}

static void chip_erase(void)
{
	memset(flash, 0xFF, sizeof flash);
	memset(eeprom, 0xFF, sizeof eeprom);
	lockbits = 0xFF;
	usleep(9000);
}

/* The ISP instructions of the ATmega328P datasheet that avrdude sends through UNIVERSAL. */
static unsigned char isp(const unsigned char *b)
{
	switch (b[0]) {
	case 0xAC:
		if ((b[1] & 0xE0) == 0x80)
			chip_erase();
		else if ((b[1] & 0xE0) == 0xE0)
			lockbits = b[3];
		else if (b[1] == 0xA0)
			lfuse = b[3];
		else if (b[1] == 0xA8)
			hfuse = b[3];
		else if (b[1] == 0xA4)
			efuse = b[3];
		else
			return 0;
		usleep(4500);
		return 0;
	case 0x30: return (b[2] & 3) < 3 ? signature[b[2] & 3] : 0;
	case 0x38: return calibration;
	case 0x50: return b[1] == 0x08 ? efuse : lfuse;
	case 0x58: return b[1] == 0x08 ? hfuse : lockbits;
	}
	return 0;
}

/* The memory a page command names, with its size and the byte address the page starts at. */
static unsigned char *page(unsigned char type, unsigned int *size, unsigned int *at)
{
	if (type == 'E') {
		*size = sizeof eeprom;
		*at = eeprom_words ? address * 2 : address;
		return eeprom;
	}
	*size = sizeof flash;
	*at = address * 2;
	return flash;
}

static void *serve(void *arg)
{
	unsigned char b[4], out[256];
	unsigned int i, n, size, at;
	unsigned char *mem;
	int c;

	(void)arg;
	for (;;) {
		c = get(-1);
		switch (c) {
		case 0x30:	/* get sync */
			eeprom_words = 0;
			/* fall through */
		case 0x50:	/* enter progmode */
		case 0x51:	/* leave progmode */
			if (args(NULL, 0))
				reply(NULL, 0);
			break;
		case 0x41:	/* get parameter */
			if (args(b, 1))
				reply(&params[b[0]], 1);
			break;
		case 0x40:	/* set parameter */
			if (args(b, 2)) {
				params[b[0]] = b[1];
				reply(NULL, 0);
			}
			break;
		case 0x42:	/* set device */
			if (args(NULL, 20))
				reply(NULL, 0);
			break;
		case 0x45:	/* set device ext: the count includes itself */
			if ((c = get(500)) > 0 && args(NULL, c - 1))
				reply(NULL, 0);
			break;
		case 0x52:	/* chip erase */
			if (args(NULL, 0)) {
				chip_erase();
				reply(NULL, 0);
			}
			break;
		case 0x55:	/* load address */
			if (args(b, 2)) {
				address = b[0] | b[1] << 8;
				reply(NULL, 0);
			}
			break;
		case 0x56:	/* universal */
			if (args(b, 4)) {
				out[0] = isp(b);
				reply(out, 1);
			}
			break;
		case 0x64:	/* program page, a page-write time each */
			if (!take(b, 3))
				break;
			n = b[0] << 8 | b[1];
			if (n > 256 || !args(out, n))
				break;
			mem = page(b[2], &size, &at);
			for (i = 0; i < n; i++)
				mem[(at + i) % size] = out[i];
			usleep(4500);
			reply(NULL, 0);
			break;
		case 0x74:	/* read page */
			if (!args(b, 3))
				break;
			n = b[0] << 8 | b[1];
			if (n > 256)
				n = 256;
			mem = page(b[2], &size, &at);
			for (i = 0; i < n; i++)
				out[i] = mem[(at + i) % size];
			reply(out, n);
			break;
		case 0x75:	/* read signature */
			if (args(NULL, 0)) {
				eeprom_words = 1;
				reply(signature, 3);
			}
			break;
		case 0x76:	/* read oscillator calibration */
			if (args(NULL, 0))
				reply(&calibration, 1);
			break;
		default:
			if (c >= 0 && get(500) == EOP) {
				out[0] = UNKNOWN;
				put(out, 1);
			}
			break;
		}
	}
	return NULL;
}

static void start(void)
{
	pthread_t t;
	struct termios tio;
	int slave;

	memset(flash, 0xFF, sizeof flash);
	memset(eeprom, 0xFF, sizeof eeprom);
	params[0x80] = 2;	/* hardware version */
	params[0x81] = 1;	/* firmware 1.18 */
	params[0x82] = 18;
	params[0x84] = 50;	/* 5.0 V */
	params[0x85] = 50;
	params[0x89] = 1;
	master = posix_openpt(O_RDWR | O_NOCTTY | O_CLOEXEC);
	if (master < 0 || grantpt(master) || unlockpt(master) || ptsname_r(master, slave_name, sizeof slave_name))
		return;
	/* held open so that the master side never sees a hang-up between runs */
	slave = open(slave_name, O_RDWR | O_NOCTTY | O_CLOEXEC);
	if (slave < 0)
		return;
	tcgetattr(slave, &tio);
	cfmakeraw(&tio);
	tcsetattr(slave, TCSANOW, &tio);
	pthread_create(&t, NULL, serve, NULL);
	pthread_detach(t);
}

const char *board_port(void)
{
	pthread_once(&once, start);
	return slave_name[0] ? slave_name : NULL;
}
