/*
 * Builds digest-style challenge responses. handleChallenge reads a server challenge of
 * comma-separated fields, picks the qop and algorithm, and derives a client nonce. buildResponse
 * then hashes the user, realm, password, nonces, command and URI into a response value and returns
 * the full header field string. Calls must follow the exchange: the first non-empty challenge
 * fills realm, nonce, qop and related fields, and the second stores rspauth. All hashing and
 * ciphering goes through one static CryptoEngine that every instance shares.
 */
package SyriVex;

import java.util.Vector;

class DigestAuth extends AuthMethod
{
  private static final byte[] COLON = { 58 };

  /**
   * This engine is shared by all instances. decodeBytes and encryptBytes lock it because init,
   * update and finish must run as one uninterrupted sequence for each call.
   */
  private static CryptoEngine cipher;

  /**
   * Holds 1 before the first challenge and 2 before the rspauth reply, and rises by one on each
   * non-empty challenge.
   */
  private int step;

  private String authCommand;

  private String digestUri;

  private String realm;

  private String nonce;

  private String opaque;

  private String algorithm;

  private String qop;

  private String cnonce;

  private String charset;

  /**
   * The next nc value. setCnonce resets it to 1, and buildResponse uses it and then increments it.
   */
  private int nonceCount;

  private String emptyBodyHash;

  private String rspAuth;

  static
  {
    cipher = null;
    cipher = new CryptoEngine(null, new Object());
    cipher.setDebug(false);
  }

  DigestAuth()
  {
    step = 1;
    authCommand = "AUTHENTICATE";
    digestUri = "";
    realm = "";
    nonce = "";
    opaque = "";
    algorithm = "MD5";
    qop = "";
    cnonce = "";
    charset = "utf-8";
    nonceCount = 1;
    emptyBodyHash = "00000000000000000000000000000000";
    rspAuth = "";
  }

  private static String decodeText(int cipherId, String text, String charset)
  {
    return decodeToString(cipherId, StringUtils.toBytes(text, charset), charset);
  }

  private static String decodeToString(int cipherId, byte[] bytes, String charset)
  {
    return StringUtils.fromBytes(decodeBytes(cipherId, bytes), charset);
  }

  private static byte[] decodeBytes(int cipherId, byte[] bytes)
  {
    synchronized(cipher)
    {
      cipher.init(cipherId);
      cipher.updateDigest(bytes);
      cipher.finishDigest();
      return cipher.getDigest();
    }
  }

  private static String encryptEncoded(int cipherId, byte[] bytes, String charset)
  {
    return StringUtils.fromBytes(encryptBytes(cipherId, bytes), charset);
  }

  /**
   * The same locked sequence as decodeBytes, but using the engine's cipher steps instead of its
   * digest steps.
   */
  private static byte[] encryptBytes(int cipherId, byte[] bytes)
  {
    synchronized(cipher)
    {
      cipher.init(cipherId);
      cipher.update(bytes);
      cipher.finishCipher();
      return cipher.getCipherText();
    }
  }

  private static byte[] toHex(byte[] bytes)
  {
    return encryptBytes(8, bytes);
  }

  private static byte[] encryptWith(int cipherId, byte[] bytes)
  {
    return encryptBytes(cipherId, bytes);
  }

  public String getRspAuth()
  {
    return rspAuth;
  }

  public void setCnonce(String cnonce)
  {
    this.cnonce = cnonce;
    // Every new cnonce starts a fresh nonce count at 1.
    nonceCount = 1;
  }

  public void setDigestUri(String uri)
  {
    digestUri = uri;
  }

  public void handleChallenge(String challenge)
  {
    // An empty challenge leaves step unchanged.
    if(challenge.length() == 0)
    {
      return;
    }

    // When cipherId is not -1, the challenge passes through decodeText before it is parsed.
    if(cipherId != -1)
    {
      challenge = decodeText(cipherId, challenge, charset);
    }

    Vector fields = HeaderParser.parse(challenge, ',');
    if(step == 1)
    {
      charset = HeaderParser.getParam(fields, "charset");
      qop = HeaderParser.getParam(fields, "qop");
      algorithm = HeaderParser.getParam(fields, "algorithm");
      if(algorithm.length() == 0)
      {
        algorithm = "MD5";
      }

      realm = HeaderParser.getParam(fields, "realm");
      nonce = HeaderParser.getParam(fields, "nonce");
      opaque = HeaderParser.getParam(fields, "opaque");
      // Takes the first offered qop that is auth or auth-int. For example, "auth-int,auth" gives
      // "auth-int", while "auth-conf" alone gives "" and may then fall back to "auth" below.
      if(qop.length() > 0)
      {
        String[] qops = StringUtils.split(qop, ",", true);
        qop = "";
        for(int i=0; i < qops.length; i++)
        {
          if(qops[i].equals("auth") || qops[i].equals("auth-int"))
          {
            qop = qops[i];
            break;
          }
        }
      }

      if(qop.length() == 0 && algorithm.toLowerCase().startsWith("md5"))
      {
        qop = "auth";
      }

      // A cnonce starting with "*" was set by the caller and is kept. Otherwise one is derived
      // from the challenge fields, the current time and random bytes, which resets nonceCount to 1.
      if(qop.length() > 0 && !cnonce.startsWith("*"))
      {
        DigestBuilder digest = new DigestBuilder();
        digest.setCharset(charset);
        digest.append(qop);
        digest.append(algorithm);
        digest.append(realm);
        digest.append(nonce);
        digest.append(opaque);
        digest.setTimestamp(System.currentTimeMillis());
        setCnonce(encryptEncoded(1, encryptWith(6, digest.toBytes()), charset));
      }
    }
    else if(step == 2)
    {
      // At the second challenge only rspauth is read, and it is exposed through getRspAuth.
      rspAuth = HeaderParser.getParam(fields, "rspauth");
    }

    ++step;
  }

  /**
   * Each call takes the next nonce count, so repeated calls never reuse nc. clientNonce is the
   * client nonce without its leading "*", while this.nonce is the server's.
   */
  public String buildResponse(String user, String password, String authorization)
  {
    String clientNonce = cnonce;
    if(clientNonce.startsWith("*"))
    {
      clientNonce = clientNonce.substring(1);
    }

    // nc is taken before the increment, so the first response after a new cnonce uses count 1 and
    // the next uses 2.
    byte[] nc = encryptBytes(8, StringUtils.longToBytes(nonceCount++, 4));

    // Stays -1 for any algorithm that does not start with MD5 in any letter case.
    int hashId = -1;
    if(algorithm.toUpperCase().startsWith("MD5"))
    {
      hashId = 6;
    }

    DigestBuilder digest = new DigestBuilder();
    digest.setCharset(charset);
    digest.append(user);
    digest.append(COLON);
    digest.append(realm);
    digest.append(COLON);
    digest.append(password);

    // For md5-sess, the user:realm:password bytes are hashed and followed by :nonce:cnonce and,
    // when given, :authorization. For other algorithms, ha1 is the unhashed user:realm:password
    // text.
    if(algorithm.equalsIgnoreCase("md5-sess"))
    {
      digest.setValue(encryptWith(hashId, digest.toBytes()));
      digest.append(COLON);
      digest.append(this.nonce);
      digest.append(COLON);
      digest.append(clientNonce);
      if(authorization != null && authorization.length() > 0)
      {
        digest.append(COLON);
        digest.append(authorization);
      }
    }

    byte[] ha1 = digest.toBytes();

    // Calculate the method digest
    digest.reset(authCommand);
    digest.append(COLON);
    digest.append(digestUri);

    // emptyBodyHash is appended only for auth-int or auth-conf; for auth the second input is just
    // command:uri.
    if (qop.equalsIgnoreCase("auth-int") || qop.equalsIgnoreCase("auth-conf"))
    {
      digest.append(COLON);
      digest.append(emptyBodyHash);
    }

    byte[] ha2 = digest.toBytes();

    // Calculate authorization
    digest.setValue(toHex(encryptWith(hashId, ha1)));
    digest.append(COLON);
    digest.append(this.nonce);
    digest.append(COLON);
    digest.append(nc);
    digest.append(COLON);
    digest.append(clientNonce);
    digest.append(COLON);
    digest.append(qop);
    digest.append(COLON);
    digest.append(toHex(encryptWith(hashId, ha2)));
    byte[] response = toHex(encryptWith(hashId, digest.toBytes()));

    // The nc and response bytes are placed in the header directly. realm, nonce, cnonce and
    // digest-uri are quoted, while nc, qop, response and charset are not.
    digest.reset("username=\"" + user + "\"");
    digest.append(",realm=\"" + realm + "\"");
    digest.append(",nonce=\"" + this.nonce + "\"");
    digest.append(",cnonce=\"" + clientNonce + "\"");
    digest.append(",nc=").append(nc);

    // qop, digest-uri and charset are left out of the header when empty.
    if(qop.length() > 0)
    {
      digest.append(",qop=" + qop);
    }

    if(digestUri.length() > 0)
    {
      digest.append(",digest-uri=\"" + digestUri + "\"");
    }

    digest.append(",response=").append(response);
    if(charset.length() > 0)
    {
      digest.append(",charset=" + charset);
    }

    if(cipherId != -1)
    {
      digest.setValue(encryptBytes(cipherId, digest.toBytes()));
    }

    return digest.toString();
  }
}
