package com.dallaria;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 로그인한 사용자의 기능별 권한을 확인한다.
 */
public interface AuthChecker {
	Logger logger = LoggerFactory.getLogger(AuthChecker.class);

	boolean hasAuthority(int userAuthToCheck);
}
