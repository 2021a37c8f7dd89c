/*
 * Stand-in for the app's native transcoder (libsfftranscoder), outside code that can't be had.
 * MainActivity's four native entry points do their work by running Debian's ffmpeg program on
 * the given files; each returns ffmpeg's exit status (-1 when it could not be run). The ten codec
 * libraries that MainActivity also loads are empty stand-ins, built by the pom.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>
#include <sys/wait.h>

#define MAX_ARGS 64

typedef struct {
    const char *argv[MAX_ARGS];
    int argc;
} Command;

static void add(Command *c, const char *arg) {
    if (c->argc < MAX_ARGS - 1) c->argv[c->argc++] = arg;
}

static void start(Command *c) {
    c->argc = 0;
    add(c, "ffmpeg"); add(c, "-y"); add(c, "-nostdin"); add(c, "-hide_banner");
    add(c, "-loglevel"); add(c, "error");
}

/* One frame out, as a good quality image */
static void image_out(Command *c, const char *out) {
    add(c, "-frames:v"); add(c, "1"); add(c, "-update"); add(c, "1"); add(c, "-q:v"); add(c, "2");
    add(c, out);
}

static int run(Command *c) {
    int status;
    pid_t pid;
    c->argv[c->argc] = NULL;
    pid = fork();
    if (pid == 0) {
        execvp(c->argv[0], (char *const *) c->argv);
        _exit(127);
    }
    if (pid < 0 || waitpid(pid, &status, 0) < 0) return -1;
    return WIFEXITED(status) ? WEXITSTATUS(status) : -1;
}

/* Java strings held for the length of one call */
typedef struct {
    JNIEnv *env;
    jstring js[12];
    const char *s[12];
    int n;
} Strings;

static const char *str(Strings *h, jstring j) {
    const char *s = (*h->env)->GetStringUTFChars(h->env, j, NULL);
    h->js[h->n] = j;
    h->s[h->n++] = s;
    return s;
}

static void release(Strings *h) {
    int i;
    for (i = 0; i < h->n; i++) (*h->env)->ReleaseStringUTFChars(h->env, h->js[i], h->s[i]);
}

/* VideoCrop(source, output, width, height, left, top) */
JNIEXPORT jint JNICALL Java_com_briroto_happybirthday_MainActivity_VideoCrop(JNIEnv *env, jclass cls,
        jstring source, jstring output, jstring width, jstring height, jstring left, jstring top) {
    Strings h = {env};
    Command c;
    char crop[128];
    int rc;
    snprintf(crop, sizeof crop, "crop=%s:%s:%s:%s:exact=1", str(&h, width), str(&h, height), str(&h, left), str(&h, top));
    start(&c);
    add(&c, "-i"); add(&c, str(&h, source)); add(&c, "-vf"); add(&c, crop);
    image_out(&c, str(&h, output));
    rc = run(&c);
    release(&h);
    return rc;
}

/* ImageMask(photo, output, mask, overlay): the photo where the mask is white, the overlay elsewhere */
JNIEXPORT jint JNICALL Java_com_briroto_happybirthday_MainActivity_ImageMask(JNIEnv *env, jclass cls,
        jstring photo, jstring output, jstring mask, jstring overlay) {
    Strings h = {env};
    Command c;
    int rc;
    start(&c);
    add(&c, "-i"); add(&c, str(&h, photo)); add(&c, "-i"); add(&c, str(&h, mask));
    add(&c, "-i"); add(&c, str(&h, overlay));
    add(&c, "-filter_complex");
    add(&c, "[0:v][2:v]scale2ref[ph][ov];[1:v][ov]scale2ref[mk][ovr];[ovr]format=gbrp[a];"
            "[ph]format=gbrp[b];[mk]format=gray,format=gbrp[m];[a][b][m]maskedmerge");
    image_out(&c, str(&h, output));
    rc = run(&c);
    release(&h);
    return rc;
}

/* ImageFilter(source, output, eq options) */
JNIEXPORT jint JNICALL Java_com_briroto_happybirthday_MainActivity_ImageFilter(JNIEnv *env, jclass cls,
        jstring source, jstring output, jstring options) {
    Strings h = {env};
    Command c;
    int rc;
    start(&c);
    add(&c, "-i"); add(&c, str(&h, source)); add(&c, "-vf"); add(&c, str(&h, options));
    image_out(&c, str(&h, output));
    rc = run(&c);
    release(&h);
    return rc;
}

#define CLIP "scale=900:600:force_original_aspect_ratio=decrease,pad=900:600:(ow-iw)/2:(oh-ih)/2,setsar=1,fps=25,format=yuv420p"

/* The zoom of each scale direction, in the order of PhotoFragment's scale buttons */
static const char *ZOOM[] = {"1", "1+0.3*on/49", "1.3-0.3*on/49"};
static const char *ZOOM_X[] = {"0", "(iw-iw/zoom)/2", "0", "iw-iw/zoom", "0", "iw-iw/zoom"};
static const char *ZOOM_Y[] = {"0", "(ih-ih/zoom)/2", "0", "0", "ih-ih/zoom", "ih-ih/zoom"};

/*
 * VideoMix(music or "", before, after, output, photo1..4, direction1..4): one 900x600 H.264 mp4
 * of before, each photo for 2 s with its zoom, then after; the music as its sound when given.
 */
JNIEXPORT jint JNICALL Java_com_briroto_happybirthday_MainActivity_VideoMix(JNIEnv *env, jclass cls,
        jstring music, jstring before, jstring after, jstring output,
        jstring photo1, jstring photo2, jstring photo3, jstring photo4,
        jint dir1, jint dir2, jint dir3, jint dir4) {
    Strings h = {env};
    Command c;
    jstring photos[4] = {photo1, photo2, photo3, photo4};
    int dirs[4] = {dir1, dir2, dir3, dir4};
    char graph[2048];
    int i, len, rc;
    const char *strMusic = str(&h, music);

    start(&c);
    add(&c, "-i"); add(&c, str(&h, before)); add(&c, "-i"); add(&c, str(&h, after));
    for (i = 0; i < 4; i++) { add(&c, "-i"); add(&c, str(&h, photos[i])); }
    if (strMusic[0]) { add(&c, "-stream_loop"); add(&c, "-1"); add(&c, "-i"); add(&c, strMusic); }

    len = snprintf(graph, sizeof graph, "[0:v]" CLIP "[b];[1:v]" CLIP "[a]");
    for (i = 0; i < 4; i++) {
        int d = (dirs[i] >= 0 && dirs[i] <= 10) ? dirs[i] : 0;
        len += snprintf(graph + len, sizeof graph - len,
                ";[%d:v]scale=1800:1200:force_original_aspect_ratio=increase,crop=1800:1200,setsar=1,"
                "zoompan=z=%s:x=%s:y=%s:d=50:s=900x600:fps=25,setsar=1,format=yuv420p[p%d]",
                i + 2, ZOOM[d == 0 ? 0 : 2 - d % 2], ZOOM_X[(d + 1) / 2], ZOOM_Y[(d + 1) / 2], i);
    }
    snprintf(graph + len, sizeof graph - len, ";[b][p0][p1][p2][p3][a]concat=n=6:v=1:a=0[v]");
    add(&c, "-filter_complex"); add(&c, graph); add(&c, "-map"); add(&c, "[v]");
    if (strMusic[0]) { add(&c, "-map"); add(&c, "6:a"); add(&c, "-c:a"); add(&c, "aac"); add(&c, "-shortest"); }
    else add(&c, "-an");
    add(&c, "-c:v"); add(&c, "libx264"); add(&c, "-preset"); add(&c, "veryfast"); add(&c, "-pix_fmt"); add(&c, "yuv420p");
    add(&c, str(&h, output));
    rc = run(&c);
    release(&h);
    return rc;
}
