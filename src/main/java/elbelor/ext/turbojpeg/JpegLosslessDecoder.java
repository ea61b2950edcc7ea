package elbelor.ext.turbojpeg;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 네이티브 Lossless JPEG 디코더
 *
 * <p>DICOM JPEG Lossless 데이터를 네이티브 라이브러리로 디코딩합니다.</p>
 *
 * <h3>지원 형식:</h3>
 * <ul>
 *   <li>3채널 Lossless (YCbCr / RGB) → BGR 변환</li>
 * </ul>
 *
 * <p><b>라이브러리 로드 순서:</b></p>
 * <ol>
 *   <li>jdk/bin/libjpeg_lossless_jni.dll (배포 JDK 폴더)</li>
 *   <li>libs/libjpeg_lossless_jni.dll (개발 환경)</li>
 *   <li>상위 디렉토리 경로들</li>
 *   <li>build_requires/dlls/libjpeg_lossless_jni.dll</li>
 *   <li>시스템 라이브러리 경로</li>
 * </ol>
 *
 * <h3>사용 예시:</h3>
 * <pre>
 * JpegLosslessDecoder decoder = JpegLosslessDecoder.getInstance();
 * if (decoder.isAvailable()) {
 *     BufferedImage result = decoder.decodeLossless(jpegData, photometricInterpretation);
 *     if (result != null) {
 *         // BGR TYPE_3BYTE_BGR 이미지
 *     } else {
 *         // 실패 → 호출자에서 fallback
 *     }
 * }
 * </pre>
 */
public class JpegLosslessDecoder {

	private static final Logger log = LoggerFactory.getLogger(JpegLosslessDecoder.class);

	// 라이브러리 이름
	private static final String LIBRARY_NAME = "libjpeg_lossless_jni";

	// JCS 색상 공간 상수
	private static final int JCS_RGB = 2;      // RGB
	/**
	 * These values must match the colorSpace code that the native call writes into outInfo[3].
	 */
	private static final int JCS_YCbCr = 3;    // YCbCr

	/**
	 * 싱글톤 인스턴스
	 * Double-checked locking을 위해 volatile 사용
	 */
	private static volatile JpegLosslessDecoder instance;

	/** 라이브러리 로드 상태 */
	private static volatile boolean libraryLoaded = false;

	/** 라이브러리 로드 에러 저장 */
	private static volatile Throwable loadError = null;

	// 정적 초기화: 네이티브 라이브러리 로드
	static {
		loadNativeLibrary();
	}

	/**
	 * 네이티브 라이브러리 경로 자동 탐색 및 로드
	 */
	private static void loadNativeLibrary() {
		String userDir = System.getProperty("user.dir");
		// The explicit paths look only for the .dll name. The system-path fallback lets
		// loadLibrary map the name for the platform.
		String dllFileName = LIBRARY_NAME + ".dll";  // libjpeg_lossless_jni.dll

		String[] possiblePaths = {
				// 1. 프로젝트 루트의 jdk/bin (배포 JDK 폴더) - 최우선
				userDir + File.separator + "jdk" +
						File.separator + "bin" + File.separator + dllFileName,
				// 2. 프로젝트 루트의 libs 폴더 (개발 환경)
				userDir + File.separator + "libs" +
						File.separator + dllFileName,
				// 3. 상위 디렉토리의 libs 폴더
				userDir + File.separator + ".." +
						File.separator + "libs" + File.separator + dllFileName,
				// 4. 두 단계 상위 디렉토리의 libs 폴더
				userDir + File.separator + ".." +
						File.separator + ".." + File.separator + "libs" +
						File.separator + dllFileName,
				// 5. build_requires/dlls 직접 참조
				userDir + File.separator + "build_requires" +
						File.separator + "dlls" + File.separator + dllFileName,
				// 6. 상위 디렉토리 build_requires/dlls
				userDir + File.separator + ".." +
						File.separator + "build_requires" + File.separator + "dlls" +
						File.separator + dllFileName,
		};

		log.debug("[DICOM] libjpeg-lossless JNI 라이브러리 탐색: user.dir = {}", userDir);

		for (String libPath : possiblePaths) {
			try {
				File libFile = new File(libPath);
				log.debug("[DICOM] 경로 시도: {} (존재: {})", libFile.getAbsolutePath(), libFile.exists());
				if (libFile.exists()) {
					System.load(libFile.getAbsolutePath());
					libraryLoaded = true;
					log.info("[DICOM] 네이티브 라이브러리 로드 성공: {}", libFile.getAbsolutePath());
					return;
				}
			} catch (UnsatisfiedLinkError e) {
				log.debug("[DICOM] 경로 로드 실패 {}: {}", libPath, e.getMessage());
				// 계속 다음 경로 시도
			}
		}

		// 시스템 라이브러리 경로에서 로드 시도
		try {
			System.loadLibrary(LIBRARY_NAME);
			libraryLoaded = true;
			log.info("[DICOM] 시스템 경로에서 네이티브 라이브러리 로드 성공");
		} catch (UnsatisfiedLinkError e) {
			// Unlike the OpenJPH wrapper, there is no bundled-resource fallback, so the
			// system-path error is the stored cause.
			loadError = e;
			log.warn("[DICOM] 네이티브 라이브러리를 찾을 수 없습니다. {}.dll을 빌드 후 배포 경로에 배치하세요. 오류: {}", LIBRARY_NAME, e.getMessage());
		}
	}

	// ============================================================
	// 싱글톤
	// ============================================================

	private JpegLosslessDecoder() {
		// 싱글톤
	}

	public static JpegLosslessDecoder getInstance() {
		if (instance == null) {
			synchronized (JpegLosslessDecoder.class) {
				if (instance == null) {
					instance = new JpegLosslessDecoder();
				}
			}
		}
		return instance;
	}

	/**
	 * 라이브러리 사용 가능 여부 확인
	 */
	public boolean isAvailable() {
		return libraryLoaded;
	}

	/**
	 * 라이브러리 로드 에러 반환
	 */
	public Throwable getLoadError() {
		return loadError;
	}

	// ============================================================
	// 디코딩
	// ============================================================

	/**
	 * JPEG Lossless 디코딩
	 *
	 * <p>네이티브 디코딩 결과의 색상 공간에 따라 적절한 BufferedImage를 반환합니다.</p>
	 *
	 * <ul>
	 *   <li>YCbCr 3채널 Lossless (JCS_YCbCr=3): PI=RGB이면 R↔B swap, 그 외 BT.601 → BGR</li>
	 *   <li>RGB 3채널 Lossless (JCS_RGB=2): R↔B swap → BGR</li>
	 *   <li>그 외 구성: null 반환</li>
	 * </ul>
	 *
	 * @param jpegData JPEG Lossless 데이터 (Fragment의 pixData)
	 * @param photometricInterpretation DICOM PhotometricInterpretation (MONOCHROME1/2, RGB 등)
	 * @return 디코딩된 BufferedImage, 실패 시 null (fallback 유도)
	 */
	public BufferedImage decodeLossless(byte[] jpegData, String photometricInterpretation) {
		if (!libraryLoaded) {
			log.debug("[DICOM] 라이브러리 미로드 상태에서 호출됨");
			return null;
		}

		// Fewer than 2 bytes is treated the same as no data.
		if (jpegData == null || jpegData.length < 2) {
			log.warn("[DICOM] jpegData가 null이거나 비어 있습니다.");
			return null;
		}

		// The native call fills this array in the order width, height, component count, colour
		// space. The array must have at least 4 slots.
		int[] outInfo = new int[4]; // width, height, numComponents, colorSpace
		byte[] rawPixels;
		try {
			rawPixels = decodeRgbLosslessNative(jpegData, outInfo);
		} catch (Throwable e) {
			log.warn("[DICOM] native 디코딩 중 예외 발생: {}", e.getMessage());
			return null;
		}

		if (rawPixels == null) {
			log.warn("[DICOM] native 디코딩 실패 (null 반환)");
			return null;
		}

		int w = outInfo[0];
		int h = outInfo[1];
		int comp = outInfo[2];
		int cs = outInfo[3];

		log.debug("[DICOM] native 디코딩 완료: {}x{}, comp={}, cs={}, PI={}", w, h, comp, cs, photometricInterpretation);

		// 3채널: 컬러 이미지
		if (comp == 3 && w > 0 && h > 0) {
			// RGB/YCbCr 외 색상 공간 → fallback
			if (cs != JCS_RGB && cs != JCS_YCbCr) {
				log.warn("[DICOM] 비지원 JPEG 색상공간: cs={} → fallback", cs);
				return null;
			}
			// 픽셀 수 검증
			long expectedBytes = (long) w * h * comp;
			// An exact match also guarantees that w * h * 3 fits in int, which the conversion
			// loops rely on.
			if (rawPixels.length != expectedBytes) {
				log.warn("[DICOM] rawPixels 크기 불일치: 예상 {}B, 실제 {}B → fallback", expectedBytes, rawPixels.length);
				return null;
			}

			// 색공간별 분기 (cs + PI 기반)
			return convertToBGR(rawPixels, w, h, cs, photometricInterpretation);
		}

		// 비지원 이미지 (1채널 등)
		log.warn("[DICOM] 비지원 이미지 구성: {}x{} comp={}", w, h, comp);
		return null;
	}

	/**
	 * 색공간별 BGR BufferedImage 변환 (cs + PI 기반)
	 *
	 * @param rawPixels native 디코딩 결과
	 * @param cs 색상 공간 (2=JCS_RGB, 3=JCS_YCbCr)
	 * @param photometricInterpretation DICOM PhotometricInterpretation
	 * @return BGR BufferedImage, 실패 시 null
	 */
	private static BufferedImage convertToBGR(byte[] rawPixels, int w, int h, int cs, String photometricInterpretation) {
		// JCS_RGB(cs=2): RGB 입력 → R↔B swap만
		if (cs == JCS_RGB) {
			log.debug("[DICOM] JCS_RGB → R↔B swap");
			return createBgrFromRgb(rawPixels, w, h);
		}

		// JCS_YCbCr(cs=3): PI 교차검증 필수
		if (photometricInterpretation == null) {
			log.warn("[DICOM] JCS_YCbCr + PI=null → 색공간 불명확, fallback");
			return null;
		}
		// The match is case-insensitive. PI=RGB overrides the YCbCr colour space, and the bytes
		// are treated as already RGB.
		if ("RGB".equalsIgnoreCase(photometricInterpretation)) {
			// cs=3(YCbCr)으로 디코딩되지만 PI=RGB인 경우: PI 우선
			log.debug("[DICOM] JCS_YCbCr + PI=RGB → R↔B swap (PI 우선, Hologic 케이스)");
			return createBgrFromRgb(rawPixels, w, h);
		}
		// PI=YBR_FULL 등: YCbCr → BGR 변환 (BT.601 정수 근사)
		log.debug("[DICOM] JCS_YCbCr + PI={} → BT.601 YCbCr→BGR", photometricInterpretation);
		return createBgrFromYCbCr(rawPixels, w, h);
	}

	// ============================================================
	// Native 메서드
	// ============================================================

	/**
	 * JPEG Lossless 디코딩 (통합 native)
	 *
	 * <p><b>cs별 반환 규격:</b></p>
	 * <ul>
	 *   <li>cs=3 (JCS_YCbCr): [Y0,Cb0,Cr0, Y1,Cb1,Cr1, ...] (3채널 인터리빙, 0~255)</li>
	 *   <li>cs=2 (JCS_RGB): [R0,G0,B0, R1,G1,B1, ...] (3채널 인터리빙, 0~255)</li>
	 * </ul>
	 *
	 * @param jpegData    JPEG Lossless 데이터
	 * @param outInfo     [0]=width, [1]=height, [2]=numComponents, [3]=colorSpace (JCS enum)
	 * @return 인터리빙 픽셀 데이터, 실패 시 null
	 */
	private static native byte[] decodeRgbLosslessNative(byte[] jpegData, int[] outInfo);

	// ============================================================
	// 색공간 변환 유틸
	// ============================================================

	/**
	 * RGB → BGR BufferedImage 변환 (R↔B swap)
	 */
	private static BufferedImage createBgrFromRgb(byte[] rgb, int w, int h) {
		// TYPE_3BYTE_BGR stores each pixel as B, G, R in raster order, so source offset base maps
		// one-to-one.
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		byte[] dst = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
		int pixelCount = w * h;
		for (int i = 0; i < pixelCount; i++) {
			int base = i * 3;
			dst[base]     = rgb[base + 2]; // B ← RGB[2]
			dst[base + 1] = rgb[base + 1]; // G
			dst[base + 2] = rgb[base];     // R ← RGB[0]
		}
		return bi;
	}

	/**
	 * YCbCr → BGR BufferedImage 변환 (BT.601 full range 정수 근사)
	 *
	 * <p>1024 스케일 정수 연산:</p>
	 * <pre>
	 * D = Cb - 128, E = Cr - 128
	 * R = clamp((1024*Y + 1436*E + 512) >> 10)
	 * G = clamp((1024*Y -  352*D - 731*E + 512) >> 10)
	 * B = clamp((1024*Y + 1815*D + 512) >> 10)
	 * </pre>
	 */
	private static BufferedImage createBgrFromYCbCr(byte[] ycbcr, int w, int h) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);
		byte[] dst = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
		int pixelCount = w * h;
		for (int i = 0; i < pixelCount; i++) {
			int base = i * 3;
			// The & 0xFF makes Java's signed bytes read as 0 to 255 before the 128 offset is
			// removed.
			int y  = ycbcr[base]     & 0xFF;
			int cb = (ycbcr[base + 1] & 0xFF) - 128;
			int cr = (ycbcr[base + 2] & 0xFF) - 128;

			// Coefficients are scaled by 1024, and +512 rounds to the nearest value. For example,
			// Y=128 and Cr=255 give E=127 and R=(131072+182372+512)>>10 = 306, which is clamped
			// below.
			int r = (1024 * y + 1436 * cr + 512) >> 10;
			int g = (1024 * y - 352 * cb - 731 * cr + 512) >> 10;
			int b = (1024 * y + 1815 * cb + 512) >> 10;

			// Clamping must come before the byte cast. Without it, 306 would wrap to 50.
			dst[base]     = (byte) Math.min(255, Math.max(0, b)); // B
			dst[base + 1] = (byte) Math.min(255, Math.max(0, g)); // G
			dst[base + 2] = (byte) Math.min(255, Math.max(0, r)); // R
		}
		return bi;
	}

}
