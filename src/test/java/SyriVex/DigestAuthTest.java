/*
 * Checks DigestAuth against a fixed challenge, a fixed client nonce and a fixed digest URI, so the
 * computed response can be compared with a known value; it also reads the server's rspauth reply.
 */
package SyriVex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DigestAuthTest {
  @Test
  void rfc2831ExampleGivesItsResponseAndReadsRspauth() {
    DigestAuth auth = new DigestAuth();
    // The leading asterisk does not appear in the reply; the cnonce is sent as the remaining
    // characters.
    auth.setCnonce("*OA6MHXh6VqTrRk");
    auth.setDigestUri("imap/elwood.innosoft.com");
    auth.handleChallenge("realm=\"elwood.innosoft.com\",nonce=\"OA6MG9tEQGm2hh\",qop=\"auth\","
        + "algorithm=md5-sess,charset=utf-8");
    String reply = auth.buildResponse("chris", "secret", "");
    assertTrue(reply.contains(",nc=00000001,qop=auth,digest-uri=\"imap/elwood.innosoft.com\""), reply);
    assertTrue(reply.contains("cnonce=\"OA6MHXh6VqTrRk\""), reply);
    assertTrue(reply.contains(",response=d388dad90d4bbd760a152321f2143af7,"), reply);
    auth.handleChallenge("rspauth=ea40f60335c427b5527b84dbabcdfffd");
    assertEquals("ea40f60335c427b5527b84dbabcdfffd", auth.getRspAuth());
  }

  @Test
  void aChallengeWithoutCharsetReadsTheCredentialsAsLatin1AndSendsNoCharset() {
    DigestAuth auth = new DigestAuth();
    auth.setCnonce("*OA6MHXh6VqTrRk");
    auth.setDigestUri("imap/elwood.innosoft.com");
    auth.handleChallenge("realm=\"elwood.innosoft.com\",nonce=\"OA6MG9tEQGm2hh\",qop=\"auth\",algorithm=md5-sess");
    String reply = auth.buildResponse("chris", "secret", "");
    // For these ASCII credentials, the digest without charset matches the one computed with utf-8,
    // and it ends the reply with no charset field after it.
    assertTrue(reply.endsWith(",response=d388dad90d4bbd760a152321f2143af7"), reply);
  }
}
