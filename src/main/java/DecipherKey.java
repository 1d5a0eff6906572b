import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * The vendor's RSA public key that checks the per-device licence signatures (License.verify).
 * The key is not part of this source tree and none may be made up for it, nor read from any file,
 * setting or property: modulus and exponent stay zero, Signature.initVerify refuses such a key,
 * so no licence signature can verify and every program stays a trial.
 */
public class DecipherKey implements RSAPublicKey {
	private static final long serialVersionUID = 1L;
	private final BigInteger modulus = BigInteger.ZERO;
	private final BigInteger exponent = BigInteger.ZERO;

	@Override
	public BigInteger getModulus() {
		return modulus;
	}

	@Override
	public BigInteger getPublicExponent() {
		return exponent;
	}

	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	/** No encoded form: the key is only used through its modulus and exponent. */
	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
