/*
 * JNI native code behind elbelor.ext.turbojpeg.JpegLosslessDecoder.
 *
 * Decodes an 8-bit lossless (SOF3) JPEG stream held in a Java byte[] with GDCM's
 * 8-bit IJG libjpeg (gdcmjpeg8). The JPEG colour space is kept (no conversion)
 * and the samples are returned interleaved. outInfo receives
 * {width, height, num_components, jpeg_color_space}.
 * Any libjpeg error or corrupt-data warning, and any precision other than 8,
 * gives null.
 */
#include <stdio.h>
#include <stdlib.h>
#include <stddef.h>
#include <setjmp.h>
#include <limits.h>
#include <jni.h>
#include <gdcmjpeg/8/jpeglib.h>
#include <gdcmjpeg/8/jerror.h>

struct err_mgr {
    struct jpeg_error_mgr pub;
    jmp_buf jump;
};

static void on_error(j_common_ptr cinfo)
{
    longjmp(((struct err_mgr *) cinfo->err)->jump, 1);
}

/* Warnings (level -1) mean corrupt data: treat them as errors. Traces are ignored. */
static void on_message(j_common_ptr cinfo, int msg_level)
{
    if (msg_level < 0)
        longjmp(((struct err_mgr *) cinfo->err)->jump, 1);
}

/* Source manager over the whole stream in memory: running out of data is an error. */
static void src_noop(j_decompress_ptr cinfo) { (void) cinfo; }

static boolean src_fill(j_decompress_ptr cinfo)
{
    ERREXIT(cinfo, JERR_INPUT_EOF);
    return FALSE;
}

static void src_skip(j_decompress_ptr cinfo, long num_bytes)
{
    struct jpeg_source_mgr *src = cinfo->src;
    if (num_bytes <= 0)
        return;
    if ((size_t) num_bytes > src->bytes_in_buffer)
        ERREXIT(cinfo, JERR_INPUT_EOF);
    src->next_input_byte += num_bytes;
    src->bytes_in_buffer -= (size_t) num_bytes;
}

JNIEXPORT jbyteArray JNICALL
Java_elbelor_ext_turbojpeg_JpegLosslessDecoder_decodeRgbLosslessNative(
        JNIEnv *env, jclass cls, jbyteArray jpegData, jintArray outInfo)
{
    struct jpeg_decompress_struct cinfo;
    struct err_mgr jerr;
    struct jpeg_source_mgr src;
    jbyte *in;
    unsigned char *volatile out = NULL;
    jbyteArray result = NULL;
    jsize len;
    (void) cls;

    if (jpegData == NULL || outInfo == NULL || (*env)->GetArrayLength(env, outInfo) < 4)
        return NULL;
    len = (*env)->GetArrayLength(env, jpegData);
    if (len < 2)
        return NULL;
    in = (*env)->GetByteArrayElements(env, jpegData, NULL);
    if (in == NULL)
        return NULL;

    cinfo.err = jpeg_std_error(&jerr.pub);
    jerr.pub.error_exit = on_error;
    jerr.pub.emit_message = on_message;
    cinfo.mem = NULL; /* lets jpeg_destroy_decompress be a no-op if creation fails */
    if (setjmp(jerr.jump)) {
        jpeg_destroy_decompress(&cinfo);
        free(out);
        (*env)->ReleaseByteArrayElements(env, jpegData, in, JNI_ABORT);
        return NULL;
    }
    jpeg_create_decompress(&cinfo);

    src.next_input_byte = (const JOCTET *) in;
    src.bytes_in_buffer = (size_t) len;
    src.init_source = src_noop;
    src.fill_input_buffer = src_fill;
    src.skip_input_data = src_skip;
    src.resync_to_restart = jpeg_resync_to_restart;
    src.term_source = src_noop;
    cinfo.src = &src;

    jpeg_read_header(&cinfo, TRUE);
    if (cinfo.data_precision != 8)
        longjmp(jerr.jump, 1);
    cinfo.out_color_space = cinfo.jpeg_color_space;
    jpeg_start_decompress(&cinfo);

    {
        size_t stride = (size_t) cinfo.output_width * (size_t) cinfo.output_components;
        size_t total = stride * cinfo.output_height;
        if (total == 0 || total > INT_MAX)
            longjmp(jerr.jump, 1);
        out = malloc(total);
        if (out == NULL)
            longjmp(jerr.jump, 1);
        while (cinfo.output_scanline < cinfo.output_height) {
            JSAMPROW row = out + stride * cinfo.output_scanline;
            jpeg_read_scanlines(&cinfo, &row, 1);
        }
        jpeg_finish_decompress(&cinfo);

        {
            jint info[4];
            info[0] = (jint) cinfo.output_width;
            info[1] = (jint) cinfo.output_height;
            info[2] = (jint) cinfo.output_components;
            info[3] = (jint) cinfo.jpeg_color_space;
            (*env)->SetIntArrayRegion(env, outInfo, 0, 4, info);
        }
        result = (*env)->NewByteArray(env, (jsize) total);
        if (result != NULL)
            (*env)->SetByteArrayRegion(env, result, 0, (jsize) total, (const jbyte *) out);
    }

    jpeg_destroy_decompress(&cinfo);
    free(out);
    (*env)->ReleaseByteArrayElements(env, jpegData, in, JNI_ABORT);
    return result;
}
