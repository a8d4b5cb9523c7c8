package SyriVex;

/**
 * Encodes names with a key: the RC4 stream of the key over the name's UTF-8 bytes, as hex text.
 * The same key and name always give the same code.
 */
class NameCipher {

    private final byte[] key;

    public NameCipher(String key) {
        this.key = StringUtils.toBytes(key);
    }

    public String encode(String name) {
        Rc4Cipher rc4 = new Rc4Cipher();
        rc4.setKey(key);
        byte[] data = StringUtils.toBytes(name);
        rc4.transform(data);
        return StringUtils.toHex(data);
    }
}
