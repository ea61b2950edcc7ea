package elbelor.ext.htj2k;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenJPH JNI Wrapper
 *
 * <p>OpenJPH 네이티브 라이브러리에 대한 Java Wrapper입니다.
 * HTJ2K(High Throughput JPEG 2000) 디코딩 기능을 제공합니다.</p>
 *
 * <h3>라이브러리 로드 순서:</h3>
 * <ol>
 *   <li>jdk/bin/openjph_jni.dll (배포 JDK 폴더)</li>
 *   <li>libs/openjph_jni.dll (개발 환경)</li>
 *   <li>상위 디렉토리 경로들</li>
 *   <li>시스템 라이브러리 경로</li>
 *   <li>JAR 내장 라이브러리 (resources/native/)</li>
 * </ol>
 *
 * <h3>Resolution Level 설명:</h3>
 * <p>HTJ2K는 다중 해상도(Multi-Resolution) 구조를 지원합니다.</p>
 * <ul>
 *   <li>Level 0: 원본 해상도 (Full Resolution)</li>
 *   <li>Level 1: 1/2 해상도 (Half Resolution)</li>
 *   <li>Level 2: 1/4 해상도 (Quarter Resolution)</li>
 * </ul>
 *
 * @see OpenJphException
 */
public class OpenJphWrapper {

    private static final Logger logger = LoggerFactory.getLogger(OpenJphWrapper.class);

    private static final String LIBRARY_NAME = "openjph_jni";

    /**
     * 싱글톤 인스턴스
     * Double-checked locking을 위해 volatile 사용
     */
    private static volatile OpenJphWrapper instance;

    /**
     * 라이브러리 로드 상태
     */
    private static volatile boolean libraryLoaded = false;

    /**
     * 라이브러리 로드 에러 저장
     */
    private static volatile Throwable loadError = null;

    // 정적 초기화: 네이티브 라이브러리 로드
    static {
        // This runs once, when the class is initialised. Link failures are caught and recorded
        // instead of failing class init, so callers find out through isAvailable or
        // ensureAvailable.
        loadNativeLibrary();
    }

    /**
     * 네이티브 라이브러리 경로 자동 탐색 및 로드
     */
    private static void loadNativeLibrary() {
        // Paths are tried in order and the first existing file wins. Only files named
        // openjph_jni.dll are looked for here. Other platforms find the library only through the
        // system path or the bundled resource.
        String[] possiblePaths = {
            // 1. 프로젝트 루트의 jdk/bin (배포 JDK 폴더) - 최우선
            System.getProperty("user.dir") + File.separator + "jdk" +
                File.separator + "bin" + File.separator + "openjph_jni.dll",
            // 2. 프로젝트 루트의 libs 폴더 (개발 환경)
            System.getProperty("user.dir") + File.separator + "libs" +
                File.separator + "openjph_jni.dll",
            // 3. 상위 디렉토리의 libs 폴더
            System.getProperty("user.dir") + File.separator + ".." +
                File.separator + "libs" + File.separator + "openjph_jni.dll",
            // 4. 두 단계 상위 디렉토리의 libs 폴더
            System.getProperty("user.dir") + File.separator + ".." +
                File.separator + ".." + File.separator + "libs" +
                File.separator + "openjph_jni.dll",
            // 5. lib 폴더
            System.getProperty("user.dir") + File.separator + "lib" +
                File.separator + "openjph_jni.dll",
            // 6. 상대 경로
            "libs" + File.separator + "openjph_jni.dll",
            "../libs/openjph_jni.dll",
            "../../libs/openjph_jni.dll",
        };

        logger.debug("[DICOM] OpenJPH 라이브러리 탐색: user.dir = {}", System.getProperty("user.dir"));

        for (String libPath : possiblePaths) {
            try {
                File libFile = new File(libPath);
                logger.debug("[DICOM] OpenJPH 경로 시도: {} (존재: {})", libFile.getAbsolutePath(), libFile.exists());
                if (libFile.exists()) {
                    // A file that exists but fails to link is logged, and the search moves on to
                    // the next path.
                    System.load(libFile.getAbsolutePath());
                    libraryLoaded = true;
                    logger.info("[DICOM] OpenJPH 네이티브 라이브러리 로드 성공: {}", libFile.getAbsolutePath());
                    return;
                }
            } catch (UnsatisfiedLinkError e) {
                logger.debug("[DICOM] OpenJPH 경로 로드 실패 {}: {}", libPath, e.getMessage());
                // 계속 다음 경로 시도
            }
        }

        // 시스템 라이브러리 경로에서 로드 시도
        try {
            // loadLibrary maps the name to the platform file name, for example openjph_jni.dll on
            // Windows or libopenjph_jni.so on Linux.
            System.loadLibrary(LIBRARY_NAME);
            libraryLoaded = true;
            logger.info("[DICOM] OpenJPH 네이티브 라이브러리 시스템 경로에서 로드 성공");
        } catch (UnsatisfiedLinkError e) {
            logger.debug("[DICOM] OpenJPH 시스템 경로 로드 실패: {}", e.getMessage());

            // JAR 내장 라이브러리 로드 시도 (resources/native/에서 추출)
            try {
                loadBundledLibrary();
                libraryLoaded = true;
                logger.info("[DICOM] OpenJPH 네이티브 라이브러리 JAR 내장 리소스에서 로드 성공");
            } catch (Exception | UnsatisfiedLinkError e2) {
                // loadError is set only when every attempt fails, and it holds only the
                // bundled-load error. Earlier failures are only logged.
                loadError = e2;
                logger.warn("[DICOM] OpenJPH 네이티브 라이브러리를 찾을 수 없습니다. HTJ2K 디코딩이 비활성화됩니다. 오류: {}", e2.getMessage());
            }
        }
    }

    /**
     * JAR 내장 라이브러리 로드
     *
     * <p>JAR 내부에 번들링된 네이티브 라이브러리를 추출하여 로드합니다.
     * resources/native/{os}/{arch}/ 경로에서 라이브러리를 찾습니다.</p>
     */
    private static void loadBundledLibrary() throws IOException {
        // "aarch64" selects the arm64 folder; on Windows and Linux any other arch containing "64"
        // selects x64.
        String osName = System.getProperty("os.name").toLowerCase();
        String osArch = System.getProperty("os.arch").toLowerCase();

        String libName;
        String resourcePath;

        if (osName.contains("win")) {
            libName = "openjph_jni.dll";
            resourcePath = "/native/windows/" + (osArch.contains("aarch64") ? "arm64" : osArch.contains("64") ? "x64" : "x86") + "/" + libName;
        } else if (osName.contains("linux")) {
            libName = "libopenjph_jni.so";
            resourcePath = "/native/linux/" + (osArch.contains("aarch64") ? "arm64" : osArch.contains("64") ? "x64" : "x86") + "/" + libName;
        } else if (osName.contains("mac")) {
            libName = "libopenjph_jni.dylib";
            resourcePath = "/native/macos/" + (osArch.contains("aarch64") ? "arm64" : "x64") + "/" + libName;
        } else {
            // An UnsatisfiedLinkError is thrown for unknown systems. The caller's multi-catch
            // records it as loadError.
            throw new UnsatisfiedLinkError("Unsupported operating system: " + osName);
        }

        InputStream is = OpenJphWrapper.class.getResourceAsStream(resourcePath);
        if (is == null) {
            throw new UnsatisfiedLinkError("Native library not found in resources: " + resourcePath);
        }

        // Each load extracts into a new temp directory, so the fixed file name cannot clash with a
        // copy left by another process.
        try {
            // 임시 디렉토리에 라이브러리 추출
            Path tempDir = Files.createTempDirectory("openjph");
            Path tempLib = tempDir.resolve(libName);

            Files.copy(is, tempLib, StandardCopyOption.REPLACE_EXISTING);

            // 종료 시 삭제 예약
            // deleteOnExit 는 등록 역순으로 지우므로 디렉토리를 먼저 등록
            tempDir.toFile().deleteOnExit();
            tempLib.toFile().deleteOnExit();

            // 라이브러리 로드
            System.load(tempLib.toAbsolutePath().toString());
        } finally {
            // The resource stream is closed even when the copy or System.load fails.
            is.close();
        }
    }

    /**
     * 프라이빗 생성자 (싱글톤)
     */
    private OpenJphWrapper() {
        // 라이브러리 로드는 static 블록에서 수행
    }

    /**
     * 싱글톤 인스턴스 반환
     *
     * @return OpenJphWrapper 인스턴스
     */
    public static OpenJphWrapper getInstance() {
        // The instance is created whether or not the library loaded, so getInstance never fails.
        // Check isAvailable before use.
        if (instance == null) {
            synchronized (OpenJphWrapper.class) {
                if (instance == null) {
                    instance = new OpenJphWrapper();
                }
            }
        }
        return instance;
    }

    /**
     * 라이브러리 사용 가능 여부 확인
     *
     * @return 라이브러리가 정상적으로 로드되었으면 true
     */
    public boolean isAvailable() {
        return libraryLoaded;
    }

    /**
     * 라이브러리 로드 에러 반환
     *
     * @return 로드 실패 시 에러, 성공 시 null
     */
    public Throwable getLoadError() {
        return loadError;
    }

    /**
     * 라이브러리 사용 가능 여부 확인 (예외 포함)
     *
     * @throws OpenJphException 라이브러리를 사용할 수 없는 경우
     */
    private void ensureAvailable() {
        // This check runs before argument validation, so on an unloaded library even a null
        // argument yields OpenJphException rather than NullPointerException.
        if (!libraryLoaded) {
            throw OpenJphException.libraryNotLoaded(LIBRARY_NAME, loadError);
        }
    }

    // ============================================================
    // Native 메서드 선언
    // ============================================================

    /**
     * 네이티브 버전 조회
     */
    private native String nativeGetVersion();

    /**
     * 네이티브 HTJ2K Transcoding
     *
     * @param htj2kData   원본 HTJ2K 바이트 배열
     * @param decodeLevel 해상도 레벨 (0: 원본, 1: 1/2, 2: 1/4)
     * @return 변환된 코드스트림
     */
    private native byte[] nativeTranscodeToLevel(byte[] htj2kData, int decodeLevel);

    /**
     * 네이티브 HTJ2K 디코딩
     *
     * @param htj2kData   원본 HTJ2K 바이트 배열
     * @param decodeLevel 해상도 레벨
     * @return 디코딩된 데이터
     */
    private native byte[] nativeDecode(byte[] htj2kData, int decodeLevel);

    /**
     * 네이티브 HTJ2K 인코딩
     *
     * @param pixelData 픽셀 데이터
     * @return 압축된 HTJ2K 바이트 배열
     */
    private native byte[] nativeEncode(byte[] pixelData, int width, int height,
                                        int bitsPerSample, int samplesPerPixel);

    /**
     * 네이티브 Decomposition Level 조회
     *
     * @param htj2kData 원본 HTJ2K 바이트 배열
     * @return Decomposition Level 수
     */
    private native int nativeGetDecompositionLevels(byte[] htj2kData);

    /**
     * 네이티브 이미지 크기 조회
     *
     * @param htj2kData 원본 HTJ2K 바이트 배열
     * @return 이미지 크기 정보 (최소 [width, height])
     */
    private native int[] nativeGetImageSize(byte[] htj2kData);

    // ============================================================
    // Public 메서드 (Wrapper)
    // ============================================================

    /**
     * OpenJPH 버전 조회
     *
     * @return 버전 문자열, 라이브러리 미로드 시 "unavailable", 조회 실패 시 "error"
     */
    public String getVersion() {
        if (!libraryLoaded) {
            return "unavailable";
        }
        try {
            // Only Exception is caught. An Error thrown by the native call, such as
            // UnsatisfiedLinkError, propagates instead of returning "error".
            return nativeGetVersion();
        } catch (Exception e) {
            logger.error("[DICOM] OpenJPH 버전 조회 실패", e);
            return "error";
        }
    }

    /**
     * HTJ2K 디코딩
     *
     * @param htj2kData   원본 HTJ2K 바이트 배열
     * @param decodeLevel 축소 레벨 (0: 원본, 1: 1/2, 2: 1/4...)
     * @return 디코딩된 데이터
     * @throws OpenJphException 디코딩 실패 시
     */
    public byte[] decode(byte[] htj2kData, int decodeLevel) {
        ensureAvailable();

        Objects.requireNonNull(htj2kData, "htj2kData must not be null");

        if (htj2kData.length == 0) {
            throw new IllegalArgumentException("htj2kData must not be empty");
        }

        // Only the lower bound is checked here. The upper limit comes from getDecompositionLevels;
        // level n means 1/2^n size, so level 2 is 1/4.
        if (decodeLevel < 0) {
            throw new IllegalArgumentException("decodeLevel must be >= 0");
        }

        try {
            return nativeDecode(htj2kData, decodeLevel);
        } catch (Exception e) {
            // Only the message is kept, not the original exception as a cause.
            throw OpenJphException.decodingFailed(e.getMessage());
        }
    }

    /**
     * 이미지 크기 조회
     *
     * @param htj2kData 원본 HTJ2K 바이트 배열
     * @return 이미지 크기 정보 (최소 [width, height])
     * @throws OpenJphException 잘못된 코드스트림인 경우
     */
    public int[] getImageSize(byte[] htj2kData) {
        ensureAvailable();

        Objects.requireNonNull(htj2kData, "htj2kData must not be null");

        if (htj2kData.length == 0) {
            throw new IllegalArgumentException("htj2kData must not be empty");
        }

        try {
            int[] result = nativeGetImageSize(htj2kData);
            // Two or more entries are accepted, and any entries past width and height are returned
            // unchanged.
            if (result == null || result.length < 2) {
                throw OpenJphException.invalidCodestream("Native returned null or invalid size array");
            }
            return result;
        } catch (OpenJphException e) {
            throw e;
        } catch (Exception e) {
            throw OpenJphException.invalidCodestream(e.getMessage());
        }
    }

    /**
     * Decomposition Level 조회
     *
     * <p>이 값은 최대 decodeLevel을 결정합니다.</p>
     *
     * @param htj2kData 원본 HTJ2K 바이트 배열
     * @return Decomposition Level 수
     * @throws OpenJphException 잘못된 코드스트림인 경우
     */
    public int getDecompositionLevels(byte[] htj2kData) {
        ensureAvailable();

        Objects.requireNonNull(htj2kData, "htj2kData must not be null");

        if (htj2kData.length == 0) {
            throw new IllegalArgumentException("htj2kData must not be empty");
        }

        try {
            int result = nativeGetDecompositionLevels(htj2kData);
            // Zero is valid, and it allows only decodeLevel 0.
            if (result < 0) {
                throw OpenJphException.invalidCodestream(
                        "Native returned invalid decomposition level: " + result);
            }
            return result;
        } catch (OpenJphException e) {
            throw e;
        } catch (Exception e) {
            throw OpenJphException.invalidCodestream(e.getMessage());
        }
    }

}
