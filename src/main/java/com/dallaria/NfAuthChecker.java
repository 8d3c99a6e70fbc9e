/*
 * Checks a logged-in user's per-feature permissions from a string map of login data. update keeps
 * that map for hasAuthority and also copies its values into the static ITX fields through
 * setUserAuthority. hasAuthority reads the stored map directly, not the ITX copies. update must
 * run before hasAuthority, because authmap stays null until then.
 */
package com.dallaria;

import com.dorvero.bigbrother.common.ITX;
import com.dorvero.bigbrother.common.Validator;

import java.util.Map;

/**
 * 권한 관리 클래스다.
 *
 */
public class NfAuthChecker implements AuthChecker {
	/**
	 * These five codes are the only values makeKeyStr accepts; each maps to the feature prefix of
	 * a map key.
	 */
	public static final int REMOTE_AUTHORITY = 0;
	public static final int ARCHIVE_AUTHORITY = 1;
	public static final int PTZ_AUTHORITY = 2;
	public static final int SEARCH_AUTHORITY = 3;
	public static final int SETUP_AUTHORITY = 4;

	/**
	 * Holds the same map object last passed to update; hasAuthority looks up the login group and
	 * permission keys in it.
	 */
	private Map<String, String> authmap;

	public void update(Map<String, String> map) {
		this.authmap = map;
		setUserAuthority(map);
	}

	/**
	 * Builds a key as feature prefix plus group suffix, for example ("USER", PTZ_AUTHORITY) gives
	 * "ptz" + "usr" = "ptzusr", the same key setUserAuthority reads. Any group other than MANAGER
	 * or USER, or an unknown code, throws IllegalArgumentException.
	 */
	private String makeKeyStr(String loginGroup, int userAuthToCheck) {
		String grpkey;
		String authkey;
		if (loginGroup.equals("MANAGER"))
			grpkey = "man";
		else if (loginGroup.equals("USER"))
			grpkey = "usr";
		else
			throw new IllegalArgumentException();

		switch (userAuthToCheck) {
			case REMOTE_AUTHORITY:
				authkey = "remote";
				break;
			case ARCHIVE_AUTHORITY:
				authkey = "arch";
				break;
			case PTZ_AUTHORITY:
				authkey = "ptz";
				break;
			case SEARCH_AUTHORITY:
				authkey = "search";
				break;
			case SETUP_AUTHORITY:
				authkey = "setup";
				break;
			default:
				throw new IllegalArgumentException();
		}

		return authkey + grpkey;
	}

	/**
	 * 기기에 보내온 NF 에 유저 정보를 가져오는데 userAuthToCheck 값에 따라 해당 기능을 사용할지 말지를 결정한다.
	 *
	 * @param userAuthToCheck 유저 권한 관리 값으로 각각 REMOTE_AUTHORITY 등을 참조한다.
	 * @return 해당 유저 권한이 있는 경우 true 아니면 false 를 리턴한다.
     */
	@Override
	public boolean hasAuthority(int userAuthToCheck) {
		// An ADMIN group, or a group value of "2", grants every feature without any key lookup; a
		// missing login_group denies every feature.
		boolean returnValue = false;
		if(authmap.get("login_group") == null) {
			returnValue = false;
		}else if (authmap.get("login_group").equals("ADMIN") || authmap.get("login_group").equals("2")) {
				returnValue = true;
		}else{
			try {
				// Any other group makes makeKeyStr throw IllegalArgumentException, caught below as
				// no permission.
				String authkey = makeKeyStr(authmap.get("login_group"), userAuthToCheck);
				// Only the exact value "1" grants the feature. A missing key makes get return
				// null, so equals throws NullPointerException, which the generic catch turns into
				// false.
				if (authmap.get(authkey).equals("1"))
					returnValue = true;
			}
			catch(IllegalArgumentException e){
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		return returnValue;
	}

	/**
	 * Clears the group and every permission to 0, so keys absent from the next map do not keep
	 * values from an earlier map.
	 */
	private static void initUserAuthority() {
		ITX.loginGroup = null;

		ITX.archMan = 0;
		ITX.archUsr = 0;

		ITX.ptzMan = 0;
		ITX.ptzUsr = 0;

		ITX.remoteMan = 0;
		ITX.remoteUsr = 0;

		ITX.setupMan = 0;
		ITX.setupUsr = 0;
		
		ITX.searchMan = 0;
		ITX.searchUsr = 0;
	}
	/**
	 * Starts from no permission, so keys absent from the map leave the ITX value cleared, except
	 * the remote permissions, which fall back to 1.
	 */
	public static void setUserAuthority(Map<String, String> map) {
		initUserAuthority();

		// initUserAuthority does not clear ITX.loginUser, so a map without login_usr leaves the
		// previous user name in place.
		if(map.get("login_usr")!=null) {
			logger.debug("ITX.loginUser : " + map.get("login_usr"));
			ITX.loginUser = map.get("login_usr");

		}else{
			logger.debug("map.get(\"login_group\") == null");
		}
		if(map.get("login_group")!=null) {
			logger.debug("ITX.loginGroup : " + map.get("login_group"));
			ITX.loginGroup = map.get("login_group");

		}else{
			logger.debug("map.get(\"login_group\") == null");
		}
		// Archive 권한 설정
		if(map.get("archusr")!=null) {
			logger.debug("ITX.archUsr : " + map.get("archusr"));
			ITX.archUsr = Validator.stringToInt(map.get("archusr"));
		}else{
			logger.debug("map.get(\"archusr\") == null");
		}
		if(map.get("archman")!=null) {
			logger.debug("ITX.archMan : " + map.get("archman"));
			ITX.archMan = Validator.stringToInt(map.get("archman"));
		}else{
			logger.debug("map.get(\"archman\") == null");
		}
		//PTZ 권한설정
		if(map.get("ptzusr")!=null) {
			logger.debug("ITX.ptzUsr : " + map.get("ptzusr"));
			ITX.ptzUsr = Validator.stringToInt(map.get("ptzusr"));
		}else{
			logger.debug("map.get(\"ptzusr\") == null");
		}
		if(map.get("ptzman")!=null) {
			logger.debug("ITX.ptzMan : " + map.get("ptzman"));
			ITX.ptzMan = Validator.stringToInt(map.get("ptzman"));
		}else{
			logger.debug("map.get(\"ptzman\") == null");
		}

		//Remote 권한 설정
		if(map.get("remoteusr")!=null) {
			logger.debug("ITX.remoteUsr : " + map.get("remoteusr"));
			ITX.remoteUsr = Validator.stringToInt(map.get("remoteusr"));
		}else{
			ITX.remoteUsr = 1;
			logger.debug("map.get(\"remoteusr\") == null");
		}
		if(map.get("remoteman")!=null) {
			logger.debug("ITX.remoteMan : " + map.get("remoteman"));
			ITX.remoteMan = Validator.stringToInt(map.get("remoteman"));
		}else{
			ITX.remoteMan = 1;
			logger.debug("map.get(\"remoteman\") == null");
		}

		//Setup 권한 설정
		if(map.get("setupusr")!=null) {
			logger.debug("ITX.setupUsr : " + map.get("setupusr"));
			ITX.setupUsr = Validator.stringToInt(map.get("setupusr"));
		}else{
			logger.debug("map.get(\"setupusr\") == null");
		}
		if(map.get("setupman")!=null) {
			logger.debug("ITX.setupMan : " + map.get("setupman"));
			ITX.setupMan = Validator.stringToInt(map.get("setupman"));
		}else{
			logger.debug("map.get(\"setupman\") == null");
		}
		//Search 권한 설정
		if(map.get("searchusr")!=null) {
			logger.debug("ITX.searchUsr : " + map.get("searchusr"));
			ITX.searchUsr = Validator.stringToInt(map.get("searchusr"));
		}else{
			logger.debug("map.get(\"searchusr\") == null");
		}
		if(map.get("searchman")!=null) {
			logger.debug("ITX.searchMan : " + map.get("searchman"));
			ITX.searchMan = Validator.stringToInt(map.get("searchman"));
		}else{
			logger.debug("map.get(\"searchman\") == null");
		}
	}
}
