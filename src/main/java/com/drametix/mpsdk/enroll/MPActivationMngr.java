/*
 * Creates activation codes from a policy and derives a 32-byte key from activation entropy.
 * prepareAC draws 10 random bytes and chooses the legacy or version 1 code form by the policy
 * version. processTheActivationCode runs KDF1 with SHA-256 over the key, first appending the
 * policy string unless the policy is legacy.
 */
package com.drametix.mpsdk.enroll;

import com.drametix.mpsdk.mpcrypto.MPRand;
import com.drametix.mpsdk.mplib.MPLib;
import com.drametix.mpsdk.mputil.MPErr;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.generators.KDF1BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;

public class MPActivationMngr {

	static final int LEGACY_POLICY = 1;

	/**
	 * Concatenates the entropy with the policy string's bytes in the platform default charset, or
	 * uses the entropy alone for a null or empty policy. It then derives 32 bytes by KDF1 over
	 * SHA-256 with no extra parameters.
	 */
	static byte[] appendPolicyAndApplyKDF(byte[] entropy, String policy)
			throws MPErr {
		byte[] digestc = null;
		byte[] policyBytes = null;

		if ((policy != null) && (policy.length() != 0)) {
			policyBytes = policy.getBytes();
		}

		if (policyBytes != null) {
			digestc = new byte[entropy.length + policyBytes.length];
			System.arraycopy(entropy, 0, digestc, 0, entropy.length);
			System.arraycopy(policyBytes, 0, digestc, entropy.length, policyBytes.length);
		} else {
			digestc = entropy;
		}

		KDF1BytesGenerator kdfGenerator = new KDF1BytesGenerator(
				new SHA256Digest());

		KDFParameters params = new KDFParameters(digestc, new byte[0]);
		kdfGenerator.init(params);
		digestc = new byte[256 / 8];
		if (kdfGenerator.generateBytes(digestc, 0, digestc.length) != digestc.length) {
			throw new MPErr(MPLib.ERR_OP_FAILED, "digestc != " + digestc.length);
		}
		return digestc;
	}

	public static String prepareAC(MPPolicy mppolicy)
			throws NoSuchAlgorithmException, MPErr {
		byte[] key = MPRand.genRandom(10);
		int policyVersion = mppolicy.getMPPolicyVersion();

		if (policyVersion == LEGACY_POLICY) {
			return ActivationCode.createLegacyActivationCode(key);
		}

		// Any other policy version becomes the capability level, so versions below 1 or above 32
		// give an empty string.
		return ActivationCode.createV1ActivationCode(key, policyVersion);
	}

	public static byte[] processTheActivationCode(MPPolicy theMpPolicy,
			byte[] key) throws MPErr {
		if (theMpPolicy.getMPPolicyVersion() != LEGACY_POLICY) {
			key = appendPolicyAndApplyKDF(key, theMpPolicy.getPolicyString());
		} else {
			// Same derivation as appendPolicyAndApplyKDF with no policy: KDF1 over the key alone.
			KDF1BytesGenerator kdfGenerator = new KDF1BytesGenerator(
					new SHA256Digest());

			KDFParameters params = new KDFParameters(key, new byte[0]);
			kdfGenerator.init(params);
			key = new byte[256 / 8];
			if (kdfGenerator.generateBytes(key, 0, key.length) != key.length) {
				throw new MPErr(MPLib.ERR_OP_FAILED, "digestc != " + key.length);
			}
		}
		return key;
	}
}
