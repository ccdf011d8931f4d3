/*
 * marble-access-jni: XML lookups for CustomXMLParser.
 * Plain text scanning of the document (modified UTF-8 from JNI, cut only at ASCII '<' and '>'):
 * elements are matched by exact name at any depth, same-name nesting is resolved by depth.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* If s points at "<name" followed by '>', '/' or whitespace, returns 1. */
static int is_open(const char *s, const char *name, size_t len)
{
  char c;
  if (s[0] != '<' || strncmp(s + 1, name, len) != 0)
    return 0;
  c = s[1 + len];
  return c == '>' || c == '/' || c == ' ' || c == '\t' || c == '\r' || c == '\n';
}

/* Finds the n-th start tag of name; sets inner/close bounds and the element end. Returns its start. */
static const char *find_elem(const char *doc, const char *name, int n,
                             const char **in_start, const char **in_end, const char **end)
{
  size_t len = strlen(name);
  const char *p, *q, *gt;
  int depth;

  for (p = strchr(doc, '<'); p; p = strchr(p + 1, '<')) {
    if (!is_open(p, name, len) || n-- > 0)
      continue;
    if (!(gt = strchr(p, '>')))
      return NULL;
    if (gt[-1] == '/') {                          /* <name/> */
      *in_start = *in_end = gt;
      *end = gt + 1;
      return p;
    }
    *in_start = gt + 1;
    for (depth = 1, q = strchr(gt + 1, '<'); q; q = strchr(q + 1, '<')) {
      if (is_open(q, name, len)) {
        const char *g = strchr(q, '>');
        if (g && g[-1] != '/')
          depth++;
      } else if (q[1] == '/' && strncmp(q + 2, name, len) == 0) {
        const char *g = q + 2 + len;
        while (*g == ' ' || *g == '\t' || *g == '\r' || *g == '\n')
          g++;
        if (*g == '>' && --depth == 0) {
          *in_end = q;
          *end = g + 1;
          return p;
        }
      }
    }
    return NULL;                                  /* never closed */
  }
  return NULL;
}

static jstring new_sub(JNIEnv *env, const char *from, const char *to)
{
  size_t n = to - from;
  char *buf = malloc(n + 1);
  jstring r;
  memcpy(buf, from, n);
  buf[n] = 0;
  r = (*env)->NewStringUTF(env, buf);
  free(buf);
  return r;
}

/* Inner text of the first element named tag, or "" when there is none. */
JNIEXPORT jstring JNICALL
Java_com_melbetia_access_android_utils_CustomXMLParser_xmlGetElementContentByNameJni(
    JNIEnv *env, jobject self, jstring doc, jstring tag)
{
  const char *d, *t, *is, *ie, *e;
  jstring r;

  if (doc == NULL)
    return (*env)->NewStringUTF(env, "");
  d = (*env)->GetStringUTFChars(env, doc, NULL);
  t = (*env)->GetStringUTFChars(env, tag, NULL);
  r = find_elem(d, t, 0, &is, &ie, &e) ? new_sub(env, is, ie) : (*env)->NewStringUTF(env, "");
  (*env)->ReleaseStringUTFChars(env, tag, t);
  (*env)->ReleaseStringUTFChars(env, doc, d);
  return r;
}

/* The n-th (0-based) whole element named tag, with its own tags, or null. */
JNIEXPORT jstring JNICALL
Java_com_melbetia_access_android_utils_CustomXMLParser_xmlElemGetJni(
    JNIEnv *env, jobject self, jstring doc, jstring tag, jint n)
{
  const char *d, *t, *p, *is, *ie, *e;
  jstring r = NULL;

  if (doc == NULL)
    return NULL;
  d = (*env)->GetStringUTFChars(env, doc, NULL);
  t = (*env)->GetStringUTFChars(env, tag, NULL);
  if (n >= 0 && (p = find_elem(d, t, n, &is, &ie, &e)) != NULL)
    r = new_sub(env, p, e);
  (*env)->ReleaseStringUTFChars(env, tag, t);
  (*env)->ReleaseStringUTFChars(env, doc, d);
  return r;
}
