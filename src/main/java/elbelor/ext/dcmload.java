package elbelor.ext;

import java.awt.Graphics;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageInputStreamSpi;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

import elbelor.ext.htj2k.OpenJphWrapper;
import elbelor.ext.turbojpeg.TurboJpegDecoder;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.image.PaletteColorModel;
import org.dcm4che3.imageio.codec.ImageReaderFactory;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReadParam;
import org.dcm4che3.imageio.plugins.dcm.DicomImageReader;
import org.dcm4che3.imageio.plugins.dcm.DicomMetaData;
import org.dcm4che3.io.DicomInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DICOM 파일 로딩 유틸리티 클래스
 */
public class dcmload {
	// 로거 설정
	protected static Logger log = LoggerFactory.getLogger(dcmload.class);

	/**
	 * 초기화 상태 추적 (스레드별)
	 */
	private static final ThreadLocal<Boolean> spiConfigured = ThreadLocal.withInitial(() -> false);

	// ─── HTJ2K 디코딩 동시 실행 수 제한 + 타이밍 집계 ─────────────
	// 조정: -Dmview.htj2k.maxConcurrentDecode=N (1 미만이거나 숫자가 아니면 코어 수 사용)
	private static final int MAX_CONCURRENT_DECODE = resolveMaxConcurrentDecode();

	/**
	 * This runs once during class initialisation, so the property must be set before the class is
	 * first used; later changes have no effect. Blank, non-numeric, zero or negative values fall
	 * back to the core count, e.g. "0" on an 8-core machine gives 8 permits. The core count is
	 * clamped to at least 1, so the semaphore always has a permit.
	 */
	private static int resolveMaxConcurrentDecode() {
		// 기본값: 사용 가능한 코어 수
		int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
		String prop = System.getProperty("mview.htj2k.maxConcurrentDecode");
		if (prop != null && !prop.isBlank()) {
			try {
				int v = Integer.parseInt(prop.trim());
				if (v < 1)
					return cores;
				return v;
			} catch (NumberFormatException ignored) {
				/* fall through */
			}
		}
		return cores;
	}

	/**
	 * This depends on MAX_CONCURRENT_DECODE already being set, so it has to stay declared after
	 * that field.
	 */
	private static final Semaphore DECODE_SEMAPHORE = new Semaphore(MAX_CONCURRENT_DECODE);
	private static final AtomicLong DECODE_ACC_NANOS = new AtomicLong(); // decode() 누적 시간 (로그 주기마다 리셋)
	private static final AtomicInteger DECODE_TOTAL_FRAMES = new AtomicInteger(); // 시작점부터 누적 프레임 수
	/**
	 * The window starts at class load, not at the first decode. The first logged window's wall
	 * time therefore includes any idle time before decoding began.
	 */
	private static final AtomicLong DECODE_WINDOW_START_NANOS = new AtomicLong(System.nanoTime());
	/**
	 * This must stay positive, because it is used as a modulus.
	 */
	private static final int DECODE_LOG_EVERY = 100; // 100프레임마다 1회 로그
	private static final String SEG_SOP_CLASS_UID = "1.2.840.10008.5.1.4.1.1.66.4";

	/**
	 * HTJ2K 디코드 1회 종료 시점에 호출: 디코드 시간 누적 + 주기적 병렬도 로그
	 * 
	 * [해석] 유효 병렬도(x) ≈ 누적(decode.sum) / wall — HTJ2K 디코딩이 얼마나 겹쳐 도는지. 병렬도 ≈
	 * permits 이면 디코딩이 병목, 한참 낮으면 디코딩 외 구간(다운로드/렌더)이 병목. permits 값은 시스템 프로퍼티
	 * -Dmview.htj2k.maxConcurrentDecode=N 으로 조정 가능.
	 */
	private static void recordDecodeTiming(long nanos) {
		// This is called after the permit is released and gets only the decode time, so time spent
		// waiting for a permit is not counted.
		DECODE_ACC_NANOS.addAndGet(nanos);
		int frames = DECODE_TOTAL_FRAMES.incrementAndGet();
		// This line logs once per JVM, because the frame counter is never reset; only the
		// nanosecond accumulator is.
		if (frames == 1) {
			log.info("[LoadTiming] HTJ2K 디코드 동시 실행 상한 permits={} (조정: -Dmview.htj2k.maxConcurrentDecode=N)",
					MAX_CONCURRENT_DECODE);
		}
		if (frames % DECODE_LOG_EVERY == 0) {
			long now = System.nanoTime();
			// The window start and the accumulator are swapped in two separate steps. A decode
			// finishing between them may be counted in either window, so the ratio is approximate.
			long windowStart = DECODE_WINDOW_START_NANOS.getAndSet(now);
			long decodeSumMs = DECODE_ACC_NANOS.getAndSet(0L) / 1_000_000L;
			// Wall time is clamped to 1 ms so the ratio stays finite when 100 frames finish within
			// a millisecond. A decodeSum of 4000 ms over a wall of 1000 ms gives 4.0x, meaning
			// about four decodes overlapped on average.
			long wallMs = Math.max(1L, (now - windowStart) / 1_000_000L);
			double parallelism = (double) decodeSumMs / wallMs;
			log.info(
					"[LoadTiming] HTJ2K {}프레임: decodeSum={}ms, wall={}ms, 유효병렬도={}x (permits={}). 병렬도≈permits면 디코드=병목(CPU포화), 훨씬 낮으면 다운로드/렌더=병목",
					DECODE_LOG_EVERY, decodeSumMs, wallMs, String.format("%.1f", parallelism), MAX_CONCURRENT_DECODE);
		}
	}

	/**
	 * ImageIO 플러그인 수동 초기화
	 */
	public static void initialize() {
		// Opening and closing a stream on a throwaway temp file makes ImageIO's stream classes
		// load before the first real read. Failures are only traced and never reach the caller.
		try {
			// ImageIO 초기화 트리거
			ensureSpiConfigured();

			// 더미 파일로 ImageIO 완전 초기화
			File dcmf = File.createTempFile("dummy_", "");
			FileImageInputStream fis = new FileImageInputStream(dcmf);
			fis.close();
			dcmf.delete();
		} catch (IOException e) {
			log.trace("ImageIO 초기화 실패", e);
		}
	}

	/**
	 * ImageIO SPI 설정 및 TwelveMonkeys 플러그인 등록
	 */
	private static void ensureSpiConfigured() {
		// The flag is per thread, so each new thread runs the registration again against the same
		// shared default registry and the same global ImageReaderFactory. It is set only when the
		// block completes. The two helpers swallow their own exceptions, so only a failure in
		// registerApplicationClasspathSpis leaves it false, and the next call on this thread
		// retries.
		if (!spiConfigured.get()) {
			try {
				IIORegistry registry = IIORegistry.getDefaultInstance();
				registry.registerApplicationClasspathSpis();

				// Deregistration must run after registerApplicationClasspathSpis, so the
				// TwelveMonkeys stream SPIs just picked up from the classpath are removed again.
				// Swapping the two calls would leave them registered.
				deregisterTwelveMonkeysStreamSpis(registry);
				configureJpegLosslessDecoder();

				spiConfigured.set(true);
				log.info("[DICOM] 스레드 SPI 설정 완료: {}", Thread.currentThread().getName());
			} catch (Exception e) {
				log.error("[DICOM] SPI 설정 중 오류 발생", e);
			}
		}
	}

	/**
	 * JPEG Lossless 디코더 설정
	 */
	private static void configureJpegLosslessDecoder() {
		try {
			ImageReaderFactory factory = ImageReaderFactory.getDefault();
			// JPEG-LOSSLESS, JPEG reader 등록
			String[] jpegLosslessTsUIDs = { "1.2.840.10008.1.2.4.57", // JPEG Lossless, Non-Hierarchical (Process 14)
					"1.2.840.10008.1.2.4.70" // JPEG Lossless, Non-Hierarchical, First-Order Prediction (Process 14
												// [Selection Value 1])
			};
			// These entries go into the process-wide default factory, so they affect every later
			// lookup for these transfer syntaxes in this JVM. Baseline and lossless both point at
			// the same TwelveMonkeys reader class under different format names.
			ImageReaderFactory.ImageReaderParam losslessParam = new ImageReaderFactory.ImageReaderParam("JPEG-LOSSLESS",
					"com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReader", null);
			for (String tsUID : jpegLosslessTsUIDs) {
				factory.put(tsUID, losslessParam);
			}

			// JPEG Baseline → TwelveMonkeys ImageIO JPEGImageReader 등록
			ImageReaderFactory.ImageReaderParam jpegParam = new ImageReaderFactory.ImageReaderParam("JPEG",
					"com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReader", null);
			String[] jpegTsUIDs = { "1.2.840.10008.1.2.4.50" // JPEG Baseline (Process 1)
			};
			for (String tsUID : jpegTsUIDs) {
				factory.put(tsUID, jpegParam);
			}

		} catch (Exception e) {
			log.warn("[DICOM] JPEG Lossless 디코더 설정 실패: {}", e.getMessage());
		}
	}

	/**
	 * TwelveMonkeys의 버퍼 스트림 SPI 비활성화
	 */
	private static void deregisterTwelveMonkeysStreamSpis(IIORegistry registry) {
		try {
			String[] twelvemonkeysSpiClasses = { "com.twelvemonkeys.imageio.stream.BufferedFileImageInputStreamSpi",
					"com.twelvemonkeys.imageio.stream.BufferedRAFImageInputStreamSpi",
					"com.twelvemonkeys.imageio.stream.BufferedInputStreamImageInputStreamSpi" };

			for (String className : twelvemonkeysSpiClasses) {
				try {
					// A missing class means that stream SPI is not on the classpath, so there is
					// nothing to remove.
					Class<?> spiClass = Class.forName(className);
					Iterator<?> providers = registry.getServiceProviders(ImageInputStreamSpi.class, true);
					while (providers.hasNext()) {
						Object provider = providers.next();
						if (spiClass.isInstance(provider)) {
							registry.deregisterServiceProvider(provider);
						}
					}
				} catch (ClassNotFoundException e) {
					log.debug("[DICOM] TwelveMonkeys SPI 클래스 로드 생략 (선택적): {}", className);
				}
			}
		} catch (Exception e) {
			log.warn("[DICOM] TwelveMonkeys ImageInputStreamSpi 비활성화 실패: {}", e.getMessage());
		}
	}

	/** HTJ2K 전송 구문 UID 집합 */
	private static final Set<String> HTJ2K_TRANSFER_SYNTAXES = Set.of(
			"1.2.840.10008.1.2.4.201", // HTJ2K (Lossless Only)
			"1.2.840.10008.1.2.4.202", // HTJ2K with RPCL Options (Lossless Only)
			"1.2.840.10008.1.2.4.203" // HTJ2K (Lossless or Lossy)
	);

	/** JPEG Lossless 전송 구문 UID 집합 */
	private static final Set<String> JPEG_LOSSLESS_TRANSFER_SYNTAXES = Set.of(
			"1.2.840.10008.1.2.4.57", // JPEG Lossless, Non-Hierarchical (Process 14)
			"1.2.840.10008.1.2.4.70" // JPEG Lossless, Non-Hierarchical, First-Order Prediction
	);

	/**
	 * SOP Class UID에 따른 DICOM 이미지 로드
	 * 
	 * @param dcmf           DICOM 파일
	 * @param transferSyntax DICOM Transfer Syntax UID
	 * @param sopClassUID    DICOM SOP Class UID
	 * @param bitAllocated   할당된 비트 수
	 * @param width          이미지 너비
	 * @param height         이미지 높이
	 * @return BufferedImage 리스트
	 */
	public static List<BufferedImage> loadImgs(File dcmf, String transferSyntax, String sopClassUID, int bitAllocated,
			int width, int height) {
		ensureSpiConfigured();
		if (dcmf != null && dcmf.exists()) {
			// SEG is checked before any transfer syntax, so a SEG file always goes to loadSegImgs.
			// HTJ2K and JPEG Lossless go through loadImgs(File), which rereads the file's own
			// metadata; bitAllocated, width and height are used only on the last branch.
			if (SEG_SOP_CLASS_UID.equals(sopClassUID)) {
				// Segmentation Storage SOP Class
				return loadSegImgs(dcmf);
			} else if (transferSyntax != null && HTJ2K_TRANSFER_SYNTAXES.contains(transferSyntax)) {
				// HTJ2K (High-Throughput JPEG 2000) 압축 처리
				return loadImgs(dcmf);
			} else if (transferSyntax != null && JPEG_LOSSLESS_TRANSFER_SYNTAXES.contains(transferSyntax)) {
				// JPEG Lossless: TurboJPEG JNI → TwelveMonkeys fallback
				return loadImgs(dcmf);
			} else {
				return loadImgs(dcmf, bitAllocated, width, height);
			}
		}
		return null;
	}

	/**
	 * 일반 DICOM 파일 로드 (비압축 및 JPEG 2000, JPEG Lossless 처리)
	 * 
	 * @param dcmf DICOM 파일
	 * @return BufferedImage 리스트
	 */
	public static List<BufferedImage> loadImgs(File dcmf) {
		ensureSpiConfigured();

		// This returns null for a null or missing file or an unreadable header. The HTJ2K path can
		// return an empty list, so callers must handle both.
		if (dcmf == null) {
			log.debug("[DICOM] loadImgs: dcmf가 null입니다");
			return null;
		}

		if (!dcmf.exists()) {
			log.debug("[DICOM] loadImgs: 파일이 존재하지 않음: {}", dcmf.getAbsolutePath());
			return null;
		}

		Attributes attrMeta = null;
		Attributes fileMetaInfo = null;
		String transferSyntax = null;

		// DicomInputStream으로 메타데이터 읽기 및 파싱
		try (DicomInputStream dis = new DicomInputStream(dcmf)) {
			fileMetaInfo = dis.readFileMetaInformation();
			if (fileMetaInfo != null) {
				transferSyntax = fileMetaInfo.getString(Tag.TransferSyntaxUID);
				log.debug("[DICOM] Transfer Syntax (FMI): {}, 파일: {}", transferSyntax, dcmf.getName());
			} else {
				// FMI 없는 파일 — DicomInputStream이 추정한 TS 사용
				transferSyntax = dis.getTransferSyntax();
				log.warn("[DICOM] FileMetaInformation 없음 — DicomInputStream TS 사용: {}, 파일: {}", transferSyntax,
						dcmf.getName());
			}

			// Bulk data is excluded and reading stops before PixelData, so this pass parses only
			// the header. The decoders below open the file again for the pixels.
			dis.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
			attrMeta = dis.readDatasetUntilPixelData();
		} catch (Exception e) {
			log.error("[DICOM] DicomInputStream 읽기 실패 - 파일: {}: {}", dcmf.getName(), e.getMessage(), e);
			return null;
		}

		if (attrMeta == null) {
			log.error("[DICOM] attrMeta 파싱 실패 - 파일: {}", dcmf.getName());
			return null;
		}

		// SOP Class 확인
		String sopClassUID = attrMeta.getString(Tag.SOPClassUID);

		// SEG 파일 감지 : SOP Class UID 기반 (transfer syntax와 분리)
		if (SEG_SOP_CLASS_UID.equals(sopClassUID)) {
			log.debug("[DICOM] SEG 파일 감지 - SEG 전용 로더 사용: {}", dcmf.getName());
			return loadSegImgs(dcmf);
		}

		// HTJ2K 파일 감지 및 처리
		if (transferSyntax != null && HTJ2K_TRANSFER_SYNTAXES.contains(transferSyntax)) {
			log.debug("[DICOM] HTJ2K 파일 감지 - OpenJPH JNI 디코더 사용: {}", dcmf.getName());
			return loadHTJ2KImgs(dcmf, attrMeta);
		}

		// JPEG Lossless: TurboJPEG JNI 가속 시도 → 실패 시 TwelveMonkeys fallback
		boolean isJpegLossless = transferSyntax != null && JPEG_LOSSLESS_TRANSFER_SYNTAXES.contains(transferSyntax);
		// This stays -1 when TurboJPEG was not tried; the closing JPEG log runs only when it was.
		long turboMs = -1;
		if (isJpegLossless) {
			long turboStart = System.currentTimeMillis();
			List<BufferedImage> turboResult = loadJpegLosslessViaTurboJPEG(dcmf, attrMeta);
			turboMs = System.currentTimeMillis() - turboStart;
			// An empty list also counts as failure, e.g. when PixelData holds only the Basic
			// Offset Table, and the file is then decoded again through DicomImageReader.
			if (turboResult != null && !turboResult.isEmpty()) {
				log.debug("[DICOM][JPEG] TurboJPEG 성공 | {}x{} {}bit {}ch {} | {}ms | {}",
						attrMeta.getInt(Tag.Columns, 0), attrMeta.getInt(Tag.Rows, 0),
						attrMeta.getInt(Tag.BitsAllocated, 8), attrMeta.getInt(Tag.SamplesPerPixel, 1),
						attrMeta.getString(Tag.PhotometricInterpretation, "?"), turboMs, dcmf.getName());
				return turboResult;
			}
			// TurboJPEG 실패 또는 결과 없음 → TwelveMonkeys로 fallback
			log.debug("[DICOM][JPEG] TurboJPEG 실패({}ms) → TwelveMonkeys fallback | {}x{} {}bit {}ch {} | {}", turboMs,
					attrMeta.getInt(Tag.Columns, 0), attrMeta.getInt(Tag.Rows, 0), attrMeta.getInt(Tag.BitsAllocated, 8),
					attrMeta.getInt(Tag.SamplesPerPixel, 1), attrMeta.getString(Tag.PhotometricInterpretation, "?"),
					dcmf.getName());
		}

		// 이미지 정보 추출
		int bitAllocated = attrMeta.getInt(Tag.BitsAllocated, 8);
		// A missing or zero BitsStored falls back to BitsAllocated; the value is only logged here.
		int bitStored = attrMeta.getInt(Tag.BitsStored, 0);
		if (bitStored == 0)
			bitStored = bitAllocated;
		int width = attrMeta.getInt(Tag.Columns, 0);
		int height = attrMeta.getInt(Tag.Rows, 0);

		log.debug("[DICOM] 이미지 정보 — TS: {}, {}x{}, BitsAllocated: {}, BitsStored: {}", transferSyntax, width, height,
				bitAllocated, bitStored);

		// TwelveMonkeys ImageReader를 사용한 처리 (JPEG Lossless 포함)
		long twStart = System.currentTimeMillis();
		List<BufferedImage> result = loadImgs(dcmf, bitAllocated, width, height);
		long twMs = System.currentTimeMillis() - twStart;
		if (isJpegLossless) {
			int spp = attrMeta.getInt(Tag.SamplesPerPixel, 1);
			String pi = attrMeta.getString(Tag.PhotometricInterpretation, "?");
			log.debug("[DICOM][JPEG] TwelveMonkeys 완료 | {}x{} {}bit {}ch {} | TurboJPEG: {}ms / TwelveMonkeys: {}ms | {}",
					width, height, bitAllocated, spp, pi, turboMs, twMs, dcmf.getName());
		}
		return result;
	}

	/**
	 * HTJ2K DICOM 파일 로드 (OpenJPH JNI 기반 디코더 사용)
	 */
	private static List<BufferedImage> loadHTJ2KImgs(File dcmf, Attributes attrMeta) {
		// This returns an empty list, never null, when OpenJPH is unavailable or the file cannot
		// be read. loadImgs(File) passes that empty list on unchanged.
		List<BufferedImage> listBiResult = new ArrayList<>();

		// OpenJPH 라이브러리 가용성 확인
		OpenJphWrapper jph = OpenJphWrapper.getInstance();
		if (!jph.isAvailable()) {
			log.error("[DICOM] OpenJPH 네이티브 라이브러리를 사용할 수 없습니다: {}",
					jph.getLoadError() != null ? jph.getLoadError().getMessage() : "unknown");
			return listBiResult;
		}

		log.debug("[DICOM] HTJ2K 디코더 버전: {}", jph.getVersion());

		int width = attrMeta.getInt(Tag.Columns, 0);
		int height = attrMeta.getInt(Tag.Rows, 0);
		int bitsAllocated = attrMeta.getInt(Tag.BitsAllocated, 8);
		int bitsStored = attrMeta.getInt(Tag.BitsStored, bitsAllocated);
		int samplesPerPixel = attrMeta.getInt(Tag.SamplesPerPixel, 1);
		int numberOfFrames = attrMeta.getInt(Tag.NumberOfFrames, 1);
		String photometricInterpretation = attrMeta.getString(Tag.PhotometricInterpretation, "MONOCHROME2");

		log.debug("[DICOM] HTJ2K 이미지 정보 - {}x{} {}프레임 {}bit(stored:{}) {}ch {}", width, height, numberOfFrames,
				bitsAllocated, bitsStored, samplesPerPixel, photometricInterpretation);

		try (DicomInputStream dis = new DicomInputStream(dcmf)) {
			// This reads the whole dataset, including PixelData, into memory. The geometry still
			// comes from attrMeta of the header pass.
			Attributes attrs = dis.readDataset();
			Object pixelDataObj = attrs.getValue(Tag.PixelData);

			// Fragments (Encapsulated PixelData) 처리
			if (pixelDataObj instanceof Fragments fragments) {
				log.debug("[DICOM] HTJ2K Encapsulated PixelData - Fragment 수: {}", fragments.size());

				// 첫 번째 Fragment는 Basic Offset Table, 그 이후가 프레임 데이터
				for (int i = 1; i < fragments.size(); i++) {
					Object fragment = fragments.get(i);
					if (fragment instanceof byte[] htj2kData) {

						try {
							// OpenJPH로 디코딩
							BufferedImage bi = decodeHTJ2KFrame(jph, htj2kData, width, height, bitsAllocated,
									bitsStored, samplesPerPixel, photometricInterpretation);

							// A null result with the interrupt flag set means the wait for a
							// permit was interrupted, and the loop stops. A null from any other
							// cause, such as empty decode output or an unsupported
							// SamplesPerPixel, only drops that frame. The list can therefore be
							// shorter than NumberOfFrames.
							if (bi != null) {
								listBiResult.add(bi);
								log.debug("[DICOM] HTJ2K 프레임 {} 디코딩 성공 - {}x{}", i - 1, bi.getWidth(),
										bi.getHeight());
							} else if (Thread.currentThread().isInterrupted()) {
								log.debug("[DICOM] HTJ2K 디코드 취소 감지 — 남은 프레임 스킵(프레임 {}에서 중단)", i - 1);
								break;
							}
						} catch (Exception e) {
							// An exception drops only this frame; decoding continues with the next
							// fragment.
							log.warn("[DICOM] HTJ2K 프레임 {} 디코딩 실패: {}", i - 1, e.getMessage());
						}
					}
				}
			} else if (pixelDataObj instanceof byte[] rawPixelData) {
				// 비 Encapsulated (Uncompressed 형태로 저장됨 - 드물지만 가능)
				log.debug("[DICOM] HTJ2K Native PixelData - 크기: {} bytes", rawPixelData.length);

				try {
					BufferedImage bi = decodeHTJ2KFrame(jph, rawPixelData, width, height, bitsAllocated, bitsStored,
							samplesPerPixel, photometricInterpretation);
					if (bi != null) {
						listBiResult.add(bi);
					}
				} catch (Exception e) {
					log.error("[DICOM] HTJ2K 단일 프레임 디코딩 실패: {}", e.getMessage(), e);
				}
			} else {
				log.error("[DICOM] HTJ2K 지원하지 않는 PixelData 형식: {}",
						pixelDataObj != null ? pixelDataObj.getClass().getName() : "null");
			}
		} catch (IOException e) {
			log.error("[DICOM] HTJ2K DICOM 파일 읽기 실패: {}", e.getMessage(), e);
		}

		log.debug("[DICOM] HTJ2K 디코딩 완료: 총 {} 프레임", listBiResult.size());
		return listBiResult;
	}

	/**
	 * JPEG Lossless DICOM 파일 TurboJPEG JNI 디코딩
	 *
	 * <p>
	 * 프레임당 fragment 1개를 가정한다. fragment 수와 NumberOfFrames 가 다르면 경고만 남기고 디코딩을 계속한다.
	 *
	 * <p>
	 * <b>폴백 조건 — 아래 중 하나라도 해당하면 null 반환:</b>
	 * <ol>
	 * <li>TurboJPEG 라이브러리 사용 불가.</li>
	 * <li>DICOM 파일 읽기 실패 — IOException / 예기치 못한 Exception.</li>
	 * <li>PixelData가 Fragments(encapsulated)가 아닌 경우.</li>
	 * <li>어떤 fragment가 {@code byte[]}가 아닌 경우.</li>
	 * <li>어떤 frame이라도 {@code decodeLossless}가 null을 반환한 경우.</li>
	 * </ol>
	 *
	 * <p>
	 * null 반환 시 호출부에서 동일 {@code dcmf}를 {@link #loadImgs(File, int, int, int)}로 다시 읽는다.
	 */
	private static List<BufferedImage> loadJpegLosslessViaTurboJPEG(File dcmf, Attributes attrMeta) {
		// Any problem returns null rather than a partial list. The caller treats null and empty
		// alike and decodes the whole file again, so TurboJPEG frames are never mixed with
		// TwelveMonkeys frames.
		TurboJpegDecoder decoder = TurboJpegDecoder.getInstance();
		if (!decoder.isAvailable()) {
			log.debug("[DICOM] TurboJPEG 라이브러리를 사용할 수 없습니다: {}",
					decoder.getLoadError() != null ? decoder.getLoadError().getMessage() : "unknown");
			return null;
		}

		int width = attrMeta.getInt(Tag.Columns, 0);
		int height = attrMeta.getInt(Tag.Rows, 0);
		int bitsAllocated = attrMeta.getInt(Tag.BitsAllocated, 8);
		int bitsStored = attrMeta.getInt(Tag.BitsStored, bitsAllocated);
		int samplesPerPixel = attrMeta.getInt(Tag.SamplesPerPixel, 1);
		int numberOfFrames = attrMeta.getInt(Tag.NumberOfFrames, 1);
		String photometricInterpretation = attrMeta.getString(Tag.PhotometricInterpretation, "MONOCHROME2");

		log.debug("[DICOM][JPEG] TurboJPEG 가속 시도 - {}x{} {}프레임 {}bit(stored:{}) {}ch {}, 파일: {}", width, height,
				numberOfFrames, bitsAllocated, bitsStored, samplesPerPixel, photometricInterpretation, dcmf.getName());

		List<BufferedImage> listBiResult = new ArrayList<>();

		try (DicomInputStream dis = new DicomInputStream(dcmf)) {
			Attributes attrs = dis.readDataset();
			Object pixelDataObj = attrs.getValue(Tag.PixelData);

			if (pixelDataObj instanceof Fragments fragments) {
				// 프레임당 fragment 1개 가정 — 불일치 시 경고만 남기고, 디코딩 실패 시 fallback
				int dataFragmentCount = fragments.size() - 1; // fragments[0] = Basic Offset Table
				// A mismatch only warns, and fragments are still decoded one per frame. The
				// attempt is abandoned only if a fragment fails to decode.
				if (dataFragmentCount != numberOfFrames) {
					log.warn(
							"[DICOM][JPEG] fragment 수({})와 frame 수({}) 불일치 — multi-fragment 패킹 가능성. 디코딩 실패 시 TwelveMonkeys fallback 적용됨",
							dataFragmentCount, numberOfFrames);
				}

				for (int i = 1; i < fragments.size(); i++) {
					Object fragment = fragments.get(i);
					if (fragment instanceof byte[] jpegData) {
						long frameStart = System.currentTimeMillis();
						BufferedImage bi = decoder.decodeLossless(jpegData, width, height, bitsAllocated, bitsStored,
								samplesPerPixel, photometricInterpretation);
						long frameMs = System.currentTimeMillis() - frameStart;
						if (bi != null) {
							listBiResult.add(bi);
							log.debug("[DICOM][JPEG] 프레임 {}/{} | {}ms | {}x{} {}bit {}ch {}", i - 1, numberOfFrames,
									frameMs, width, height, bitsAllocated, samplesPerPixel, photometricInterpretation);
						} else {
							log.warn("[DICOM][JPEG] 프레임 {}/{} 실패({}ms) → fallback | {}x{} {}bit {}ch {}", i - 1,
									numberOfFrames, frameMs, width, height, bitsAllocated, samplesPerPixel,
									photometricInterpretation);
							// One failed frame discards every frame decoded so far.
							return null; // TwelveMonkeys fallback
						}
					} else {
						log.warn("[DICOM][JPEG] fragment {}가 byte[]가 아님 ({}) — TwelveMonkeys fallback", i - 1,
								fragment != null ? fragment.getClass().getSimpleName() : "null");
						return null;
					}
				}
			} else {
				// TurboJPEG은 native PixelData를 처리하지 않으므로 fallback
				log.debug("[DICOM][JPEG] Encapsulated PixelData가 아님 — TwelveMonkeys fallback");
				return null;
			}
		} catch (IOException e) {
			log.warn("[DICOM][JPEG] DICOM 파일 읽기 실패: {} — TwelveMonkeys fallback", e.getMessage());
			return null;
		} catch (Exception e) {
			log.warn("[DICOM][JPEG] 예상치 못한 오류 — TwelveMonkeys fallback: {}", e.getMessage(), e);
			return null;
		}

		return listBiResult;
	}

	/**
	 * OpenJPH로 HTJ2K 프레임 디코딩
	 *
	 * 동시 디코드 수는 DECODE_SEMAPHORE(MAX_CONCURRENT_DECODE 퍼미트)로 제한한다. 대기 중 인터럽트되면 null 반환.
	 */
	private static BufferedImage decodeHTJ2KFrame(OpenJphWrapper jph, byte[] htj2kData, int width, int height,
			int bitsAllocated, int bitsStored, int samplesPerPixel, String photometricInterpretation) {
		byte[] decodedData;
		// Records whether acquire() succeeded, so the finally block never releases a permit this
		// thread did not get. An interrupt during acquire() would otherwise add an extra permit on
		// every cancellation.
		boolean permitAcquired = false;
		long decodeNanos = 0L;
		try {
			DECODE_SEMAPHORE.acquire();
			permitAcquired = true;
			long t0 = System.nanoTime();
			// If decode throws, the finally block still releases the permit, the exception reaches
			// the caller, and no timing is recorded.
			decodedData = jph.decode(htj2kData, 0);
			decodeNanos = System.nanoTime() - t0;
		} catch (InterruptedException ie) {
			// The interrupt flag is restored so loadHTJ2KImgs can see it and skip the remaining
			// frames.
			Thread.currentThread().interrupt();
			log.warn("[DICOM] HTJ2K 디코드 대기 중 인터럽트(취소 추정) — 프레임 스킵");
			return null;
		} finally {
			if (permitAcquired) {
				DECODE_SEMAPHORE.release();
			}
		}
		recordDecodeTiming(decodeNanos);

		if (decodedData == null || decodedData.length == 0) {
			log.error("[DICOM] HTJ2K OpenJPH 디코딩 결과가 비어있습니다");
			return null;
		}

		// 실제 디코딩된 이미지 크기 확인
		int[] imageSize = jph.getImageSize(htj2kData);
		int actualWidth = imageSize[0];
		int actualHeight = imageSize[1];

		if (actualWidth != width || actualHeight != height) {
			log.warn("[DICOM] HTJ2K 이미지 크기 불일치 — DICOM: {}x{}, HTJ2K: {}x{}", width, height, actualWidth,
					actualHeight);
			// 실제 크기 사용
			width = actualWidth;
			height = actualHeight;
		}

		log.debug("[DICOM] HTJ2K 프레임 디코딩 완료 - {} bytes, {}x{}, {}bit, {}ch", decodedData.length, width, height,
				bitsAllocated, samplesPerPixel);

		BufferedImage bi;

		// bitsAllocated, not the decoded byte count, chooses the buffer: up to 8 gives one byte
		// per pixel, and above 8 gives two little-endian bytes per pixel.
		if (samplesPerPixel == 1) {
			// Grayscale 이미지
			if (bitsAllocated <= 8) {
				bi = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
				DataBufferByte dataBuffer = (DataBufferByte) bi.getRaster().getDataBuffer();
				byte[] pixelData = dataBuffer.getData();

				int totalPixels = width * height;
				// Short output is copied as far as it goes and the remaining pixels stay 0. Bytes
				// beyond width*height are ignored.
				int copyLength = Math.min(totalPixels, decodedData.length);

				if (copyLength < totalPixels) {
					log.warn("[DICOM] HTJ2K 8-bit 데이터 길이 불일치 — 예상: {} px, 실제: {} bytes", totalPixels,
							decodedData.length);
				}

				System.arraycopy(decodedData, 0, pixelData, 0, copyLength);
			} else {
				bi = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
				DataBufferUShort dataBuffer = (DataBufferUShort) bi.getRaster().getDataBuffer();
				short[] pixelData = dataBuffer.getData();

				int totalPixels = width * height;
				int expectedBytes = totalPixels * 2;
				int safePixelCount = Math.min(totalPixels, decodedData.length / 2);

				if (safePixelCount < totalPixels) {
					log.warn("[DICOM] HTJ2K 16-bit 데이터 길이 불일치 — 예상: {} bytes, 실제: {} bytes", expectedBytes,
							decodedData.length);
				}

				// byte[] → short[] 변환 (Little Endian)
				for (int i = 0; i < safePixelCount; i++) {
					int srcIdx = i * 2;
					// The bytes 0x34 and 0x12 at 2i and 2i+1 become the sample 0x1234 (4660). An
					// odd trailing byte is dropped by the /2.
					pixelData[i] = (short) ((decodedData[srcIdx] & 0xFF) | ((decodedData[srcIdx + 1] & 0xFF) << 8));
				}
			}
			// This also runs for 8-bit output, where only the MONOCHROME1 inversion applies; the
			// shift is limited to USHORT_GRAY.
			applyMono16PostProcess(bi, bitsStored, photometricInterpretation);
		} else if (samplesPerPixel == 3) {
			// RGB 이미지
			bi = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			DataBufferByte dataBuffer = (DataBufferByte) bi.getRaster().getDataBuffer();
			byte[] pixelData = dataBuffer.getData();

			int totalPixels = width * height;
			int expectedBytes = totalPixels * 3;
			int safePixelCount = Math.min(totalPixels, decodedData.length / 3);

			if (safePixelCount < totalPixels) {
				log.warn("[DICOM] HTJ2K RGB 데이터 길이 불일치 — 예상: {} bytes, 실제: {} bytes", expectedBytes,
						decodedData.length);
			}

			// RGB → BGR 변환
			for (int i = 0; i < safePixelCount; i++) {
				// Decoded data is read as interleaved R,G,B. TYPE_3BYTE_BGR stores each pixel as
				// B,G,R, hence the swap.
				int srcIdx = i * 3;
				int dstIdx = i * 3;
				pixelData[dstIdx] = decodedData[srcIdx + 2]; // B
				pixelData[dstIdx + 1] = decodedData[srcIdx + 1]; // G
				pixelData[dstIdx + 2] = decodedData[srcIdx]; // R
			}
		} else {
			// This returns null without setting the interrupt flag, so the caller keeps decoding
			// the remaining frames.
			log.error("[DICOM] HTJ2K 지원하지 않는 SamplesPerPixel: {}", samplesPerPixel);
			return null;
		}

		return bi;
	}

	/**
	 * 그레이스케일 디코드 결과 후처리 — MONOCHROME1 반전 + bitsStored 기반 시프트.
	 *
	 * <ul>
	 * <li>MONOCHROME1 이면 {@code (2^bitsStored - 1) - v} 로 반전 (8-bit/16-bit 버퍼 모두)</li>
	 * <li>USHORT_GRAY 이고 {@code bitsStored < 16} 이면 {@code v <<= (16 - bitsStored)} 로 상위 비트에 정렬</li>
	 * </ul>
	 */
	private static void applyMono16PostProcess(BufferedImage bi, int bitsStored, String photometricInterpretation) {
		// Step 1: MONOCHROME1 반전
		if ("MONOCHROME1".equals(photometricInterpretation)) {
			// Inversion must come before the shift below, because it uses 2^bitsStored - 1 as the
			// maximum, which only matches unshifted values. With bitsStored 12, the value 100
			// inverts to 3995, and shifting by 4 then gives 63920.
			invertGrayscale(bi, bitsStored);
		}
		// Step 2: bitsStored < 16 이면 상위 비트 정렬 (좁은 범위 데이터를 16-bit 전체 범위로 스트레치).
		// 일반 16-bit 데이터(BS=16)는 생략.
		if (bi.getType() == BufferedImage.TYPE_USHORT_GRAY && bitsStored > 0 && bitsStored < 16) {
			// bitsStored 12 gives a shift of 4, so 4095 becomes 65520. Any bits above bitsStored
			// in the input are shifted out of the 16-bit value.
			int shift = 16 - bitsStored;
			DataBuffer dataBuffer = bi.getRaster().getDataBuffer();
			if (dataBuffer instanceof DataBufferUShort uShortBuf) {
				short[] data = uShortBuf.getData();
				for (int j = 0; j < data.length; j++) {
					data[j] = (short) ((data[j] & 0xFFFF) << shift);
				}
				log.debug("[DICOM] {}bit → 16bit 정규화 완료 (left-shift {}): {}x{}", bitsStored, shift, bi.getWidth(),
						bi.getHeight());
			}
		}
	}

	/**
	 * 디코드된 {@link Raster}로부터 16-bit grayscale {@link BufferedImage}를 구성한다. 입력 raster 가
	 * 단일 밴드·오프셋 없는 연속 DataBufferUShort 면 System.arraycopy 로 한 번에 복사하고, 그 외에는 sample
	 * 단위 루프로 복사한다. photometric 후처리는 {@link #applyMono16PostProcess} 로 위임.
	 */
	private static BufferedImage buildMono16FromRaster(Raster raster, int bitsStored, String photometricInterpretation) {
		int w = raster.getWidth();
		int h = raster.getHeight();
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		short[] out = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
		DataBuffer srcBuf = raster.getDataBuffer();
		// The fast path is taken only for one bank, one band, no offset, no translation, and an
		// array exactly w*h long, i.e. row-major with no padding. A child raster or an interleaved
		// multi-band raster takes the per-sample loop.
		if (srcBuf instanceof DataBufferUShort us && us.getNumBanks() == 1 && us.getOffset() == 0
				&& us.getData().length == w * h && raster.getNumBands() == 1 && raster.getSampleModelTranslateX() == 0
				&& raster.getSampleModelTranslateY() == 0) {
			// 단일 밴드 short[] 연속 레이아웃 → 값 그대로 복사
			System.arraycopy(us.getData(), 0, out, 0, w * h);
		} else {
			// 그 외 레이아웃 → 샘플 단위 복사
			int idx = 0;
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Only band 0 is read. The cast to short keeps the low 16 bits, so unsigned
					// values up to 65535 keep the same bit pattern.
					out[idx++] = (short) raster.getSample(x, y, 0);
				}
			}
		}
		applyMono16PostProcess(bi, bitsStored, photometricInterpretation);
		return bi;
	}

	/**
	 * 16-bit MONOCHROME(MONOCHROME1/2) DICOM 감지 —
	 * {@link #mono16RawEligible(int,int,int,String,boolean) 순수 조건 판정}에 reader의 스트림 메타데이터 추출을
	 * 붙인 래퍼. Raster 읽기 미지원, 메타데이터 없음, 예외 시 false.
	 *
	 * @param out_bitsStored  MONO16 판정 시 BitsStored 를 1원소 배열에 기록
	 * @param out_photometric MONO16 판정 시 원본 PhotometricInterpretation 을 1원소 배열에 기록
	 * @param fallbackBits    BitsAllocated 태그가 없을 때 사용할 값
	 */
	private static boolean isMono16(DicomImageReader reader, int[] out_bitsStored, String[] out_photometric,
			int fallbackBits) {
		try {
			if (!reader.canReadRaster()) {
				return false; // Raster 미지원 → read() 경로로
			}
			DicomMetaData meta = reader.getStreamMetadata();
			Attributes attrs = meta != null ? meta.getAttributes() : null;
			if (attrs == null) {
				return false;
			}
			int ba = attrs.getInt(Tag.BitsAllocated, fallbackBits);
			int spp = attrs.getInt(Tag.SamplesPerPixel, 1);
			int pixelRep = attrs.getInt(Tag.PixelRepresentation, 0);
			String pmi = attrs.getString(Tag.PhotometricInterpretation, "");
			boolean hasModalityLut = attrs.contains(Tag.ModalityLUTSequence);
			boolean mono16 = mono16RawEligible(ba, spp, pixelRep, pmi, hasModalityLut);
			// The holders are written only when the result is true; otherwise they keep the
			// caller's defaults. BitsStored defaults to BitsAllocated here, not to fallbackBits.
			if (mono16) {
				out_bitsStored[0] = attrs.getInt(Tag.BitsStored, ba);
				out_photometric[0] = pmi;
			}
			return mono16;
		} catch (Exception e) {
			log.debug("[DICOM] 16-bit MONOCHROME 판별 실패 → read() 경로 사용: {}", e.getMessage());
			return false;
		}
	}

	/**
	 * 16-bit MONOCHROME raw 경로 진입 조건 5단계 AND 판정식.
	 *
	 * <p>
	 * <b>1)</b> SamplesPerPixel=1 → <b>2)</b> BitsAllocated&gt;8 → <b>3)</b> PixelRepresentation=0(unsigned)
	 * → <b>4)</b> ModalityLUTSequence 없음 → <b>5)</b> PhotometricInterpretation 이 "MONOCHROME" 계열
	 *
	 * @param bitsAllocated         DICOM BitsAllocated
	 * @param samplesPerPixel       DICOM SamplesPerPixel
	 * @param pixelRepresentation   DICOM PixelRepresentation (0=unsigned, 1 or 그 이상=signed)
	 * @param photometricInterpretation DICOM PhotometricInterpretation 원본값
	 * @param hasModalityLutSequence DICOM ModalityLUTSequence 태그 존재 여부
	 */
	static boolean mono16RawEligible(int bitsAllocated, int samplesPerPixel, int pixelRepresentation,
			String photometricInterpretation, boolean hasModalityLutSequence) {
		// Signed data and images with a Modality LUT sequence fail this check and take the read()
		// path. A null interpretation returns false, and the prefix accepts both MONOCHROME1 and
		// MONOCHROME2. For example, BA=16, SPP=1, PR=1 gives false.
		return samplesPerPixel == 1 && bitsAllocated > 8 && pixelRepresentation == 0 && !hasModalityLutSequence
				&& photometricInterpretation != null && photometricInterpretation.startsWith("MONOCHROME");
	}

	/**
	 * MONOCHROME1 그레이스케일 이미지 반전 처리
	 * 
	 * @param bi         BufferedImage
	 * @param bitStored  BitsStored 값
	 */
	private static void invertGrayscale(BufferedImage bi, int bitStored) {
		// maxValue is capped at the buffer's range: bitStored 12 inverts against 255 in a byte
		// buffer and against 4095 in a ushort buffer. Only the first width*height elements are
		// touched, which matches the single-band images the callers create.
		int totalPixels = bi.getWidth() * bi.getHeight();
		DataBuffer dataBuffer = bi.getRaster().getDataBuffer();

		if (dataBuffer instanceof DataBufferByte byteBuffer) {
			int maxValue = Math.min((1 << bitStored) - 1, 255);
			byte[] data = byteBuffer.getData();
			for (int i = 0; i < totalPixels; i++) {
				data[i] = (byte) (maxValue - (data[i] & 0xFF));
			}
		} else if (dataBuffer instanceof DataBufferUShort ushortBuffer) {
			int maxValue = Math.min((1 << bitStored) - 1, 65535);
			short[] data = ushortBuffer.getData();
			for (int i = 0; i < totalPixels; i++) {
				data[i] = (short) (maxValue - (data[i] & 0xFFFF));
			}
		}
	}

	/**
	 * SEG (Segmentation Storage) DICOM 파일 로드
	 * 
	 * @param dcmf SEG DICOM 파일
	 * @return BufferedImage 리스트 (각 세그먼트 프레임을 grayscale 이미지로)
	 */
	public static List<BufferedImage> loadSegImgs(File dcmf) {
		// This returns null only for a null or missing file; missing PixelData or a read failure
		// gives an empty list.
		if (dcmf == null) {
			log.debug("[DICOM] loadSegImgs: dcmf가 null입니다");
			return null;
		}

		if (!dcmf.exists()) {
			log.debug("[DICOM] loadSegImgs: 파일이 존재하지 않음: {}", dcmf.getAbsolutePath());
			return null;
		}

		List<BufferedImage> listBiResult = new ArrayList<>();

		try (DicomInputStream dis = new DicomInputStream(dcmf)) {
			Attributes attrs = dis.readDataset();

			// SEG 파일 정보 추출
			int rows = attrs.getInt(Tag.Rows, 0);
			int columns = attrs.getInt(Tag.Columns, 0);
			int numberOfFrames = attrs.getInt(Tag.NumberOfFrames, 1);
			int bitsAllocated = attrs.getInt(Tag.BitsAllocated, 1);
			String segmentationType = attrs.getString(Tag.SegmentationType, "BINARY");

			log.debug("[DICOM] SEG 정보 - Type: {}, {}x{}, {}프레임, BitsAllocated: {}", segmentationType, columns, rows,
					numberOfFrames, bitsAllocated);

			// PixelData 추출
			byte[] pixelData = attrs.getBytes(Tag.PixelData);
			if (pixelData == null) {
				log.error("[DICOM] SEG PixelData가 없습니다");
				return listBiResult;
			}

			log.debug("[DICOM] SEG PixelData 크기: {} bytes", pixelData.length);

			// 프레임 처리
			boolean isBinary = "BINARY".equals(segmentationType) || bitsAllocated == 1;

			// PixelData 에 실제로 들어있는 프레임 수만큼만 처리
			long pixelsPerFrame = (long) rows * columns;
			// Binary frames are packed into whole bytes: 10x10 = 100 pixels gives 13 bytes. A Rows
			// or Columns of 0 makes this 0, and then no frames are read.
			long bytesPerFrame = isBinary ? (pixelsPerFrame + 7) / 8 : pixelsPerFrame;
			// The division rounds up, so a truncated last frame is still processed and its missing
			// pixels stay black. With 13-byte frames, 30 bytes of data and NumberOfFrames 5, this
			// gives ceil(30/13) = 3 frames.
			int frameCount = bytesPerFrame > 0
					? (int) Math.min(numberOfFrames, (pixelData.length + bytesPerFrame - 1) / bytesPerFrame)
					: 0;
			if (frameCount < numberOfFrames) {
				log.warn("[DICOM] SEG PixelData 크기 부족 — 선언 프레임: {}, 처리 가능 프레임: {}", numberOfFrames,
						frameCount);
			}

			// Failed frames are logged and skipped, so a list index may not equal the frame
			// number.
			for (int frameIdx = 0; frameIdx < frameCount; frameIdx++) {
				try {
					BufferedImage bi = extractSegFrame(pixelData, frameIdx, rows, columns, isBinary);
					if (bi != null) {
						listBiResult.add(bi);
					} else {
						log.warn("[DICOM] SEG 프레임 {} 추출 실패", frameIdx);
					}
				} catch (Exception e) {
					log.warn("[DICOM] SEG 프레임 {} 추출 중 예외: {}", frameIdx, e.getMessage());
				}
			}

			log.debug("[DICOM] SEG 디코딩 완료: {} 프레임 중 {} 성공", numberOfFrames, listBiResult.size());

		} catch (IOException e) {
			log.error("[DICOM] SEG 파일 읽기 실패: {}", e.getMessage(), e);
		}

		return listBiResult;
	}

	/**
	 * SEG 프레임 추출 및 BufferedImage 변환
	 * 
	 * @param pixelData  전체 PixelData 바이트 배열
	 * @param frameIdx   프레임 인덱스
	 * @param rows       이미지 높이
	 * @param columns    이미지 너비
	 * @param isBinary   바이너리 SEG 여부
	 * @return BufferedImage
	 */
	private static BufferedImage extractSegFrame(byte[] pixelData, int frameIdx, int rows, int columns,
			boolean isBinary) {
		int pixelsPerFrame = rows * columns;
		BufferedImage bi = new BufferedImage(columns, rows, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster raster = bi.getRaster();

		if (isBinary) {
			// BINARY SEG: 1bit per pixel, LSB first
			long bytesPerFrame = ((long) pixelsPerFrame + 7) / 8;
			long frameOffset = frameIdx * bytesPerFrame;

			for (int i = 0; i < pixelsPerFrame; i++) {
				long byteIdx = frameOffset + (i / 8);
				// Pixel i is bit i%8 of byte i/8, lowest bit first; for example, pixel 9 is bit 1
				// of the frame's second byte.
				int bitIdx = i % 8; // LSB first (little endian)

				// Bytes past the end of PixelData leave the pixel at 0, which is what blackens the
				// tail of a truncated frame.
				if (byteIdx >= 0 && byteIdx < pixelData.length) {
					int bitValue = (pixelData[(int) byteIdx] >> bitIdx) & 0x01;
					int pixelValue = (bitValue == 1) ? 255 : 0;

					int x = i % columns;
					int y = i / columns;
					raster.setSample(x, y, 0, pixelValue);
				}
			}
		} else {
			// FRACTIONAL SEG: 8bit per pixel
			long frameOffset = (long) frameIdx * pixelsPerFrame;

			for (int i = 0; i < pixelsPerFrame; i++) {
				long srcIdx = frameOffset + i;

				if (srcIdx >= 0 && srcIdx < pixelData.length) {
					// Fractional values are copied unchanged in the range 0 to 255.
					int pixelValue = pixelData[(int) srcIdx] & 0xFF;

					int x = i % columns;
					int y = i / columns;
					raster.setSample(x, y, 0, pixelValue);
				}
			}
		}

		return bi;
	}

	/**
	 * DICOM 이미지 로드 (전체 프레임)
	 * 
	 * @param dcmf         DICOM 파일
	 * @param bitAllocated 할당된 비트 수
	 * @param width        이미지 너비
	 * @param height       이미지 높이
	 * @return BufferedImage 리스트
	 */
	public static List<BufferedImage> loadImgs(File dcmf, int bitAllocated, int width, int height) {
		ensureSpiConfigured();
		if (dcmf != null && dcmf.exists()) {
			// This returns null only for a null or missing file; reader failures give an empty or
			// partial list. width and height are used only for logging, while bitAllocated also
			// seeds the default BitsStored and BitsAllocated for the monochrome check.
			List<BufferedImage> listBiResult = new ArrayList<>();

			try {
				DicomImageReader reader = new DicomImageReader(null);
				DicomImageReadParam param = (DicomImageReadParam) reader.getDefaultReadParam();

				try {
					ImageInputStream iis = new FileImageInputStream(dcmf);
					try {
						reader.setInput(iis);

						// 16-bit MONOCHROME1/2 이면 read() 대신 readRaster 경로로 원본 값을 읽는다
						int[] bitsStoredHolder = { bitAllocated };
						String[] photometricHolder = { null };
						boolean mono16 = isMono16(reader, bitsStoredHolder, photometricHolder, bitAllocated);

						int iImgCount = reader.getNumImages(true);
						for (int i = 0; i < iImgCount; i++) {
							BufferedImage bi = null;
							try {
								long frameStart = System.currentTimeMillis();
								if (mono16) {
									Raster raster = reader.readRaster(i, param);
									bi = raster != null ? buildMono16FromRaster(raster, bitsStoredHolder[0], photometricHolder[0]) : null;
								} else {
									bi = reader.read(i, param);
								}
								long frameMs = System.currentTimeMillis() - frameStart;
								// A null frame is skipped without a log.
								if (bi == null) {
									continue;
								}
								// For more than 5 frames, the first and last are always logged,
								// and middle frames only when slower than 1 s.
								if (iImgCount > 5 && i != 0 && i != iImgCount - 1) {
									if (frameMs > 1000) {
										log.debug("[DICOM] 프레임 {}/{} | {}ms (느림) | {}x{} {}bit",
												i, iImgCount, frameMs, width, height, bitAllocated);
									}
								} else {
									log.debug("[DICOM] 프레임 {}/{} | {}ms | {}x{} {}bit {}", i, iImgCount, frameMs,
											width, height, bitAllocated, mono16 ? "16bit(readRaster)" : "read");
								}
								// TYPE_CUSTOM으로 디코드된 이미지는 TYPE_3BYTE_BGR로 변환
								if (!mono16 && bi.getType() == BufferedImage.TYPE_CUSTOM) {
									BufferedImage bi2 = new BufferedImage(bi.getWidth(), bi.getHeight(),
											BufferedImage.TYPE_3BYTE_BGR);
									Graphics g = bi2.getGraphics();
									g.drawImage(bi, 0, 0, null);
									g.dispose();
									bi = bi2;
								}
							} catch (Exception e) {
								log.warn("[DICOM] 프레임 {} 로드 실패: {}", i, e.getMessage());
								// 실패한 프레임은 건너뛰고 계속 진행
							}
							if (bi != null) {
								// Palette images are expanded to RGB; every other image passes
								// through unchanged.
								listBiResult.add(convertPaletteToRGB(bi));
							}
						}
					} finally {
						iis.close();
					}
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				log.error("[DICOM] DicomImageReader 전체 실패 - 파일: {}, 예외: {}", dcmf.getName(), e.getMessage(), e);
			}

			return listBiResult;
		}
		return null;
	}

	/**
	 * DICOM 이미지 단일 중앙 프레임만 로드 (폴백용)
	 * <p>
	 * {@link #loadImgs(File, int, int, int)}와 동일한 16-bit MONOCHROME1/2 감지 경로를 거친다.
	 * HTJ2K/JPEG Lossless 전송 구문, 프레임 0개, 예외 시 {@code null} 반환 — 호출부에서 전체 로드로 폴백하라.
	 *
	 * @param dcmf         DICOM 파일
	 * @param bitAllocated 할당된 비트 수
	 * @param width        이미지 너비 (로그용)
	 * @param height       이미지 높이 (로그용)
	 * @return 중앙 프레임 BufferedImage, 실패 시 null
	 */
	public static BufferedImage loadCenterFrame(File dcmf, int bitAllocated, int width, int height) {
		ensureSpiConfigured();
		if (dcmf != null && dcmf.exists()) {
			// HTJ2K/JPEG Lossless는 이 경로에서 처리하지 않고 null 반환 → 호출부 폴백
			String transferSyntax = null;
			try (DicomInputStream dis = new DicomInputStream(dcmf)) {
				Attributes fmi = dis.readFileMetaInformation();
				if (fmi != null) {
					transferSyntax = fmi.getString(Tag.TransferSyntaxUID);
				} else {
					transferSyntax = dis.getTransferSyntax();
				}
			} catch (Exception e) {
				// Failing to read the transfer syntax is not fatal; the DicomImageReader path
				// still runs.
				log.debug("[DICOM] loadCenterFrame TS 확인 실패, 진행: {}", e.getMessage());
			}
			if (transferSyntax != null && (HTJ2K_TRANSFER_SYNTAXES.contains(transferSyntax)
					|| JPEG_LOSSLESS_TRANSFER_SYNTAXES.contains(transferSyntax))) {
				log.debug("[DICOM] loadCenterFrame 특수 TS({}) — fallback 요청: {}", transferSyntax, dcmf.getName());
				// These syntaxes are decoded only by the native paths in loadImgs(File), so null
				// tells the caller to fall back to the full load.
				return null;
			}
			BufferedImage result = null;
			try {
				DicomImageReader reader = new DicomImageReader(null);
				DicomImageReadParam param = (DicomImageReadParam) reader.getDefaultReadParam();

				try {
					ImageInputStream iis = new FileImageInputStream(dcmf);
					try {
						reader.setInput(iis);

						int frameCount = reader.getNumImages(true);
						if (frameCount <= 0) {
							log.debug("[DICOM] loadCenterFrame: 프레임 0개: {}", dcmf.getName());
							// The finally blocks still close the stream and the reader on this
							// early return.
							return null;
						}

						// 5 frames give index 2, 4 frames give index 2 (the later of the two
						// middle frames), and 1 frame gives 0.
						int centerIndex = frameCount / 2;
						int[] bitsStoredHolder = { bitAllocated };
						String[] photometricHolder = { null };
						boolean mono16 = isMono16(reader, bitsStoredHolder, photometricHolder, bitAllocated);

						long frameStart = System.currentTimeMillis();
						BufferedImage bi;
						if (mono16) {
							Raster raster = reader.readRaster(centerIndex, param);
							bi = raster != null ? buildMono16FromRaster(raster, bitsStoredHolder[0], photometricHolder[0]) : null;
						} else {
							bi = reader.read(centerIndex, param);
						}
						long frameMs = System.currentTimeMillis() - frameStart;
						log.debug("[DICOM] 중앙 프레임 {} / 전체 {} | {}ms | {}x{} {}bit {}", centerIndex, frameCount, frameMs,
								width, height, bitAllocated, mono16 ? "16bit(readRaster)" : "read");
						if (bi != null) {
							if (!mono16 && bi.getType() == BufferedImage.TYPE_CUSTOM) {
								BufferedImage bi2 = new BufferedImage(bi.getWidth(), bi.getHeight(),
										BufferedImage.TYPE_3BYTE_BGR);
								Graphics g = bi2.getGraphics();
								g.drawImage(bi, 0, 0, null);
								g.dispose();
								bi = bi2;
							}
							result = convertPaletteToRGB(bi);
						}
					} finally {
						iis.close();
					}
				} finally {
					reader.close();
				}
			} catch (Exception e) {
				log.error("[DICOM] loadCenterFrame DicomImageReader 실패 - 파일: {}, 예외: {}", dcmf.getName(), e.getMessage(), e);
			}
			// This is null when reading or building the frame fails, because exceptions are
			// logged, not rethrown.
			return result;
		}
		return null;
	}

	/**
	 * 팔레트 이미지를 RGB 이미지로 변환
	 * 
	 * @param src 원본 BufferedImage (PaletteColorModel 인 경우만 변환)
	 * @return RGB 변환된 BufferedImage 또는 변환 불필요 시 원본 반환
	 */
	private static BufferedImage convertPaletteToRGB(BufferedImage src) {
		ColorModel pcm = src.getColorModel();
		// Non-palette images are returned as the same object.
		if (!(pcm instanceof PaletteColorModel)) {
			return src;
		}

		int width = src.getWidth();
		int height = src.getHeight();

		// RGB 8-8-8 이미지 생성
		ColorModel cmodel = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
				new int[] { 8, 8, 8 }, false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE);

		// PaletteColorModel의 색상을 직접 적용 (픽셀 값이 아닌 RGB 변환 테이블 사용)
		SampleModel sampleModel = cmodel.createCompatibleSampleModel(width, height);
		// The sRGB 8/8/8 opaque component model stores pixels interleaved, so setDataElements
		// takes a byte[3] in R,G,B order, matching the converter's output.
		DataBuffer dataBuffer = sampleModel.createDataBuffer();
		WritableRaster rasterDst = Raster.createWritableRaster(sampleModel, dataBuffer, null);

		BufferedImage dst = new BufferedImage(cmodel, rasterDst, false, null);

		WritableRaster raster = src.getRaster();
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				// getDataElements returns the source's transfer type. Only byte[] and short[] are
				// handled; any other type makes the converter's cast throw.
				byte[] b = convertPixel_ColorModelTo3BytesColor(pcm, raster.getDataElements(j, i, null));
				rasterDst.setDataElements(j, i, b);
			}
		}
		return dst;
	}

	/**
	 * 픽셀 변환 (ColorModel -> 3바이트 컬러)
	 * 
	 * @param cm    ColorModel
	 * @param pixel 픽셀 데이터
	 * @return 3바이트 컬러 배열
	 */
	private static byte[] convertPixel_ColorModelTo3BytesColor(ColorModel cm, Object pixel) {
		byte[] b = new byte[3];
		int pix;

		if (pixel instanceof byte[] bytePixel) {
			pix = cm.getRGB(bytePixel[0] & 0xff);
		} else {
			short[] sPixel = (short[]) pixel;
			pix = cm.getRGB(sPixel[0] & 0xffff);
		}

		// getRGB returns packed 0xAARRGGBB and alpha is dropped; for example, 0xFF336699 gives R
		// 0x33, G 0x66, B 0x99.
		b[0] = (byte) ((pix >> 16) & 0xff); // R
		b[1] = (byte) ((pix >> 8) & 0xff); // G
		b[2] = (byte) (pix & 0xff); // B

		return b;
	}
}
