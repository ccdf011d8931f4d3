/*
 * marble-access-jni: key material for MasterKeyManager.
 * Each native hands its values back through the Java setDataN callbacks. Everything lives on the
 * stack, so the callbacks may re-enter these functions. Derived values use SHA-256 (below).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <stdint.h>

#define INIT_PASSWORD   "mArb1e#InitKey$2093"
#define ENC_TRANSFORM   "AES/CBC/PKCS5Padding"
#define ENC_IV          "4d61726231654976a3c05f17e92b6d84"
#define SERVER_KS_PASS  "marbleTrust#7391"
#define CLIENT_KS_PASS  "marbleClient#5526"

/* ---- compact SHA-256 ---- */
static const uint32_t K[64] = {
  0x428a2f98,0x71374491,0xb5c0fbcf,0xe9b5dba5,0x3956c25b,0x59f111f1,0x923f82a4,0xab1c5ed5,
  0xd807aa98,0x12835b01,0x243185be,0x550c7dc3,0x72be5d74,0x80deb1fe,0x9bdc06a7,0xc19bf174,
  0xe49b69c1,0xefbe4786,0x0fc19dc6,0x240ca1cc,0x2de92c6f,0x4a7484aa,0x5cb0a9dc,0x76f988da,
  0x983e5152,0xa831c66d,0xb00327c8,0xbf597fc7,0xc6e00bf3,0xd5a79147,0x06ca6351,0x14292967,
  0x27b70a85,0x2e1b2138,0x4d2c6dfc,0x53380d13,0x650a7354,0x766a0abb,0x81c2c92e,0x92722c85,
  0xa2bfe8a1,0xa81a664b,0xc24b8b70,0xc76c51a3,0xd192e819,0xd6990624,0xf40e3585,0x106aa070,
  0x19a4c116,0x1e376c08,0x2748774c,0x34b0bcb5,0x391c0cb3,0x4ed8aa4a,0x5b9cca4f,0x682e6ff3,
  0x748f82ee,0x78a5636f,0x84c87814,0x8cc70208,0x90befffa,0xa4506ceb,0xbef9a3f7,0xc67178f2};

#define ROR(x, n) (((x) >> (n)) | ((x) << (32 - (n))))

static void sha256_block(uint32_t h[8], const unsigned char *b)
{
  uint32_t w[64], s[8], t1, t2;
  int i;
  for (i = 0; i < 16; i++)
    w[i] = (uint32_t)b[4*i] << 24 | b[4*i+1] << 16 | b[4*i+2] << 8 | b[4*i+3];
  for (; i < 64; i++)
    w[i] = w[i-16] + (ROR(w[i-15], 7) ^ ROR(w[i-15], 18) ^ (w[i-15] >> 3)) + w[i-7]
         + (ROR(w[i-2], 17) ^ ROR(w[i-2], 19) ^ (w[i-2] >> 10));
  memcpy(s, h, sizeof s);
  for (i = 0; i < 64; i++) {
    t1 = s[7] + (ROR(s[4], 6) ^ ROR(s[4], 11) ^ ROR(s[4], 25)) + ((s[4] & s[5]) ^ (~s[4] & s[6]))
       + K[i] + w[i];
    t2 = (ROR(s[0], 2) ^ ROR(s[0], 13) ^ ROR(s[0], 22)) + ((s[0] & s[1]) ^ (s[0] & s[2]) ^ (s[1] & s[2]));
    memmove(s + 1, s, 7 * sizeof(uint32_t));
    s[4] += t1;
    s[0] = t1 + t2;
  }
  for (i = 0; i < 8; i++)
    h[i] += s[i];
}

/* SHA-256 of the concatenation of a, b and c. */
static void sha256(unsigned char out[32], const char *a, const char *b, const char *c)
{
  uint32_t h[8] = {0x6a09e667,0xbb67ae85,0x3c6ef372,0xa54ff53a,0x510e527f,0x9b05688c,0x1f83d9ab,0x5be0cd19};
  const char *parts[3] = {a, b, c};
  unsigned char buf[64];
  uint64_t bits = 0;
  size_t n = 0, i;
  int k;

  for (k = 0; k < 3; k++)
    for (i = 0; parts[k][i]; i++) {
      buf[n++] = parts[k][i];
      bits += 8;
      if (n == 64) {
        sha256_block(h, buf);
        n = 0;
      }
    }
  buf[n++] = 0x80;
  if (n > 56) {
    memset(buf + n, 0, 64 - n);
    sha256_block(h, buf);
    n = 0;
  }
  memset(buf + n, 0, 56 - n);
  for (k = 0; k < 8; k++)
    buf[56 + k] = bits >> (56 - 8 * k);
  sha256_block(h, buf);
  for (k = 0; k < 32; k++)
    out[k] = h[k / 4] >> (24 - 8 * (k % 4));
}

static void to_hex(char *out, const unsigned char *b, int n)
{
  int i;
  for (i = 0; i < n; i++)
    sprintf(out + 2 * i, "%02x", b[i]);
}

/* ---- JNI helpers ---- */
static void call_set(JNIEnv *env, jobject self, const char *name, const char *sig,
                     const char *s1, const char *s2, const char *s3)
{
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, sig);
  jstring j1 = (*env)->NewStringUTF(env, s1);
  jstring j2 = s2 ? (*env)->NewStringUTF(env, s2) : NULL;
  jstring j3 = s3 ? (*env)->NewStringUTF(env, s3) : NULL;
  (*env)->CallVoidMethod(env, self, m, j1, j2, j3);
}

/* Calls a String getter on self and copies the result into buf; returns 0 on exception or null. */
static int call_get(JNIEnv *env, jobject self, const char *name, char *buf, size_t size)
{
  jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, "()Ljava/lang/String;");
  jstring s = (*env)->CallObjectMethod(env, self, m);
  const char *c;
  if ((*env)->ExceptionCheck(env) || s == NULL)
    return 0;
  c = (*env)->GetStringUTFChars(env, s, NULL);
  snprintf(buf, size, "%s", c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return 1;
}

#define MKM(name) Java_com_melbetia_access_android_dataencryption_MasterKeyManager_##name

/* Fresh random 256-bit master key, as 64 hex digits. */
JNIEXPORT void JNICALL MKM(initKeysJni)(JNIEnv *env, jobject self)
{
  unsigned char raw[32];
  char hex[65];
  FILE *f = fopen("/dev/urandom", "rb");
  if (f == NULL || fread(raw, 1, sizeof raw, f) != sizeof raw) {
    if (f)
      fclose(f);
    return;
  }
  fclose(f);
  to_hex(hex, raw, 32);
  call_set(env, self, "setData1", "(Ljava/lang/String;)V", hex, NULL, NULL);
}

/* Initial key parts, derived from the device address and package name only (stable across starts). */
JNIEXPORT void JNICALL MKM(generateInitKeyJni)(JNIEnv *env, jobject self)
{
  char a1[256], a2[256], pub[65], rnd[65];
  unsigned char d[32];
  if (!call_get(env, self, "getAddrs1", a1, sizeof a1) || !call_get(env, self, "getAddrs2", a2, sizeof a2))
    return;
  sha256(d, "marble-pub|", a1, a2);
  to_hex(pub, d, 32);
  sha256(d, "marble-rnd|", a2, a1);
  to_hex(rnd, d, 32);
  call_set(env, self, "setData2", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V",
           INIT_PASSWORD, pub, rnd);
}

JNIEXPORT void JNICALL MKM(initEncryptionJni)(JNIEnv *env, jobject self)
{
  call_set(env, self, "setData3", "(Ljava/lang/String;Ljava/lang/String;)V", ENC_TRANSFORM, ENC_IV, NULL);
}

JNIEXPORT void JNICALL MKM(initServerKeystore)(JNIEnv *env, jobject self)
{
  call_set(env, self, "setData5", "(Ljava/lang/String;)V", SERVER_KS_PASS, NULL, NULL);
}

JNIEXPORT void JNICALL MKM(initClientKeystore)(JNIEnv *env, jobject self)
{
  call_set(env, self, "setData4", "(Ljava/lang/String;)V", CLIENT_KS_PASS, NULL, NULL);
}

/* Locally administered address "02:xx:xx:xx:xx:xx" from a hash of the package name. */
JNIEXPORT void JNICALL MKM(generateWifiReplacementKey)(JNIEnv *env, jobject self)
{
  char pkg[256], mac[18];
  unsigned char d[32];
  if (!call_get(env, self, "getAddrs2", pkg, sizeof pkg))
    return;
  sha256(d, "marble-wifi|", pkg, "");
  snprintf(mac, sizeof mac, "02:%02x:%02x:%02x:%02x:%02x", d[0], d[1], d[2], d[3], d[4]);
  call_set(env, self, "setData6", "(Ljava/lang/String;)V", mac, NULL, NULL);
}
