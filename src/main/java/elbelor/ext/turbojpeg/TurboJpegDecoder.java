package elbelor.ext.turbojpeg;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.io.File;

import org.libjpegturbo.turbojpeg.TJ;
import org.libjpegturbo.turbojpeg.TJDecompressor;
import org.libjpegturbo.turbojpeg.TJException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TurboJPEG를 사용한 JPEG 디코딩 클래스
 */
public class TurboJpegDecoder {

    private static final Logger log = LoggerFactory.getLogger(TurboJpegDecoder.class);
    
    private static final String LIBRARY_NAME = "turbojpeg";
    private static volatile TurboJpegDecoder instance;
    private static volatile boolean libraryLoaded = false;
    private static volatile Throwable loadError = null;
    
    // 정적 블록에서 라이브러리 로드
    static {
        // Runs once when the class loads. A failure is recorded in loadError and never thrown, so
        // the class stays usable and isAvailable() reports false.
        loadNativeLibrary();
    }
    
    /**
     * 네이티브 라이브러리 로드 시도
     */
    private static void loadNativeLibrary() {
        String userDir = System.getProperty("user.dir");
        String dllFileName = "turbojpeg.dll";
        String[] possiblePaths = {
            userDir + File.separator + "jdk" + File.separator + "bin" + File.separator + dllFileName,
            userDir + File.separator + "libs" + File.separator + dllFileName,
            userDir + File.separator + ".." + File.separator + "libs" + File.separator + dllFileName,
            userDir + File.separator + ".." + File.separator + ".." + File.separator + "libs" + File.separator + dllFileName,
            userDir + File.separator + "build_requires" + File.separator + "dlls" + File.separator + dllFileName,
            userDir + File.separator + ".." + File.separator + "build_requires" + File.separator + "dlls" + File.separator + dllFileName
        };
        
        log.debug("[DICOM] TurboJPEG 라이브러리 탐색: user.dir = {}", userDir);
        boolean nativeLoadedByUs = false;  // DLL을 직접 System.load로 로드했는지 추적
        
        for (String libPath : possiblePaths) {
            try {
                File libFile = new File(libPath);
                log.debug("[DICOM] TurboJPEG 경로 시도: {} (존재: {})", libFile.getAbsolutePath(), libFile.exists());
                
                if (libFile.exists()) {
                    // Paths are tried in array order and the first existing file wins. If a load
                    // throws UnsatisfiedLinkError, the next path is tried.
                    System.load(libFile.getAbsolutePath());
                    nativeLoadedByUs = true;
                    log.info("[DICOM] TurboJPEG 네이티브 라이브러리 로드 성공: {}", libFile.getAbsolutePath());
                    break;
                }
            } catch (UnsatisfiedLinkError e) {
                // 특정 경로 실패 - 다음 경로 시도
                log.debug("[DICOM] TurboJPEG 경로 로드 실패 {}: {}", libPath, e.getMessage());
            }
        }
        
        if (!nativeLoadedByUs) {
            try {
                // This fallback searches java.library.path using the platform's library naming.
                System.loadLibrary(LIBRARY_NAME);
                nativeLoadedByUs = true;
                log.info("[DICOM] TurboJPEG 시스템 경로에서 네이티브 라이브러리 로드 성공");
            } catch (UnsatisfiedLinkError e) {
                log.debug("[DICOM] TurboJPEG System.loadLibrary 실패: {}", e.getMessage());
            }
        }
        
        // 라이브러리 로드 여부를 실제 TJDecompressor 생성으로 검증
        try {
            // Library loading is confirmed only when a decompressor can actually be created.
            // Throwable is caught because native link failures are Errors, not Exceptions.
            // libraryLoaded can end up true even if neither load above succeeded; nativeLoadedByUs
            // only picks which warning is logged.
            TJDecompressor probe = new TJDecompressor();
            probe.close();
            libraryLoaded = true;
            log.info("[DICOM] TurboJPEG TJ API 검증 완료 - 디코딩 활성화됨");
        } catch (Throwable e) {
            loadError = e;
            if (nativeLoadedByUs) {
                // DLL은 로드됐지만 TJ API 초기화 실패 — java.library.path 확인 필요
                log.warn("[DICOM] TurboJPEG DLL 로드는 성공했으나 TJ API 초기화 실패. " +
                         "java.library.path에 turbojpeg.dll 디렉토리가 포함되어 있는지 확인하세요. " +
                         "java.library.path: {}, 오류: {}", 
                         System.getProperty("java.library.path"), e.getMessage());
            } else {
                log.warn("[DICOM] TurboJPEG TJ API 초기화 실패. 디코딩이 비활성화됩니다. " +
                         "DLL을 찾을 수 없습니다. java.library.path: {}, 오류: {}", 
                         System.getProperty("java.library.path"), e.getMessage());
            }
        }
    }

    private TurboJpegDecoder() {}

    /**
     * Double-checked locking; this relies on instance being volatile.
     */
    public static TurboJpegDecoder getInstance() {
        if (instance == null) {
            synchronized (TurboJpegDecoder.class) {
                if (instance == null) {
                    instance = new TurboJpegDecoder();
                }
            }
        }
        return instance;
    }

    /**
     * 네이티브 라이브러리가 로드되었는지 확인
     * @return 라이브러리 로드 성공 여부
     */
    public boolean isAvailable() {
        return libraryLoaded;
    }
    
    /**
     * 라이브러리 로드 오류 정보 반환 (디버깅용)
     * @return 로드 실패 시 예외, 성공 시 null
     */
    public Throwable getLoadError() {
        return loadError;
    }

    /**
     * JPEG 디코딩 (그레이스케일은 TurboJPEG, 멀티채널은 JpegLosslessDecoder 사용)
     * 
     * @param jpegData JPEG 압축 데이터
     * @param width 예상 이미지 너비 (JPEG 헤더와 불일치 시 경고 후 실제 크기 사용)
     * @param height 예상 이미지 높이 (JPEG 헤더와 불일치 시 경고 후 실제 크기 사용)
     * @param bitsAllocated 할당된 비트 수 (8, 12, 16)
     * @param bitsStored 저장된 비트 수 (후처리 단계에서 shift 적용)
     * @param samplesPerPixel 픽셀당 샘플 수 (1: 그레이스케일, 3: 컬러)
     * @param photometricInterpretation 광학적 해석 (MONOCHROME1, MONOCHROME2, RGB 등)
     * @return BufferedImage 또는 실패 시 null
     */
    public BufferedImage decodeLossless(byte[] jpegData, int width, int height,
            int bitsAllocated, int bitsStored, int samplesPerPixel,
            String photometricInterpretation) {
        
        // A null return from this method always means the caller should use another decoder. Every
        // failure below returns null instead of throwing.
        if (!libraryLoaded) {
            log.debug("[DICOM] TurboJPEG 라이브러리가 로드되지 않아 디코딩을 수행할 수 없습니다.");
            return null;
        }
        
        // At least two bytes are required before the SOI check reads jpegData[0] and jpegData[1].
        if (jpegData == null || jpegData.length < 2) {
            log.warn("[DICOM] TurboJPEG jpegData가 null이거나 비어 있습니다.");
            return null;
        }
        
        // JPEG SOI 마커 검증 (0xFF 0xD8)
        if ((jpegData[0] & 0xFF) != 0xFF || (jpegData[1] & 0xFF) != 0xD8) {
            log.warn("[DICOM] TurboJPEG 유효하지 않은 JPEG 데이터 - SOI 마커 없음 (0x{}{}) — fallback",
                    String.format("%02X", jpegData[0] & 0xFF),
                    String.format("%02X", jpegData[1] & 0xFF));
            return null;
        }
        
        TJDecompressor tjd = null;
        final long t0 = System.currentTimeMillis();
        try {
            // The constructor reads the JPEG header. A malformed header throws TJException, which
            // is handled by the catch below.
            tjd = new TJDecompressor(jpegData, jpegData.length);
            
            // ── JPEG 이미지 헤더 정보 조회 ──
            int precision = tjd.get(TJ.PARAM_PRECISION);     // JPEG 이미지 헤더의 precision
            int isLossless = tjd.get(TJ.PARAM_LOSSLESS);     // 1이면 lossless
            int actualWidth = tjd.get(TJ.PARAM_JPEGWIDTH);
            int actualHeight = tjd.get(TJ.PARAM_JPEGHEIGHT);
            int colorspace = tjd.get(TJ.PARAM_COLORSPACE);
            
            log.debug("[DICOM] TurboJPEG JPEG 헤더 - precision: {}, lossless: {}, colorspace: {}, size: {}x{}",
                      precision, isLossless, colorspace, actualWidth, actualHeight);
            
            // JPEG Lossless Transfer Syntax에서는 lossless JPEG이어야 하지만, 아니어도 디코딩은 계속 시도
            if (isLossless != 1) {
                log.warn("[DICOM] TurboJPEG: DICOM Transfer Syntax는 JPEG Lossless이나 JPEG 헤더의 lossless 플래그가 {} — 디코딩 계속 시도",
                         isLossless);
            }
            
            // 이미지 크기 불일치 시 실제 크기 사용
            if (actualWidth != width || actualHeight != height) {
                log.warn("[DICOM] TurboJPEG 이미지 크기 불일치 — DICOM: {}x{}, JPEG 실제: {}x{}. 실제 크기를 사용합니다.",
                         width, height, actualWidth, actualHeight);
                // From here on, image creation and logging use the header size, not the DICOM
                // size.
                width = actualWidth;
                height = actualHeight;
            }
            
            // 멀티채널은 JpegLosslessDecoder로 디코딩
            if (samplesPerPixel != 1) {
                if (precision > 8) {
                    // 8비트 초과 컬러는 미지원 → fallback
                    log.debug("[DICOM] TurboJPEG: precision {} > 8 미지원 — fallback", precision);
                    return null;
                }
                if (colorspace != TJ.CS_RGB && colorspace != TJ.CS_YCbCr) {
                    // 알 수 없는 colorspace → fallback
                    log.debug("[DICOM] TurboJPEG: JPEG colorspace {} 직접 BGR 변환 미지원 — fallback", colorspace);
                    return null;
                }
                
                final long t1 = System.currentTimeMillis();
                log.debug("[DICOM][JPEG] CS_{} → JpegLosslessDecoder 시도 | {}x{} {}bit {}ch {}",
                         (colorspace == TJ.CS_RGB) ? "RGB" : "YCbCr",
                         width, height, bitsAllocated, samplesPerPixel, photometricInterpretation);
                // The whole stream and photometricInterpretation are passed on; the corrected
                // width and height are not.
                JpegLosslessDecoder jld = JpegLosslessDecoder.getInstance();
                if (jld.isAvailable()) {
                    BufferedImage jldResult = jld.decodeLossless(
                            jpegData, photometricInterpretation);
                    if (jldResult != null) {
                        log.debug("[DICOM][JPEG] JpegLosslessDecoder 성공 ({}ms) | {}x{} {}bit {}ch {}",
                                 System.currentTimeMillis() - t1, width, height,
                                 bitsAllocated, samplesPerPixel, photometricInterpretation);
                    } else {
                        log.debug("[DICOM][JPEG] JpegLosslessDecoder 실패 ({}ms) → fallback | {}x{} {}bit {}ch {}",
                                 System.currentTimeMillis() - t1, width, height,
                                 bitsAllocated, samplesPerPixel, photometricInterpretation);
                    }
                    return jldResult;
                }
                // JpegLosslessDecoder 사용 불가 시 fallback
                log.debug("[DICOM][JPEG] JpegLosslessDecoder 미사용 (라이브러리 없음) → fallback | setup: {}ms",
                         System.currentTimeMillis() - t0);
                return null;
            }
            
            // ── Grayscale 디코딩 ──
            // TJPF_GRAY = 6: 단일 채널 그레이스케일
            final long decodeStart = System.currentTimeMillis();
            BufferedImage bi;
            
            // Precision picks the buffer type: up to 8 bits gives a byte image, 9 to 12 uses
            // decompress12, and anything higher uses decompress16.
            if (precision <= 8) {
                // 8-bit: decompress8 → TYPE_BYTE_GRAY
                byte[] pixels = tjd.decompress8(0, TJ.PF_GRAY);
                bi = createGray8Image(pixels, width, height);
            } else if (precision <= 12) {
                // 12-bit: decompress12 → TYPE_USHORT_GRAY
                short[] pixels = tjd.decompress12(0, TJ.PF_GRAY);
                bi = createGray16Image(pixels, width, height);
            } else {
                // 13~16 bit: decompress16 → TYPE_USHORT_GRAY
                short[] pixels = tjd.decompress16(0, TJ.PF_GRAY);
                bi = createGray16Image(pixels, width, height);
            }
            log.debug("[DICOM][JPEG] decompress{}(GRAY) | {}ms | {}x{} {}bit {}",
                     precision, System.currentTimeMillis() - decodeStart,
                     width, height, bitsAllocated, photometricInterpretation);
            
            // MONOCHROME1 반전 처리 (값이 클수록 어둡게 표시되도록)
            if ("MONOCHROME1".equals(photometricInterpretation)) {
                invertGrayscale(bi, bitsStored);
            }
            
            // 16비트 이미지의 bitsStored 비트 값을 16비트 범위로 정규화 (left-shift)
            if (bi.getType() == BufferedImage.TYPE_USHORT_GRAY && bitsStored > 0 && bitsStored < 16) {
                int shift = 16 - bitsStored;
                short[] data = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < data.length; i++) {
                    // The & 0xFFFF treats the short as unsigned before shifting, and bits above
                    // bitsStored fall off the top. Example: bitsStored 12 gives shift 4, so 4095
                    // becomes 65520.
                    data[i] = (short) ((data[i] & 0xFFFF) << shift);
                }
                log.debug("[DICOM] TurboJPEG {}bit → 16bit 정규화 완료 (left-shift {}): {}x{}", bitsStored, shift, width, height);
            }

            log.debug("[DICOM][JPEG] decodeLossless 완료 | {}ms 합계 | {}x{} {}bit {}ch {}",
                     System.currentTimeMillis() - t0, width, height, bitsAllocated, samplesPerPixel, photometricInterpretation);

            return bi;
            
        } catch (TJException e) {
            log.warn("[DICOM][JPEG] 디코딩 실패({}ms) → fallback | {}x{} {}bit {}ch {} | {}",
                     System.currentTimeMillis() - t0, width, height,
                     bitsAllocated, samplesPerPixel, photometricInterpretation, e.getMessage());
            return null;
        } catch (Exception e) {
            log.warn("[DICOM] TurboJPEG 예상치 못한 오류 (fallback) - {}x{}: {}", width, height, e.getMessage(), e);
            return null;
        } finally {
            // This runs on every exit, including the early null returns in the multichannel
            // branch.
            if (tjd != null) {
                try {
                    tjd.close();
                } catch (TJException e) {
                    log.debug("[DICOM] TurboJPEG TJDecompressor close 오류 (무시): {}", e.getMessage());
                }
            }
        }
    }
    
    /**
     * 8-bit 그레이스케일 BufferedImage 생성
     * 픽셀 복사 방식 (배열 재참조가 아닌 System.arraycopy 사용)
     */
    private BufferedImage createGray8Image(byte[] pixels, int w, int h) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        byte[] dstData = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
        // Math.min prevents overrun if the decoded length differs from w*h. With a shorter source
        // array, the remaining pixels stay 0.
        System.arraycopy(pixels, 0, dstData, 0, Math.min(pixels.length, dstData.length));
        return bi;
    }
    
    /**
     * 16-bit 그레이스케일 BufferedImage 생성
     * 픽셀 복사 방식 (배열 재참조가 아닌 System.arraycopy 사용)
     */
    private BufferedImage createGray16Image(short[] pixels, int w, int h) {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
        short[] dstData = ((DataBufferUShort) bi.getRaster().getDataBuffer()).getData();
        System.arraycopy(pixels, 0, dstData, 0, Math.min(pixels.length, dstData.length));
        return bi;
    }
    
    /**
     * 그레이스케일 이미지 반전 (MONOCHROME1 처리)
     * 
     * @param bi 원본 이미지
     * @param bitsStored 저장된 비트 수
     */
    private void invertGrayscale(BufferedImage bi, int bitsStored) {
        // This bounds both loops, since the data array of a freshly created gray image holds
        // exactly width*height samples.
        int totalPixels = bi.getWidth() * bi.getHeight();
        DataBuffer dataBuffer = bi.getRaster().getDataBuffer();
        
        // maxValue 계산: bitsStored 기반, max는 실제 비트 타입 한계
        int mask = (1 << bitsStored) - 1;
        
        if (dataBuffer instanceof DataBufferByte byteBuffer) {
            int maxValue = Math.min(mask, 0xFF);
            byte[] data = byteBuffer.getData();
            for (int i = 0; i < totalPixels; i++) {
                // Example: bitsStored 12 on an 8-bit buffer gives mask 4095 and maxValue 255, so a
                // value of 10 becomes 245.
                data[i] = (byte) (maxValue - (data[i] & 0xFF & mask));
            }
        } else if (dataBuffer instanceof DataBufferUShort ushortBuffer) {
            int maxValue = Math.min(mask, 0xFFFF);
            short[] data = ushortBuffer.getData();
            for (int i = 0; i < totalPixels; i++) {
                // Example: bitsStored 12 gives maxValue 4095, so a value of 100 becomes 3995. Bits
                // above bitsStored are dropped before subtracting.
                data[i] = (short) (maxValue - (data[i] & 0xFFFF & mask));
            }
        } else {
            log.warn("[DICOM] TurboJPEG invertGrayscale: 지원하지 않는 DataBuffer 타입 - {}", dataBuffer.getClass().getSimpleName());
        }
    }
}
