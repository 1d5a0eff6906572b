/*
 * Checks license codes locally and talks to a license server over UDP, falling back to HTTP, to
 * sign, look up and list activations. A code carries a product-code byte eight characters from its
 * end, followed by six base-32 characters that hold a 30-bit FNV-1a hash of every byte before
 * them; check compares the two. Each public network method runs check first and returns null, an
 * empty list or zero when it fails. Network calls go through request, which retries a datagram and
 * throws SocketTimeoutException only when every attempt fails; callers then retry with
 * request_http. verify checks a signature with no network traffic.
 */
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.StringTokenizer;

// Dispatches requests to the server.
public class License {
    /**
     * Gates only the extra output in request_http; the other println calls print regardless of it.
     */
    private static boolean LICK_DEBUG = false;

    // this is returned as the UDID in getActivations() output in the case that there's no valid UDID
    // associated with the activation.
    public static final String MISSING_UDID = "missing_udid";

    /**
     * A character's digit value is its index, so '0' to '9' give 0 to 9 and 'A' gives 10; 32
     * entries means 5 bits per character.
     */
    private static byte[] b32 = "0123456789ABCDEFGHKMNPQRSTUVWXYZ".getBytes();

    /**
     * Linear search of b32; a byte outside the alphabet yields 33, a value no valid digit has.
     */
    private static int findB32(byte b) {
        for (int i = 0; i < b32.length; i++)
            if (b == b32[i])
                return i;
        return 33;
    }

    /**
     * Digits are least significant first: the loop walks from the last byte back to start,
     * shifting the value left 5 bits before OR-ing in each digit. With the six digits check
     * passes, the result has 30 bits and is non-negative; for example "100000" gives 1 and
     * "000001" gives 1 << 25.
     */
    private static int fromB32(byte[] b, int start) {
        int x = 0;
        for (int i = b.length - 1; i >= start; i--)
            x = x << 5 | findB32(b[i]);
        return x;
    }

    // FNV-1a hash, masked to 30 bits
    private static int fnv32(byte[] bs, int len) {
        // The FNV 32-bit offset basis exceeds Integer.MAX_VALUE, so it goes through long and the
        // cast keeps its bit pattern.
        int h = (int) 2166136261L;
        for (int i = 0; i < len; i++) {
            // bs[i] is a signed byte, so a byte above 127 sign-extends and flips the upper 24 bits
            // as well.
            h ^= bs[i];
            // Multiplying by the FNV prime overflows int, which wraps modulo 2^32 as the hash
            // needs.
            h *= 16777619;
        }
        // Thirty bits match the six-digit base-32 value fromB32 decodes and keep the result
        // non-negative.
        h &= 0x3fffffff;
        return h;
    }

    /**
     * When set, request fails at once with SocketTimeoutException, which callers treat like a full
     * timeout and answer with the HTTP fallback.
     */
    private static boolean _skipDatagram = false;
    /**
     * Sends one request to UDP port 8224 on host and returns the payload of a matching reply.
     * Returns null when the server sent an 'E' reply or only non-matching replies arrived, and
     * throws SocketTimeoutException when all five attempts threw.
     */
    private static byte[] request(String host,
                                  byte type, // c=check, s=sign, w=show
                                  String payload
    ) throws UnknownHostException,
             SocketException,
             IOException,
             SocketTimeoutException
    {
         if (_skipDatagram)
             throw new SocketTimeoutException("Previous attempts timed out on every try, so skip this.");

        // A failed lookup throws UnknownHostException, which callers do not catch, so it skips the
        // HTTP fallback.
        InetAddress ia = InetAddress.getByName(host);

        // Frame layout: byte 0 type, byte 1 attempt number, bytes 2-3 length little-endian, then
        // payload and a trailing zero byte; the placeholder characters only reserve space. The
        // length counts payload plus terminator: payload "ab" makes a 7-byte buffer with length 3.
        byte[] buf = ("XNNN" + // X - type, N - attempt, NN - length
                      payload +
                      "Z").getBytes();
        buf[0] = type;
        buf[1] = 0;
        buf[2] = (byte) (buf.length - 4);
        buf[3] = (byte) ((buf.length - 4) >> 8);
        buf[buf.length - 1] = 0;

        DatagramPacket packet = new DatagramPacket(buf, buf.length, ia, 8224);
        // A reply longer than 2048 bytes is truncated by receive, so its length field no longer
        // matches and the reply is discarded.
        byte[] b2 = new byte[2048];
        DatagramPacket p2 = new DatagramPacket(b2, b2.length);

        DatagramSocket s = new DatagramSocket();

        // timeouts
        s.setSoTimeout(4000);
        s.setBroadcast(false);

        // Five rounds at four seconds each bound a silent server to about 20 seconds.
        int timeoutTries = 5;
        int timeoutCount = 0;
        // The expected reply type is the request type minus 32, the uppercase form of the
        // lowercase request letter: 's' (115) expects 'S' (83).
        type -= 32;

        int len = 0;
        // send the request until we get a response
        for (int i = 0; i < timeoutTries; i++) {
            try {
                // buf backs packet, so writing the attempt index here changes the datagram sent on
                // this round.
                buf[1] = (byte) i;
                System.out.println("datagram sending: "+new String(packet.getData()));
                s.send(packet);
                // A timeout or any other exception counts as a failed attempt and the loop sends
                // again.
                s.receive(p2);
                System.out.println("datagram response: "+new String(p2.getData()));
                // plen is the received length minus the 4-byte header; a reply shorter than the
                // header is ignored.
                int plen = p2.getLength() - 4;
                if (plen >= 0) {
                    System.out.println("b2: " + new String(b2) + " b2[0]: " + b2[0]);
                    if (b2[0] == type) {
                        System.out.println("b2[3] = " + b2[3] + "\nb2[3] << 8 =" + (b2[3] << 8) + "\nb2[2] = " + b2[2]);
                        // Unsigned little-endian read; masking with 0xFF stops bytes above 127
                        // from sign-extending. Bytes 2 = 0x10 and 3 = 0x01 give 272.
                        len = ((b2[3] & 0xFF) << 8) + (b2[2] & 0xFF);
                        System.out.println("len: " + len + ", plen: " + plen);
                        // Accept only when the declared length equals the bytes received;
                        // otherwise reset len so a partial reply is never returned.
                        if (len == plen) break;
                        len = 0;
                    } else if (b2[0] == 'E') {
                        len = 0;
                        break;
                    }
                }
            } catch (SocketTimeoutException e) {
                System.out.println("Timeout exception: " + e);
                timeoutCount++;
            } catch (Exception e) {
                System.out.println("Some other exception: " + e);
                timeoutCount++;
            }
        }
        s.close();

        // timeoutCount counts every failed attempt, not just timeouts, so the exception is thrown
        // only when all five attempts threw.
        if (len > 0) {
            byte[] dat = new byte[len];
            // len was checked against the received length, so copying past the header stays in
            // bounds.
            System.arraycopy(p2.getData(), 4, dat, 0, len);
            return dat;
        } else {
            if (timeoutCount >= timeoutTries)
                throw new SocketTimeoutException("Timed out on every attempt.");
            else
                return null;
        }
    }

    /**
     * GET with the URL-encoded payload as the whole query string, on a path chosen by type.
     * Returns the body, or null for an unknown type or a refused connection; other I/O errors
     * propagate to the caller.
     */
    private static byte[] request_http(String host, byte type, String payload) throws MalformedURLException, IOException {
        InputStream in = null;
        payload = URLEncoder.encode(payload, "UTF-8");
        URL url;
        if (type == 's')
            url = new URL("http://" + host + "/lickc/sign?" + payload);
        else if (type == 'c')
            url = new URL("http://" + host + "/lickc/check?" + payload);
        else if (type == 'w')
            url = new URL("http://" + host + "/lickc/show?" + payload);
        else {
            System.out.println("NULL RETURN FROM REQUEST HTTP");
            return null;
        }
        if (LICK_DEBUG) System.out.println("Request HTTP URL is " + url);
        try {
            if (in == null) {
                URLConnection conn = url.openConnection();
                in = conn.getInputStream();
                System.out.println("Request HTTP input stream " + in);
            }
        } catch (ConnectException ce) {
            if (LICK_DEBUG) {
                System.out.println("Connection exception during request_http" + ce);
                ce.printStackTrace();
            }
            return null;
        }
        int c, off = 0;
        byte[] buf = new byte[256];

        // Reads to end of stream; the buffer doubles whenever it fills, so the window buf.length -
        // off is never zero.
        while ((c = in.read(buf, off, buf.length - off)) > -1) {
            off += c;

            if (off >= buf.length) {
                byte[] nbuf = new byte[buf.length * 2];
                for (int x = 0; x < buf.length; x++)
                    nbuf[x] = buf[x];
                buf = nbuf;
            }
        }

        in.close();
        // Sign replies are cut to exactly off bytes because verify takes the whole array as the
        // signature; other types return the full doubled buffer.
        if (type == 's') {
            byte[] sig = new byte[off];
            for (int i = 0; i < off; i++)
                sig[i] = buf[i];
            buf = sig;
        }

        System.out.println("http got: "+new String(buf));

        return buf;
    }

    /**
     * Colons separate fields in request payloads and in the text verify signs, so a colon inside
     * an argument becomes '-': "a:b" becomes "a-b".
     */
    private static String filterArg(String arg) {
        return arg.replace(':', '-');
    }

    /**
     * PRODUCT_CODE_MISMATCH is returned before the hash is examined, so a code for another product
     * is reported as such even with a bad hash.
     */
    public enum CodeCheckResult { OK, GENERIC_FAIL, PRODUCT_CODE_MISMATCH };
    
    /**
     * Needs at least 8 bytes. For a 20-byte code, byte 12 must equal pc, bytes 0-13 are hashed and
     * bytes 14-19 are decoded; the code is OK only when both values agree. Bytes come from the
     * platform default charset.
     */
    public static CodeCheckResult check(String license, byte pc) {
        byte[] b = license.getBytes();

        if (b.length < 8)
            return CodeCheckResult.GENERIC_FAIL;

        if (b[b.length - 8] != pc)
            return CodeCheckResult.PRODUCT_CODE_MISMATCH;

        long h = fnv32(b, b.length - 6);
        long x = fromB32(b, b.length - 6);
        return h == x ? CodeCheckResult.OK : CodeCheckResult.GENERIC_FAIL;
    }
    
    /**
     * Reads the same byte check compares with pc; null for codes shorter than 8 bytes.
     */
    public static Byte getProductCode(String license) {
        byte[] b = license.getBytes();

        if (b.length < 8)
            return null;

        byte pc = b[b.length - 8];
        return new Byte(pc);
    }

    /**
     * Asks the server to sign license, device id and note, joined by colons after filterArg.
     * Returns the signature, or null when the code fails check, no usable reply comes back or the
     * HTTP fallback throws.
     */
    public static byte[] register(String host, String license, byte pc, String uuid, String note) throws UnknownHostException,
                                                                                                         SocketException,
                                                                                                         IOException
    {
        if (check(license, pc) != CodeCheckResult.OK)
            return null;

        String data = filterArg(license) + ":" + filterArg(uuid) + ":" + filterArg(note);

        try {
            // Only a UDP timeout switches to HTTP with the same payload; other exceptions from
            // request reach the caller.
            return request(host, (byte) 's', data);
        } catch (SocketTimeoutException to) {
            try {
                return request_http(host, (byte) 's', data);
            } catch (Exception e) {
                // The server can't be reached, so return null (no sig)
                System.out.println(e);
                e.printStackTrace();
                return null;
            }
        }
    }
    
    /**
     * Two-field form of register; unlike register, exceptions from the HTTP fallback propagate
     * instead of becoming null.
     */
    public static byte[] registerOLD(String host, String license, byte pc, String info) throws UnknownHostException,
                                                                                         SocketException,
                                                                                         IOException
{

        if (check(license, pc) != CodeCheckResult.OK)
            return null;

        try {
            return request(host, (byte) 's', filterArg(license) + ":" + filterArg(info));
        } catch (SocketTimeoutException to) {
            return request_http(host, (byte) 's', filterArg(license) + ":" + filterArg(info));
        }
    }

    /**
     * Returns one {udid, notes} pair per accepted line. Gives an empty list when check fails but
     * null when no reply arrives, and wraps any HTTP fallback failure in RuntimeException.
     */
    public static ArrayList<String[]> getActivations(String host, String license, byte pc) throws UnknownHostException,
                                                                                                  SocketException,
                                                                                                  IOException
    {
        if (check(license, pc) != CodeCheckResult.OK) {
            System.out.println("getActivations code check failed.");
            return new ArrayList<String[]>();
        }

        byte[] b;
        try {
            System.out.println("getActivations arg: "+filterArg(license));
            b = request(host, (byte) 'w', filterArg(license));
        } catch (SocketTimeoutException to) {
            try {
                System.out.println("trying http as a backup for activation request");
                b = request_http(host, (byte) 'w', filterArg(license));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        if (b == null) {
            System.out.println("getActivations null response");
            return null;
        }

        ArrayList<String[]> retVal = new ArrayList<String[]>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(b)));

        String l;
        // Reading stops at the end or at a "No Rows" line; anything after that marker is ignored.
        for (l = r.readLine(); l != null; l = r.readLine()) {
            System.out.println("!getActivations line: " + l);
            String trimmedLine = l.trim();
            if (trimmedLine.equals("No Rows")) {
                System.out.println("out of rows");
                break;
            }

            boolean isUsefulLine = true;
            // getProductCode cannot return null here because check already required 8 bytes. A
            // line passes when digits run up to a space; a non-digit before the first space
            // rejects it, and an all-digit line without a space passes but adds nothing below.
            if (getProductCode(license) == 80) { // product code 'P': lines start with a numeric id, no UDIDs
                for (int c = 0; c < l.length(); c++) {
                    final char cx = l.charAt(c);
                    if (cx == ' ') {
                        isUsefulLine = true;
                        break;
                    } else if (!Character.isDigit(cx)) {
                        System.out.println("eliminated line" + l);
                        isUsefulLine = false;
                        break;
                    }
                }
            } else if (l.length() < 20) {
                System.out.println("eliminated line" + l);
                isUsefulLine = false;
            } else { // This should be a UDID. But we can make sure, so check it.
                for (int c = 0; c < 20; c++) {
                    final char cx = l.charAt(c);
                    if (cx != '-' &&
                        !Character.isLowerCase(cx) &&
                        !Character.isDigit(cx)
                       )
                    {
                        System.out.println("eliminated line" + l);
                        isUsefulLine = false;
                        break;
                    }
                }
            }

            // trimmedLine is tested for the marker, so leading spaces do not matter there.
            if (!isUsefulLine && !trimmedLine.startsWith(MISSING_UDID))
                // activations without a UDID are reported as "missing_udid" and still kept
                System.out.println("Not useful");
            else {
                // Splits the untrimmed line at its first space into udid and notes, which may be
                // empty; a line without a space adds nothing.
                int sp = l.indexOf(" ");
                if (sp >= 0) {
                    final String udid = l.substring(0, sp);
                    final String notes = l.substring(sp + 1);
                    System.out.println("Adding device: "+udid+":"+notes);
                    retVal.add(new String[] { udid, notes} );
                }
            }
        }
        System.out.println("$@#$@#@$#$");

        r.close();

        return retVal;
    }

    /**
     * Returns allowed minus used from the reply line that starts with the license, or 0 when check
     * fails, no reply arrives, no line matches, tokens are too few or numbers fail to parse. When
     * several lines match, the last wins. Only SocketTimeoutException triggers the HTTP fallback.
     */
    public static int remainingActivations(String host, String license, byte pc) throws UnknownHostException,
                                                                                        SocketException,
                                                                                        IOException
    {
        if (check(license, pc) != CodeCheckResult.OK)
            return 0;


        byte[] b;
        try {
            b = request(host, (byte) 'w', filterArg(license));
        } catch (SocketTimeoutException to) {
            b = request_http(host, (byte) 'w', filterArg(license));
        }
        if (b == null) {
            System.out.println("Remaining activations null response");
            return 0;
        }

        BufferedReader r = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(b)));

        String l;
        int retVal = 0;
        for (l = r.readLine(); l != null; l = r.readLine()) {
            System.out.println("remainingActivations line: " + l);
            if (l.startsWith(license)) {
                // Tokens are license, allowed, used and at least one more: "<license> 5 2 x" gives
                // 3. The result is negative when used exceeds allowed.
                StringTokenizer st = new StringTokenizer(l, " ");

                if (st.countTokens() < 4)
                    retVal = 0;
                else {
                    st.nextToken();
                    String allowed = st.nextToken();
                    String used = st.nextToken();

                    try {
                        retVal = Integer.parseInt(allowed) - Integer.parseInt(used);
                    } catch (NumberFormatException nfe) {
                        System.out.println(nfe);
                        retVal = 0;
                    }
                }
            }
        }

        r.close();
        return retVal;
    }

    // asks the server to check the license; returns its reply as text
    public static String lookup(String host, String license, byte pc) throws UnknownHostException,
                                                                             SocketException,
                                                                             IOException
    {

        if (check(license, pc) != CodeCheckResult.OK)
            return null;

        byte[] ver;
        try {
            ver = request(host, (byte) 'c', filterArg(license));
        } catch (SocketTimeoutException to) {
            ver = request_http(host, (byte) 'c', filterArg(license));
        }
        // The reply becomes text in the platform default charset; a null reply from either
        // transport gives null.
        if (ver != null)
            return new String(ver);
        return null;
    }

    /**
     * Checks sig offline as SHA1withRSA over "license:info", both passed through filterArg, using
     * the DecipherKey instance as the verification key. Returns false for a failed code check or a
     * null sig; a badly encoded signature can throw SignatureException instead of returning false.
     */
    public static boolean verify(String license,
                                 byte pc,
                                 String info,
                                 byte[] sig
                                 ) throws NoSuchAlgorithmException,
                                          InvalidKeyException,
                                          SignatureException
    {
        if (check(license, pc) != CodeCheckResult.OK)
            return false;

        if (sig == null)
            return false;
        
        for (int i = 0; i < sig.length; i++)
            System.out.print(sig[i] + " ");
        System.out.println("");

        DecipherKey pub_key = new DecipherKey();

        Signature dsa_sig = Signature.getInstance("SHA1withRSA");

        dsa_sig.initVerify(pub_key);
        // These bytes must equal the signed bytes exactly, colon replacements and platform charset
        // included, or verification fails.
        dsa_sig.update((filterArg(license) + ":" + filterArg(info)).getBytes());

        boolean retVal = dsa_sig.verify(sig);
        System.out.println("verify (no network comm) passed: "+retVal);
        return retVal;
    }

}
