package com.dorvero.bigbrother.common;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SEED 로 암호화된 프레임을 복호화한다. 길이 안의 16바이트 블록마다 ECB 로 풀고 나머지는 그대로 둔다.
 */
public class SeedCipher {
	private final SEEDEngine engine = new SEEDEngine();

	public SeedCipher(byte[] key) {
		engine.init(false, new KeyParameter(key));
	}

	public synchronized byte[] decrypt(byte[] data, int length) {
		byte[] out = data.clone();
		int blockSize = engine.getBlockSize();
		for (int off = 0; off + blockSize <= Math.min(length, data.length); off += blockSize) {
			engine.processBlock(data, off, out, off);
		}
		return out;
	}
}
