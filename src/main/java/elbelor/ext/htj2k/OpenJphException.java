package elbelor.ext.htj2k;

/**
 * OpenJPH 라이브러리 관련 예외
 *
 * <p>HTJ2K 디코딩 중 발생하는 오류를 나타냅니다.
 * 네이티브 라이브러리 로딩 실패, 잘못된 파라미터, 디코딩 오류 등
 * 다양한 상황에서 발생할 수 있습니다.</p>
 *
 * <h3>에러 코드 분류:</h3>
 * <ul>
 *   <li>0: 알 수 없는 오류</li>
 *   <li>1: 네이티브 라이브러리 로드 실패</li>
 *   <li>2: 잘못된 코드스트림</li>
 *   <li>3: 디코딩 실패</li>
 *   <li>4: 인코딩 실패</li>
 *   <li>5: 잘못된 파라미터</li>
 *   <li>6: 메모리 할당 실패</li>
 *   <li>7: 지원되지 않는 레벨</li>
 * </ul>
 *
 * @see OpenJphWrapper
 */
public class OpenJphException extends RuntimeException {

    /**
     * The class extends RuntimeException, so none of the wrapper methods has to declare it.
     */
    private static final long serialVersionUID = 1L;

    /** 알 수 없는 오류 */
    public static final int ERROR_UNKNOWN = 0;

    /** 네이티브 라이브러리 로드 실패 */
    public static final int ERROR_LIBRARY_NOT_LOADED = 1;

    /** 잘못된 코드스트림 */
    public static final int ERROR_INVALID_CODESTREAM = 2;

    /** 디코딩 실패 */
    public static final int ERROR_DECODING_FAILED = 3;

    /** 인코딩 실패 */
    public static final int ERROR_ENCODING_FAILED = 4;

    /** 잘못된 파라미터 */
    public static final int ERROR_INVALID_PARAMETER = 5;

    /** 메모리 할당 실패 */
    public static final int ERROR_OUT_OF_MEMORY = 6;

    /** 지원되지 않는 레벨 */
    public static final int ERROR_UNSUPPORTED_LEVEL = 7;

    /** 에러 코드 */
    private final int errorCode;

    /**
     * 메시지만 있는 생성자
     *
     * @param message 에러 메시지
     */
    public OpenJphException(String message) {
        super(message);
        // Constructors without a code always record ERROR_UNKNOWN.
        this.errorCode = ERROR_UNKNOWN;
    }

    /**
     * 에러 코드와 메시지가 있는 생성자
     *
     * @param message   에러 메시지
     * @param errorCode 에러 코드
     */
    public OpenJphException(String message, int errorCode) {
        super(message);
        // The code is stored without a range check. A value outside 0 to 7 still constructs and is
        // reported as "UNKNOWN" by getErrorCodeName.
        this.errorCode = errorCode;
    }

    /**
     * 메시지와 원인이 있는 생성자
     *
     * @param message 에러 메시지
     * @param cause   원인 예외
     */
    public OpenJphException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = ERROR_UNKNOWN;
    }

    /**
     * 에러 코드, 메시지, 원인이 있는 생성자
     *
     * @param message   에러 메시지
     * @param errorCode 에러 코드
     * @param cause     원인 예외
     */
    public OpenJphException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * 에러 코드 반환
     *
     * @return 에러 코드
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 에러 코드에 해당하는 이름 반환
     *
     * @return 에러 코드 이름
     */
    public String getErrorCodeName() {
        // Each returned name is the constant name without its ERROR_ prefix. ERROR_UNKNOWN and
        // every unlisted code fall through to "UNKNOWN".
        switch (errorCode) {
            case ERROR_LIBRARY_NOT_LOADED:
                return "LIBRARY_NOT_LOADED";
            case ERROR_INVALID_CODESTREAM:
                return "INVALID_CODESTREAM";
            case ERROR_DECODING_FAILED:
                return "DECODING_FAILED";
            case ERROR_ENCODING_FAILED:
                return "ENCODING_FAILED";
            case ERROR_INVALID_PARAMETER:
                return "INVALID_PARAMETER";
            case ERROR_OUT_OF_MEMORY:
                return "OUT_OF_MEMORY";
            case ERROR_UNSUPPORTED_LEVEL:
                return "UNSUPPORTED_LEVEL";
            case ERROR_UNKNOWN:
            default:
                return "UNKNOWN";
        }
    }

    /**
     * 라이브러리 로드 실패 예외 생성
     *
     * @param libraryName 라이브러리 이름
     * @param cause       원인
     * @return 예외 인스턴스
     */
    public static OpenJphException libraryNotLoaded(String libraryName, Throwable cause) {
        // The cause may be null. When the wrapper passes no stored load error, the exception
        // simply has no cause.
        return new OpenJphException(
                "Failed to load OpenJPH native library: " + libraryName,
                ERROR_LIBRARY_NOT_LOADED,
                cause
        );
    }

    /**
     * 잘못된 코드스트림 예외 생성
     *
     * @param reason 실패 이유
     * @return 예외 인스턴스
     */
    public static OpenJphException invalidCodestream(String reason) {
        // invalidCodestream and decodingFailed keep no cause. Only the reason text survives, and a
        // null reason shows up as the word "null".
        return new OpenJphException(
                "Invalid HTJ2K codestream: " + reason,
                ERROR_INVALID_CODESTREAM
        );
    }

    /**
     * 디코딩 실패 예외 생성
     *
     * @param reason 실패 이유
     * @return 예외 인스턴스
     */
    public static OpenJphException decodingFailed(String reason) {
        return new OpenJphException(
                "HTJ2K decoding failed: " + reason,
                ERROR_DECODING_FAILED
        );
    }

    @Override
    public String toString() {
        // The code name is printed in place of the class's default toString form, so log lines
        // show the category without calling getErrorCode.
        return String.format("OpenJphException[%s]: %s", getErrorCodeName(), getMessage());
    }
}
