/*
 * libencap: the ESP tunnel behind com.lanvaro.vpn.NativeClass.
 * One process-wide SA: 3DES-CBC (alg 3) with HMAC-SHA1-96 (auth alg 2).
 * ESP = SPI(4) | seq(4) | IV(8) | ciphertext | ICV(12), ICV over SPI..ciphertext.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

#define ENC_3DES 3
#define AUTH_SHA1_96 2
#define HDR_LEN 8   /* SPI + sequence */
#define IV_LEN 8
#define ICV_LEN 12
#define ENC_KEY_LEN 24
#define AUTH_KEY_LEN 20

static pthread_mutex_t sa_lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
	int valid;
	uint32_t spi_loc, spi_rmt, seq, myip, peerip;
	unsigned char enc_key[ENC_KEY_LEN], auth_key[AUTH_KEY_LEN];
} sa;

static void put32(unsigned char *p, uint32_t v)
{
	p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static uint32_t get32(const unsigned char *p)
{
	return (uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3];
}

/* the usable length: the asked one, clamped to the array's real size */
static jsize clamp(JNIEnv *env, jbyteArray a, jlong len)
{
	jsize n;
	if (a == NULL || len <= 0)
		return 0;
	n = (*env)->GetArrayLength(env, a);
	return len < n ? (jsize)len : n;
}

/* 3DES-CBC without padding over len bytes (a multiple of 8), in to out */
static int des3(int enc, const unsigned char *iv, const unsigned char *in, int len, unsigned char *out)
{
	EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
	int n = 0, ok = ctx != NULL
		&& EVP_CipherInit_ex(ctx, EVP_des_ede3_cbc(), NULL, sa.enc_key, iv, enc)
		&& EVP_CIPHER_CTX_set_padding(ctx, 0)
		&& EVP_CipherUpdate(ctx, out, &n, in, len) && n == len;
	EVP_CIPHER_CTX_free(ctx);
	return ok;
}

/* first 12 bytes of HMAC-SHA1 over len bytes */
static int icv(const unsigned char *in, int len, unsigned char *out)
{
	unsigned char md[EVP_MAX_MD_SIZE];
	unsigned int mdlen = 0;
	if (HMAC(EVP_sha1(), sa.auth_key, AUTH_KEY_LEN, in, len, md, &mdlen) == NULL)
		return 0;
	memcpy(out, md, ICV_LEN);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_lanvaro_vpn_NativeClass_ipsec_1tunnel_1init(JNIEnv *env, jclass cls,
		jlong spi_loc, jlong spi_rmt, jbyteArray key, jshort alg, jshort auth_alg, jlong myip, jlong peerip)
{
	unsigned char km[ENC_KEY_LEN + AUTH_KEY_LEN];
	if (alg != ENC_3DES || auth_alg != AUTH_SHA1_96 || clamp(env, key, sizeof(km)) < (jsize)sizeof(km))
		return -1;
	(*env)->GetByteArrayRegion(env, key, 0, sizeof(km), (jbyte *)km);
	pthread_mutex_lock(&sa_lock);
	sa.spi_loc = (uint32_t)spi_loc;
	sa.spi_rmt = (uint32_t)spi_rmt;
	sa.myip = (uint32_t)myip;
	sa.peerip = (uint32_t)peerip;
	sa.seq = 1;
	memcpy(sa.enc_key, km, ENC_KEY_LEN);
	memcpy(sa.auth_key, km + ENC_KEY_LEN, AUTH_KEY_LEN);
	sa.valid = 1;
	pthread_mutex_unlock(&sa_lock);
	OPENSSL_cleanse(km, sizeof(km));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_lanvaro_vpn_NativeClass_encap(JNIEnv *env, jclass cls,
		jbyteArray ip, jlong dlength, jbyteArray espmsg, jlong sndlength)
{
	jsize in_len = clamp(env, ip, dlength), out_cap = clamp(env, espmsg, sndlength);
	int pad = (8 - (in_len + 2) % 8) % 8, ct_len = in_len + pad + 2, i;
	int esp_len = HDR_LEN + IV_LEN + ct_len + ICV_LEN, ret = -1;
	unsigned char *plain, *esp;
	if (ip == NULL || esp_len > out_cap)
		return -1;
	plain = malloc(ct_len);
	esp = malloc(esp_len);
	if (plain != NULL && esp != NULL) {
		/* inner packet | 1,2,3,... | pad length | next header 4 (IPv4) */
		(*env)->GetByteArrayRegion(env, ip, 0, in_len, (jbyte *)plain);
		for (i = 0; i < pad; i++)
			plain[in_len + i] = i + 1;
		plain[ct_len - 2] = pad;
		plain[ct_len - 1] = 4;
		pthread_mutex_lock(&sa_lock);
		if (sa.valid && RAND_bytes(esp + HDR_LEN, IV_LEN) == 1) {
			put32(esp, sa.spi_rmt);
			put32(esp + 4, sa.seq);
			if (des3(1, esp + HDR_LEN, plain, ct_len, esp + HDR_LEN + IV_LEN)
					&& icv(esp, esp_len - ICV_LEN, esp + esp_len - ICV_LEN)) {
				sa.seq++;
				ret = esp_len;
			}
		}
		pthread_mutex_unlock(&sa_lock);
		if (ret > 0)
			(*env)->SetByteArrayRegion(env, espmsg, 0, esp_len, (jbyte *)esp);
	}
	free(plain);
	free(esp);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_lanvaro_vpn_NativeClass_decap(JNIEnv *env, jclass cls,
		jbyteArray espmsg, jlong sndlength, jbyteArray ip, jlong dlength)
{
	jsize esp_len = clamp(env, espmsg, sndlength), out_cap = clamp(env, ip, dlength);
	int ct_len = esp_len - HDR_LEN - IV_LEN - ICV_LEN, in_len = -1, pad, i;
	unsigned char *esp, *plain, mac[ICV_LEN];
	if (ct_len < 8 || ct_len % 8 != 0)
		return -1;
	esp = malloc(esp_len);
	plain = malloc(ct_len);
	if (esp != NULL && plain != NULL) {
		(*env)->GetByteArrayRegion(env, espmsg, 0, esp_len, (jbyte *)esp);
		pthread_mutex_lock(&sa_lock);
		if (sa.valid && get32(esp) == sa.spi_loc && icv(esp, esp_len - ICV_LEN, mac)
				&& CRYPTO_memcmp(mac, esp + esp_len - ICV_LEN, ICV_LEN) == 0
				&& des3(0, esp + HDR_LEN, esp + HDR_LEN + IV_LEN, ct_len, plain)) {
			/* trailer: pad 1,2,3,... | pad length | next header 4 */
			pad = plain[ct_len - 2];
			if (plain[ct_len - 1] == 4 && pad <= ct_len - 2) {
				in_len = ct_len - 2 - pad;
				for (i = 0; i < pad; i++)
					if (plain[in_len + i] != i + 1)
						break;
				if (i < pad)
					in_len = -1;
			}
		}
		pthread_mutex_unlock(&sa_lock);
		if (in_len > out_cap)
			in_len = -1;
		if (in_len > 0)
			(*env)->SetByteArrayRegion(env, ip, 0, in_len, (jbyte *)plain);
	}
	free(esp);
	free(plain);
	return in_len;
}

JNIEXPORT void JNICALL Java_com_lanvaro_vpn_NativeClass_ipsec_1tunnel_1clean(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&sa_lock);
	OPENSSL_cleanse(&sa, sizeof(sa));
	pthread_mutex_unlock(&sa_lock);
}
