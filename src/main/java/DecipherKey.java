import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.interfaces.RSAPublicKey;

/**
 * The vendor's RSA public key that checks the per-device licence signatures (License.verify).
 * The key is not part of this source tree and none may be made up for it: it is read from the
 * classpath resource res/decipher_key.txt (modulus, then public exponent, in hex, one a line),
 * which does not ship. Without that file the key stays empty, Signature.initVerify refuses it and
 * no licence signature ever verifies, so the licence check stays in force.
 */
public class DecipherKey implements RSAPublicKey {
	private static final long serialVersionUID = 1L;
	private BigInteger modulus = BigInteger.ZERO;
	private BigInteger exponent = BigInteger.ZERO;

	public DecipherKey() {
		InputStream in = DecipherKey.class.getResourceAsStream("res/decipher_key.txt");
		if (in != null) {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"))) {
				modulus = new BigInteger(reader.readLine().trim(), 16);
				exponent = new BigInteger(reader.readLine().trim(), 16);
			} catch (Exception e) {
				System.out.println("Could not read the licence key: " + e);
			}
		}
	}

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
