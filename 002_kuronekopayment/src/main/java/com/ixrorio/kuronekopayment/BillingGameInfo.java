package com.ixrorio.kuronekopayment;

/**
 * Billing에 필요한 게임정보를 나타낸다.
 * 
 */
public class BillingGameInfo {

	/**
	 * 
	 * 보안 관련된 정보를 제공하는 인터페이스
	 * 
	 */
	public interface Security {

		/**
		 * 
		 * 구매정보를 검증하여 원자성, 무결성을 검증한다.
		 * 
		 * @param signedData
		 * @param signature
		 */
		boolean verify(String signedData, String signature);
	}

	/**
	 * 
	 * 플랫폼 정보 : HSP
	 * 
	 */
	public static final String PLATFROM_CODE_HSP = "1";

	/**
	 * 
	 * 플랫폼 정보 : HSSDK
	 * 
	 */
	public static final String PLATFROM_CODE_HSSDK = "2";

	/**
	 * 
	 * 플랫폼 정보 : LINE
	 * 
	 */
	public static final String PLATFROM_CODE_LINE = "3";

	/**
	 * 
	 * 플랫폼 정보 : OTHERS
	 * 
	 */
	public static final String PLATFROM_CODE_OTHERS = "4";

	/**
	 * 
	 * 어떤 퍼블리셔를 이용하는지에 대한 플랫폼 코드
	 * 
	 */
	private final String platformCode;

	/**
	 * 어떤 퍼블리셔를 사용하는지에 대한 플랫폼 버전
	 */
	private final String platformVersion;

	/**
	 * 클라이언트에서는 검증을 위해 게임서버로 영수증 정보를 전송하여 검증을 요청하고 그 결과 값에 따라 처리를 진행해야 한다.<br>
	 * 참고용으로 클라이언트에서도 검증하는 로직을 추가할 수 있으며, 여기에 필요한 정보를 설정한다.
	 */
	private final Security security;

	/** 해당 게임에 설정된 게임 아이디 */
	private final String gameId;

	/** 로그인에 사용된 회원 아이디 */
	private String memberId;

	/**
	 * Game 정보 객체 생성
	 * 
	 * @param gameId
	 *            게임 아이디
	 * @param platformCode
	 *            플랫폼 코드
	 * @param platformVersion
	 *            플랫폼 버전
	 * @param security
	 *            구매정보 검증을 위한 보안 객체
	 */
	public BillingGameInfo(String gameId, String platformCode, String platformVersion, Security security) {
		this.gameId = gameId;
		this.platformCode = platformCode;
		this.platformVersion = platformVersion;
		this.security = security;
	}

	/**
	 * gameId에 해당하는 값
	 */
	public String getGameId() {
		return gameId;
	}

	/**
	 * memberId에 해당하는 값
	 */
	public String getMemberId() {
		return memberId;
	}

	/**
	 * @param memberId
	 *            멤버아디를 설정한다.
	 */
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	/**
	 * 플랫폼 코드를 리턴한다.
	 * 
	 * @return 플랫폼 코드
	 */
	public String getPlatformCode() {
		return platformCode;
	}

	/**
	 * 플랫폼 버전을 리턴한다.
	 * 
	 * @return 플랫폼 버전
	 */
	public String getPlatformVersion() {
		return platformVersion;
	}

	/**
	 * 보안과 관련된 객체를 리턴한다.
	 * 
	 * @return Security
	 */
	public Security getSecurity() {
		return security;
	}
}
