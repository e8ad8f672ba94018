/*
 * libslcq: the game's native side that UpdateResActivity calls.
 *
 * nativeCheckRes compares the meta of the installed resources with the downloaded remote meta
 * and writes check_result.txt in the resource folder, one line "updateState,path,uri,isFile"
 * for each resource to change, then calls back UpdateResActivity.doCheckResFinish().
 * A meta holds one line "path,md5,uri" for each resource; a path that ends in "/" is a folder.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define UPDATE_CHANGED 0
#define UPDATE_NEW 1
#define UPDATE_REMOVED 2

typedef struct {
    char *path;
    char *md5;
    char *uri;
} MetaEntry;

typedef struct {
    MetaEntry *entries;
    int count;
} Meta;

/* Reads a meta; a file that isn't there counts as empty. */
static void readMeta(const char *file, Meta *meta)
{
    char line[4096];
    FILE *f = fopen(file, "r");
    if (f == NULL)
        return;
    while (fgets(line, sizeof(line), f) != NULL) {
        char *md5, *uri;
        line[strcspn(line, "\r\n")] = '\0';
        md5 = strchr(line, ',');
        if (md5 == NULL)
            continue;
        *md5++ = '\0';
        uri = strchr(md5, ',');
        if (uri != NULL)
            *uri++ = '\0';
        else
            uri = "";
        meta->entries = realloc(meta->entries, (meta->count + 1) * sizeof(MetaEntry));
        meta->entries[meta->count].path = strdup(line);
        meta->entries[meta->count].md5 = strdup(md5);
        meta->entries[meta->count].uri = strdup(uri);
        meta->count++;
    }
    fclose(f);
}

static void freeMeta(Meta *meta)
{
    int i;
    for (i = 0; i < meta->count; i++) {
        free(meta->entries[i].path);
        free(meta->entries[i].md5);
        free(meta->entries[i].uri);
    }
    free(meta->entries);
}

static const MetaEntry *findEntry(const Meta *meta, const char *path)
{
    int i;
    for (i = 0; i < meta->count; i++) {
        if (strcmp(meta->entries[i].path, path) == 0)
            return &meta->entries[i];
    }
    return NULL;
}

static int isFile(const char *path)
{
    size_t len = strlen(path);
    return len == 0 || path[len - 1] != '/';
}

/* The String that a static Java method without arguments returns, as a malloc'ed UTF-8 copy. */
static char *callStaticString(JNIEnv *env, const char *className, const char *method)
{
    jclass cls = (*env)->FindClass(env, className);
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, method, "()Ljava/lang/String;");
    jstring str = (jstring) (*env)->CallStaticObjectMethod(env, cls, mid);
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
    (*env)->DeleteLocalRef(env, str);
    (*env)->DeleteLocalRef(env, cls);
    return copy;
}

JNIEXPORT void JNICALL Java_com_dalralor_slcq_UpdateResActivity_nativeCheckRes(JNIEnv *env, jclass clazz)
{
    char *localPath = callStaticString(env, "com/dalralor/utils/PublishUtil", "getLocalMetaPath");
    char *remotePath = callStaticString(env, "com/dalralor/utils/PublishUtil", "getRemoteMetaPath");
    char *resDir = callStaticString(env, "com/dalralor/utils/FileUtil", "getResourceDir");
    char *resultPath = malloc(strlen(resDir) + sizeof("/check_result.txt"));
    Meta local = { NULL, 0 }, remote = { NULL, 0 };
    FILE *out;
    int i;

    readMeta(localPath, &local);
    readMeta(remotePath, &remote);
    sprintf(resultPath, "%s/check_result.txt", resDir);
    out = fopen(resultPath, "w");
    if (out != NULL) {
        for (i = 0; i < remote.count; i++) {
            const MetaEntry *entry = &remote.entries[i];
            const MetaEntry *old = findEntry(&local, entry->path);
            if (old == NULL)
                fprintf(out, "%d,%s,%s,%d\n", UPDATE_NEW, entry->path, entry->uri, isFile(entry->path));
            else if (strcmp(old->md5, entry->md5) != 0)
                fprintf(out, "%d,%s,%s,%d\n", UPDATE_CHANGED, entry->path, entry->uri, isFile(entry->path));
        }
        /* Backwards, so that a folder's files are deleted before the folder that holds them. */
        for (i = local.count - 1; i >= 0; i--) {
            const MetaEntry *entry = &local.entries[i];
            if (findEntry(&remote, entry->path) == NULL)
                fprintf(out, "%d,%s,,%d\n", UPDATE_REMOVED, entry->path, isFile(entry->path));
        }
        fclose(out);
    }
    freeMeta(&local);
    freeMeta(&remote);
    free(resultPath);
    free(resDir);
    free(remotePath);
    free(localPath);

    (*env)->CallStaticVoidMethod(env, clazz, (*env)->GetStaticMethodID(env, clazz, "doCheckResFinish", "()V"));
}
