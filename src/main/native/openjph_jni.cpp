// openjph_jni.cpp
// elbelor.ext.htj2k.OpenJphWrapper 의 JNI 구현 (OpenJPH 기반 HTJ2K 디코딩).
// nativeTranscodeToLevel / nativeEncode 는 구현하지 않는다 (호출하는 곳 없음).

#include <jni.h>

#include <cstdint>
#include <stdexcept>
#include <vector>

#include <openjph/ojph_arch.h>
#include <openjph/ojph_codestream.h>
#include <openjph/ojph_file.h>
#include <openjph/ojph_mem.h>
#include <openjph/ojph_params.h>
#include <openjph/ojph_version.h>

#define OJPH_STR2(x) #x
#define OJPH_STR(x) OJPH_STR2(x)

namespace {

void throwJava(JNIEnv* env, const char* msg) {
    if (env->ExceptionCheck()) {
        return; // 이미 Java 예외가 걸려 있으면 그대로 둔다
    }
    jclass cls = env->FindClass("java/lang/RuntimeException");
    if (cls != nullptr) {
        env->ThrowNew(cls, msg);
        env->DeleteLocalRef(cls);
    }
}

// 헤더까지 읽은 코드스트림. Java byte[] 는 복사해 둔다 (OpenJPH 호출 중에 JVM 배열을 잡고 있지 않도록).
// null / 빈 배열은 Java 쪽(OpenJphWrapper)에서 이미 걸러진다.
struct Codestream {
    std::vector<ojph::ui8> input;
    ojph::mem_infile file;
    ojph::codestream cs;

    Codestream(JNIEnv* env, jbyteArray data) : input((size_t)env->GetArrayLength(data)) {
        env->GetByteArrayRegion(data, 0, (jsize)input.size(), reinterpret_cast<jbyte*>(input.data()));
        file.open(input.data(), input.size());
        cs.read_headers(&file);
    }
};

// 공통 예외 처리: 모든 C++ 예외를 Java RuntimeException 으로 변환
// (OpenJPH 의 기본 에러 핸들러는 메시지를 stderr 에 쓰고 std::runtime_error 를 던진다)
#define JNI_TRY try {
#define JNI_CATCH(env)                                              \
    } catch (const std::exception& e) {                             \
        throwJava(env, e.what());                                   \
    } catch (...) {                                                 \
        throwJava(env, "OpenJPH: unknown native error");            \
    }

} // namespace

extern "C" {

JNIEXPORT jstring JNICALL
Java_elbelor_ext_htj2k_OpenJphWrapper_nativeGetVersion(JNIEnv* env, jobject) {
    return env->NewStringUTF(OJPH_STR(OPENJPH_VERSION_MAJOR) "." OJPH_STR(OPENJPH_VERSION_MINOR) "." OJPH_STR(
        OPENJPH_VERSION_PATCH));
}

// 디코딩: level 0 = 원본, level n = 해상도 n 단계 축소.
// 출력: bitDepth <= 8 이면 샘플당 1바이트, 아니면 2바이트 little-endian. 컴포넌트는 interleave.
JNIEXPORT jbyteArray JNICALL
Java_elbelor_ext_htj2k_OpenJphWrapper_nativeDecode(JNIEnv* env, jobject, jbyteArray data, jint level) {
    JNI_TRY
        Codestream in(env, data);
        ojph::codestream& cs = in.cs;
        if (level > 0) {
            cs.restrict_input_resolution((ojph::ui32)level, (ojph::ui32)level);
        }

        ojph::param_siz siz = cs.access_siz();
        ojph::ui32 comps = siz.get_num_components();
        ojph::ui32 width = siz.get_recon_width(0);
        ojph::ui32 height = siz.get_recon_height(0);
        ojph::ui32 maxDepth = 0;
        for (ojph::ui32 c = 0; c < comps; c++) {
            if (siz.get_recon_width(c) != width || siz.get_recon_height(c) != height) {
                throw std::runtime_error("components with different sizes are not supported");
            }
            if (siz.get_bit_depth(c) > maxDepth) {
                maxDepth = siz.get_bit_depth(c);
            }
        }
        if (comps == 0 || width == 0 || height == 0) {
            throw std::runtime_error("empty image");
        }
        if (maxDepth > 16) {
            throw std::runtime_error("bit depth > 16 is not supported");
        }
        size_t bytesPerSample = maxDepth <= 8 ? 1 : 2;
        size_t total = (size_t)width * height * comps * bytesPerSample;
        if (total > (size_t)INT32_MAX) {
            throw std::runtime_error("decoded image too large");
        }

        // 값 범위 (손실 압축 시 범위를 벗어날 수 있으므로 clamp)
        std::vector<int> lo(comps), hi(comps);
        for (ojph::ui32 c = 0; c < comps; c++) {
            ojph::ui32 bd = siz.get_bit_depth(c);
            if (siz.is_signed(c)) {
                lo[c] = -(1 << (bd - 1));
                hi[c] = (1 << (bd - 1)) - 1;
            } else {
                lo[c] = 0;
                hi[c] = (int)((1u << bd) - 1);
            }
        }

        cs.set_planar(false);
        cs.create();

        std::vector<ojph::ui8> out(total);
        std::vector<ojph::ui32> rowOf(comps, 0); // 컴포넌트별 다음 행 번호
        size_t pixelStride = comps * bytesPerSample;
        for (size_t n = 0; n < (size_t)height * comps; n++) {
            ojph::ui32 c = 0;
            ojph::line_buf* line = cs.pull(c);
            if (line == nullptr || c >= comps || rowOf[c] >= height) {
                throw std::runtime_error("unexpected line from decoder");
            }
            ojph::ui8* dst = out.data() + (size_t)rowOf[c] * width * pixelStride + c * bytesPerSample;
            const ojph::si32* src = line->i32;
            for (ojph::ui32 x = 0; x < width; x++, dst += pixelStride) {
                int v = src[x];
                v = v < lo[c] ? lo[c] : (v > hi[c] ? hi[c] : v);
                dst[0] = (ojph::ui8)(v & 0xFF);
                if (bytesPerSample == 2) {
                    dst[1] = (ojph::ui8)((v >> 8) & 0xFF);
                }
            }
            rowOf[c]++;
        }
        cs.close();

        jbyteArray result = env->NewByteArray((jsize)total);
        if (result == nullptr) {
            return nullptr; // OutOfMemoryError 가 이미 걸려 있음
        }
        env->SetByteArrayRegion(result, 0, (jsize)total, reinterpret_cast<const jbyte*>(out.data()));
        return result;
    JNI_CATCH(env)
    return nullptr;
}

// {width, height, components, bitDepth(컴포넌트 0)} - 원본 해상도 기준
JNIEXPORT jintArray JNICALL
Java_elbelor_ext_htj2k_OpenJphWrapper_nativeGetImageSize(JNIEnv* env, jobject, jbyteArray data) {
    JNI_TRY
        Codestream in(env, data);
        ojph::param_siz siz = in.cs.access_siz();
        ojph::point extent = siz.get_image_extent();
        ojph::point offset = siz.get_image_offset();
        jint info[4] = {
            (jint)(extent.x - offset.x),
            (jint)(extent.y - offset.y),
            (jint)siz.get_num_components(),
            (jint)siz.get_bit_depth(0),
        };
        jintArray result = env->NewIntArray(4);
        if (result == nullptr) {
            return nullptr;
        }
        env->SetIntArrayRegion(result, 0, 4, info);
        return result;
    JNI_CATCH(env)
    return nullptr;
}

JNIEXPORT jint JNICALL
Java_elbelor_ext_htj2k_OpenJphWrapper_nativeGetDecompositionLevels(JNIEnv* env, jobject, jbyteArray data) {
    JNI_TRY
        return (jint)Codestream(env, data).cs.access_cod().get_num_decompositions();
    JNI_CATCH(env)
    return -1;
}

} // extern "C"
